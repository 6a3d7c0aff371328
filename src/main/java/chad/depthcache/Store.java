package chad.depthcache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Versioned on-disk cache for the non-empty tiles of a depth image:
 * content-keyed files named {@code <40-hex>.cdepth} (SHA-1 of a lexical key),
 * a 64-byte little-endian header, and a single deflate payload.  Header fields:
 *
 * <pre>
 *  0: magic u32
 *  4: version u32
 *  8: key[20] raw SHA-1
 * 28: imgW, imgH, tileW, tileH, nKept        (5 x int)
 * 48: payload (uncompressed, CRC-guarded) length int
 * 52: deflated length int
 * 56: CRC-32 u32 of the uncompressed payload
 * 60: 4 reserved bytes (zero)
 * 64..: raw deflate stream
 * </pre>
 *
 * <p>The payload is the kept tiles in ascending {@code idx = tx + ty*tilesX}
 * order, each {@code int tx, int ty} followed by {@code tileW*tileH*4} bytes of
 * RGBA.  A malformed or version-mismatched file is never read as valid.</p>
 */
public final class Store {

    static final int MAGIC = 1128553027;
    static final int VERSION = 1;
    static final String EXT = ".cdepth";

    private Store() {}

    /** One decoded record: dimensions plus the kept tile set. */
    public static final class Record {
        public final int imgW, imgH, tileW, tileH;
        /** tx and ty of kept tiles, ascending by {@code idx = tx + ty*tilesX}. */
        final int[] col, row;
        final byte[][] rgba;
        /** Per tile index: position in {@code rgba} plus one, or 0 when the tile is empty. */
        private final int[] lookup;

        Record(int imgW, int imgH, int tileW, int tileH, int[] col, int[] row, byte[][] rgba) {
            this.imgW = imgW;
            this.imgH = imgH;
            this.tileW = tileW;
            this.tileH = tileH;
            this.col = col;
            this.row = row;
            this.rgba = rgba;
            lookup = new int[tilesX() * tilesY()];
            for (int k = 0; k < col.length; k++) {
                lookup[col[k] + row[k] * tilesX()] = k + 1;
            }
        }

        public int tilesX() {
            return imgW / tileW;
        }

        public int tilesY() {
            return imgH / tileH;
        }

        public int nonEmpty() {
            return col.length;
        }

        /** The RGBA bytes of tile ({@code tx}, {@code ty}), or null when it is empty. */
        public byte[] tile(int tx, int ty) {
            int k = lookup[tx + ty * tilesX()] - 1;
            return k < 0 ? null : rgba[k];
        }
    }

