import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Writes the game's data files into src/main/resources from the descriptions in data/*.txt (read in
 * name order). Run from the repo root: java tools/DataGen.java
 *
 * A description is a stream of words; '#' followed by a space comments out the rest of the line.
 *   pack P              the following records go to P.pak (key = P*1024 + record)
 *   record R T          starts record R of the pack; its first byte is the type T
 *   file NAME           starts a plain file (Words.dat, table2.bin ...)
 *   at N                pads with zeros up to offset N (offsets count from the byte after the type)
 *   b / s / i           the following values are bytes / shorts / ints (big-endian)
 *   VALUE               a number (12, -1, 0x1F), a key P/R, a masked key P/R+P/R, or a label name;
 *                       VALUE*N repeats it N times
 *   :NAME               defines label NAME = the current offset (labels are global)
 *   ( ... )             a short count, then the contents; the count is the number of ( ) groups inside
 *   (N ... )            a short count, then the contents; the count is their length in bytes / N
 *   t "text"            a stored text: [0][GameUtil.decodeText codes][0]; \n and \xNN escapes
 *   words               Words.dat: the short-code tables and every word of every text
 *   png WxH #fill [#border]   an 8-bit palette PNG (IHDR, PLTE ...)
 *   plte #c1 #c2 ...    PLTE data + CRC, a mask record (ResourceCache.loadById copies it at PNG byte 41)
 *   font FAMILY plain|bold SIZE LINEHEIGHT BASELINE   a BitmapFont drawn from a system font
 *   midi BPM "n n ..."  a Standard MIDI File playing MIDI notes (0 = rest) as quarter notes
 */
public class DataGen {
    static class Buf {
        byte[] a = new byte[256];
        int n, base;
        void put(long v, int w) {
            if (n + w > a.length) a = Arrays.copyOf(a, 2 * (n + w));
            // Big-endian: the low w bytes of v, highest first. A full buffer grows to twice what
            // is needed.
            for (int k = w - 1; k >= 0; k--) a[n++] = (byte) (v >> (8 * k));
        }
        void put(byte[] b) { for (byte x : b) put(x, 1); }
        /**
         * at + w must not exceed n, or the bytes past n are lost when n is restored.
         */
        void patch(int at, long v, int w) { int m = n; n = at; put(v, w); n = m; }
        byte[] bytes() { return Arrays.copyOf(a, n); }
    }

