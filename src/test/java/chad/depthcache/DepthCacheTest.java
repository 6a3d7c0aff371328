/*
 * Tests the depth-map cache hook inside this JVM. install() tees stdout into OUT, sets the Zomboid
 * directory, replaces the first pin of each pin array with the SHA-256 of the matching class file
 * and runs Agent.premain, so TilesetDepthTexture.load goes through the advice. Each test arms with
 * arm(), then loads 64x64 PNG tilesets and compares their tiles with a stock load. Hook's counters
 * are static and shared across tests, so each test compares differences from values it read first.
 * Store.key, file, sweep and EXT are also called directly to check key changes and the size cap.
 */
package chad.depthcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * The hook armed in this JVM: the test opens the pins with the stand-in classes' digests (taken from the
 * class files, so TilesetDepthTexture is first loaded after premain) and loads through the real advice.
 */
class DepthCacheTest {
    /**
     * Class-file resource paths, used to compute the pins and, for TILESET, to hide that file in
     * the last test.
     */
    static final String TILESET = "zombie/tileDepth/TilesetDepthTexture.class", TILE = "zombie/tileDepth/TileDepthTexture.class";
    /**
     * Collects everything printed after install(); out() and waitFor search it.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Static, so every test shares one Zomboid directory, and a test that creates the off marker
     * has to delete it again.
     */
    @TempDir
    static Path zomboid;
    @TempDir
    Path dir;

