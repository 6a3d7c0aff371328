package chad.depthcache;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.Version;

import zombie.ZomboidFileSystem;
import zombie.core.utils.NativeImage;
import zombie.tileDepth.TileDepthTexture;
import zombie.tileDepth.TilesetDepthTexture;

/**
 * Caches decoded depth textures per tileset and is invoked instead of the stock
 * {@code TilesetDepthTexture.load()} body. The first load of a tileset decodes the image normally
 * and stores the result; later loads hand each cached tile's bytes straight to
 * {@code TileDepthTexture.load(...)}.
 *
 * <p>Cache key, store format and compression: see {@link Store}.</p>
 *
 * <p>The hook arms only when the loaded game classes match the pinned hashes below; any other build
 * keeps the stock depth-map loads.</p>
 *
 * <p>Kill switches: {@code -Dchad.depthcache=off} or a file named {@code chad-depthcache.off} in
 * the game's cache directory.</p>
 */
public final class Hook {
    /**
     * Part of the cache key, so changing it makes every existing entry miss.
     */
    public static final String VERSION = "1";

    // SHA-256 of the loaded class bytes (hex).
    static final String[] TILESET_PINS = {
        "54b27228467a7195994a63effe210de92a44f690fb1aa4004585b9fdbf85a602",
    };
    static final String[] TILE_PINS = {
        // Stock build of TileDepthTexture.
        "c81da30e4568e49ffd6b89afd0650acaef126949f8defbbf808aa10fb1b4a148",
        // PZ Optimization build of TileDepthTexture.
        "e7dbaba5ec5615af7eda9a9e934b205057be9eff3dcb5060a8d2a3dcc95bcc20",
    };

    static final AtomicLong hits = new AtomicLong();
    static final AtomicLong misses = new AtomicLong();
    static final AtomicLong stored = new AtomicLong();
    static final AtomicLong storeFailed = new AtomicLong();
    static final AtomicLong stock = new AtomicLong();

    // Nanoseconds spent on the hit and miss paths.
    static final AtomicLong hitNs = new AtomicLong();
    static final AtomicLong missNs = new AtomicLong();
    static final AtomicLong bytesWritten = new AtomicLong();

    static final AtomicLong lastNs = new AtomicLong();

    /**
     * Volatile so the fast path in load reads it without locking. dir, tileLoad and decoder are
     * written before state becomes 1, so readers that see 1 also see them.
     */
    private static volatile int state; // 0 = unarmed, 1 = armed, 2 = disarmed
    private static File dir;
    private static MethodHandle tileLoad;
    private static String decoder;

    /**
     * Direct buffer per thread, so concurrent hits never share one. It is reused across hits and
     * only replaced when a larger tile needs more room.
     */
    private static final ThreadLocal<ByteBuffer> TILE_BUF = new ThreadLocal<>();

    private Hook() {
    }

    /**
     * @return true if the depth texture was loaded here (stock body must be skipped).
     */
    public static boolean load(Object self) {
        // Once armed, the synchronized arm is never entered again. A disarmed state never retries.
        if (state != 1 && !arm()) {
            stock.incrementAndGet();
            return false; // disarmed: stock body.
        }
        TilesetDepthTexture tileset = (TilesetDepthTexture) self;
        long begin = System.nanoTime();
        int tileW;
        int tileH;
        File file;
        byte[] key;
        File store;
        Store.Record entry;
        try {
            tileW = tileset.getTileWidth();
            tileH = tileset.getTileHeight();
            file = new File(tileset.getAbsoluteFileName());
            key = Store.key(file, tileW, tileH, decoder, VERSION);
            if (key == null) {
                stock.incrementAndGet();
                return false; // no key: stock body.
            }
            store = Store.file(dir, key);
            entry = Store.read(store, key, tileW, tileH);
        } catch (Throwable t) {
            // Nothing has been loaded yet, so the stock body can still do the whole job.
            Log.once("cache lookup failed (" + t + "), stock load");
            stock.incrementAndGet();
            return false;
        }
        // Tiles may already be partly loaded from here on. A failure propagates, and the
        // suppressed advice then runs the stock body over them.
        try {
            if (entry != null) {
                fill(tileset, entry, tileW, tileH);
                hits.incrementAndGet();
                hitNs.addAndGet(System.nanoTime() - begin);
                touch(store);
            } else {
                miss(tileset, file, store, key, tileW, tileH);
                misses.incrementAndGet();
                missNs.addAndGet(System.nanoTime() - begin);
            }
        } catch (Throwable t) {
            // Rethrown unchecked; the advice suppresses it.
            throw sneak(t);
        } finally {
            // Set only for loads that reached the cache path, never for stock fallbacks.
            lastNs.set(System.nanoTime());
            Log.activity();
        }
        return true;
    }

