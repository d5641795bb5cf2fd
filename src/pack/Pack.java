import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: packs the readable sources in res/ into the game's two resource packs, /a (image
 * blocks by number) and /b (entries in the order of Application.resourceNames). Both packs have
 * the layout Application.loadResource reads: a little-endian count one above the number of
 * entries, one little-endian size per entry, then the entries back to back.
 *
 * Usage: java src/pack/Pack.java PROJECT_DIR OUTPUT_DIR
 */
public class Pack {
    /**
     * Ids 0 to 234; ids 128 and up fall eight to a frame set file, so id 234 lands at index (234 -
     * 128) / 8 = 13, the last of FRAME_SET_FILES.
     */
    static final int IMAGES = 235;
    // Whole indexed PNG files, palette-swapped by level kind (GameAssets.getImage).
    static final int[] PNG_IDS = {172, 173, 174, 175, 182, 196, 207};
    // The frame set files that hold the sizes of images 128 and up, eight rows each.
    static final int[] FRAME_SET_FILES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15};

    static Path res;
    static int[] width = new int[IMAGES], height = new int[IMAGES], colour = new int[IMAGES];

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        res = project.resolve("res");
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        readImages();
        List<byte[]> blocks = new ArrayList<>();
        for (int id = 0; id < IMAGES; id++)
            blocks.add(isPng(id) ? png(width[id], height[id], colour[id]) : block(width[id], height[id], colour[id]));
        Files.write(out.resolve("a"), pack(blocks));

        String app = new String(Files.readAllBytes(project.resolve("src/main/java/Application.java")), StandardCharsets.UTF_8);
        // Only matches the exact form names[N]="..." with no spaces, so a differently spaced
        // assignment is silently left out of /b.
        Matcher m = Pattern.compile("names\\[(\\d+)\\]=\"([^\"]+)\"").matcher(app);
        List<byte[]> entries = new ArrayList<>();
        while (m.find()) {
            // An entry's place in /b is its list position, so indexes must run 0, 1, 2 with no gap
            // or repeat.
            if (Integer.parseInt(m.group(1)) != entries.size())
                throw new IllegalStateException("resourceNames out of order at " + m.group(2));
            entries.add(entry(m.group(2)));
        }
        Files.write(out.resolve("b"), pack(entries));
    }

    static boolean isPng(int id) {
        for (int p : PNG_IDS)
            if (p == id) return true;
        return false;
    }

    /** res/images.txt: "first[-last] width height colour", colour as ARGB4444 hex (0000 is transparent). */
    static void readImages() throws Exception {
        boolean[] seen = new boolean[IMAGES];
        for (String[] f : rows(res.resolve("images.txt"))) {
            String[] range = f[0].split("-");
            // A single id such as "5" gives first = last = 5; "3-7" sets five ids. A later row
            // overwrites an earlier one, and an id above 234 throws.
            int first = Integer.parseInt(range[0]), last = Integer.parseInt(range[range.length - 1]);
            for (int id = first; id <= last; id++) {
                width[id] = Integer.parseInt(f[1]);
                height[id] = Integer.parseInt(f[2]);
                colour[id] = Integer.parseInt(f[3], 16);
                seen[id] = true;
            }
        }
        // Every id must be covered, or the pack would silently hold 0x0 blocks.
        for (int id = 0; id < IMAGES; id++)
            if (!seen[id]) throw new IllegalStateException("images.txt has no image " + id);
    }

    /** The bytes of one /b entry, found by its name among the sources. */
    static byte[] entry(String name) throws Exception {
        Path text = res.resolve("text").resolve(name), raw = res.resolve("raw").resolve(name);
        // A name without ".bin" looks for the same name under levels.
        Path table = res.resolve("tables").resolve(name + ".txt"), level = res.resolve("levels").resolve(name.replace(".bin", ".txt"));
        // Generated entries are checked before any file lookup, so a same-named file under res
        // never replaces them; after that text wins over raw, table and level.
        if (name.equals("framesInfo.bin")) return framesInfo();
        if (name.matches("\\d+\\.bin")) return frameSet(Integer.parseInt(name.replace(".bin", "")));
        if (name.endsWith(".plte")) return palette(name);
        if (name.endsWith(".wav")) return sound(name);
        if (Files.exists(text)) return strings(text);
        if (Files.exists(raw)) return Files.readAllBytes(raw);
        if (Files.exists(table)) return table(table);
        if (Files.exists(level)) return level(level);
        throw new IllegalStateException("no source for " + name);
    }

    /** One row per drawing id: (image, -1) below 128, else (frame set file, row) for the larger ids. */
    static byte[] framesInfo() {
        byte[] b = new byte[2 * IMAGES];
        for (int id = 0; id < IMAGES; id++) {
            // Id 130 gives file 1, row 2; id 234 gives file 15, row 2. The -1 of small ids is
            // stored as 0xFF.
            b[2 * id] = (byte) (id < 128 ? id : FRAME_SET_FILES[(id - 128) / 8]);
            b[2 * id + 1] = (byte) (id < 128 ? -1 : (id - 128) % 8);
        }
        return b;
    }

    /** Rows x, y, width, height of the eight images that framesInfo points into this file. */
    static byte[] frameSet(int file) {
        int k = 0;
        while (FRAME_SET_FILES[k] != file) k++;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The last file is short: k = 13 covers ids 232 to 234, three rows of four bytes.
        for (int id = 128 + 8 * k; id < Math.min(IMAGES, 136 + 8 * k); id++) {
            b.write(0);
            b.write(0);
            b.write(width[id]);
            b.write(height[id]);
        }
        return b.toByteArray();
    }

    /** res/palettes.txt: "name colour" gives a one-entry PLTE chunk; "name -" an empty entry. */
    static byte[] palette(String name) throws Exception {
        for (String[] f : rows(res.resolve("palettes.txt")))
            if (f[0].equals(name))
                return f[1].equals("-") ? new byte[0] : chunk("PLTE", rgb(Integer.parseInt(f[1], 16)));
        throw new IllegalStateException("palettes.txt has no " + name);
    }

    /** res/sounds.txt: "name frequency milliseconds" gives a square-wave tone, 16-bit mono PCM. */
    static byte[] sound(String name) throws Exception {
        for (String[] f : rows(res.resolve("sounds.txt"))) {
            if (!f[0].equals(name)) continue;
            // 250 ms at 8000 Hz gives 2000 samples, 4000 data bytes.
            int rate = 8000, frequency = Integer.parseInt(f[1]), samples = rate * Integer.parseInt(f[2]) / 1000;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("RIFF");
            // DataOutputStream is big-endian and WAV little-endian, hence reverseBytes. The 36
            // covers "WAVE", the 24-byte fmt chunk and the 8-byte data header: 2000 samples give
            // 4036.
            d.writeInt(Integer.reverseBytes(36 + 2 * samples));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(rate));
            // Byte rate is sample rate times the 2-byte block align.
            d.writeInt(Integer.reverseBytes(2 * rate));
            d.writeShort(Short.reverseBytes((short) 2));
            d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(2 * samples));
            for (int i = 0; i < samples; i++)
                d.writeShort(Short.reverseBytes((short) ((i * frequency * 2 / rate) % 2 == 0 ? 6000 : -6000)));
            return b.toByteArray();
        }
        throw new IllegalStateException("sounds.txt has no " + name);
    }

    /** One string a line, "\n" for a line break inside a string: a count, then writeUTF strings. */
    static byte[] strings(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The count is a big-endian short; writeUTF throws UTFDataFormatException on a string over
        // 65535 encoded bytes.
        d.writeShort(lines.size());
        for (String line : lines)
            d.writeUTF(line.replace("\\n", "\n"));
        return b.toByteArray();
    }

    /** Whitespace-separated numbers, one byte each; '#' starts a comment. */
    static byte[] table(Path file) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String[] f : rows(file))
            for (String n : f)
                b.write(Integer.parseInt(n));
        return b.toByteArray();
    }

    /**
     * "kind K", "size WIDTH HEIGHT", then one record a line: "row c|o kind x [active|count]"
     * (c a character, o an object). Records are written from the bottom row up.
     */
    static byte[] level(Path file) throws Exception {
        int kind = 0, w = 0, h = 0;
        List<int[]> records = new ArrayList<>();
        for (String[] f : rows(file)) {
            if (f[0].equals("kind")) kind = Integer.parseInt(f[1]);
            else if (f[0].equals("size")) {
                w = Integer.parseInt(f[1]);
                h = Integer.parseInt(f[2]);
            } else {
                int[] r = new int[f.length];
                for (int i = 0; i < f.length; i++)
                    r[i] = i == 1 ? (f[1].equals("c") ? 0 : 1) : Integer.parseInt(f[i]);
                records.add(r);
            }
        }
        // Largest row number first; Collections.sort is stable, so records of one row keep their
        // file order.
        Collections.sort(records, (x, y) -> y[0] - x[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(kind);
        d.writeShort(w);
        d.writeShort(h);
        for (int[] r : records) {
            d.writeShort(r[0]);
            d.writeByte(r[1]);
            d.writeByte(r[2]);
            d.writeByte(r[3]);
            // Only characters of kind 5, 7 or 10 carry the fifth field; it must then be present,
            // and on other records extra fields are dropped.
            if (r[1] == 0 && (r[2] == 5 || r[2] == 7 || r[2] == 10)) d.writeByte(r[4]);
        }
        return b.toByteArray();
    }

    /** An image block: bit depth 1, width, height, one ARGB4444 palette entry, zlib scanlines. */
    static byte[] block(int w, int h, int argb) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        // Width and height get one byte each, so values over 255 wrap.
        b.write(w);
        b.write(h);
        b.write(1);
        // Colour high byte first; write keeps only the low eight bits.
        b.write(argb >> 8);
        b.write(argb);
        byte[] pixels = zlib(w, h);
        b.write(pixels, 0, pixels.length);
        return b.toByteArray();
    }

    /** A whole indexed PNG with a one-entry palette, for the palette-swapped images. */
    static byte[] png(int w, int h, int argb) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 1, colour type 3 (indexed), then default compression, filter and no interlace.
        d.write(new byte[] {1, 3, 0, 0, 0});
        b.write(chunk("IHDR", ihdr.toByteArray()));
        b.write(chunk("PLTE", rgb(argb)));
        b.write(chunk("IDAT", zlib(w, h)));
        b.write(chunk("IEND", new byte[0]));
        return b.toByteArray();
    }

    /** Compressed scanlines of a one-bit image, all pixels palette entry 0. */
    static byte[] zlib(int w, int h) {
        Deflater deflater = new Deflater();
        // Each scanline is a filter byte plus (w + 7) / 8 pixel bytes: w = 10 gives 3 bytes a row.
        // All zero means filter none and palette index 0.
        deflater.setInput(new byte[h * (1 + (w + 7) / 8)]);
        deflater.finish();
        // The 1024 spare bytes above the raw size leave room for zlib's header and block overhead,
        // so one deflate call returns the whole stream.
        byte[] buffer = new byte[1024 + h * (1 + (w + 7) / 8)];
        int n = deflater.deflate(buffer);
        byte[] data = new byte[n];
        System.arraycopy(buffer, 0, data, 0, n);
        return data;
    }

    /** A 16-bit ARGB4444 colour as three PNG palette bytes, each nibble doubled. */
    static byte[] rgb(int argb) {
        // Each nibble times 17 fills a byte: F gives 255, 8 gives 136. The alpha nibble is
        // dropped.
        return new byte[] {(byte) (((argb >> 8) & 15) * 17), (byte) (((argb >> 4) & 15) * 17), (byte) ((argb & 15) * 17)};
    }

    static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        // The PNG CRC covers type and data, not the length.
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Three entries give a count of 4, written 04 00.
        int count = entries.size() + 1;
        b.write(count);
        b.write(count >> 8);
        for (byte[] e : entries) {
            if (e.length > 65535) throw new IllegalStateException("entry over 65535 bytes");
            b.write(e.length);
            b.write(e.length >> 8);
        }
        for (byte[] e : entries)
            b.write(e, 0, e.length);
        return b.toByteArray();
    }

    /** The lines of a source file split on white space, comments ('#') and blank lines left out. */
    static List<String[]> rows(Path file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // '#' anywhere cuts the rest of the line.
            int hash = line.indexOf('#');
            String s = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!s.isEmpty()) rows.add(s.split("\\s+"));
        }
        return rows;
    }
}
