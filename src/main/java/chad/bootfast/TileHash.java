/*
 * Builds a SHA-256 digest of sprite-manager state and, optionally, a text dump of exactly the
 * lines that were hashed. hash emits lines in a fixed order: "S" lines for each named sprite in
 * name order, "I" lines for id-to-name entries in id order, an optional "T" line for world tile
 * images, "P" lines for world property values, and finally the alias lines from PropValues. Every
 * line is passed to the digest and also appended to the record when one is given.
 * onPostTileDefinitions writes that record to a timestamped file and logs the hash, while hashOnly
 * lets the caller choose the output path.
 */
package chad.bootfast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteManager;

/**
 * Reflective SHA-256 snapshot of the IsoSpriteManager state, optionally written out as a text dump.
 */
public final class TileHash {
    private TileHash() { }

    /**
     * IsoSprite field names left out of the generic scalar dump; spriteGrid, snowSprite and
     * curtainOffset are rendered explicitly in hash instead.
     */
    static final Set<String> RUNTIME = Set.of(
            "texture", "currentAnim", "def", "modelSlot", "parentManager", "depthTexture",
            "animMap", "animStack", "pzoptWarm", "spriteModel", "roofProperties",
            "initRoofProperties", "deleteWhenFinished", "loop", "animate", "tintMod",
            "properties", "spriteGrid", "snowSprite", "curtainOffset");
    /**
     * PropertyContainer fields left out of the generic scalar dump; its flags, names and raw keys
     * are rendered separately.
     */
    static final Set<String> PC_RUNTIME = Set.of("keyArray", "surfaceFlags");
    /**
     * Invocation counter; the value tags the log line and the file name, so two calls in the same
     * millisecond still write to different files.
     */
    static int calls;

    public static void onPostTileDefinitions() {
        int n = ++calls;
        try {
            long t0 = System.nanoTime();
            // Initial capacity is 1 << 24, which is 16,777,216 chars, to hold a large dump without
            // repeated growth.
            StringBuilder dump = new StringBuilder(1 << 24);
            String hash = hash(IsoSpriteManager.instance, dump);
            // A null lastDecision is reported as "allowed".
            String mpNote = "mp preload decision: " + (MpPreload.lastDecision == null ? "allowed" : MpPreload.lastDecision);
            File f = new File(new File(System.getProperty("user.home", ""), "Zomboid"), "chad-bootfast-tilehash-" + System.currentTimeMillis() + "-" + n + ".txt");
            Files.writeString(f.toPath(), dump, StandardCharsets.UTF_8);
            // substring(0, 16) throws if the alias signature is shorter than 16 chars; that
            // exception, like any other here, ends up in the catch below.
            MpPreload.log("tilehash #" + n + " " + hash + " alias " + PropValues.aliasSig().substring(0, 16)
                    + " (" + IsoSpriteManager.instance.namedMap.size() + " named sprites, "
                    + IsoSpriteManager.instance.intMap.size() + " ids, "
                    + (System.nanoTime() - t0) / 1_000_000 + " ms; " + mpNote + "; dump " + f + ")");
        } catch (Throwable t) {
            // Catching Throwable means any failure, Errors included, is logged with the call
            // number instead of propagating to the caller of the hook.
            MpPreload.log("tilehash #" + n + " failed: " + t);
        }
    }

