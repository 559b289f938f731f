package com.mivania.smedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's shared helpers, and the context that sMedia receives.
 */
public class Common {
    private static Common m_instance = null;
    private Context m_context = null;

    public static synchronized Common getInstance() {
        if (m_instance == null) {
            m_instance = new Common();
        }
        return m_instance;
    }

    public Context getContext() {
        return m_context;
    }

    void setContext(Context ctx) {
        m_context = ctx;
    }

    /** The broadcast action of the library's notifications (player, previews, storage). */
    public String getNotifyTag() {
        return "com.mivania.smedia.NOTIFY";
    }

    public static class Crypt {
        private static final int IV_SIZE = 16;

        /**
         * AES in CBC mode with PKCS#7 padding (Java names it PKCS5Padding for AES). A random IV
         * is put before the cipher text. Returns null on failure.
         */
        public static byte[] encryptBinaryData_AES_CBC_PKCS7(byte[] data, byte[] key) {
            try {
                byte[] iv = new byte[IV_SIZE];
                new SecureRandom().nextBytes(iv);
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] enc = c.doFinal(data);
                byte[] out = new byte[IV_SIZE + enc.length];
                System.arraycopy(iv, 0, out, 0, IV_SIZE);
                System.arraycopy(enc, 0, out, IV_SIZE, enc.length);
                return out;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Reverses encryptBinaryData_AES_CBC_PKCS7; null on bad input or a wrong key. */
        public static byte[] decryptBinaryData_AES_CBC_PKCS7(byte[] data, byte[] key) {
            if (data == null || data.length <= IV_SIZE) {
                return null;
            }
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_SIZE));
                return c.doFinal(data, IV_SIZE, data.length - IV_SIZE);
            } catch (Exception e) {
                return null;
            }
        }

        public static String encryptBinaryData_BASE64(byte[] data) {
            return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
        }

        public static byte[] decryptBinaryData_BASE64(String s) {
            try {
                return Base64.decode(s, Base64.DEFAULT);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static class Data {
        public static final long MB = 1024L * 1024L;
    }

    public static class FileUtil {
        /** The file's text as UTF-8, or null when it cannot be read. */
        public static String readStringFromFile(String path) {
            try {
                File f = new File(path);
                return f.isFile() ? FileUtils.readFileToString(f, "UTF-8") : null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public static boolean saveStringToFile(String path, String s) {
            try {
                FileUtils.writeStringToFile(new File(path), s, "UTF-8");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public static boolean isExisted(String path) {
            return new File(path).exists();
        }

        /** True when the directory exists afterwards. */
        public static boolean makedirs(String path) {
            File f = new File(path);
            return f.mkdirs() || f.isDirectory();
        }

        /** Deletes a file or a folder with everything in it. */
        public static boolean remove(String path) {
            return FileUtils.deleteQuietly(new File(path));
        }

        public static boolean renameFile(String src, String dest) {
            File d = new File(dest);
            return !d.exists() && new File(src).renameTo(d);
        }

        /** Moves a file or a folder into the directory destDir (created if missing). */
        public static boolean moveToDirectory(String src, String destDir) {
            try {
                FileUtils.moveToDirectory(new File(src), new File(destDir), true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public static boolean moveFile(String src, String dest) {
            try {
                FileUtils.moveFile(new File(src), new File(dest));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class Image {
        private static final int THUMBNAIL_SIZE = 128;
        private static final int MAX_PICTURE_SIZE = 2048;

        /** Draws a drawable resource into a w x h bitmap (its own size when w or h is 0). */
        private static Bitmap fromResources(int resId, int w, int h) {
            Context ctx = Common.getInstance().getContext();
            if (ctx == null) {
                return null;
            }
            try {
                Drawable d = ctx.getResources().getDrawable(resId);
                if (w <= 0 || h <= 0) {
                    if (d instanceof BitmapDrawable) {
                        return ((BitmapDrawable) d).getBitmap();
                    }
                    w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : THUMBNAIL_SIZE;
                    h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : THUMBNAIL_SIZE;
                }
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bmp));
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public static Bitmap createImageFromResources(int resId) {
            return fromResources(resId, 0, 0);
        }

        public static Bitmap zoomBitmapExByRes(int resId, int width, int height) {
            return fromResources(resId, width, height);
        }

        /** The resource scaled to fit in THUMBNAIL_SIZE x THUMBNAIL_SIZE, keeping its aspect. */
        public static Bitmap createImageThumbnailFromResources(int resId) {
            Bitmap bmp = createImageFromResources(resId);
            if (bmp == null) {
                return null;
            }
            float scale = Math.min(1.0f, (float) THUMBNAIL_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
            return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                    Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        }

        /** Decodes a picture file, subsampled so that no side exceeds MAX_PICTURE_SIZE. */
        public static Bitmap getBitmapFromLocalPath(String path) {
            byte[] data;
            try {
                data = FileUtils.readFileToByteArray(new File(path));
            } catch (Exception e) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_PICTURE_SIZE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }

        /** Fetches a picture with a plain HTTP GET; null on any failure. */
        public static Bitmap getBitmapFromURL(String url) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                InputStream is = conn.getInputStream();
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public static class Json {
        /**
         * Objects become Maps, arrays ArrayLists, numbers Doubles, and strings and booleans stay
         * as they are; JSON null becomes a null value.
         */
        public static Map<String, Object> jsonToMap(JsonObject obj) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                map.put(e.getKey(), toObject(e.getValue()));
            }
            return map;
        }

        private static Object toObject(JsonElement el) {
            if (el == null || el.isJsonNull()) {
                return null;
            }
            if (el.isJsonObject()) {
                return jsonToMap(el.getAsJsonObject());
            }
            if (el.isJsonArray()) {
                ArrayList<Object> list = new ArrayList<>();
                for (JsonElement item : (JsonArray) el) {
                    list.add(toObject(item));
                }
                return list;
            }
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsDouble();
            }
            return p.getAsString();
        }

        /** The map (with nested maps and lists) as JSON text, or null when it cannot be written. */
        public static String mapToJsonString(Map<String, ?> map) {
            try {
                return new Gson().toJson(map);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class Misc {
        /**
         * A byte-rate meter: received bytes are counted as they pass, and secondTick (called about
         * once a second) turns the bytes since the last tick into a rate.
         */
        public static class Statistics {
            private long m_received = 0;
            private long m_lastTick = System.currentTimeMillis();
            private double m_downloadRate = 0;

            public void receivedBytes(long bytes, long overheadBytes) {
                m_received += bytes + overheadBytes;
            }

            /** No upload rate is asked for, so sent bytes are not counted. */
            public void sentBytes(long bytes, long overheadBytes) {
            }

            public void secondTick() {
                long now = System.currentTimeMillis();
                double seconds = Math.max(now - m_lastTick, 1) / 1000.0;
                m_downloadRate = m_received / seconds;
                m_received = 0;
                m_lastTick = now;
            }

            /** Bytes per second received over the last tick. */
            public double downloadRate() {
                return m_downloadRate;
            }
        }
    }

    public static class Str {
        /**
         * Compares two strings with runs of digits compared as numbers, so "ep2" comes before
         * "ep10". Letters are compared ignoring case unless caseSensitive (lowercased with the
         * given locale, or the default one when null).
         */
        public static int compareNatural(String a, String b, boolean caseSensitive, Locale locale) {
            if (!caseSensitive) {
                Locale l = locale != null ? locale : Locale.getDefault();
                a = a.toLowerCase(l);
                b = b.toLowerCase(l);
            }
            int i = 0, j = 0;
            while (i < a.length() && j < b.length()) {
                char ca = a.charAt(i);
                char cb = b.charAt(j);
                if (isDigit(ca) && isDigit(cb)) {
                    int ei = i, ej = j;
                    while (ei < a.length() && isDigit(a.charAt(ei))) ei++;
                    while (ej < b.length() && isDigit(b.charAt(ej))) ej++;
                    // leading zeros do not count
                    while (i < ei - 1 && a.charAt(i) == '0') i++;
                    while (j < ej - 1 && b.charAt(j) == '0') j++;
                    if (ei - i != ej - j) {
                        return (ei - i) - (ej - j);
                    }
                    int c = a.substring(i, ei).compareTo(b.substring(j, ej));
                    if (c != 0) {
                        return c;
                    }
                    i = ei;
                    j = ej;
                } else {
                    if (ca != cb) {
                        return ca - cb;
                    }
                    i++;
                    j++;
                }
            }
            return (a.length() - i) - (b.length() - j);
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        /** "h:mm:ss", or "mm:ss" under an hour. */
        public static String secondsToString(long seconds) {
            long h = seconds / 3600;
            long m = (seconds % 3600) / 60;
            long s = seconds % 60;
            return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                         : String.format(Locale.US, "%02d:%02d", m, s);
        }

        public static String filesizeToString(long size) {
            if (size < 1024) {
                return size + " B";
            } else if (size < Data.MB) {
                return String.format(Locale.US, "%.1f KB", size / 1024.0);
            } else if (size < Data.MB * 1024) {
                return String.format(Locale.US, "%.1f MB", size / (double) Data.MB);
            }
            return String.format(Locale.US, "%.2f GB", size / (double) (Data.MB * 1024));
        }
    }
}
