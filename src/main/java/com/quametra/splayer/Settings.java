/*
 * Holds the player's preferences and a table of remote servers as one shared object, and stores
 * them as a single JSON object in settings.json inside the settings directory. getInstance hands
 * out the shared object. load fills its public fields from the file and uses defaults for keys
 * that are missing or of the wrong type. save writes the fields back. Each server is stored as its
 * own JSON string inside a "servers" array, and its credentials travel as encrypted Base64 text
 * built by UserInfo. A per-version object keyed by the app version holds runCount, which save
 * writes incremented by one.
 */
package com.quametra.splayer;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quametra.splayer.Common.Default;
import com.mivania.smedia.Common.Crypt;
import com.mivania.smedia.Common.FileUtil;
import com.mivania.smedia.Common.Json;
import com.mivania.smedia.RenderView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Settings {
    public static String NOTI_SETTINGS_UPDATE_DONE = "NOTI_SETTINGS_UPDATE_DONE";
    /**
     * These sort constants are the values expected in mediaItemSortType and mediaItemSortOrder,
     * but load stores any integer it finds without a range check.
     */
    public static int SORT_BY_NAME = 0;
    public static int SORT_BY_TYPE = 1;
    public static int SORT_BY_TIME = 2;
    public static int SORT_ORDER_POSITIVE = 0;
    public static int SORT_ORDER_REVERSE = 1;

    /**
     * Created lazily by getInstance and shared by every caller after that.
     */
    private static Settings m_instance = null;

    /**
     * Read from the object stored under the current app version, and reset to 0 when the file has
     * no such object, so the count starts over with each version.
     */
    public int runCount = 0;
    /**
     * Stays null until load runs; load then either takes the stored path or builds a default from
     * the media directory and a localized folder name, and creates the directory.
     */
    public String downloadMediaPath = null;
    public int mediaItemSortType = SORT_BY_NAME;
    public int mediaItemSortOrder = SORT_ORDER_POSITIVE;
    public boolean playInBackground = true;
    public boolean playAudioUseOpenSLES = true;
    public boolean playInPictureInPictureMode = false;
    public int preferedOrientation = 0;
    /**
     * The AUTO default lasts only until load; a file without a usable colorSpace key sets BT_601
     * instead.
     */
    public int colorSpace = RenderView.COLORSPACE_BT_AUTO;
    public int subtitleFontSize = 2;
    public double fastSeekTimeInSeconds = 15.0;
    /**
     * load accepts only 1 or 2 here; every other value, and a missing key, becomes 1.
     */
    public int playerTouchSlideAction = 1;
    public boolean subtitleEffect = true;
    public boolean preferedHardwareAccelerate = true;

    public static class UserInfo {
        // Placeholder: supply the real 32-byte AES key.
        private final byte[] key = new byte[32];

        public String m_user = "";
        public String m_pwd = "";

        public UserInfo() {
            m_user = "";
            m_pwd = "";
        }

        public UserInfo(String user, String pwd) {
            m_user = user;
            m_pwd = pwd;
        }

        /**
         * Joins the credentials as "user:pwd", with a null part written as empty (user "bob" and
         * pwd null give "bob:"), then UTF-8 encodes, AES-CBC encrypts with PKCS7 padding and
         * Base64 encodes. Any exception is only logged and gives null, and ServerInfo.toString
         * then leaves userInfo out.
         */
        public String toEncryptedString() {
            String final_str = "";

            if (m_user != null) {
                final_str += m_user;
            }
            final_str += ":";
            if (m_pwd != null) {
                final_str += m_pwd;
            }

            String s = null;
            try {
                Charset UTF8_CHARSET = Charset.forName("UTF-8");
                byte [] b = final_str.getBytes(UTF8_CHARSET);

                byte [] enc_data = Crypt.encryptBinaryData_AES_CBC_PKCS7(b, key);
                s = Crypt.encryptBinaryData_BASE64(enc_data);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return s;
        }

        /**
         * Runs the steps of toEncryptedString in reverse: Base64 decode, AES decrypt, UTF-8
         * decode, then split. Both fields change only when every step succeeds. A null input, a
         * null from either decode step, or text without a colon returns false and keeps the old
         * values.
         */
        public boolean fromEncryptedString(String s) {
            boolean success = false;

            if (s != null) {
                byte [] base_dec_data = Crypt.decryptBinaryData_BASE64(s);
                if (base_dec_data != null) {
                    byte [] dec_data = Crypt.decryptBinaryData_AES_CBC_PKCS7(base_dec_data, key);
                    if (dec_data != null) {
                        Charset UTF8_CHARSET = Charset.forName("UTF-8");
                        // The limit of 2 splits only at the first colon, so a password may contain
                        // colons: "bob:a:b" gives user "bob" and password "a:b".
                        String [] parts = (new String(dec_data, UTF8_CHARSET)).split(":", 2);
                        if (parts.length >= 2) {
                            m_user = parts[0];
                            m_pwd = parts[1];
                            success = true;
                        }
                    }
                }
            }

            return success;
        }
    }

    /**
     * m_addr doubles as the key under which Settings keeps this entry in m_servers. m_userInfo
     * stays null when there are no credentials, or when stored ones could not be decrypted.
     */
    public static class ServerInfo {
        public String m_addr = "";
        public String m_workgroup = "";
        public UserInfo m_userInfo = null;

        public ServerInfo() {}

        public ServerInfo(String addr, String user, String pwd) {
            m_addr = addr;
            m_workgroup = "";
            m_userInfo = new UserInfo(user, pwd);
        }

        /**
         * Builds a JSON object with addr, workgroup and, only when encryption returned text,
         * userInfo. Hashtable rejects null values, so a null workgroup is written as an empty
         * string.
         */
        @Override
        public String toString() {
            Map<String, Object> map_obj = new Hashtable<>();
            map_obj.put("addr", m_addr);
            map_obj.put("workgroup", (m_workgroup != null) ? m_workgroup : "");
            if (m_userInfo != null) {
                String s = m_userInfo.toEncryptedString();
                if (s != null) {
                    map_obj.put("userInfo", s);
                }
            }

            return Json.mapToJsonString(map_obj);
        }

        /**
         * Parses the JSON made by toString; an object without addr returns false. A missing
         * workgroup becomes empty. An undecryptable userInfo leaves m_userInfo unchanged, and the
         * entry still counts as parsed. Malformed JSON, a non-object root or a non-string value
         * throws, is logged, and returns false.
         */
        public boolean fromString(String s) {
            boolean parsed = false;

            try {
                JsonElement jelement = new JsonParser().parse(s);
                JsonObject jobj = jelement.getAsJsonObject();
                Map<String, Object> map_obj = Json.jsonToMap(jobj);

                Object addrValue = map_obj.get("addr");
                if (addrValue != null) {
                    m_addr = (String) addrValue;

                    Object workgroupValue = map_obj.get("workgroup");
                    if (workgroupValue != null) {
                        m_workgroup = (String) workgroupValue;
                    }
                    else {
                        m_workgroup = "";
                    }

                    Object userInfoValue = map_obj.get("userInfo");
                    if (userInfoValue != null) {
                        UserInfo ui = new UserInfo();
                        if (ui.fromEncryptedString((String) userInfoValue)) {
                            m_userInfo = ui;
                        }
                    }

                    parsed = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return parsed;
        }
    }

    /**
     * Keyed by server address. Hashtable iteration order is unspecified, so listing and prefix
     * lookups have no fixed order.
     */
    private Hashtable<String, ServerInfo> m_servers = new Hashtable<>();

    private Settings() {
    }

    /**
     * Builds a new list that holds the same ServerInfo objects as the table, so changing a
     * returned entry changes the stored one.
     */
    public ArrayList<ServerInfo> remoteServers() {
        ArrayList<ServerInfo> servers = new ArrayList<>();

        for (String key : m_servers.keySet()) {
            ServerInfo si = m_servers.get(key);
            servers.add(si);
        }

        return servers;
    }

    /**
     * Linear scan with an exact, case-sensitive comparison of addresses. A null argument matches
     * nothing and returns null.
     */
    public ServerInfo findServer(String addr) {
        for (String key : m_servers.keySet()) {
            ServerInfo si = m_servers.get(key);
            if (si.m_addr.equals(addr)) {
                return si;
            }
        }

        return null;
    }

    public ServerInfo findServerByBaseAddr(String addr) {
        String base_addr = addr.toLowerCase();

        for (String key : m_servers.keySet()) {
            ServerInfo si = m_servers.get(key);
            if (base_addr.startsWith(si.m_addr)) {
                return si;
            }
        }

        return null;
    }

    /**
     * An empty address is ignored. An existing entry keeps its object but gets a new UserInfo and
     * the new workgroup. A new entry is stored under addr.
     */
    public void addRemoteServer(String addr, String workgroup, String user, String pwd) {
        if (addr.length() == 0) {
            return;
        }

        ServerInfo si = findServer(addr);
        if (si != null) {
            si.m_userInfo = new UserInfo();
            si.m_userInfo.m_user = user;
            si.m_userInfo.m_pwd = pwd;
            si.m_workgroup = workgroup;
        }
        else {
            si = new ServerInfo(addr, user, pwd);
            si.m_workgroup = workgroup;
            m_servers.put(addr, si);
        }
    }

    /**
     * Removes by exact address key and returns true only when an entry was present.
     */
    public boolean deleteRemoteServer(String addr) {
        return m_servers.remove(addr) != null;
    }

    /**
     * Swaps in a new table instead of clearing the old one, so lists already returned by
     * remoteServers keep their entries.
     */
    public void clearRemoteServers() {
        m_servers = new Hashtable<>();
    }

    /**
     * A missing file is treated as "{}", so every default applies and the method returns true. A
     * parse failure or a non-object root is logged and returns false, leaving fields as they were;
     * an exception later in the method leaves the fields read before it already changed.
     */
    public boolean load(Context ctx) {
        String settings_file = Default.getSettingsDirectory() + "/settings.json";
        String json_str = FileUtil.readStringFromFile(settings_file);

        boolean success = false;

        try {
            if (json_str == null) {
                json_str = "{}";
            }

            JsonElement jelement = new JsonParser().parse(json_str);
            JsonObject jobj = jelement.getAsJsonObject();
            Map<String, Object> map_obj = Json.jsonToMap(jobj);

            String ver = Common.getInstance().getVersion();
            Object verValue = map_obj.get(ver);
            if (verValue != null && (verValue instanceof Map)) {
                Map ver_spec = (Map) verValue;

                verValue = ver_spec.get("runCount");
                // Any Number is accepted and truncated by intValue, so a stored 3.0 becomes 3; the
                // sort, orientation and font-size keys below are read the same way, with no range
                // check.
                if (verValue != null && (verValue instanceof Number)) {
                    try {
                        Number n = (Number) verValue;
                        runCount = n.intValue();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                runCount = 0;
            }

            Object mediaPathValue = map_obj.get("downloadMediaPath");
            if (mediaPathValue != null && (mediaPathValue instanceof String)) {
                downloadMediaPath = (String) mediaPathValue;
            }
            else {
                // The default folder name comes from the localized string resource, so this branch
                // needs a valid Context.
                downloadMediaPath = Default.getMediaDirectory() + "/" + ctx.getString(R.string.downloaded);
            }

            Object value = map_obj.get("mediaItemSortType");
            if (value != null && (value instanceof Number)) {
                Number num = (Number) value;
                mediaItemSortType = num.intValue();
            }

            value = map_obj.get("mediaItemSortOrder");
            if (value != null && (value instanceof Number)) {
                Number num = (Number) value;
                mediaItemSortOrder = num.intValue();
            }

            value = map_obj.get("preferedOrientation");
            if (value != null && (value instanceof Number)) {
                Number num = (Number) value;
                preferedOrientation = num.intValue();
            }

            value = map_obj.get("subtitleFontSize");
            if (value != null && (value instanceof Number)) {
                Number num = (Number) value;
                subtitleFontSize = num.intValue();
            }

            // When these boolean keys, or the sort, orientation, font-size and seek keys, are
            // missing, the field keeps its current value rather than a reset default.
            value = map_obj.get("playInBackground");
            if (value != null && (value instanceof Boolean)) {
                playInBackground = (Boolean) value;
            }

            Object pipValue = map_obj.get("playInPictureInPictureMode");
            if (pipValue != null && (pipValue instanceof Boolean)) {
                playInPictureInPictureMode = (Boolean) pipValue;
            }

            Object seekValue = map_obj.get("fastSeekTimeInSeconds");
            if (seekValue != null && (seekValue instanceof Number)) {
                Number num = (Number) seekValue;
                fastSeekTimeInSeconds = num.doubleValue();
            }

            // The default applies only when the key is absent or not a Boolean: false when
            // Rom.isMiui() returns true, true otherwise.
            value = map_obj.get("playAudioUseOpenSLES");
            if (value != null && (value instanceof Boolean)) {
                playAudioUseOpenSLES = (Boolean) value;
            }
            else if (Rom.isMiui()) {
                playAudioUseOpenSLES = false;
            }
            else {
                playAudioUseOpenSLES = true;
            }

            // Unlike playInBackground and the other plain boolean keys, a missing subtitleEffect
            // resets the field to true.
            Object effectValue = map_obj.get("subtitleEffect");
            if (effectValue != null && (effectValue instanceof Boolean)) {
                subtitleEffect = (Boolean) effectValue;
            }
            else {
                subtitleEffect = true;
            }

            value = map_obj.get("preferedHardwareAccelerate");
            if (value != null && (value instanceof Boolean)) {
                preferedHardwareAccelerate = (Boolean) value;
            }

            Object colorValue = map_obj.get("colorSpace");
            if (colorValue != null && (colorValue instanceof Number)) {
                Number num = (Number) colorValue;
                colorSpace = num.intValue();
                // The values the picker offers (AUTO, BT_601, BT_709, BT_2020) survive a load. Any
                // other value, and a missing key, become BT_601.
                if (colorSpace < RenderView.COLORSPACE_BT_AUTO || colorSpace > RenderView.COLORSPACE_BT_2020) {
                    colorSpace = RenderView.COLORSPACE_BT_601;
                }
            }
            else {
                colorSpace = RenderView.COLORSPACE_BT_601;
            }

            // A stored 3, like any value other than 1 or 2, is replaced by 1.
            value = map_obj.get("playerTouchSlideAction");
            if (value != null && (value instanceof Number)) {
                Number num = (Number) value;
                playerTouchSlideAction = num.intValue();
                if (playerTouchSlideAction != 1 && playerTouchSlideAction != 2) {
                    playerTouchSlideAction = 1;
                }
            }
            else {
                playerTouchSlideAction = 1;
            }

            value = map_obj.get("servers");
            // Clearing first stops a second load from keeping entries that are no longer in the
            // file. Entries that fail fromString are skipped, and a later entry with the same
            // address replaces an earlier one.
            m_servers.clear();
            if (value != null && (value instanceof ArrayList)) {
                ArrayList<String> servers = (ArrayList<String>) value;

                for (int i = 0; i < servers.size(); i++) {
                    String s = servers.get(i);

                    ServerInfo si = new ServerInfo();
                    if (si.fromString(s)) {
                        m_servers.put(si.m_addr, si);
                    }
                }
            }

            // Creates the download directory when it is missing. A failure is only logged and does
            // not change the method's result.
            if (downloadMediaPath != null && !FileUtil.isExisted(downloadMediaPath)) {
                try {
                    FileUtil.makedirs(downloadMediaPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Writes a new object from scratch, so version objects for other app versions already in the
     * file are dropped. downloadMediaPath is omitted when null because Hashtable rejects null
     * values, and the next load rebuilds the default. Returns false when JSON conversion gives
     * null, and otherwise whatever the file write reports.
     */
    public boolean save() {
        String settings_file = Default.getSettingsDirectory() + "/settings.json";

        Map<String, Object> map_obj = new Hashtable<>();

        if (downloadMediaPath != null) {
            map_obj.put("downloadMediaPath", downloadMediaPath);
        }
        map_obj.put("mediaItemSortType", mediaItemSortType);
        map_obj.put("mediaItemSortOrder", mediaItemSortOrder);
        map_obj.put("preferedOrientation", preferedOrientation);
        map_obj.put("subtitleFontSize", subtitleFontSize);
        map_obj.put("playAudioUseOpenSLES", playAudioUseOpenSLES);
        map_obj.put("playInBackground", playInBackground);
        map_obj.put("playInPictureInPictureMode", playInPictureInPictureMode);
        map_obj.put("fastSeekTimeInSeconds", fastSeekTimeInSeconds);
        map_obj.put("playerTouchSlideAction", playerTouchSlideAction);
        map_obj.put("subtitleEffect", subtitleEffect);
        map_obj.put("preferedHardwareAccelerate", preferedHardwareAccelerate);
        map_obj.put("colorSpace", colorSpace);

        ArrayList<String> servers = new ArrayList<>();

        // Every server goes through toString, which leaves out credentials that failed to encrypt
        // but still writes the address.
        for (String key : m_servers.keySet()) {
            ServerInfo si = m_servers.get(key);
            String s = si.toString();
            if (s != null) {
                servers.add(s);
            }
        }

        map_obj.put("servers", servers);

        String ver = Common.getInstance().getVersion();
        Map<String, Object> ver_spec_set = new Hashtable<>();
        // Stores runCount + 1 without changing the field, so each save made after a load records
        // one more run for this version.
        ver_spec_set.put("runCount", runCount + 1);
        map_obj.put(ver, ver_spec_set);

        String json_str = Json.mapToJsonString(map_obj);

        return (json_str == null) ? false : FileUtil.saveStringToFile(settings_file, json_str);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. Its fields hold
     * defaults until load is called.
     */
    public static Settings getInstance() {
        if (m_instance == null) {
            m_instance = new Settings();
        }

        return m_instance;
    }
}
