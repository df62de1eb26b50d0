/*
 * Turns the text sources named in args[0] into the binary resource files the game loads, written
 * to args[1]. Each line of packs.txt either writes silent MIDI files for a list of sound ids, or
 * adds an entry at each index of a range to a named pack, built as a grey PNG, a text layout, a
 * record list or a table. Once every line is read, each pack is checked for gaps and written as an
 * offset index followed by its entries. Last, chid.txt is checked and copied over. The static src
 * must be set before lines, text, records or table runs, because they all resolve file names
 * against it.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the game's resources from the plain sources in srcDir (see srcDir/packs.txt) into
 * outDir: the packs l r s p e f, chid.txt and one silent MIDI file per sound id.
 * Run as: java src/build/PackResources.java src/main/res target/packs
 */
public class PackResources {
    /**
     * Set once by main from args[0]; every source file name is resolved against it.
     */
    static Path src;

    public static void main(String[] args) throws IOException {
        // Lets ImageIO and Graphics2D build the PNG entries where no screen is present.
        System.setProperty("java.awt.headless", "true");
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Both levels are TreeMaps, so packs are written in name order and each pack's entries in
        // index order, whatever order packs.txt gives them in.
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (String line : lines("packs.txt")) {
            String[] t = line.split("\\s+");
            // A midi line lists only ranges of sound ids, so "midi 1-3 9" writes 1.mid, 2.mid,
            // 3.mid and 9.mid; it adds nothing to any pack.
            if (t[0].equals("midi")) {
                for (int i = 1; i < t.length; i++) {
                    for (int id : range(t[i])) {
                        Files.write(out.resolve(id + ".mid"), silentMidi());
                    }
                }
                continue;
            }
            // Fields: t[0] pack name, t[1] index range, t[2] kind, t[3] source or size, and for
            // png an optional t[4] grey level. A line with fewer fields throws
            // ArrayIndexOutOfBoundsException.
            TreeMap<Integer, byte[]> pack = packs.computeIfAbsent(t[0], k -> new TreeMap<>());
            for (int index : range(t[1])) {
                byte[] entry;
                switch (t[2]) {
                    // A fifth field counts as the grey level only if it is all digits; otherwise
                    // the PNG is filled with grey 128.
                    case "png": entry = png(t[3], t.length > 4 && t[4].matches("\\d+") ? Integer.parseInt(t[4]) : 128); break;
                    case "text": entry = text(t[3]); break;
                    case "records": entry = records(t[3]); break;
                    case "table": entry = table(t[3]); break;
                    default: throw new IOException("unknown kind: " + line);
                }
                // put returns the entry it replaces, so an index covered twice, whether on one
                // line or on two, stops the build.
                if (pack.put(index, entry) != null) throw new IOException("entry given twice: " + line);
            }
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            TreeMap<Integer, byte[]> entries = p.getValue();
            int n = entries.size();
            // range only yields indexes of zero or more, so n distinct keys whose highest is n-1
            // must be exactly 0..n-1.
            if (entries.lastKey() != n - 1) throw new IOException("pack " + p.getKey() + " has gaps");
            // The count byte holds n+1, one more than the entry count, so it must stay below 255.
            if (n + 1 > 255) throw new IOException("pack " + p.getKey() + " has too many entries");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            // Layout: the count byte, n+1 big-endian int offsets starting at 0, and then the
            // entries back to back. Entries of 10 and 4 bytes give 3, 0, 10, 14, and entry i spans
            // offsets i to i+1.
            o.writeByte(n + 1);
            int offset = 0;
            o.writeInt(0);
            for (byte[] e : entries.values()) o.writeInt(offset += e.length);
            for (byte[] e : entries.values()) o.write(e);
            Files.write(out.resolve(p.getKey()), bytes.toByteArray());
        }
        // The trimmed file must be exactly three ASCII digits. It is written back without the
        // whitespace.
        String chid = new String(Files.readAllBytes(src.resolve("chid.txt")), StandardCharsets.US_ASCII).trim();
        if (!chid.matches("\\d{3}")) throw new IOException("chid.txt must hold three digits");
        Files.write(out.resolve("chid.txt"), chid.getBytes(StandardCharsets.US_ASCII));
    }

