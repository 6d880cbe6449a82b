/*
 * STAND-IN for the app's server (not the real one): helpers of StandInServer for media files,
 * the app's multipart uploads, and tiny generated placeholder files (a solid PNG
 * and a one-frame H.264 MP4), so that nothing binary is shipped.
 */
package co.dravilor.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Static helpers for an HTTP server built on com.sun.net.httpserver: they format dates, decode
 * path segments, parse integers, delete directory trees, clean up file names, and take the first
 * part of a multipart upload body. sendFile serves a whole file, or one byte range as 206,
 * answering 416 to a range outside the file and sending headers only to HEAD. mp4Seconds reads a
 * duration from the first "mvhd" bytes found. png and mp4 build small media files in memory: Bits
 * writes most-significant-bit-first fields and Exp-Golomb codes, nal wraps them with a header byte
 * and escape bytes, and B writes big-endian values and size-prefixed boxes or chunks. mp4 builds
 * moov twice, because the stco sample offset depends on moov's own size. The first pass, with
 * offset 0, only sizes moov. The second pass uses the ftyp length, plus the moov length, plus the
 * 8-byte mdat header.
 */
final class Util {

    private Util() { }

    static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** Percent-decodes a path segment; '+' becomes a space only when plusIsSpace. */
    static String decode(String s, boolean plusIsSpace) {
        if (s == null) return null;
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A file name reduced to safe characters. */
    static String safeName(String name) {
        String s = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "file" + s : s;
    }

    /** The first part of a multipart body: {file name, bytes}. Accepts single or double quotes. */
    static Object[] multipart(byte[] body) {
        int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (head < 0) return null;
        String h = new String(body, 0, head, StandardCharsets.UTF_8);
        String boundary = h.substring(0, Math.max(0, h.indexOf("\r\n")));
        Matcher m = Pattern.compile("filename=['\"]?([^'\";\r\n]*)").matcher(h);
        String name = m.find() ? m.group(1) : "file";
        int end = lastIndexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        if (boundary.isEmpty() || end < head + 4) end = body.length;
        return new Object[] {name, Arrays.copyOfRange(body, head + 4, end)};
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static int lastIndexOf(byte[] a, byte[] b) {
        outer:
        for (int i = a.length - b.length; i >= 0; i--) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        String[][] types = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".gif", "image/gif"},
            {".webp", "image/webp"}, {".bmp", "image/bmp"}, {".mp4", "video/mp4"}, {".m4v", "video/mp4"}, {".3gp", "video/3gpp"},
            {".webm", "video/webm"}, {".mkv", "video/x-matroska"}, {".mov", "video/quicktime"}, {".ts", "video/mp2t"},
            {".m3u8", "application/vnd.apple.mpegurl"}, {".json", "application/json"}, {".txt", "text/plain"}};
        for (String[] t : types) if (n.endsWith(t[0])) return t[1];
        return "application/octet-stream";
    }