    static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    // Non-static primitive, String and enum fields not excluded, sorted by name.
    static List<Field> fields(Class<?> clazz, Set<String> exclude) {
        // The cache is keyed by class alone, so the exclude set given on the first lookup for a
        // class is the one kept for all later calls.
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> out = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || exclude.contains(f.getName())) continue;
                Class<?> t = f.getType();
                // Only primitive, String and enum values are appended; array and object fields are
                // skipped.
                if (!(t.isPrimitive() || t == String.class || t.isEnum())) continue;
                f.setAccessible(true);
                out.add(f);
            }
            // getDeclaredFields returns fields in no particular order, so sorting by name keeps
            // the output and the digest stable between runs.
            out.sort((a, b) -> a.getName().compareTo(b.getName()));
            return out;
        });
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    public static String hash(IsoSpriteManager ism, StringBuilder record) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Copying into a TreeMap visits sprites in ascending name order, so the digest does not
        // depend on the hash map's iteration order.
        TreeMap<String, IsoSprite> named = new TreeMap<>(ism.namedMap);
        Field fSpriteGrid = field(IsoSprite.class, "spriteGrid");
        Field fSnow = field(IsoSprite.class, "snowSprite");
        Field fCurtain = field(IsoSprite.class, "curtainOffset");
        Field fSprites = field(IsoSpriteGrid.class, "sprites");
        Field fW = field(IsoSpriteGrid.class, "width");
        Field fH = field(IsoSpriteGrid.class, "height");
        Field fLv = field(IsoSpriteGrid.class, "levels");
        StringBuilder sb = new StringBuilder(512);
        for (Map.Entry<String, IsoSprite> e : named.entrySet()) {
            IsoSprite s = e.getValue();
            // The single buffer is reset for each sprite; each entry produces exactly one
            // newline-terminated line.
            sb.setLength(0);
            sb.append("S ").append(e.getKey());
            if (s == null) {
                sb.append(" null");
            } else {
                for (Field f : fields(IsoSprite.class, RUNTIME)) sb.append(' ').append(f.getName()).append('=').append(f.get(s));
                Object grid = fSpriteGrid.get(s);
                if (grid != null) {
                    // For example, a 2x1x1 grid with one empty slot renders as "
                    // grid=2x1x1[a,-,]", with a trailing comma after every slot.
                    sb.append(" grid=").append(fW.get(grid)).append('x').append(fH.get(grid)).append('x').append(fLv.get(grid)).append('[');
                    for (IsoSprite ps : (IsoSprite[]) fSprites.get(grid)) sb.append(ps == null ? "-" : ps.name).append(',');
                    sb.append(']');
                }
                Object snow = fSnow.get(s);
                if (snow != null) sb.append(" snow=").append(((IsoSprite) snow).name);
                Object curtain = fCurtain.get(s);
                if (curtain != null) sb.append(" curtain=").append(curtain);
                PropertyContainer pc = s.getProperties();
                if (pc != null) {
                    // Flags are stringified and sorted; the TreeSet also collapses duplicate flags
                    // into one.
                    TreeSet<String> flags = new TreeSet<>();
                    for (Object flag : pc.getFlagsList()) flags.add(String.valueOf(flag));
                    sb.append(" flags=").append(flags);
                    ArrayList<String> names = new ArrayList<>(pc.getPropertyNames());
                    Collections.sort(names);
                    sb.append(" props={");
                    for (String name : names) sb.append(name).append('=').append(pc.get(name)).append(';');
                    sb.append('}');
                    for (Field f : fields(PropertyContainer.class, PC_RUNTIME)) sb.append(' ').append(f.getName()).append('=').append(f.get(pc));
                    // Raw keys are sorted numerically and printed as key:value pairs, so this
                    // section is independent of storage order.
                    short[] keys = pc.keys();
                    Arrays.sort(keys);
                    sb.append(" raw=[");
                    for (short k : keys) sb.append(k).append(':').append(pc.get(k)).append(',');
                    sb.append(']');
                }
            }
            sb.append('\n');
            md.update(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (record != null) record.append(sb);
        }
        TreeMap<Integer, String> ids = new TreeMap<>();
        // The callback returns true so iteration visits every entry. Copying into a TreeMap then
        // emits the ids in ascending order.
        ism.intMap.forEachEntry((i, s) -> { ids.put(i, s == null ? "null" : s.name); return true; });
        for (Map.Entry<Integer, String> e : ids.entrySet()) {
            String line = "I " + e.getKey() + " " + e.getValue() + "\n";
            md.update(line.getBytes(StandardCharsets.UTF_8));
            if (record != null) record.append(line);
        }
        IsoWorld world = IsoWorld.instance;
        if (world != null) {
            ArrayList<String> images2 = new ArrayList<>((List<String>) field(IsoWorld.class, "tileImages").get(world));
            Collections.sort(images2);
            // Only the count and List.hashCode of the sorted names are hashed, not every name, so
            // this line condenses the tile image list.
            String line = "T " + images2.size() + " " + images2.hashCode() + "\n";
            md.update(line.getBytes(StandardCharsets.UTF_8));
            if (record != null) record.append(line);
        }
        TreeMap<String, String> pv = new TreeMap<>();
        for (Map.Entry<?, ?> e : IsoWorld.PropertyValueMap.entrySet()) {
            // Values and keys are both sorted, so iteration order of the map and its collections
            // cannot change the digest.
            ArrayList<String> values = new ArrayList<>((Collection<String>) e.getValue());
            Collections.sort(values);
            pv.put((String) e.getKey(), values.toString());
        }
        for (Map.Entry<String, String> e : pv.entrySet()) {
            String line = "P " + e.getKey() + "=" + e.getValue() + "\n";
            md.update(line.getBytes(StandardCharsets.UTF_8));
            if (record != null) record.append(line);
        }
        // Alias lines go into the digest last; changing the order of any of these sections changes
        // the resulting hash.
        PropValues.aliasLines(line -> {
            md.update(line.getBytes(StandardCharsets.UTF_8));
            if (record != null) record.append(line);
        });
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a 32-byte digest yields 64 characters.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static String hashOnly(Path out) throws Exception {
        StringBuilder dump = new StringBuilder();
        String hash = hash(IsoSpriteManager.instance, dump);
        // A null path skips writing and only the hash is returned; writeString without a charset
        // encodes as UTF-8.
        if (out != null) Files.writeString(out, dump);
        return hash;
    }
}