    /** The non-blank lines of a source file that are not # comments, trimmed. */
    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
            l = l.strip();
            if (!l.isEmpty() && !l.startsWith("#")) result.add(l);
        }
        return result;
    }

    /** "7", "15-22" or "1-71/10" (first-last, step). */
    static List<Integer> range(String s) {
        // "1-71/10" splits into 1, 71 and 10 and gives 1, 11, ... 71. "7" gives just 7. When last
        // is below first, the list is empty.
        String[] a = s.split("[-/]");
        int first = Integer.parseInt(a[0]);
        int last = a.length > 1 ? Integer.parseInt(a[1]) : first;
        int step = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        List<Integer> r = new ArrayList<>();
        for (int i = first; i <= last; i += step) r.add(i);
        return r;
    }

    /**
     * size is "WxH". The result is an RGB PNG of that size filled with one grey.
     */
    static byte[] png(String size, int grey) throws IOException {
        String[] wh = size.split("x");
        BufferedImage img = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(grey, grey, grey));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** TextLayout: u16 line count, u8 length in chars per line, int32 UTF-8 length, the UTF-8. */
    static byte[] text(String file) throws IOException {
        // A BOM and every CR are dropped, so CRLF files produce the same bytes as LF files.
        String s = new String(Files.readAllBytes(src.resolve(file)), StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r", "");
        // Only one trailing newline is dropped, so a blank last line still counts as a line.
        if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
        // The -1 limit keeps empty lines, including trailing ones. An empty file gives zero lines,
        // not one empty line.
        String[] ls = s.isEmpty() ? new String[0] : s.split("\n", -1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(ls.length);
        for (String l : ls) {
            // The limit is on UTF-16 chars, not bytes, because the count byte records chars.
            if (l.length() > 255) throw new IOException(file + ": line longer than 255 chars");
            o.writeByte(l.length());
        }
        // Lines are joined without separators. The per-line char counts written above are what
        // mark where each line ends.
        byte[] utf8 = String.join("", ls).getBytes(StandardCharsets.UTF_8);
        o.writeInt(utf8.length);
        o.write(utf8);
        return bytes.toByteArray();
    }

    /** A count byte, then per "name:" block the fields in CharacterProfile.load order. */
    static byte[] records(String file) throws IOException {
        List<List<String[]>> recs = new ArrayList<>();
        for (String l : lines(file)) {
            // Splitting at the first colon lets a value contain colons. Key and value are then
            // stripped.
            String[] kv = l.split(":", 2);
            if (kv.length < 2) throw new IOException(file + ": not key: value: " + l);
            kv[0] = kv[0].strip();
            kv[1] = kv[1].strip();
            // Each "name" key opens a new record. A key that comes before any name line makes
            // recs.get(-1) throw.
            if (kv[0].equals("name")) recs.add(new ArrayList<>());
            recs.get(recs.size() - 1).add(kv);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The record count goes in one byte, so only its low eight bits are kept.
        o.writeByte(recs.size());
        String[] order = {"name", "id", "alias", "title", "description", "quote", "power", "speed"};
        for (List<String[]> r : recs) {
            for (String key : order) {
                // values insists on exactly one of each key, so a missing or repeated field stops
                // the build.
                String v = values(r, key, 1).get(0);
                switch (key) {
                    // Byte.parseByte accepts only -128 to 127. A value outside that range throws
                    // NumberFormatException.
                    case "id": case "power": case "speed": o.writeByte(Byte.parseByte(v)); break;
                    // description and quote carry a two-byte length, up to 65535 UTF-8 bytes. The
                    // other fields carry a one-byte length, up to 255.
                    case "description": case "quote": string(o, v, 0xFFFF, 2); break;
                    default: string(o, v, 255, 1);
                }
            }
            // Exactly nine say lines and then three unlock lines, each in file order.
            for (String v : values(r, "say", 9)) string(o, v, 255, 1);
            for (String v : values(r, "unlock", 3)) string(o, v, 255, 1);
        }
        return bytes.toByteArray();
    }

    /**
     * Collects the values of one key in file order and fails unless there are exactly count of
     * them. The message names the record by its first pair, which is always its name line.
     */
    static List<String> values(List<String[]> rec, String key, int count) throws IOException {
        List<String> v = new ArrayList<>();
        for (String[] kv : rec) if (kv[0].equals(key)) v.add(kv[1]);
        if (v.size() != count) throw new IOException(rec.get(0)[1] + ": needs " + count + " x " + key);
        return v;
    }

    /**
     * The length is the UTF-8 byte count, not the char count. It is checked against max before
     * anything is written.
     */
    static void string(DataOutputStream o, String s, int max, int width) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > max) throw new IOException("too long: " + s);
        if (width == 1) o.writeByte(b.length); else o.writeShort(b.length);
        o.write(b);
    }

    /** Overlay's table: 7 rows "id count flag" give 7 x int16 ids, 7 x u8 counts, 7 x u8 flags. */
    static byte[] table(String file) throws IOException {
        // Blank lines and # lines are skipped by lines before the seven rows are counted.
        List<String> rows = lines(file);
        if (rows.size() != 7) throw new IOException(file + ": needs 7 rows");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The output is column-major: the seven ids from the first column, then the seven counts,
        // then the seven flags. Each value is the column-th whitespace-separated field of its row.
        for (int col = 0; col < 3; col++) {
            for (String row : rows) {
                int v = Integer.parseInt(row.split("\\s+")[col]);
                if (col == 0) o.writeShort(v); else o.writeByte(v);
            }
        }
        return bytes.toByteArray();
    }

    /** Format 0, one track holding only an end-of-track event two beats (192 ticks) in. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0};
    }
}
