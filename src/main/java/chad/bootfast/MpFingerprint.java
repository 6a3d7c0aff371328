package chad.bootfast;

import gnu.trove.procedure.TShortShortProcedure;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.joml.Vector3f;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoDirections;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.network.GameClient;
import zombie.network.GameServer;

public final class MpFingerprint {

    /**
     * Holds only static members and is never instantiated.
     */
    private MpFingerprint() {
    }

    // ----------------------------------------------------------------------
    // Reflection handles for private fields of IsoSprite, PropertyContainer
    // and IsoSpriteGrid, obtained through privateLookupIn.
    // ----------------------------------------------------------------------

    static final VarHandle HIDE;

    static final VarHandle F1;
    static final VarHandle F2;
    static final VarHandle SURFACE;
    static final VarHandle STACK;
    static final VarHandle ITEMH;
    static final VarHandle SLOPEDIR;
    static final VarHandle SLOPEMIN;
    static final VarHandle SLOPEMAX;

    static final VarHandle GRID_SPRITES;
    static final VarHandle GRID_W;
    static final VarHandle GRID_H;
    static final VarHandle GRID_L;

    static {
        // If any field is missing or has another type, class loading fails with
        // ExceptionInInitializerError, so nothing later runs with a bad handle.
        try {
            HIDE = MethodHandles.privateLookupIn(IsoSprite.class, MethodHandles.lookup())
                .findVarHandle(IsoSprite.class, "hideForWaterRender", boolean.class);
            MethodHandles.Lookup pc = MethodHandles.privateLookupIn(PropertyContainer.class, MethodHandles.lookup());
            F1 = pc.findVarHandle(PropertyContainer.class, "spriteFlags1", long.class);
            F2 = pc.findVarHandle(PropertyContainer.class, "spriteFlags2", long.class);
            SURFACE = pc.findVarHandle(PropertyContainer.class, "surface", byte.class);
            STACK = pc.findVarHandle(PropertyContainer.class, "stackReplaceTileOffset", short.class);
            ITEMH = pc.findVarHandle(PropertyContainer.class, "itemHeight", byte.class);
            SLOPEDIR = pc.findVarHandle(PropertyContainer.class, "slopedSurfaceDirection", IsoDirections.class);
            SLOPEMIN = pc.findVarHandle(PropertyContainer.class, "slopedSurfaceHeightMin", byte.class);
            SLOPEMAX = pc.findVarHandle(PropertyContainer.class, "slopedSurfaceHeightMax", byte.class);
            MethodHandles.Lookup grid = MethodHandles.privateLookupIn(IsoSpriteGrid.class, MethodHandles.lookup());
            GRID_SPRITES = grid.findVarHandle(IsoSpriteGrid.class, "sprites", IsoSprite[].class);
            GRID_W = grid.findVarHandle(IsoSpriteGrid.class, "width", int.class);
            GRID_H = grid.findVarHandle(IsoSpriteGrid.class, "height", int.class);
            GRID_L = grid.findVarHandle(IsoSpriteGrid.class, "levels", int.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The IsoSprite fields the snapshot copies. Together they must equal the hashed runtime
     * field set exactly; checkLayout fails with both sets if they differ. A field's position
     * in its array is its slot (or bit, for BOOLS) in the copy.
     */
    static final String[] BOOLS = {"forceAmbient", "solidfloor", "canBeRemoved", "attachedFloor",
        "cutW", "cutN", "solid", "solidTrans", "invisible", "alwaysDraw", "forceRender",
        "moveWithWind", "isBush", "treatAsWallOrder", "hideForWaterRender"};
    /**
     * The order is fixed: copySprite writes these fields to slots ib+0..7 in this order, and
     * intField picks the short and byte formatting by index (5, 6 and 7).
     */
    static final String[] INTS = {"id", "tileSheetIndex", "firerequirement",
        "windType", "depthFlags", "soffX", "soffY", "renderLayer"};
    /**
     * The order is fixed: copySprite writes these fields to rv slots rb+0..5 in this order, and
     * refField reads them back by index.
     */
    static final String[] REFS = {"burntTile", "name", "tilesetName",
        "parentObjectName", "tileType", "fasciaEdge"};

    /**
     * The PropertyContainer fields the snapshot copies and rebuild restores. Must equal the
     * hashed runtime field set exactly; checkLayout fails with both sets if they differ.
     */
    static final Set<String> PC_NAMES = Set.of("spriteFlags1", "spriteFlags2", "surface",
        "stackReplaceTileOffset", "itemHeight", "slopedSurfaceDirection",
        "slopedSurfaceHeightMin", "slopedSurfaceHeightMax");

    /**
     * Ints per sprite in the copy: the INTS fields at 0..7, the bool and state mask at 8,
     * the four byte PropertyContainer fields packed at 9, stackReplaceTileOffset at 10.
     */
    static final int IV = INTS.length + 4;
    /**
     * References per sprite in the copy: the REFS fields at 0..5, slope direction at 6,
     * snow sprite name at 7, curtain offset at 8, grid at 9.
     */
    static final int RV = REFS.length + 4;

    /**
     * A copy of a sprite grid's size and cell names, so the hash never reads the live grid.
     */
    static final class Grid {
        int w;
        int h;
        int l;
        String[] names;
    }

    /**
     * Appends each (key, value) pair of a PropertyContainer's raw table to one growing array.
     * Always returns true, so forEachEntry visits the whole table.
     */
    static final class Collect implements TShortShortProcedure {
        /**
         * The first array holds 65536 pairs (131072 shorts).
         */
        short[] kv = new short[1024 * 128]; // grows on demand
        int len;

        @Override
        public boolean execute(short key, short value) {
            // The check is for a whole pair, so a key is never stored without its value.
            if (len + 2 > kv.length) {
                kv = Arrays.copyOf(kv, kv.length * 2);
            }
            kv[len++] = key;
            kv[len++] = value;
            return true;
        }
    }

    /**
     * Sprites per copy chunk; the property pairs of one chunk are stored in one array.
     */
    static final int CHUNK = 1 << 29;

    /**
     * State bits in the per-sprite mask, above the bits used for BOOLS.
     */
    static final int B_NULL = 1 << 30;
    /**
     * BOOLS uses bits 0..14, so these state bits only stay separate while BOOLS has fewer than 27
     * entries.
     */
    static final int B_NOPROPS = 1 << 29;
    static final int B_SNOW = 1 << 28;
    static final int B_CURTAIN = 1 << 27;
    /**
     * Filled on the game thread and then read by the fingerprint thread. It is handed over only
     * through Thread.start, which makes every write made before start visible to the new thread.
     */
    public static final class Snap {
        int n;

        String[] key;        // map iteration order, the hasher sorts indices not this
        int[] iv;            // int fields, mask and packed fields, IV per sprite
        Object[] rv;         // REFS, slope direction, snow, curtain and grid, RV per sprite
        long[] fl;           // spriteFlags1 then 2 for sprite i at [2*i]

        short[][] kvc;   // the property pairs, one array per CHUNK sprites
        int[] kvS;        // pair range for sprite i is [kvS[i], kvE[i])
        int[] kvE;

        int[] idKeys;        // the id to sprite table in map iteration order
        String[] idNames;

        int idCount;

        List<String> tileImages;
        List<String> pvLines = new ArrayList<>();
        List<String> aliasLines = new ArrayList<>();
        boolean hasWorld;

        public long snapshotMs;
        public String phases = "";
        long generation;
    }

    /**
     * These are volatile because other threads read them.
     */
    public static volatile Thread lastThread;
    public static volatile long lastSnapshotMs = -1;
    public static volatile String lastFingerprint;
    public static volatile String lastCheck;

    /**
     * Checks that the copied IsoSprite and PropertyContainer fields are exactly the fields the
     * hash reads, so a changed class fails here with the differing sets instead of giving a
     * wrong fingerprint.
     */
    static void checkLayout() {
        Set<String> copy = new TreeSet<>();
        copy.addAll(List.of(BOOLS));
        copy.addAll(List.of(INTS));
        copy.addAll(List.of(REFS));
        Set<String> hashed = new TreeSet<>();
        for (Field f : TileHash.fields(IsoSprite.class, TileHash.RUNTIME)) {
            hashed.add(f.getName());
        }
        if (!copy.equals(hashed)) {
            throw new IllegalStateException("IsoSprite fields changed: copy " + copy + ", hash " + hashed);
        }
        Set<String> pcHashed = new TreeSet<>();
        for (Field f : TileHash.fields(PropertyContainer.class, TileHash.PC_RUNTIME)) {
            pcHashed.add(f.getName());
        }
        if (!new TreeSet<>(PC_NAMES).equals(pcHashed)) {
            throw new IllegalStateException(
                "PropertyContainer fields changed: copy " + PC_NAMES + ", hash " + pcHashed);
        }
    }

    /** Copies every sprite and the other tables the fingerprint covers, on the calling thread. */
    public static Snap snapshot(IsoSpriteManager sprites) throws Exception {
        long t0 = System.nanoTime();
        checkLayout();
        Snap s = new Snap();
        // Captured first, so a regeneration before the hash finishes is caught.

        s.generation = PropValues.generation;
        // One walk over entrySet reads each key together with its sprite.
        int cap = sprites.namedMap.size();
        s.n = 0;
        s.key = new String[cap];
        s.iv = new int[cap * IV];
        s.rv = new Object[cap * RV];
        s.fl = new long[cap * 2];
        s.kvS = new int[cap];
        s.kvE = new int[cap];
        IsoSprite[] spritesA = new IsoSprite[cap];
        int n = 0;
        for (Map.Entry<String, IsoSprite> e : sprites.namedMap.entrySet()) {
            if (n >= cap) {
                throw new IllegalStateException("sprite table grew during the snapshot");
            }
            s.key[n] = e.getKey();
            spritesA[n++] = e.getValue();
        }
        if (n != cap) {
            throw new IllegalStateException("sprite table shrank during the snapshot");
        }
        // There is always at least one chunk, so kvc[0] exists even when there are no sprites. For
        // example, cap 0 gives (0 + CHUNK - 1) / CHUNK = 0, which is raised to 1.
        int nChunks = Math.max(1, (cap + CHUNK - 1) / CHUNK);
        s.kvc = new short[nChunks][];
        Throwable[] copyFail = new Throwable[1];
        // A failure is stored and rethrown after the loop with its cause, so it is not lost inside
        // the lambda.
        IntStream.range(0, nChunks).forEach(c -> {
            try {
                Collect col = new Collect();
                int from = c * CHUNK;
                int to = Math.min(cap, from + CHUNK);
                for (int i = from; i < to; i++) {
                    // Offsets count from the start of this chunk's array, because each chunk gets
                    // a new Collect whose len starts at 0. rebuild picks that array with i /
                    // CHUNK.
                    s.kvS[i] = col.len;
                    copySprite(s, i, spritesA[i], col);
                    s.kvE[i] = col.len;
                }
                // The array is trimmed to the pairs actually written.
                s.kvc[c] = Arrays.copyOf(col.kv, col.len);
            } catch (Throwable t) {
                copyFail[0] = t;
            }
        });
        if (copyFail[0] != null) {
            throw new IllegalStateException("snapshot copy failed: " + copyFail[0], copyFail[0]);
        }
        // n is set only after every sprite has been copied.
        s.n = cap;
        long tCopy = System.nanoTime();
        int ic = sprites.intMap.size();
        s.idKeys = new int[ic];
        s.idNames = new String[ic];
        // This is a one-element counter because the lambda cannot assign a local variable.
        int[] w = new int[1];
        // forEachEntry reads each id together with its sprite.
        sprites.intMap.forEachEntry((k, v) -> {
            s.idKeys[w[0]] = k;
            // A null sprite is recorded as the text "null", not skipped.
            s.idNames[w[0]++] = v == null ? "null" : v.name;
            return true;
        });
        s.idCount = w[0];
        long tIds = System.nanoTime();
        IsoWorld world = IsoWorld.instance;
        if (world != null) {
            // The list is read through reflection and copied, so sorting it later never touches
            // the world's own list.
            Field tf = IsoWorld.class.getDeclaredField("tileImages");
            tf.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<String> ti = (List<String>) tf.get(world);
            s.tileImages = new ArrayList<>(ti);
            s.hasWorld = true;
        }
        // PropertyValueMap, sorted by name, each value list sorted.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, ? extends Collection<String>> e : IsoWorld.PropertyValueMap.entrySet()) {
            List<String> c = new ArrayList<>(e.getValue());
            Collections.sort(c);
            // The value list is stored as its sorted toString, for example "[a, b]", so the line
            // does not depend on collection order.
            sorted.put(e.getKey(), c.toString());
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            s.pvLines.add("P " + e.getKey() + "=" + e.getValue() + "\n");
        }
        // The alias lines, in the order PropValues reports them.
        PropValues.aliasLines(s.aliasLines::add);
        long tRest = System.nanoTime();
        // Each phase is in whole milliseconds; division truncates, so a 0.9 ms phase shows as 0.
        s.phases = "sprites " + (tCopy - t0) / 1_000_000L
            + ", id table " + (tIds - tCopy) / 1_000_000L
            + ", rest " + (tRest - tIds) / 1_000_000L;
        s.snapshotMs = (tRest - t0) / 1_000_000L;
        lastSnapshotMs = s.snapshotMs;
        return s;
    }

    /**
     * Writes only sprite i's slots: ints at i*IV, references at i*RV, flags at 2*i. It appends
     * that sprite's property pairs to col. A slot it does not write keeps its zero or null
     * default.
     */
    static void copySprite(Snap s, int i, IsoSprite t, Collect col) {
        final int ib = i * IV;
        final int rb = i * RV;
        final int[] iv = s.iv;
        final Object[] rv = s.rv;
        if (t == null) {
            // a key mapped to null, hashed as "null"
            iv[ib + 8] = B_NULL;
            return;
        }
        iv[ib] = t.id;
        iv[ib + 1] = t.tileSheetIndex;
        iv[ib + 2] = t.firerequirement;
        iv[ib + 3] = t.windType;
        iv[ib + 4] = t.depthFlags;
        iv[ib + 5] = t.soffX;
        iv[ib + 6] = t.soffY;
        iv[ib + 7] = t.renderLayer;
        // Bit k must match BOOLS[k], because bool() tests bit 1 << k. For example,
        // hideForWaterRender is index 14, so it is bit 16384.
        int mask = (t.forceAmbient ? 1 : 0) | (t.solidfloor ? 2 : 0) | (t.canBeRemoved ? 4 : 0)
            | (t.attachedFloor ? 8 : 0) | (t.cutW ? 16 : 0) | (t.cutN ? 32 : 0)
            | (t.solid ? 64 : 0) | (t.solidTrans ? 128 : 0) | (t.invisible ? 256 : 0)
            | (t.alwaysDraw ? 512 : 0) | (t.forceRender ? 1024 : 0) | (t.moveWithWind ? 2048 : 0)
            | (t.isBush ? 4096 : 0) | (t.treatAsWallOrder ? 8192 : 0)
            | ((boolean) HIDE.get(t) ? 16384 : 0);
        rv[rb] = t.burntTile;
        rv[rb + 1] = t.name;
        rv[rb + 2] = t.tilesetName;
        rv[rb + 3] = t.getParentObjectName();
        rv[rb + 4] = t.getType();
        rv[rb + 5] = t.getFasciaEdge();
        IsoSpriteGrid g = t.getSpriteGrid();
        if (g != null) {
            Grid og = new Grid();
            og.w = (int) GRID_W.get(g);
            og.h = (int) GRID_H.get(g);
            og.l = (int) GRID_L.get(g);
            IsoSprite[] cells = (IsoSprite[]) GRID_SPRITES.get(g);
            og.names = new String[cells.length];
            for (int c = 0; c < cells.length; c++) {
                og.names[c] = cells[c] == null ? null : cells[c].name;
            }
            rv[rb + 9] = og;
        }
        IsoSprite snow = t.getSnowSprite();
        if (snow != null) {
            mask |= B_SNOW;
            rv[rb + 7] = snow.name;
        }
        Vector3f curtain = t.getCurtainOffset();
        if (curtain != null) {
            mask |= B_CURTAIN;
            rv[rb + 8] = curtain.toString();
        }
        PropertyContainer pc = t.getProperties();
        if (pc == null) {
            mask |= B_NOPROPS;
        } else {
            s.fl[2 * i] = (long) F1.get(pc);
            s.fl[2 * i + 1] = (long) F2.get(pc);
            // four byte fields packed into one int, see rebuild
            iv[ib + 9] = ((byte) SURFACE.get(pc) & 0xff)
                | (((byte) ITEMH.get(pc) & 0xff) << 8)
                | (((byte) SLOPEMIN.get(pc) & 0xff) << 16)
                | (((byte) SLOPEMAX.get(pc) & 0xff) << 24);
            // The short is sign-extended into the int; rebuild casts it back to short to restore
            // the exact value.
            iv[ib + 10] = (short) STACK.get(pc);
            rv[rb + 6] = SLOPEDIR.get(pc);
            pc.forEachEntry(col); // appends every key/value pair
        }
        iv[ib + 8] = mask;
    }

    /**
     * Text always goes into the digest as UTF-8, so the bytes do not depend on the platform
     * charset.
     */
    static void upd(MessageDigest d, CharSequence c) {
        d.update(c.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ----------------------------------------------------------------------
    // Hashing. Works on the snapshot only; the live objects are not
    // touched again.
    // ----------------------------------------------------------------------

    static String bool(final int m, final String n) {
        for (int i = 0; i < BOOLS.length; i++) {
            if (BOOLS[i].equals(n)) {
                return (m & (1 << i)) != 0 ? "true" : "false";
            }
        }
        throw new IllegalStateException(n);
    }

    static String intField(final Snap s, final int b, final String n) {
        for (int i = 0; i < INTS.length; i++) {
            if (INTS[i].equals(n)) {
                int raw = s.iv[b + i];
                // soffX and soffY are shorts, renderLayer a byte
                return (i == 5 || i == 6) ? Short.toString((short) raw)
                    : (i == 7 ? Byte.toString((byte) raw) : Integer.toString(raw));
            }
        }
        // Returns null for a name that is not an int field, so the caller falls back to the bool
        // and reference lookups.
        return null;
    }

    static String refField(final Snap s, final int b, final String n) {
        for (int i = 0; i < REFS.length; i++) {
            if (REFS[i].equals(n)) {
                return String.valueOf(s.rv[b + i]);
            }
        }
        throw new IllegalStateException(n);
    }

    /**
     * One SHA-256 covers, in this order: one "S" line per sprite sorted by key, the "I" id lines,
     * the "T" tileImages line if there is a world, the property value lines, and the alias lines.
     */
    public static String hash(final Snap s) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        List<Field> tf = TileHash.fields(IsoSprite.class, TileHash.RUNTIME);
        List<Field> pcf = TileHash.fields(PropertyContainer.class, TileHash.PC_RUNTIME);
        Integer[] idx = new Integer[s.n];
        for (int i = 0; i < s.n; i++) {
            idx[i] = i;
        }
        // Sorting by key makes the sprite order, and so the digest, independent of the map's
        // iteration order.
        Arrays.sort(idx, (a, b) -> s.key[a].compareTo(s.key[b]));
        StringBuilder b = new StringBuilder(512);
        for (int ix : idx) {
            int ib = ix * IV;
            int rb = ix * RV;
            int m = s.iv[ib + 8];
            b.setLength(0);
            b.append("S ").append(s.key[ix]);
            if ((m & B_NULL) != 0) {
                b.append(" null");
            } else {
                for (Field f : tf) {
                    String n = f.getName();
                    String v = intField(s, ib, n);
                    if (v == null) {
                        // A name that is not an int field is either a BOOLS entry, read from the
                        // mask, or a REFS entry.
                        boolean isBool = false;
                        for (String x : BOOLS) {
                            isBool |= x.equals(n);
                        }
                        v = isBool ? bool(m, n) : refField(s, rb, n);
                    }
                    b.append(' ').append(n).append('=').append(v);
                }
                // instanceof is also false for a null slot, so a sprite without a grid adds
                // nothing here.
                if (s.rv[rb + 9] instanceof Grid) {
                    Grid g = (Grid) s.rv[rb + 9];
                    b.append(" grid=").append(g.w).append('x').append(g.h).append('x').append(g.l).append('[');
                    for (String c : g.names) {
                        b.append(c == null ? "-" : c).append(',');
                    }
                    b.append(']');
                }
                if ((m & B_SNOW) != 0) {
                    b.append(" snow=").append((String) s.rv[rb + 7]);
                }
                if ((m & B_CURTAIN) != 0) {
                    b.append(" curtain=").append((String) s.rv[rb + 8]);
                }
                if ((m & B_NOPROPS) == 0) {
                    // Rebuilt into a fresh PropertyContainer so it can be read like the live one.
                    PropertyContainer pc = rebuild(s, ix, ib, rb);
                    // The TreeSet sorts the flags and also collapses duplicates.
                    TreeSet<String> flags = new TreeSet<>(); // order independent
                    for (Object o : pc.getFlagsList()) {
                        flags.add(String.valueOf(o));
                    }
                    b.append(" flags=").append(flags);
                    ArrayList<String> pn = new ArrayList<>(pc.getPropertyNames());
                    Collections.sort(pn);
                    b.append(" props={");
                    for (String p : pn) {
                        b.append(p).append('=').append(pc.get(p)).append(';');
                    }
                    b.append('}');
                    for (Field f : pcf) {
                        b.append(' ').append(f.getName()).append('=').append(f.get(pc));
                    }
                    short[] k = pc.keys();
                    // Raw keys are sorted so that the table's internal order does not change the
                    // line.
                    Arrays.sort(k);
                    b.append(" raw=[");
                    for (short x : k) {
                        b.append(x).append(':').append(pc.get(x)).append(',');
                    }
                    b.append(']');
                }
            }
            b.append('\n');
            upd(d, b);
        }
        // The id table, ordered by id.
        TreeMap<Integer, String> ids = new TreeMap<>();
        for (int i = 0; i < s.idCount; i++) {
            ids.put(s.idKeys[i], s.idNames[i]);
        }
        for (Map.Entry<Integer, String> e : ids.entrySet()) {
            upd(d, "I " + e.getKey() + " " + e.getValue() + "\n");
        }
        if (s.hasWorld) {
            // tileImages, sorted on a copy
            List<String> ti = new ArrayList<>(s.tileImages);
            Collections.sort(ti);
            // Only the size and List.hashCode of the sorted copy are hashed, not the names
            // themselves.
            upd(d, "T " + ti.size() + " " + ti.hashCode() + "\n");
        }
        for (String p : s.pvLines) {
            upd(d, p);
        }
        // These are not sorted, so a change in the order PropValues reports them in changes the
        // fingerprint.
        for (String a : s.aliasLines) {
            upd(d, a);
        }
        return PropValues.hex(d.digest());
    }

    /** A PropertyContainer rebuilt from the snapshot of sprite i, for field by field hashing. */
    static PropertyContainer rebuild(final Snap s, final int i, final int ib, final int rb) {
        PropertyContainer pc = new PropertyContainer();
        short[] a = s.kvc[i / CHUNK];
        int end = s.kvE[i];
        for (int k = s.kvS[i]; k < end; k += 2) {
            pc.put(a[k], a[k + 1]);
        }
        // The key set is created only after every pair has been put, so it covers all of them.
        pc.CreateKeySet();
        // These fields are set after the pairs are loaded, so the captured values replace anything
        // that put or CreateKeySet left in them.
        F1.set(pc, s.fl[2 * i]);
        F2.set(pc, s.fl[2 * i + 1]);
        // the packed byte fields and the stack offset, as captured from the live container
        int pk = s.iv[ib + 9];
        // Each (byte) cast keeps the low 8 bits and so restores the sign. For example, itemHeight
        // -2 is stored as 0xFE in bits 8..15, and (byte)(pk >> 8) gives -2 again.
        SURFACE.set(pc, (byte) pk);
        ITEMH.set(pc, (byte) (pk >> 8));
        SLOPEMIN.set(pc, (byte) (pk >> 16));
        SLOPEMAX.set(pc, (byte) (pk >> 24));
        STACK.set(pc, (short) s.iv[ib + 10]);
        SLOPEDIR.set(pc, (IsoDirections) s.rv[rb + 6]);
        return pc;
    }

    /**
     * Runs after the tile definitions are loaded. Failures are logged or reported, not thrown.
     */
    public static void onPostTileDefinitions() {
        try {
            if (MpPreload.tileHashOn()) {
                TileHash.onPostTileDefinitions();
            }
        } catch (Throwable t) {
            MpPreload.log("tilehash failed: " + t);
        }
        // The pending join is taken and cleared once, so only this call handles it.
        MpGuard.Join join = null;
        try {
            // Only a client that is not also a server fingerprints.
            if (!GameClient.client || GameServer.server) {
                return;
            }
            join = MpPreload.join;
            // The pending join is cleared before any work starts, so a failure later on cannot
            // leave it pending for another call.
            MpPreload.join = null;
            if (join == null) {
                MpGuard.emit(MpGuard.statusLine("off", MpPreload.lastOffReason(), null, null));
                return;
            }
            Snap snap = snapshot(IsoSpriteManager.instance);
            String alias = PropValues.aliasSig();
            String rangeKey = MpPreload.keyFor(join, alias);
            MpPreload.log("mp preload snapshot: " + snap.n + " sprites, " + snap.idCount
                + " ids copied on the game thread in " + snap.snapshotMs + " ms (" + snap.phases + ")");

            // The status line goes out on this thread, before the background check starts.
            final String status;
            // A join that was used reports its own key and expected fingerprint; otherwise the key
            // computed from the snapshot is reported.
            if (join.used) {
                status = MpGuard.statusLine(join.word, join.reason, join.key, join.expectedFp);
            } else {
                status = MpGuard.statusLine(join.word, join.reason, rangeKey, null);
            }
            MpGuard.emit(status);

            // This is an effectively final copy for the lambda, since join is assigned more than
            // once.
            final MpGuard.Join j = join;
            Thread fp = new Thread(() -> background(j, snap, rangeKey), "ChadBootFast-mppreload-fingerprint");
            // Daemon at the lowest priority, so the hash never holds up the game.
            fp.setDaemon(true);
            fp.setPriority(Thread.MIN_PRIORITY);
            // lastThread is set before start, so a reader sees the thread as soon as it can be
            // running.
            lastThread = fp;
            fp.start();
        } catch (Throwable t) {
            // join is null here when the failure came before it was taken; failJoin then records a
            // general failure instead.
            failJoin(join, t);
        }
    }

    /**
     * Reports the failure and emits an "off" status line. Any error while reporting falls back to
     * standard output, so nothing is ever thrown from here.
     */
    static void failJoin(MpGuard.Join join, Throwable t) {
        try {
            String reason = MpGuard.describe(t);
            if (join != null) {
                MpGuard.fail(join.key, reason);
            } else {
                MpGuard.noteFailure("post tile definitions", t);
            }
            MpGuard.emit(MpGuard.statusLine("off", "error: " + reason,
                join == null ? null : join.key, null));
        } catch (Throwable again) {
            // last resort when reporting itself fails
            System.out.println("[ChadBootFast] mp preload error: " + t);
        }
    }

    /**
     * Runs on the fingerprint thread and never throws. On any error it tries to record the failure
     * and always emits a check line ending in DISABLED.
     */
    static void background(final MpGuard.Join join, final Snap snap, final String rangeKey) {
        try {
            long t0 = System.nanoTime();
            String fp = hash(snap);
            long hashMs = (System.nanoTime() - t0) / 1_000_000L;
            lastFingerprint = fp;
            // The generation was captured before the copy. A different value now means the alias
            // map changed in between, so the fingerprint is rejected even though it has already
            // been stored in lastFingerprint.
            if (snap.generation != PropValues.generation) {
                // the alias map changed after the snapshot, so the fingerprint may not match it
                throw new IllegalStateException("alias map regenerated while fingerprinting");
            }
            MpGuard.Result r = MpGuard.finish(join, rangeKey, fp);
            String check = "[ChadBootFast] mp preload check: " + r.check + " (" + r.detail
                + ") key=" + MpGuard.s12(join.used ? join.key : rangeKey)
                + " fp=" + MpGuard.s12(fp) + " (copy " + snap.snapshotMs + " ms on the game thread, hash "
                + hashMs + " ms in the background) -> " + r.state;
            lastCheck = check;
            MpGuard.emit(check);
        } catch (Throwable t) {
            String check = "[ChadBootFast] mp preload check: error (" + MpGuard.describe(t)
                + ") key=" + MpGuard.s12(join.used ? join.key : rangeKey) + " fp=- -> DISABLED";
            lastCheck = check;
            try {
                // This is wrapped on its own so that the check line below is still emitted if
                // recording the failure throws.
                MpGuard.fail(join.used ? join.key : rangeKey, MpGuard.describe(t));
            } catch (Throwable ignore) {
            }
            MpGuard.emit(check);
        }
    }
}