    /** Full stock-equivalent decode, with the whole-tileset blob recorded. */
    static void miss(TilesetDepthTexture tileset, File file, File store, byte[] key,
                     int tileW, int tileH) throws Throwable {
        NativeImage image = NativeImage.read(tileset.getAbsoluteFileName(), false);
        if (image == null) {
            return; // read failed: nothing to cache.
        }
        Store.Record record = null;
        try {
            int px = tileset.getTileWidth();
            int py = tileset.getTileHeight();
            // One scratch depth buffer is shared by every tile of the tileset.
            float[] bufferDepth = new float[px * py];
            for (int row = 0; row < tileset.getRows(); row++) {
                for (int col = 0; col < tileset.getColumns(); col++) {
                    TileDepthTexture tile = tileset.getOrCreateTile(col, row);
                    // Integer division, so only tiles that fit wholly inside the image are loaded.
                    // Example: a 1000-pixel-wide image with 128-pixel tiles gives 7 columns;
                    // column 7 is created but left unloaded.
                    if (col < image.width() / tileset.getTileWidth()
                            && row < image.height() / tileset.getTileHeight()) {
                        // invokeExact needs the exact handle type, hence the ByteBuffer cast. The
                        // row stride is 4 bytes per pixel times the image width.
                        tileLoad.invokeExact(tile, bufferDepth, (ByteBuffer) image.pixels(), 4 * image.width(),
                            col * tileset.getTileWidth(), row * tileset.getTileHeight());
                    }
                }
            }
            // Decoded before the close below, while the pixels still belong to the image.
            try {
                record = Store.decode(image.pixels(), image.width(), image.height(), tileW, tileH);
            } catch (Throwable t) {
                // The tiles are loaded regardless; only the cache entry is missed.
                Log.once("record failed (" + t + ")");
            }
        } finally {
            // Releases the image even when a tile load throws.
            image.close();
        }
        if (record != null) {
            try {
                bytesWritten.addAndGet(Store.write(store, key, record, 1));
                stored.incrementAndGet();
            } catch (Throwable t) {
                // The miss path already did normal load behavior; failing to WRITE the entry only
                // costs this tileset's warm path until the next load retries it.
                storeFailed.incrementAndGet();
                Log.once("store failed (" + t + ")");
            }
        }
    }

    /** Hit path: cached tile bytes through the stock per-tile {@code TileDepthTexture.load()}. */
    static void fill(TilesetDepthTexture tileset, Store.Record record, int tileW, int tileH) throws Throwable {
        float[] bufferDepth = new float[tileset.getTileWidth() * tileset.getTileHeight()];
        // Bytes for one tile. Example: 64 x 128 tiles give 4 * 64 * 128 = 32768.
        int dataLen = 4 * tileW * tileH;
        ByteBuffer wrapper = TILE_BUF.get();
        if (wrapper == null || wrapper.capacity() < dataLen) {
            wrapper = ByteBuffer.allocateDirect(dataLen);
            TILE_BUF.set(wrapper);
        }
        byte[] zeros = null;
        int cols = record.tilesX();
        int rows = record.tilesY();
        for (int row = 0; row < tileset.getRows(); row++) {
            for (int col = 0; col < tileset.getColumns(); col++) {
                TileDepthTexture tile = tileset.getOrCreateTile(col, row);
                // Tiles outside the recorded grid are created but not loaded, matching the miss
                // path.
                if (col < cols && row < rows) {
                    // Empty tiles are skipped when the tile already is empty; otherwise they are
                    // loaded from a lazily allocated zero buffer.
                    byte[] rgba = record.tile(col, row);
                    if (rgba == null) {
                        if (tile.isEmpty() && tile.getPixels() == null) {
                            continue;
                        }
                        if (zeros == null) {
                            zeros = new byte[dataLen];
                        }
                        rgba = zeros;
                    }
                    // Absolute put leaves the position unchanged. The buffer holds one tile, so
                    // the stride is one tile row and the offsets are 0, 0.
                    wrapper.put(0, rgba, 0, dataLen);
                    tileLoad.invokeExact(tile, bufferDepth, wrapper, 4 * tileW, 0, 0);
                }
            }
        }
    }

