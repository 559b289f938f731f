package com.mivania.smedia;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * STAND-IN for the media engine's probe (the engine is not part of this build). It reads the
 * duration from the container header of the files it can parse, WAV (RIFF fmt/data chunks) and
 * MP4/MOV (moov/mvhd box), and the size. Sources: local files, http(s) (Range requests) and smb
 * (jcifs-ng). open fails for other formats; an http(s) URL that answers but has no header it can
 * parse is taken as a live stream (duration 0).
 */
public class MediaInfoExtractor {
    private long m_duration = 0;
    private long m_fileSize = 0;

    /** Random access to the bytes of a source. */
    private interface Source {
        /** Reads up to buf.length bytes at pos; fewer at the end. */
        int read(long pos, byte[] buf) throws IOException;

        long size();

        void close();
    }

    public boolean open(String path) {
        try {
            final RandomAccessFile raf = new RandomAccessFile(path, "r");
            return probe(new Source() {
                public int read(long pos, byte[] buf) throws IOException {
                    raf.seek(pos);
                    return Math.max(raf.read(buf), 0);
                }

                public long size() {
                    try {
                        return raf.length();
                    } catch (IOException e) {
                        return 0;
                    }
                }

                public void close() {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            });
        } catch (Exception e) {
            return false;
        }
    }

    public boolean openUrl(String url, String user, String pwd) {
        String lower = url.toLowerCase();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                HttpSource src = new HttpSource(url);
                if (probe(src)) {
                    return true;
                }
                // answered, but no header this probe parses: a live stream
                m_duration = 0;
                m_fileSize = src.size();
                return src.m_answered;
            }
            if (lower.startsWith("smb://")) {
                final SmbFile file = new SmbFile(url, DownloaderTask.smbContext(user, pwd));
                final SmbRandomAccessFile raf = new SmbRandomAccessFile(file, "r");
                final long size = file.length();
                return probe(new Source() {
                    public int read(long pos, byte[] buf) throws IOException {
                        raf.seek(pos);
                        return Math.max(raf.read(buf), 0);
                    }

                    public long size() {
                        return size;
                    }

                    public void close() {
                        try {
                            raf.close();
                        } catch (Exception ignored) {
                        }
                        file.close();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Seconds. */
    public long getDuration() {
        return m_duration;
    }

    public long getFileSize() {
        return m_fileSize;
    }

    private boolean probe(Source src) {
        try {
            byte[] head = new byte[12];
            if (src.read(0, head) < 12) {
                return false;
            }
            m_fileSize = src.size();
            double seconds;
            if (tag(head, 0).equals("RIFF") && tag(head, 8).equals("WAVE")) {
                seconds = wavDuration(src);
            } else {
                seconds = mp4Duration(src, 0, src.size(), "moov");
            }
            if (seconds < 0) {
                return false;
            }
            m_duration = Math.round(seconds);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            src.close();
        }
    }

    /** data chunk size / fmt byte rate; -1 when either is missing. */
    private static double wavDuration(Source src) throws IOException {
        long pos = 12, byteRate = 0, dataSize = -1;
        byte[] hdr = new byte[8];
        byte[] fmt = new byte[12];
        while (pos + 8 <= src.size() && src.read(pos, hdr) == 8) {
            long size = le32(hdr, 4);
            if (tag(hdr, 0).equals("fmt ") && src.read(pos + 8, fmt) == 12) {
                byteRate = le32(fmt, 8);
            } else if (tag(hdr, 0).equals("data")) {
                dataSize = Math.min(size, src.size() - pos - 8);
            }
            pos += 8 + size + (size & 1);
        }
        return byteRate > 0 && dataSize >= 0 ? (double) dataSize / byteRate : -1;
    }

    /**
     * Walks the boxes in [start, end): finds "moov", then its "mvhd", and returns duration /
     * timescale; -1 when not found.
     */
    private static double mp4Duration(Source src, long start, long end, String want) throws IOException {
        byte[] hdr = new byte[16];
        long pos = start;
        while (pos + 8 <= end) {
            int n = src.read(pos, hdr);
            if (n < 8) {
                break;
            }
            long size = be(hdr, 0, 4);
            int headerSize = 8;
            if (size == 1 && n == 16) {
                size = be(hdr, 8, 8);
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize) {
                break;
            }
            String type = tag(hdr, 4);
            if (type.equals(want)) {
                if (want.equals("moov")) {
                    return mp4Duration(src, pos + headerSize, pos + size, "mvhd");
                }
                byte[] mvhd = new byte[32];
                src.read(pos + headerSize, mvhd);
                boolean v1 = mvhd[0] == 1;
                long timescale = be(mvhd, v1 ? 20 : 12, 4);
                long duration = be(mvhd, v1 ? 24 : 16, v1 ? 8 : 4);
                return timescale > 0 ? (double) duration / timescale : -1;
            }
            pos += size;
        }
        return -1;
    }

    private static String tag(byte[] b, int off) {
        return new String(b, off, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    private static long be(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xffL);
        }
        return v;
    }

    /** Range GETs; a server that ignores Range is read from the start. */
    private static class HttpSource implements Source {
        private final String m_url;
        private long m_size = 0;
        boolean m_answered = false;

        HttpSource(String url) {
            m_url = url;
        }

        public int read(long pos, byte[] buf) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Range", "bytes=" + pos + "-" + (pos + buf.length - 1));
            try {
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    return 0;
                }
                m_answered = true;
                String range = conn.getHeaderField("Content-Range");
                if (code == 206 && range != null && range.indexOf('/') > 0) {
                    String total = range.substring(range.indexOf('/') + 1).trim();
                    if (!total.equals("*")) {
                        m_size = Long.parseLong(total);
                    }
                } else if (code == 200) {
                    m_size = Math.max(conn.getContentLength(), 0);
                }
                InputStream is = conn.getInputStream();
                try {
                    if (code == 200) {
                        long skipped = 0;
                        while (skipped < pos) {
                            long s = is.skip(pos - skipped);
                            if (s <= 0) {
                                return 0;
                            }
                            skipped += s;
                        }
                    }
                    int n = 0;
                    while (n < buf.length) {
                        int r = is.read(buf, n, buf.length - n);
                        if (r < 0) {
                            break;
                        }
                        n += r;
                    }
                    return n;
                } finally {
                    is.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        public long size() {
            return m_size;
        }

        public void close() {
        }
    }
}
