/*
 * Keeps the play history: one record per media path, held in a Hashtable inside a lazily created
 * singleton. The singleton's constructor registers a receiver for player stop broadcasts. Media
 * played for more than 60 seconds, seekable, and local or on smb are recorded with the stop
 * position. Records stay in memory until save writes them to history.json in the settings
 * directory. On disk the file is a JSON object keyed by path, and each value is itself a JSON
 * string produced by Record.toString. load rebuilds the map from that file and drops entries whose
 * local file or smb server is gone.
 */
package com.quametra.splayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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

public class HistoryManager {
    private static HistoryManager m_instance = null;
    private BroadcastReceiver m_receiver = null;
    /**
     * The map is keyed by media path. Hashtable does not accept null keys or values, so storing or
     * looking up a null path throws NullPointerException.
     */
    private Dictionary<String, Record> m_set = new Hashtable<String, Record>();

    public static class Record {
        public long m_lastPlayPosition = 0;
        public long m_duration = 0;
        public String m_protocol = "";
        public String m_path = "";
        public String m_title = "";
        /**
         * The default is the time the record is created, so records built by the stop receiver are
         * stamped with the stop time.
         */
        public Date m_modified = Calendar.getInstance().getTime();

        /**
         * Returns a copy with the same field values. The Date object itself is shared with the
         * copy.
         */
        public Record newRecord() {
            Record rec = new Record();
            rec.m_lastPlayPosition = m_lastPlayPosition;
            rec.m_duration = m_duration;
            rec.m_protocol = m_protocol;
            rec.m_path = m_path;
            rec.m_title = m_title;
            rec.m_modified = m_modified;
            return rec;
        }

        /**
         * m_modified is written as epoch milliseconds. m_protocol is not written, because
         * fromString derives it again from the path.
         */
        @Override
        public String toString() {
            Map<String, Object> map_obj = new Hashtable<String, Object>();
            map_obj.put("lastPlayPosition", m_lastPlayPosition);
            map_obj.put("duration", m_duration);
            map_obj.put("path", m_path);
            map_obj.put("modified", m_modified.getTime());
            map_obj.put("title", m_title);
            return com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        }