    /**
     * Reads an RGBA plane from a buffer into a {@link Record}, one tile of
     * scratch at a time.  A tile is kept when any of its alpha bytes is non-zero.
     */
    public static Record decode(ByteBuffer pixels, int imgW, int imgH, int tileW, int tileH) {
        final int tilesX = imgW / tileW;
        final int tilesY = imgH / tileH;
        final int tileBytes = tileW * tileH * 4;
        final ArrayList<int[]> coords = new ArrayList<>();
        final ArrayList<byte[]> kept = new ArrayList<>();
        byte[] scratch = new byte[tileBytes];
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                boolean opaque = false;
                for (int r = 0; r < tileH; r++) {
                    int plane = ((ty * tileH + r) * imgW + tx * tileW) * 4;
                    pixels.get(plane, scratch, r * tileW * 4, tileW * 4);
                }
                for (int off = 3; off < scratch.length; off += 4) {
                    if (scratch[off] != 0) {
                        opaque = true;
                        break;
                    }
                }
                if (opaque) {
                    coords.add(new int[] {tx, ty});
                    kept.add(scratch);
                    scratch = new byte[tileBytes];
                }
            }
        }
        int[] col = new int[coords.size()];
        int[] row = new int[coords.size()];
        for (int k = 0; k < col.length; k++) {
            col[k] = coords.get(k)[0];
            row[k] = coords.get(k)[1];
        }
        return new Record(imgW, imgH, tileW, tileH, col, row, kept.toArray(new byte[0][]));
    }

    /**
     * The content key: SHA-1 over a lexical string of the source's path, size,
     * modification time, tile size, format version and the given strings.
     * Returns {@code null} when the source has no size or modification time.
     */
    public static byte[] key(File img, int tileW, int tileH, String decoder, String hookVersion)
            throws Exception {
        long size = img.length(), mtime = img.lastModified();
        if (size <= 0L || mtime == 0L) return null;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        String k = "chad-depth\u0000" + img.getAbsolutePath() + "\u0000" + size + "\u0000"
                + mtime + "\u0000" + tileW + "x" + tileH + "\u0000" + VERSION + "\u0000"
                + decoder + "\u0000" + hookVersion;
        return md.digest(k.getBytes(StandardCharsets.UTF_8));
    }

    /** The cache file path for a key, under {@code dir}. */
    public static File file(File dir, byte[] key) {
        StringBuilder hex = new StringBuilder(48);
        for (byte b : key) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return new File(dir, hex.append(EXT).toString());
    }

    /** Reads and fully validates one record, or null for any problem at all. */
    public static Record read(File f, byte[] key, int tileW, int tileH) {
        if (!f.isFile()) return null;
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            if (data.length < 64) return null;
            ByteBuffer h = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (h.getInt() != MAGIC || h.getInt() != VERSION) return null;
            byte[] hk = new byte[20];
            h.get(hk);
            if (!Arrays.equals(hk, key)) return null;
            int imgW = h.getInt(), imgH = h.getInt();
            int headTileW = h.getInt(), headTileH = h.getInt(), nKept = h.getInt();
            int inflatedLen = h.getInt(), deflatedLen = h.getInt(), crc = h.getInt();

            if (headTileW != tileW || headTileH != tileH) return null;
            if (tileW <= 0 || tileH <= 0 || imgW <= 0 || imgH <= 0) return null;
            if (imgW > 65536 || imgH > 65536) return null; // sanity bound
            int tilesX = imgW / tileW, tilesY = imgH / tileH;
            int tileBytes = tileW * tileH * 4;
            if (nKept < 0 || nKept > tilesX * tilesY) return null;
            if (inflatedLen != (long) nKept * (8 + tileBytes)) return null;
            if (deflatedLen < 0 || 64L + deflatedLen != data.length) return null;

            byte[] payload = new byte[inflatedLen];
            Inflater inf = new Inflater();
            try {
                inf.setInput(data, 64, deflatedLen);
                int n = 0;
                while (n < inflatedLen) {
                    int got = inf.inflate(payload, n, inflatedLen - n);
                    if (got == 0) {
                        if (inf.finished() || inf.needsInput() || inf.needsDictionary()) return null;
                    }
                    n += got;
                }
                // The deflate stream must end exactly at the end of the file.
                if (!inf.finished() && inf.inflate(new byte[1]) != 0) return null;
                if (!inf.finished() || inf.getRemaining() != 0) return null;
            } finally {
                inf.end();
            }
            CRC32 c = new CRC32();
            c.update(payload, 0, inflatedLen);
            if ((int) c.getValue() != crc) return null;

            ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            int[] col = new int[nKept], row = new int[nKept];
            byte[][] rgba = new byte[nKept][];
            int prevIdx = -1;
            for (int k = 0; k < nKept; k++) {
                int tx = p.getInt(), ty = p.getInt();
                if (tx < 0 || tx >= tilesX || ty < 0 || ty >= tilesY) return null;
                int idx = tx + ty * tilesX;
                if (idx <= prevIdx) return null; // ascending + unique
                prevIdx = idx;
                col[k] = tx;
                row[k] = ty;
                rgba[k] = new byte[tileBytes];
                p.get(rgba[k]);
            }
            return new Record(imgW, imgH, tileW, tileH, col, row, rgba);
        } catch (Exception | OutOfMemoryError e) {
            return null; // all probes tolerate a bad file silently
        }
    }

    /**
     * Compresses {@code rec} and atomically publishes it at {@code f} (temp
     * file + single move).  Returns the file size written.
     */
    public static long write(File f, byte[] key, Record rec, int effort) throws IOException {
        int tileBytes = rec.tileW * rec.tileH * 4;
        int inflatedLen = rec.nonEmpty() * (8 + tileBytes);
        ByteBuffer p = ByteBuffer.allocate(inflatedLen).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < rec.nonEmpty(); k++) {
            p.putInt(rec.col[k]).putInt(rec.row[k]).put(rec.rgba[k]);
        }
        CRC32 c = new CRC32();
        c.update(p.array(), 0, inflatedLen);

        Deflater def = new Deflater(effort);
        byte[] stream;
        int deflatedLen = 0;
        try {
            def.setInput(p.array(), 0, inflatedLen);
            def.finish();
            stream = new byte[Math.max(4096, inflatedLen / 16)];
            while (!def.finished()) {
                deflatedLen += def.deflate(stream, deflatedLen, stream.length - deflatedLen);
                if (deflatedLen == stream.length) stream = Arrays.copyOf(stream, stream.length * 2);
            }
        } finally {
            def.end();
        }

        ByteBuffer head = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(MAGIC).putInt(VERSION).put(key);
        head.putInt(rec.imgW).putInt(rec.imgH).putInt(rec.tileW).putInt(rec.tileH)
                .putInt(rec.nonEmpty()).putInt(inflatedLen).putInt(deflatedLen).putInt((int) c.getValue());
        head.position(64); // the four reserved bytes stay zero
        head.flip();

        File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
             FileChannel ch = raf.getChannel()) {
            raf.setLength(0L);
            while (head.hasRemaining()) ch.write(head);
            ByteBuffer body = ByteBuffer.wrap(stream, 0, deflatedLen);
            while (body.hasRemaining()) ch.write(body);
        }
        try {
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        return 64L + deflatedLen;
    }

    /**
     * When total record bytes exceed {@code maxBytes}, evicts the oldest
     * records until the total is at most 80 % of the cap, and deletes
     * {@code .tmp} files older than one hour.
     * Returns the number of files deleted.
     */
    public static int sweep(File dir, long maxBytes) {
        File[] files = dir.listFiles();
        if (files == null) return 0;
        long now = System.currentTimeMillis(), total = 0L;
        int deleted = 0;
        ArrayList<File> records = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".tmp")) {
                if (now - f.lastModified() > 3_600_000L && f.delete()) deleted++;
            } else if (name.endsWith(EXT)) {
                records.add(f);
                total += f.length();
            }
        }
        if (total > maxBytes) {
            records.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long target = maxBytes * 8 / 10;
            for (File f : records) {
                if (total <= target) break;
                long len = f.length();
                if (f.delete()) {
                    total -= len;
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /** Total size of record files under {@code dir}. */
    public static long size(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return 0L;
        long total = 0L;
        for (File f : files) {
            if (f.getName().endsWith(EXT)) total += f.length();
        }
        return total;
    }
}