    static Map<Integer, TreeMap<Integer, Buf>> packs = new TreeMap<>();
    static Map<String, Buf> files = new LinkedHashMap<>();
    static Map<String, Integer> labels = new HashMap<>();
    static List<Object[]> fixups = new ArrayList<>();       // {buf, pos, width, label, where}
    static Map<String, Integer> wordIndex = new HashMap<>(), shortCode = new HashMap<>();
    static List<String> words = new ArrayList<>(), shortKeys = new ArrayList<>();
    static List<String[]> toks = new ArrayList<>();         // {token, file:line}
    static int i;
    static String where;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Pattern tp = Pattern.compile("\"(\\\\.|[^\"\\\\])*\"|\\S+");
        File[] in = new File("data").listFiles((d, f) -> f.endsWith(".txt"));
        Arrays.sort(in);
        for (File f : in) {
            List<String> lines = Files.readAllLines(f.toPath());
            for (int l = 0; l < lines.size(); l++) {
                Matcher m = tp.matcher(lines.get(l));
                // The first token starting with '#' that is not a #rrggbb colour ends the line's
                // tokens; colours are kept as values.
                while (m.find() && (!m.group().startsWith("#") || m.group().matches("#[0-9a-fA-F]{6}")))
                    toks.add(new String[] {m.group(), f.getName() + ":" + (l + 1)});
            }
        }
        buildWords();
        run();
        // Fixups wait until every file has run, so a label may be used before it is defined; here
        // an unknown label fails.
        for (Object[] f : fixups) {
            where = (String) f[4];
            ((Buf) f[0]).patch((Integer) f[1], value((String) f[3], false), (Integer) f[2]);
        }
        Path out = Paths.get("src/main/resources");
        Files.createDirectories(out);
        for (Map.Entry<Integer, TreeMap<Integer, Buf>> p : packs.entrySet()) {
            // Header: a 2-byte count, then count + 1 4-byte offsets from the start of the file,
            // the last being the end. Records 0 to 2 give count 3 and a first offset of 2 + 4 * 4
            // = 18.
            int count = p.getValue().lastKey() + 1, pos = 2 + 4 * (count + 1);
            Buf b = new Buf();
            b.put(count, 2);
            // A missing record number gets the same offset as the next one, an empty record.
            for (int r = 0; r <= count; r++) { b.put(pos, 4); Buf rec = p.getValue().get(r); if (rec != null) pos += rec.n; }
            // TreeMap order matches the order the offsets were counted in.
            for (Buf rec : p.getValue().values()) b.put(rec.bytes());
            files.put(p.getKey() + ".pak", b);
        }
        for (Map.Entry<String, Buf> f : files.entrySet()) {
            Files.write(out.resolve(f.getKey()), f.getValue().bytes());
            System.out.println(f.getKey() + " " + f.getValue().n);
        }
    }

    static void fail(String msg) { throw new RuntimeException(where + ": " + msg); }

    static String next() { return toks.get(++i)[0]; }

    static int num() { return Integer.parseInt(next()); }

    /** The colours #rrggbb that follow, 3 bytes each. */
    static byte[] colours() {
        Buf b = new Buf();
        while (i + 1 < toks.size() && toks.get(i + 1)[0].matches("#[0-9a-fA-F]{6}")) b.put(Integer.parseInt(next().substring(1), 16), 3);
        return b.bytes();
    }

    static void run() throws Exception {
        Buf cur = null;
        int pack = 0, width = 1;
        Deque<int[]> groups = new ArrayDeque<>();             // {start, unit (0 = count subgroups), count}
        for (i = 0; i < toks.size(); i++) {
            String k = toks.get(i)[0];
            where = toks.get(i)[1];
            if (k.equals("pack")) pack = num();
            else if (k.equals("record")) {
                int r = num();
                cur = new Buf();
                // put returns the previous record, so a repeated number fails.
                if (packs.computeIfAbsent(pack, x -> new TreeMap<>()).put(r, cur) != null) fail("record " + r + " twice");
                cur.put(num(), 1);
                // Offsets and labels in a record count from after the type byte; plain files keep
                // base 0.
                cur.base = 1;
            } else if (k.equals("file")) files.put(next(), cur = new Buf());
            else if (k.equals("at")) {
                int o = num() + cur.base;
                if (cur.n > o) fail("data runs " + (cur.n - o) + " bytes past 'at " + (o - cur.base) + "'");
                while (cur.n < o) cur.put(0, 1);
            } else if (k.equals("b")) width = 1;
            else if (k.equals("s")) width = 2;
            else if (k.equals("i")) width = 4;
            else if (k.startsWith("(")) {
                // A nested group adds one to its parent's count.
                if (!groups.isEmpty()) groups.peek()[2]++;
                groups.push(new int[] {cur.n, k.length() > 1 ? Integer.parseInt(k.substring(1)) : 0, 0});
                cur.put(0, 2);
            } else if (k.equals(")")) {
                int[] g = groups.pop();
                // The length leaves out the 2-byte count itself: "(2" around 6 bytes stores 3.
                int len = cur.n - g[0] - 2;
                if (g[1] > 0 && len % g[1] != 0) fail("group of " + len + " bytes is not a multiple of " + g[1]);
                cur.patch(g[0], g[1] > 0 ? len / g[1] : g[2], 2);
            } else if (k.equals("t")) {
                cur.put(0, 1);
                cur.put(encode(str(next())));
                cur.put(0, 1);
            } else if (k.equals("words")) cur.put(wordsDat());
            else if (k.equals("png")) {
                String[] wh = next().split("x");
                cur.put(png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), colours()));
            } else if (k.equals("plte")) {
                Buf p = new Buf();
                chunk(p, "PLTE", colours());
                // Skips the 4-byte length and the type, keeping the data and CRC.
                cur.put(Arrays.copyOfRange(p.a, 8, p.n));
            } else if (k.equals("font")) cur.put(font(next(), next().equals("bold") ? Font.BOLD : Font.PLAIN, num(), num(), num()));
            else if (k.equals("midi")) cur.put(midi(num(), str(next())));
            else if (k.startsWith(":")) {
                if (labels.put(k.substring(1), cur.n - cur.base) != null) fail("label " + k + " twice");
            } else {
                String[] vr = k.split("\\*");
                for (int r = vr.length > 1 ? Integer.parseInt(vr[1]) : 1; r > 0; r--) {
                    Long v = value(vr[0], true);
                    // A label not yet defined gets zeros of the current width, patched at that
                    // width after run.
                    if (v == null) fixups.add(new Object[] {cur, cur.n, width, vr[0], where});
                    cur.put(v == null ? 0 : v, width);
                }
            }
        }
        if (!groups.isEmpty()) fail("unclosed (");
    }

    /** A number, a key pack/record, a masked key raw+mask (mask << 16 | raw) or a label. */
    static Long value(String v, boolean late) {
        // "1/2+3" gives 3 << 16 | 1026; both parts must already be defined, since forward labels
        // fail here.
        if (v.contains("+")) { String[] p = v.split("\\+"); return value(p[1], false) << 16 | value(p[0], false); }
        // P * 1024 + R: "2/5" is 2053.
        if (v.matches("\\d+/\\d+")) { String[] p = v.split("/"); return Long.parseLong(p[0]) * 1024 + Long.parseLong(p[1]); }
        if (v.matches("-?(0x[0-9a-fA-F]+|\\d+)")) return Long.decode(v);
        if (labels.containsKey(v)) return (long) labels.get(v);
        if (!late) fail("unknown label " + v);
        return null;
    }

    static String str(String q) {
        if (!q.startsWith("\"")) fail("expected a quoted string: " + q);
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < q.length() - 1; i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                c = q.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 'x') { c = (char) Integer.parseInt(q.substring(i + 1, i + 3), 16); i += 2; }
            }
            s.append(c);
        }
        return s.toString();
    }

    // ---- Text: GameUtil.decodeText codes and Words.dat ----

    /**
     * Splits a text into tokens: "w<mode>:<word>" for a word (mode 0 as-is, 1 Capitalised, 2 CAPS,
     * +3 with a trailing space, 6 with ".", 7 with ", ") or "c:<char>" for a literal character.
     */
    static List<String> tokens(String s) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < s.length(); ) {
            int j = i;
            while (j < s.length() && (s.charAt(j) | 32) >= 'a' && (s.charAt(j) | 32) <= 'z') j++;
            String w = s.substring(i, j);
            int mode = w.equals(w.toLowerCase()) ? 0 : w.substring(1).equals(w.substring(1).toLowerCase()) ? 1 : w.equals(w.toUpperCase()) ? 2 : -1;
            // No letter, mixed case or more than 31 letters: the text goes out one character at a
            // time.
            if (j == i || mode < 0 || w.length() > 31) { t.add("c:" + s.charAt(i)); i++; continue; }
            // A following space folds into the word (+3); "." and ", " fold only into lowercase
            // words.
            if (j < s.length() && s.charAt(j) == ' ') { mode += 3; j++; }
            else if (mode == 0 && s.startsWith(".", j)) { mode = 6; j++; }
            else if (mode == 0 && s.startsWith(", ", j)) { mode = 7; j += 2; }
            t.add("w" + mode + ":" + w.toLowerCase());
            i = j;
        }
        return t;
    }

    /**
     * Collects every word of every text into the word list, and gives the 126 short codes to the
     * tokens of the shortest texts first (the fixed offsets only 4 bytes apart), then by use count.
     */
    static void buildWords() {
        Map<String, int[]> stat = new LinkedHashMap<>();     // token -> {fewest tokens of a text using it, -uses}
        // Sorted by length then alphabetically; wordsDat groups words by length and takes the
        // longest from the last entry.
        TreeSet<String> dict = new TreeSet<>(Comparator.comparing(String::length).thenComparing(x -> x));
        for (i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i)[0].equals("t")) continue;
            where = toks.get(i)[1];
            List<String> t = tokens(str(toks.get(i + 1)[0]));
            for (String x : t) {
                int[] st = stat.computeIfAbsent(x, y -> new int[] {999, 0});
                st[0] = Math.min(st[0], t.size());
                // Uses are counted negatively, so the ascending sort puts the most used first.
                st[1]--;
                if (x.startsWith("w")) dict.add(x.substring(3));
            }
        }
        words.addAll(dict);
        for (int i = 0; i < words.size(); i++) wordIndex.put(words.get(i), i);
        // A word index has 12 bits: 4 in the first byte of a pair, 8 in the second.
        if (words.size() > 4096) fail("more than 4096 words");
        shortKeys.addAll(stat.keySet());
        shortKeys.sort(Comparator.comparing((String x) -> stat.get(x)[0]).thenComparing(x -> stat.get(x)[1]));
        while (shortKeys.size() > 126) shortKeys.remove(126);
        // Short codes run 2 to 127 and stay clear of 0 (the text end), 1 (a character) and 0x80
        // and up (a word pair).
        for (int c = 0; c < shortKeys.size(); c++) shortCode.put(shortKeys.get(c), c + 2);
    }

    /** The two bytes a token stands for: [1, char] or [0x80 | mode << 4 | index >> 8, index & 255]. */
    static int[] pair(String t) {
        if (t.startsWith("c:")) return new int[] {1, t.charAt(2)};
        int w = wordIndex.get(t.substring(3));
        // Word 300 in mode 4 gives 0x80 | 0x40 | 1 = 0xC1, then 44.
        return new int[] {0x80 | (t.charAt(1) - '0') << 4 | w >> 8, w & 255};
    }

    static byte[] encode(String s) {
        Buf b = new Buf();
        for (String t : tokens(s)) {
            // 0 would end the stored text early, and above 255 does not fit one byte.
            if (t.startsWith("c:") && (t.charAt(2) > 255 || t.charAt(2) == 0)) fail("character not in ISO-8859-1: " + t);
            if (shortCode.containsKey(t)) b.put(shortCode.get(t), 1);
            else { int[] p = pair(t); b.put(p[0], 1); b.put(p[1], 1); }
        }
        return b.bytes();
    }

    /** Words.dat: 126 code bytes A and 126 operand bytes B for short codes 2..127, then one group per word length, each ended by 0. */
    static byte[] wordsDat() {
        Buf b = new Buf();
        for (int part = 0; part < 2; part++)
            for (int c = 0; c < 126; c++) b.put(c < shortKeys.size() ? pair(shortKeys.get(c))[part] : 0, 1);
        int max = words.isEmpty() ? 0 : words.get(words.size() - 1).length();
        for (int len = 1; len <= max; len++) {
            for (String w : words) if (w.length() == len) b.put(w.getBytes());
            b.put(0, 1);
        }
        return b.bytes();
    }

    // ---- Art and sound ----

    /** An 8-bit palette PNG (chunks IHDR, PLTE, IDAT, IEND) filled with colour 0, with a 1-pixel border in colour 1 if given. */
    static byte[] png(int w, int h, byte[] pal) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            // The border needs a second colour (more than 3 palette bytes); each row starts with
            // PNG filter byte 0.
            for (int x = 0; x < w; x++) raw.write(pal.length > 3 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 1 : 0);
        }
        Buf b = new Buf(), p = new Buf();
        b.put(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Bit depth 8, colour type 3 (palette), then zero compression, filter and interlace bytes.
        p.put(w, 4); p.put(h, 4); p.put(8, 1); p.put(3, 1); p.put(0, 3);
        chunk(b, "IHDR", p.bytes());
        chunk(b, "PLTE", pal);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(Buf b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        b.put(data.length, 4);
        b.put(type.getBytes());
        b.put(data);
        b.put(crc.getValue(), 4);
    }

    /**
     * A BitmapFont: for each code 0..255 [w][h][yoff][w*h bits, row-major, lowest bit first]. Glyphs are
     * the ink boxes of a system font drawn with the baseline at row 'base' of a 'lineHeight' row line;
     * codes without ink get [width, 0, 0], and space gets [width, 0, lineHeight] (the font's line height).
     * Code 0 (never drawn) is a blank glyph as large as the largest one: BitmapFont sizes its shared
     * scratch buffer for the outlined (w+2)*(h+2) grid only from glyphs larger than the buffer so far.
     */
    static byte[] font(String family, int style, int size, int lineHeight, int base) {
        Font f = new Font(family, style, size);
        // Glyphs are drawn at x 8 on a 64-pixel-wide canvas, so ink past column 63 is lost.
        BufferedImage img = new BufferedImage(64, lineHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Buf b = new Buf();
        int mw = 1, mh = 1;
        for (int c = 1; c < 256; c++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 64, lineHeight);
            g.setColor(Color.WHITE);
            boolean visible = c > 32 && (c < 127 || c > 160) && f.canDisplay((char) c);
            if (visible) g.drawString(String.valueOf((char) c), 8, base);
            int x0 = 64, x1 = -1, y0 = lineHeight, y1 = -1;
            for (int y = 0; y < lineHeight; y++)
                for (int x = 0; x < 64; x++)
                    if ((img.getRGB(x, y) & 0x808080) != 0) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y); }
            if (x1 < 0) {
                b.put(c == 32 ? g.getFontMetrics().charWidth(' ') : 1, 1);
                b.put(0, 1);
                b.put(c == 32 ? lineHeight : 0, 1);
                continue;
            }
            int w = x1 - x0 + 1, h = y1 - y0 + 1;
            mw = Math.max(mw, w); mh = Math.max(mh, h);
            b.put(w, 1); b.put(h, 1); b.put(y0, 1);
            byte[] bits = new byte[(w * h + 7) / 8];
            for (int i = 0; i < w * h; i++)
                if ((img.getRGB(x0 + i % w, y0 + i / w) & 0x808080) != 0) bits[i >> 3] |= 1 << (i & 7);
            b.put(bits);
        }
        Buf z = new Buf();
        // The blank code 0 glyph goes first but is built last, once the largest size is known.
        z.put(mw, 1); z.put(mh, 1); z.put(0, 1); z.put(new byte[(mw * mh + 7) / 8]); z.put(b.bytes());
        return z.bytes();
    }

    /** A Standard MIDI File (format 0, 96 ticks per beat) playing the notes (MIDI numbers, 0 = rest) as quarter notes. */
    static byte[] midi(int bpm, String notes) {
        Buf t = new Buf();
        // Tempo meta event: microseconds per beat, 500000 at 120 BPM.
        t.put(0xFF5103, 4); t.put(60000000 / bpm, 3);
        for (String n : notes.trim().split("\\s+")) {
            int k = Integer.parseInt(n);
            // A rest is a note-on with velocity 0, which sounds nothing.
            t.put(0, 1); t.put(0x90, 1); t.put(k, 1); t.put(k == 0 ? 0 : 100, 1);
            // 0x60 = 96 ticks, one beat, before the note-off.
            t.put(0x60, 1); t.put(0x80, 1); t.put(k, 1); t.put(0, 1);
        }
        t.put(0x00FF2F00, 4);
        Buf b = new Buf();
        // Header length 6, format 0, one track, 96 ticks per beat.
        b.put("MThd".getBytes()); b.put(6, 4); b.put(0, 2); b.put(1, 2); b.put(96, 2);
        b.put("MTrk".getBytes()); b.put(t.n, 4); b.put(t.bytes());
        return b.bytes();
    }
}