    @BeforeAll
    static void install() throws Exception {
        PrintStream console = System.out;
        // Mirrors each written byte range to the real console as well as to OUT.
        System.setOut(new PrintStream(OUT, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        System.setProperty("chad.depthcache.zomboid", zomboid.toString());
        // The pins are set before premain so the hook accepts these exact class files; the digests
        // are taken from the class-file bytes.
        Hook.TILESET_PINS[0] = sha(TILESET);
        Hook.TILE_PINS[0] = sha(TILE);
        // ByteBuddyAgent.install attaches to the running JVM and supplies the Instrumentation that
        // premain needs.
        Agent.premain(null, ByteBuddyAgent.install());
    }

    @Test
    void armsIntoItsCacheDirWithTheMatchingTileLoad() throws Exception {
        arm(dir.resolve("cache"));
        load(image(dir, "a.png"));
        assertTrue(out().contains("[ChadDepthCache] armed: depth maps cached in " + dir.resolve("cache") + " (stock tile load)"), out());
        // Moves the matching digest to slot 1 and puts a value that matches nothing in slot 0, so
        // the tile class now matches the second pin and the armed line names the PZ Optimization
        // tile load; slot 0 is restored afterwards.
        Hook.TILE_PINS[1] = Hook.TILE_PINS[0];
        Hook.TILE_PINS[0] = "another build";
        try {
            arm(dir.resolve("cache"));
            load(image(dir, "b.png"));
            assertTrue(out().contains("(PZ Optimization tile load)"), out());
        } finally {
            Hook.TILE_PINS[0] = Hook.TILE_PINS[1];
        }
    }

    @Test
    void missLoadsAndStoresHitFillsTheSameTilesWithoutDecoding() throws Exception {
        Path img = image(dir, "a.png");
        // The off marker makes this first load stock, which gives the reference tiles; once it is
        // deleted, the later loads use the cache.
        Files.createFile(zomboid.resolve("chad-depthcache.off"));
        arm(dir.resolve("cache"));
        List<String> stock = tiles(load(img));
        Files.delete(zomboid.resolve("chad-depthcache.off"));
        assertTrue(out().contains("stock depth load"));
        // Of the 16 tiles in the 4x4 grid, the 8 in the left half carry pixels, because image()
        // paints only x < 32.
        assertEquals(8, stock.stream().filter(t -> !t.startsWith("empty")).count());
        arm(dir.resolve("cache"));
        // The counters are static and shared with other tests, so only their changes from here are
        // checked.
        long misses = Hook.misses.get(), hits = Hook.hits.get(), stored = Hook.stored.get();
        int mark = out().length();
        assertEquals(stock, tiles(load(img)));
        // The first cached load is one miss that decodes and stores, with no hit.
        assertEquals(List.of(1L, 0L, 1L), List.of(Hook.misses.get() - misses, Hook.hits.get() - hits, Hook.stored.get() - stored));
        assertEquals(1, entries(dir.resolve("cache")).size());
        // The second load is a hit with identical tiles, and no stock depth load is logged after
        // the mark.
        assertEquals(stock, tiles(load(img)));
        assertEquals(1, Hook.hits.get() - hits);
        assertFalse(out().substring(mark).contains("stock depth load"), out());
    }

    @Test
    void keysInvalidateReadsAreCheckedAndOldHitsAreTouched() throws Exception {
        Path img = image(dir, "a.png"), cache = dir.resolve("cache");
        File f = img.toFile();
        // A change in height, decoder, version or source file each gives its own key, so all five
        // keys differ.
        Set<String> keys = Set.of(key(f, 16, 16, "d", "1"), key(f, 16, 32, "d", "1"), key(f, 16, 16, "e", "1"),
                key(f, 16, 16, "d", "2"), key(image(dir, "b.png").toFile(), 16, 16, "d", "1"));
        assertEquals(5, keys.size());
        // A source file that does not exist has no key.
        assertNull(Store.key(dir.resolve("absent.png").toFile(), 16, 16, "d", "1"));
        arm(cache);
        long misses = Hook.misses.get(), hits = Hook.hits.get();
        load(img);
        File entry = entries(cache).get(0);
        byte[] bytes = Files.readAllBytes(entry.toPath());
        bytes[bytes.length - 9] ^= 1; // corrupt: a miss, and the entry is written anew
        Files.write(entry.toPath(), bytes);
        load(img);
        assertEquals(2, Hook.misses.get() - misses);
        // 48 hours back, past the 24-hour threshold; the hit must move the entry's time to more
        // than an hour after this.
        long old = System.currentTimeMillis() - 48L * 3600_000;
        entry.setLastModified(old);
        load(img);
        assertEquals(1, Hook.hits.get() - hits);
        assertTrue(entry.lastModified() > old + 3600_000, "a hit on an entry older than 24 h touches it");
        // Changing the image's modification time changes its key, so this load misses and stores a
        // second entry beside the first.
        f.setLastModified(f.lastModified() - 10_000);
        load(img);
        assertEquals(3, Hook.misses.get() - misses);
        assertEquals(2, entries(cache).size());
        try (Stream<Path> files = Files.list(cache)) {
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".tmp")), "published by a move");
        }
    }

    @Test
    void sizeCapRemovesOldestEntriesAndStaleTempFiles() throws Exception {
        Path cache = Files.createDirectories(dir.resolve("cache"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Three 100-byte entries aged 3, 2 and 1 minutes, which makes 0.cdepth the oldest.
            File e = Files.write(cache.resolve(i + Store.EXT), new byte[100]).toFile();
            e.setLastModified(now - (3 - i) * 60_000L);
        }
        // x.tmp is two hours old; y.tmp is new and stays, as the expected names below show.
        Files.write(cache.resolve("x.tmp"), new byte[1]).toFile().setLastModified(now - 7200_000);
        Files.write(cache.resolve("y.tmp"), new byte[1]);
        // The 2 removed files are 0.cdepth and x.tmp, the two missing from the listing below.
        assertEquals(2, Store.sweep(cache.toFile(), 250)); // 300 > 250 bytes: down to 200, oldest first
        assertEquals(List.of("1.cdepth", "2.cdepth", "y.tmp"), names(cache));
        // A 0 MB cap makes the sweep at arming remove the two entries that are left.
        System.setProperty("chad.depthcache.mb", "0");
        try {
            arm(cache);
            load(Files.createFile(dir.resolve("empty.png"))); // arms, stores nothing the sweep could also count
            waitFor("[ChadDepthCache] size cap 0 MB: 2 old entries removed");
        } finally {
            System.clearProperty("chad.depthcache.mb");
        }
    }

    @Test
    void fallbacksKeepLoadsWorkingAndTheSummaryFollowsActivity() throws Exception {
        Path cache = dir.resolve("cache");
        arm(cache);
        List<String> stock = tiles(load(image(dir, "ref.png")));
        for (Path img : List.of(image(dir, "a.png"), image(dir, "b.png"))) { // the entry's place is taken: both stores fail, one line
            Object t = tileset(img);
            // Creating a directory below the entry's path makes the entry path a directory, so the
            // store fails while the load still yields stock tiles.
            Files.createDirectories(entryOf(t, cache).toPath().resolve("x"));
            ((zombie.tileDepth.TilesetDepthTexture) t).load();
            assertEquals(stock, tiles(t));
        }
        // Two stores fail, but the "store failed" message is logged only once.
        assertEquals(1, out().split("store failed \\(", -1).length - 1, out());
        long misses = Hook.misses.get(), stockLoads = Hook.stock.get();
        Files.writeString(dir.resolve("bad.png"), "not an image");
        // A file that cannot be decoded yields all-empty tiles instead of an exception, and counts
        // as one miss.
        assertTrue(tiles(load(dir.resolve("bad.png"))).stream().allMatch(t -> t.startsWith("empty")));
        load(Files.createFile(dir.resolve("empty.png"))); // no size, no key: the stock body
        // bad.png adds one miss and empty.png adds one stock load.
        assertEquals(List.of(1L, 1L), List.of(Hook.misses.get() - misses, Hook.stock.get() - stockLoads));
        waitFor("[ChadDepthCache] " + Hook.summary());
    }

    @Test
    void anUnreadableClassFileGivesTheUnknownBuildLine() throws Exception {
        // Defines Hook and the tileDepth classes anew from the system class files and delegates
        // every other class, so this copy of Hook starts with its own static state.
        ClassLoader hiding = new ClassLoader(null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("chad.depthcache.") && !name.startsWith("zombie.tileDepth.")) {
                    return ClassLoader.getSystemClassLoader().loadClass(name);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Only the TilesetDepthTexture class file is hidden, so its digest cannot be read
                // while TileDepthTexture's still can.
                return name.equals(TILESET) ? null : ClassLoader.getSystemResourceAsStream(name);
            }
        };
        // Calling load through the hiding loader runs the build check, which must return false.
        Object loaded = hiding.loadClass(Hook.class.getName()).getMethod("load", Object.class).invoke(null, new Object());
        assertEquals(false, loaded);
        waitFor("[ChadDepthCache] unknown game / PZ Optimization build (TilesetDepthTexture missing, TileDepthTexture "
                + sha(TILE).substring(0, 12) + "): stock depth-map loads");
    }

    static void arm(Path cache) {
        System.setProperty("chad.depthcache.dir", cache.toString());
        // The directory is set before the reset so the next load arms with it.
        Hook.resetForTest();
    }

    static Object tileset(Path img) {
        // 16x16 tiles in a 4x4 grid, which covers the 64x64 images exactly.
        return new zombie.tileDepth.TilesetDepthTexture(img.toString(), 16, 16, 4, 4);
    }

    static Object load(Path img) throws Exception {
        Object t = tileset(img);
        ((zombie.tileDepth.TilesetDepthTexture) t).load();
        return t;
    }

    static File entryOf(Object t, Path cache) throws Exception {
        // Rebuilds the key that the hook uses: the same file, tile size, the stb/lwjgl decoder
        // label with the LWJGL version, and Hook.VERSION.
        return Store.file(cache.toFile(), Store.key(new File(((zombie.tileDepth.TilesetDepthTexture) t).getAbsoluteFileName()),
                16, 16, "stb/lwjgl " + org.lwjgl.Version.getVersion(), Hook.VERSION));
    }

    static List<String> tiles(Object tileset) {
        zombie.tileDepth.TilesetDepthTexture t = (zombie.tileDepth.TilesetDepthTexture) tileset;
        List<String> out = new ArrayList<>();
        // Row by row, records each tile's empty flag and pixels, so two loads compare equal only
        // when every tile matches.
        for (int row = 0; row < t.getRows(); row++) {
            for (int col = 0; col < t.getColumns(); col++) {
                zombie.tileDepth.TileDepthTexture tile = t.getOrCreateTile(col, row);
                out.add((tile.isEmpty() ? "empty " : "set ") + Arrays.toString(tile.getPixels()));
            }
        }
        return out;
    }

    /** 64x64: 4x4 tiles of 16 px, the left half set. */
    static Path image(Path dir, String name) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Only the left 32 columns are painted opaque, with red set to (4x + y), which peaks at
        // 4·31 + 63 = 187; the right half stays transparent.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, 0xff000000 | (4 * x + y) << 16);
        Path p = dir.resolve(name);
        ImageIO.write(img, "png", p.toFile());
        return p;
    }

    static List<File> entries(Path cache) {
        // listFiles returns null when the cache directory does not exist yet.
        File[] files = cache.toFile().listFiles((d, n) -> n.endsWith(Store.EXT));
        return files == null ? List.of() : List.of(files);
    }

    static List<String> names(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so the result can be compared with a fixed list.
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    static String key(File f, int w, int h, String decoder, String version) throws Exception {
        // Hex form of Store.key's bytes, so keys can go in a Set.
        return HexFormat.of().formatHex(Store.key(f, w, h, decoder, version));
    }

    static String sha(String resource) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        }
    }

    static String out() {
        return OUT.toString();
    }

    static void waitFor(String line) throws InterruptedException {
        // Up to 100 tries, 100 ms apart, which is about ten seconds, for lines that may be printed
        // later.
        for (int i = 0; i < 100 && !out().contains(line); i++) Thread.sleep(100);
        assertTrue(out().contains(line), line + " in\n" + out());
    }
}