    /** Sends a file, honouring a single "Range: bytes=a-b" (206), as media players seek with it. */
    static void sendFile(HttpExchange ex, File f) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            while (n > 0) {
                int r = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (r < 0) break;
                out.write(buf, 0, r);
                n -= r;
            }
        }
    }

    /** Whole seconds of an MP4 (from its mvhd box), or 0 when it cannot be read. */
    static int mp4Seconds(File f) {
        try {
            if (f.length() > 512L * 1024 * 1024) return 0;
            byte[] b = Files.readAllBytes(f.toPath());
            int i = indexOf(b, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (i < 0) return 0;
            boolean v1 = b[i + 4] == 1;
            long scale = uint(b, i + (v1 ? 24 : 16));
            long dur = v1 ? (uint(b, i + 28) << 32 | uint(b, i + 32)) : uint(b, i + 20);
            return scale == 0 ? 0 : (int) Math.round((double) dur / scale);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long uint(byte[] b, int i) {
        return (b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | (b[i + 3] & 0xffL);
    }

    // ---- generated placeholders ------------------------------------------------------------

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw.toByteArray());
        d.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new B().i(w, h).b(8, 2, 0, 0, 0).bytes());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] td = new B().s(type).raw(data).bytes();
        CRC32 crc = new CRC32();
        crc.update(td);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        o.write(td);
        o.writeInt((int) crc.getValue());
    }

    /**
     * A one-second MP4 holding one 64x64 H.264 (Baseline) frame of I_PCM macroblocks in the
     * given Y/Cb/Cr colour (values 1..255, so no start-code emulation in the samples).
     */
    static byte[] mp4(int y, int cb, int cr) {
        final int w = 64, h = 64, mbs = (w / 16) * (h / 16);
        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(w / 16 - 1).ue(h / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        Bits slice = new Bits();
        slice.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
        for (int m = 0; m < mbs; m++) {
            slice.ue(25).align();
            for (int i = 0; i < 256; i++) slice.u(8, y);
            for (int i = 0; i < 64; i++) slice.u(8, cb);
            for (int i = 0; i < 64; i++) slice.u(8, cr);
        }
        byte[] s = nal(0x67, sps), p = nal(0x68, pps), idr = nal(0x65, slice);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = new B().s("isom").i(512).s("isomiso2avc1mp41").box("ftyp");
        byte[] avcc = new B().b(1, 66, 0xC0, 30, 0xFF, 0xE1).h(s.length).raw(s).b(1).h(p.length).raw(p).box("avcC");
        byte[] avc1 = new B().b(0, 0, 0, 0, 0, 0).h(1, 0, 0).i(0, 0, 0).h(w, h).i(0x480000, 0x480000, 0).h(1)
                .raw(new byte[32]).h(0x18, 0xFFFF).raw(avcc).box("avc1");
        int sample = idr.length + 4;
        byte[][] moov = new byte[1][];
        for (int offset = 0, pass = 0; pass < 2; pass++, offset = ftyp.length + moov[0].length + 8) {
            byte[] stbl = new B()
                    .raw(new B().i(0, 1).raw(avc1).box("stsd"))
                    .raw(new B().i(0, 1, 1, 1000).box("stts"))
                    .raw(new B().i(0, 1, 1).box("stss"))
                    .raw(new B().i(0, 1, 1, 1, 1).box("stsc"))
                    .raw(new B().i(0, 0, 1, sample).box("stsz"))
                    .raw(new B().i(0, 1, offset).box("stco")).box("stbl");
            byte[] minf = new B().raw(new B().i(1).h(0, 0, 0, 0).box("vmhd"))
                    .raw(new B().raw(new B().i(0, 1).raw(new B().i(1).box("url ")).box("dref")).box("dinf"))
                    .raw(stbl).box("minf");
            byte[] mdia = new B().raw(new B().i(0, 0, 0, 1000, 1000).h(0x55C4, 0).box("mdhd"))
                    .raw(new B().i(0, 0).s("vide").i(0, 0, 0).s("VideoHandler").b(0).box("hdlr"))
                    .raw(minf).box("mdia");
            byte[] trak = new B().raw(new B().i(3, 0, 0, 1, 0, 1000, 0, 0).h(0, 0, 0, 0).i(matrix).i(w << 16, h << 16).box("tkhd"))
                    .raw(mdia).box("trak");
            moov[0] = new B().raw(new B().i(0, 0, 0, 1000, 1000, 0x10000).h(0x0100, 0).i(0, 0).i(matrix).i(0, 0, 0, 0, 0, 0, 2).box("mvhd"))
                    .raw(trak).box("moov");
        }
        byte[] mdat = new B().i(idr.length).raw(idr).box("mdat");
        return new B().raw(ftyp).raw(moov[0]).raw(mdat).bytes();
    }

    /** A NAL unit: header byte, then the RBSP (with its stop bit) with emulation prevention. */
    private static byte[] nal(int header, Bits rbsp) {
        byte[] b = rbsp.u(1, 1).align().out.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(header);
        int zeros = 0;
        for (byte x : b) {
            if (zeros >= 2 && (x & 0xff) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    /** A bit writer for H.264 syntax (u(n), ue(v), se(v)). */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) { return ue(v <= 0 ? -2 * v : 2 * v - 1); }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }
    }

    /** A big-endian byte builder for PNG chunks and MP4 boxes. */
    private static final class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        B i(int... v) {
            for (int x : v) { o.write(x >>> 24); o.write(x >>> 16); o.write(x >>> 8); o.write(x); }
            return this;
        }

        B h(int... v) {
            for (int x : v) { o.write(x >>> 8); o.write(x); }
            return this;
        }

        B b(int... v) {
            for (int x : v) o.write(x);
            return this;
        }

        B s(String ascii) { return raw(ascii.getBytes(StandardCharsets.ISO_8859_1)); }

        B raw(byte[] a) {
            o.write(a, 0, a.length);
            return this;
        }

        byte[] bytes() { return o.toByteArray(); }

        byte[] box(String type) {
            byte[] c = bytes();
            return new B().i(c.length + 8).s(type).raw(c).bytes();
        }
    }
}