    /**
     * state is set to 2 first, so every early return or throw leaves the hook disarmed. Only the
     * last step sets 1, and arming is attempted once.
     */
    private static synchronized boolean arm() {
        if (state != 0) {
            return state == 1;
        }
        state = 2;
        try {
            // The property replaces the game's cache directory for the kill-switch file and the
            // default store location.
            String zomboid = System.getProperty("chad.depthcache.zomboid");
            if (zomboid == null) {
                zomboid = ZomboidFileSystem.instance.getCacheDir();
            }
            if ("off".equalsIgnoreCase(System.getProperty("chad.depthcache", ""))
                    || new File(zomboid, "chad-depthcache.off").exists()) {
                Log.line("off (chad-depthcache.off or -Dchad.depthcache=off): stock depth-map loads");
                return false;
            }
            String tilesetSha = sha(TilesetDepthTexture.class);
            String tileSha = sha(TileDepthTexture.class);
            if (!pinned(TILESET_PINS, tilesetSha) || !pinned(TILE_PINS, tileSha)) {
                Log.line("unknown game / PZ Optimization build (TilesetDepthTexture "
                    + tilesetSha.substring(0, Math.min(12, tilesetSha.length())) + ", TileDepthTexture "
                    + tileSha.substring(0, Math.min(12, tileSha.length()))
                    + "): stock depth-map loads");
                return false;
            }
            // Private lookup reaches a method that may not be public. Its type must match the
            // invokeExact call sites exactly.
            tileLoad = MethodHandles.privateLookupIn(TileDepthTexture.class, MethodHandles.lookup())
                .findVirtual(TileDepthTexture.class, "load", MethodType.methodType(void.class,
                    float[].class, ByteBuffer.class, int.class, int.class, int.class));
            String override = System.getProperty("chad.depthcache.dir");
            dir = override != null ? new File(override) : new File(zomboid, "chad-depthcache");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.line("cannot create " + dir + ": stock depth-map loads");
                return false;
            }
            // The decoder version is part of the cache key.
            try {
                decoder = "stb/lwjgl " + Version.getVersion();
            } catch (Throwable t) {
                decoder = "stb/lwjgl ?";
            }
            // Defaults to 512 MB, that is 536870912 bytes.
            long cap = Long.getLong("chad.depthcache.mb", 512) * 1024 * 1024;
            // The sweep runs off the loading thread, so arming does not wait for it. As a daemon
            // it never keeps the JVM alive.
            Thread sweep = new Thread(() -> {
                int removed = Store.sweep(dir, cap);
                if (removed > 0) {
                    Log.line("size cap " + (cap / (1024 * 1024)) + " MB: " + removed
                        + " old entries removed");
                }
            }, "chad-depthcache-sweep");
            sweep.setDaemon(true);
            sweep.setPriority(Thread.MIN_PRIORITY);
            sweep.start();
            Log.line("armed: depth maps cached in " + dir + " ("
                + (TILE_PINS[0].equals(tileSha) ? "stock" : "PZ Optimization") + " tile load)");
            // Written last, after every field the hit and miss paths read.
            state = 1;
            return true;
        } catch (Throwable t) {
            Log.line("could not arm (" + t + "): stock depth-map loads");
            return false;
        }
    }

    static boolean pinned(String[] expected, String actual) {
        for (String pin : expected) {
            if (pin.equals(actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the class file as the defining loader serves it. A null loader means the bootstrap
     * loader, so the system resource lookup is used. The result is lowercase hex, 64 characters.
     */
    static String sha(Class<?> type) throws Exception {
        String resource = type.getName().replace('.', '/') + ".class";
        ClassLoader loader = type.getClassLoader();
        try (InputStream in = loader != null ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) {
                return "missing";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder();
            for (byte b : md.digest(in.readAllBytes())) {
                out.append(Character.forDigit((b >> 4) & 0xf, 16))
                   .append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        }
    }

    private static void touch(File store) {
        // Only when a day stale, so warm starts stay free of metadata writes; touch-on-hit keeps
        // recently used entries newer for the size-cap sweep.
        long now = System.currentTimeMillis();
        // 24 hours, that is 86400000 ms.
        if (now - store.lastModified() > 24L * 60 * 60 * 1000) {
            store.setLastModified(now);
        }
    }

    static String summary() {
        return String.format(Locale.ROOT,
            "%d hits (%.0f ms), %d misses (%.0f ms, %d stored, %.1f MB written, %d store errors), %d stock",
            hits.get(), hitNs.get() / 1e6, misses.get(), missNs.get() / 1e6, stored.get(),
            bytesWritten.get() / 1e6, storeFailed.get(), stock.get());
    }

    /** Reset the armed/disarmed state for in-process tests. */
    static synchronized void resetForTest() {
        // Only the state is reset. The next arm overwrites dir, tileLoad and decoder.
        state = 0;
    }

    /**
     * The cast is erased, so the original throwable is rethrown unwrapped. The return type lets
     * callers write throw sneak(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneak(Throwable t) throws T {
        throw (T) t;
    }
}