        /**
         * lastPlayPosition, duration and path are required: if any is missing or has the wrong
         * type, the method returns false, and fields already parsed stay set. modified is optional
         * and keeps the creation-time default when missing. title is optional and is derived from
         * the path when missing. Bad JSON, a non-object, or a non-String title throws, which is
         * caught, and the method returns false.
         */
        public boolean fromString(String s) {
            boolean ret = false;
            try {
                Object val = null;
                JsonParser p = new JsonParser();
                JsonElement jelement = p.parse(s);
                JsonObject jobj = jelement.getAsJsonObject();
                Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);

                val = map_obj.get("lastPlayPosition");
                if (val != null && val instanceof Number) {
                    Number num = (Number) val;
                    // longValue truncates fractions, so 125.7 becomes 125.
                    m_lastPlayPosition = num.longValue();
                } else {
                    return false;
                }

                val = map_obj.get("duration");
                if (val != null && val instanceof Number) {
                    Number num = (Number) val;
                    m_duration = num.longValue();
                } else {
                    return false;
                }

                val = map_obj.get("path");
                if (val != null && val instanceof String) {
                    m_path = (String)val;
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(m_path);
                    m_protocol = fsi.protocol();
                } else {
                    return false;
                }

                val = map_obj.get("modified");
                if (val != null && val instanceof Number) {
                    Number num = (Number) val;
                    long t = num.longValue();
                    m_modified = new Date();
                    m_modified.setTime(t);
                }

                val = map_obj.get("title");
                if (val != null) {
                    m_title = (String)val;
                } else {
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(m_path);
                    m_title = fsi.title();
                }

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    protected void registerNotifications() {
        MainApplication app = MainApplication.getInstance();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                try {
                    String action = intent.getAction();
                    Common.Debug.d("HistoryManager::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");

                        if (name.equals("PLAYER_NOTI_STOP")) {
                            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(url);
                            // A missing duration defaults to 0.0, which fails the check below, so
                            // no record is made.
                            double current_playtime = intent.getDoubleExtra( "currentPlaytime", 0.0);
                            double duration = intent.getDoubleExtra( "duration", 0.0);
                            boolean isSeekable = intent.getBooleanExtra("isSeekable", false);
                            String title = intent.getStringExtra("title");

                            // For example, a local, seekable file with a duration of 600.0 is
                            // recorded, while one with 45.0 is not. http, rtsp and rtmp media are
                            // never recorded here.
                            if (duration > 60 && isSeekable &&
                                    (fsi.protocol().length() == 0 ||
                                     fsi.isProtocol("smb"))) {
                                // 只保存1分中以上,可以跳过的媒体文件历史记录
                                HistoryManager.Record rec = new HistoryManager.Record();
                                rec.m_lastPlayPosition = (long)current_playtime;
                                rec.m_duration = (long)duration;
                                rec.m_path = url;
                                rec.m_protocol = fsi.protocol();
                                rec.m_title = title;
                                // This replaces any earlier record for the same url. It only
                                // changes memory; nothing reaches the file until save is called.
                                HistoryManager.this.setHistory(url, rec);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications() {
        if (m_receiver != null) {
            MainApplication app = MainApplication.getInstance();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    public Record queryHistory(String path) {
        return m_set.get(path);
    }

    public void setHistory(String path, Record rec) {
        m_set.put(path, rec);
    }

    public void clear() {
        m_set = new Hashtable<String, Record>();
    }

    /**
     * Each record is copied, so callers can sort or change the list freely. The order follows
     * Hashtable enumeration and is unspecified.
     */
    public ArrayList<Record> allRecords() {
        ArrayList<Record> ret = new ArrayList<Record>();
        Enumeration<String> e = m_set.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            Record rec = m_set.get(k);
            ret.add(rec.newRecord());
        }
        return ret;
    }

    /**
     * A missing or unreadable file gives null and is treated as "{}", which results in an empty
     * history and a return of true. Each value must be a String. Any exception returns false, and
     * m_set then keeps only the records added before the failure.
     */
    public boolean load(Context ctx) {
        boolean ret = false;
        String history_file = Common.Default.getSettingsDirectory() + "/history.json";
        String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(history_file);
        try {
            if (json_str == null)
                json_str = "{}";
            JsonParser p = new JsonParser();
            JsonElement jelement = p.parse(json_str);
            JsonObject jobj = jelement.getAsJsonObject();
            Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);
            m_set = new Hashtable<String, Record>();
            for (String key : map_obj.keySet()) {
                Record rec = new Record();
                // Records that fail to parse are skipped quietly. Local records whose file no
                // longer exists, and smb records with no configured server, are also dropped.
                // Other protocols are kept without a check.
                if (rec.fromString((String) map_obj.get(key))) {
                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(rec.m_path);
                    if (fsi.protocol().length() == 0) {
                        if (fsi.isExisted() == false) {
                            continue;
                        }
                    } else {
                        if (fsi.isProtocol("smb")) {
                            if (Settings.getInstance().findServerByBaseAddr(fsi.path()) == null) {
                                continue;
                            }
                        }
                    }

                    // The key is taken from the parsed path rather than the outer key; save writes
                    // the path as the key, so the two match for files it produced.
                    m_set.put(rec.m_path, rec);
                }
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public boolean save() {
        boolean ret = false;
        String history_file = Common.Default.getSettingsDirectory() + "/history.json";
        Map<String, Object> map_obj = new Hashtable<String, Object>();
        ArrayList<Record> recs = this.allRecords();
        for (Record rec : recs) {
            // Each value is the record's own JSON string, so the file nests JSON strings inside
            // one outer object.
            map_obj.put(rec.m_path, rec.toString());
        }
        String json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
        if (json_str == null) {
            ret = false;
        } else {
            ret = com.mivania.smedia.Common.FileUtil.saveStringToFile(history_file, json_str);
        }
        return ret;
    }

    /**
     * Registering here means the history starts listening for stop events at the first getInstance
     * call and keeps listening from then on.
     */
    private HistoryManager() {
        registerNotifications();
    }

    static public HistoryManager getInstance() {
        if (m_instance == null)
            m_instance = new HistoryManager();
        return m_instance;
    }
}
