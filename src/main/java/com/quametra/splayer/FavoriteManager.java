/*
 * Holds favorite folders and favorite program groups in two in-memory tables and persists them as
 * two JSON files in the settings directory. Records are keyed by path and groups by group name; in
 * each file, every key maps to a string that is itself the JSON from Record.toString or
 * Programs.toString. load replaces both tables from disk, dropping local records whose path is
 * gone and SMB records whose server is unknown, and save writes both tables back. The add, remove
 * and clear methods change memory only, so callers call save afterwards.
 */
package com.quametra.splayer;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivania.smedia.FSInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class FavoriteManager {
    private static FavoriteManager m_instance = null;
    private Dictionary<String, Record> m_favorites = new Hashtable<>();  //保存喜爱文件夹
    private Dictionary<String, Programs> m_favoritePrograms = new Hashtable<>(); //保存喜爱文件集合
    /**
     * A favorite folder entry; m_protocol is derived from m_path and not written by toString, and
     * m_modified starts at the construction time.
     */
    public static class Record {
        public String m_protocol = "";
        public String m_path = "";
        public String m_title = "";
        public Date m_modified = Calendar.getInstance().getTime();

        /**
         * Copies the three strings into a new Record but shares the same Date object for
         * m_modified.
         */
        public Record newRecord() {
            Record rec = new Record();
            rec.m_protocol = m_protocol;
            rec.m_path = m_path;
            rec.m_title = m_title;
            rec.m_modified = m_modified;

            return rec;
        }

        /**
         * Produces the per-entry JSON stored in favorites.json: path, modified as epoch
         * milliseconds, and title.
         */
        @Override
        public String toString() {
            Map<String, Object> map_obj = new Hashtable<>();
            map_obj.put("path", m_path);
            map_obj.put("modified", m_modified.getTime());
            map_obj.put("title", m_title);

            return com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        }

        /**
         * Returns true only when a path key is present; the protocol is re-derived from the path,
         * a missing or non-numeric modified keeps the construction time, and a missing title falls
         * back to the path's own title. Malformed JSON or a non-string path throws, is caught and
         * yields false, possibly after some fields were already set.
         */
        public boolean fromString(String s) {
            boolean ret = false;

            try {
                JsonElement jelement = new JsonParser().parse(s);
                JsonObject jobj = jelement.getAsJsonObject();

                Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);

                Object val = map_obj.get("path");
                if (val != null) {
                    m_path = (String)val;
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(m_path);
                    m_protocol = fsi.protocol();

                    val = map_obj.get("modified");
                    if (val != null && val instanceof Number) {
                        Number num = (Number)val;
                        long t = num.longValue();
                        // A modified value of 1000 becomes a Date one second after the epoch.
                        m_modified = new Date();
                        m_modified.setTime(t);
                    }
                    val = map_obj.get("title");
                    if (val != null) {
                        m_title = (String)val;
                    } else {
                        m_title = fsi.title();
                    }

                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    private FavoriteManager() {
    }

    /**
     * Local files are rejected with false; favorites are folders. Re-adding an existing URL
     * replaces its record with a new one whose modified time is now. The asserts check nothing
     * unless assertions are enabled.
     */
    public boolean addFavoriteURL(String title, String url) {
        assert title != null;
        assert url != null;

        Record rec = m_favorites.get(url);
        if (rec != null)
            rec.m_title = title;

        FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(url);
        if (fsi.isFile())
            return false;


        rec = new Record();
        rec.m_protocol = fsi.protocol();
        rec.m_title = title;
        rec.m_path = url;
        // The url string is the key, so removeFavoriteURL must be given exactly the same string.
        m_favorites.put(url, rec);
        return true;
    }

    /**
     * Returns false when the url was not a key.
     */
    public boolean removeFavoriteURL(String url) {
        return m_favorites.remove(url) != null;
    }


    /**
     * Returns false for a null or empty group; otherwise creates the group on first use and adds a
     * Programs.Record to it. For an existing group the put just reinserts the same object.
     */
    public boolean addProgram(String group, String title, String url) {
        boolean ret = false;

        if (group != null && group.length() != 0) {
            Programs pg = m_favoritePrograms.get(group);
            if (pg == null) {
                pg = new Programs(group);
            }

            pg.addProgram(new Programs.Record(title, url, group));
            m_favoritePrograms.put(group, pg);

            ret = true;
        }



        return ret;
    }

    /**
     * False for an empty group name or an unknown group; otherwise the result of
     * Programs.removeProgram.
     */
    public boolean removeProgram(String group, String url) {
        boolean ret = false;

        if (group != null && group.length() != 0) {
            Programs pg = m_favoritePrograms.get(group);
            if (pg != null)
                ret = pg.removeProgram(url);
        }

        return ret;
    }

    /**
     * False for an empty name or when no group by that name was stored.
     */
    public boolean removeProgramGroup(String group) {
        if (group == null || group.length() == 0)
            return false;

        return m_favoritePrograms.remove(group) != null;
    }

    /**
     * Returns the stored Programs objects themselves, so changes to them change the manager's
     * state. Hashtable order is unspecified, which is why FavoriteFragment sorts the result.
     */
    public ArrayList<Programs> allFavoriteProgramGroups() {
        ArrayList<Programs> ret = new ArrayList<>();

        Enumeration<String> e = m_favoritePrograms.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            Programs prog = m_favoritePrograms.get(k);
            ret.add(prog);
        }

        return ret;
    }

    /**
     * Unlike allFavoriteProgramGroups, each entry is a newRecord copy, so reassigning its fields
     * does not touch the table, though the Date object is shared.
     */
    public ArrayList<Record> allFavorites() {
        ArrayList<Record> ret = new ArrayList<>();

        Enumeration<String> e = m_favorites.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            Record rec = m_favorites.get(k);
            ret.add(rec.newRecord());
        }

        return ret;

    }



    /**
     * Swaps in empty tables without touching the files; FavoriteFragment follows it with save.
     */
    public void clear() {
        m_favorites = new Hashtable<>();
        m_favoritePrograms = new Hashtable<>();
    }

    /**
     * A missing file reads as null and is treated as an empty JSON object, giving an empty table.
     * An exception stops that file's loop and keeps entries already put. The return value is
     * always true.
     */
    public boolean load(Context ctx) {
        //favorites
        boolean rt = true;

        String favorites_file = Common.Default.getSettingsDirectory() + "/favorites.json";

        String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(favorites_file);

        try {
            if (json_str == null)
                json_str = "{}";

            JsonElement jelement = new JsonParser().parse(json_str);
            JsonObject jobj = jelement.getAsJsonObject();

            Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);

            m_favorites = new Hashtable<>();

            // File keys are ignored and the parsed record's own path becomes the key. Each value
            // is cast to String because save stores each record's JSON as a string.
            for (String key : map_obj.keySet()) {
                Record rec = new Record();
                if (rec.fromString((String)map_obj.get(key))) {
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(rec.m_path);
                    // skip local paths that no longer exist and smb paths of unknown servers
                    if (fsi.protocol().length() == 0) {
                        if (!fsi.isExisted())
                            continue;
                    } else if (fsi.isProtocol("smb")) {
                        Settings.ServerInfo si = Settings.getInstance().findServerByBaseAddr(fsi.path());
                        if (si == null)
                            continue;
                    }

                    // Paths with any protocol other than local or smb reach this point without a
                    // check.
                    m_favorites.put(rec.m_path, rec);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }


        //favorite programs
        String favorite_programs_file = Common.Default.getSettingsDirectory() + "/favorite_programs.json";

        json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(favorite_programs_file);

        try {
            if (json_str == null)
                json_str = "{}";

            JsonElement jelement = new JsonParser().parse(json_str);
            JsonObject jobj = jelement.getAsJsonObject();

            Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);

            m_favoritePrograms = new Hashtable<>();

            // The file key is passed to the Programs constructor as the group name; a group whose
            // string fails to parse is skipped.
            for (String key : map_obj.keySet()) {
                Programs pg = new Programs(key);

                String pg_str = (String)map_obj.get(key);
                if (pg.fromString(pg_str)) {
                    m_favoritePrograms.put(key, pg);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }


        return rt;
    }

    /**
     * Writes favorites.json first and favorite_programs.json only when the first map serialized to
     * non-null; returns true only when both serialized.
     */
    public boolean save() {
        boolean rt = false;

        String favorites_file = Common.Default.getSettingsDirectory() + "/favorites.json";

        Map<String, Object> map_obj = new Hashtable<>();
        ArrayList<Record> recs = allFavorites();

        for (Record rec : recs) {
            // The record's JSON is stored as a string value nested in the outer object, matching
            // the String cast in load.
            map_obj.put(rec.m_path, rec.toString());
        }

        String json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        if (json_str != null) {
            com.mivania.smedia.Common.FileUtil.saveStringToFile(favorites_file, json_str);

            //save favorite programs
            String favorite_programs_file = Common.Default.getSettingsDirectory() + "/favorite_programs.json";
            map_obj = new Hashtable<>();
            ArrayList<Programs> pgs = allFavoriteProgramGroups();

            for (Programs pg : pgs) {
                // Keyed by title(), which load hands back to new Programs(key) as the group name.
                map_obj.put(pg.title(), pg.toString());
            }

            json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
            if (json_str != null) {
                com.mivania.smedia.Common.FileUtil.saveStringToFile(favorite_programs_file, json_str);

                rt = true;
            }
        }


        return rt;

    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static FavoriteManager getInstance() {
        if (m_instance == null) {
            m_instance = new FavoriteManager();
        }

        return m_instance;
    }
}
