/*
 * Keeps a titled list of program records (title, url, group) with a logo and a sort order. It
 * writes the list as M3U8, plain text or PLS, and converts the whole object to and from JSON.
 * addProgram keeps urls unique, and newPrograms copies an instance by a toString and fromString
 * round trip.
 */
package com.quametra.splayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Programs {
    private ArrayList<Record> m_records = new ArrayList<>();
    private String m_title = "";
    private String m_logo = "";
    private int m_order = 0;

	public String title() {return m_title;}
    public String logo() {return m_logo;}
    public void setLogo(String logoUrl) {m_logo = logoUrl;}
    public int order() {return m_order;}
    public void setOrder(int order) {m_order = order;}
	public ArrayList<Record> programs() {return m_records;}
	public Programs(String title) {
	    m_title = title == null ? "" : title;
    }

    /**
     * Rejects a record whose url equals a stored one, with two null urls counted as equal; e.g.
     * adding a second record for the same url returns false and leaves the list unchanged.
     */
    public boolean addProgram(Record rec) {
	    assert rec != null;
	    for (Record r : m_records) {
	        if (r.m_url == null ? rec.m_url == null : r.m_url.equals(rec.m_url))
	            return false; // exist
        }
        m_records.add(rec);
	    return true; // success
    }

    /**
     * Removes only the first record with a matching url, null matching null; returns false if none
     * matches.
     */
    public boolean removeProgram(String url) {
	    Record rec = null;
	    for (Record r : m_records) {
	        if (r.m_url == null ? url == null : r.m_url.equals(url)) {
	            rec = r;
	            break;
            }
        }
        if (rec == null)
            return false;
	    m_records.remove(rec);
	    return true;
    }

    public int count() {return m_records.size();}

    /**
     * Every record is written, and String.format prints a null title or url as "null". The
     * duration is always -1, and a null group becomes an empty group-title.
     */
    public String toM3U8() {
        String uniqueStr = "#EXTM3U\n";
        for (Programs.Record rec : m_records) {
            String group = "";
            if(rec.m_group != null)	{
                group = rec.m_group;
            }
            String rec_str = String.format("#EXTINF:-1 group-title=\"%s\", %s\n%s\n", group, rec.m_title, rec.m_url);
            uniqueStr += rec_str;
        }
        return uniqueStr;
    }

    /**
     * Records with no url or no title are skipped; each line reads "title, url".
     */
    public String toTXT() {
        String uniqueStr = "";
        for (Programs.Record rec : m_records) {
            if (rec.m_url != null && rec.m_title != null) {
                String rec_str = String.format("%s, %s\n", rec.m_title, rec.m_url);
                uniqueStr += rec_str;
            }
        }
        return uniqueStr;
    }

    public String toPLS() {
        String uniqueStr = "[playlist]\n";
        int i = 1;
        for (Programs.Record rec : m_records) {
            if (rec.m_url != null && rec.m_title != null) {
                // Numbering starts at File1/Title1 and advances only for records written, so there
                // are no gaps. Entries are separated by a blank line.
                String file = String.format("File%d=%s\n", i, rec.m_url);
                String title = String.format("Title%d=%s\n", i, rec.m_title);
                uniqueStr += file;
                uniqueStr += title;
                uniqueStr += "\n";
                i += 1;
            }
        }
        // i has moved one past the last entry written, so i - 1 is the count, e.g. 0 for an empty
        // list.
        uniqueStr += String.format("NumberOfEntries=%d\nVersion=2\n", i - 1);
        return uniqueStr;
    }

    @Override
    public String toString() {
        // Hashtable throws on null values, so name and logo must be non-null here. A null url,
        // title or group is written as "" for the same reason.
        Map<String, Object> map_obj = new Hashtable<>();
        map_obj.put("name", m_title);
        map_obj.put("logo", m_logo);
        map_obj.put("order", m_order);

        ArrayList<Object> programs = new ArrayList<>();

        for (Record rec : m_records) {
            Map<String, Object> rec_obj = new Hashtable<>();
            rec_obj.put("url", rec.m_url != null ? rec.m_url : "");
            rec_obj.put("title", rec.m_title != null ? rec.m_title : "");
            rec_obj.put("group", rec.m_group != null ? rec.m_group : "");
            programs.add(rec_obj);
        }
        map_obj.put("programs", programs);

        return com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
    }

    /**
     * Returns false if the text is not a JSON object or any step throws. Fields missing from the
     * JSON keep their values, except the records, which are cleared once parsing reaches them, so
     * a failure partway can leave some fields already changed.
     */
    public boolean fromString(String str) {
	    boolean ret = false;
        try {
            JsonElement jelement = new JsonParser().parse(str);
            JsonObject  jobj = jelement.getAsJsonObject();
            Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);
            Object val;
            val = map_obj.get("name");
            if (val != null)
                m_title = (String)val;
            val = map_obj.get("logo");
            if (val != null)
                m_logo = (String)val;
            val = map_obj.get("order");
            // Order is taken from any numeric value and truncated by intValue, e.g. 3.0 becomes 3.
            if (val != null && val instanceof Number) {
                Number num = (Number)val;
                m_order = num.intValue();
            }
            val = map_obj.get("programs");
            m_records.clear();
            if (val != null && (val instanceof ArrayList)) {
                ArrayList<Object> programs = (ArrayList<Object>)val;
                for (Object rec_obj : programs) {
                    Map<String, Object> mobj = (Map<String, Object>)rec_obj;
                    // A record whose url, title or group is not a string is printed and skipped,
                    // and the other records still load.
                    try {
                        String url = (String) mobj.get("url");
                        String title = (String) mobj.get("title");
                        String group = (String) mobj.get("group");
                        Record rec = new Record(title, url, group);
                        m_records.add(rec);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            ret = true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Makes the copy by turning this object into JSON and parsing it back, so the copy gets new
     * Record objects and empty strings where fields were null.
     */
    public Programs newPrograms()
    {
        String s = toString();
        Programs npg = new Programs(title());
        npg.fromString(s);
        return npg;
    }

    /**
     * Fields are public and can be null when the constructor gets null arguments; the "" initial
     * values are always overwritten.
     */
    public static class Record {
        public String m_title = "";
        public String m_group = "";
        public String m_url = "";
        public Record(String title, String url, String group) {
            m_title = title;
            m_group = group;
            m_url = url;
        }
    };
}
