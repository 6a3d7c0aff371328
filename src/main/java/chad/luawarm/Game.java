/*
 * Resolves, once through the given class loader, pzopt's precompile cache, started flag, key and
 * enabled methods, the Lua compiler's entry point and current-file statics, and the compiled
 * Prototype's fields, then exposes them as plain calls. The constructor throws on any missing
 * member or unexpected shape, so a caller gets either a complete object or none. compile,
 * currentFile/currentFull, setCurrent, stamp and diff let a prototype be compiled on another
 * thread, given a load's paths, and compared field by field with a second compile. modIds and
 * modDirs look up game classes by name on every call.
 */
package chad.luawarm;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

/** Everything this agent knows about pzopt and the game, in one place, found once by reflection. */
final class Game {

    final ClassLoader loader;
    final Class<?> protoClass;

    /** pzopt's precompile cache and its started flag. */
    private final Field lpCache, lpStarted;
    /** The compiler's current-file statics. */
    private final Field fsFile, fsFull;
    /** Where a compiled function remembers its own source, and its child functions. */
    private final Field pFile, pFilename, pChildren;
    private final Method lpKey, lpEnabled, lexCompile;

    /** Every non-static Prototype field (13 of them, checked at construction), walked by diff. */
    final List<Field> protoFields = new ArrayList<>();

    /**
     * Every lookup uses Class.forName with initialize false, so resolving runs no static
     * initializers; any missing class, field or method throws out of the constructor.
     */
    Game(ClassLoader loader) throws Exception {
        this.loader = loader;
        Class<?> lp = Class.forName("pzopt.LuaPrecompiler", false, loader);
        lpCache = open(lp.getDeclaredField("cache"));
        lpStarted = open(lp.getDeclaredField("started"));
        // key is declared as key(String, String) and is called by key() below with the file name
        // first and the source second.
        lpKey = open(lp.getDeclaredMethod("key", String.class, String.class));
        lpEnabled = open(lp.getDeclaredMethod("enabled"));

        lexCompile = open(Class.forName("org.luaj.kahluafork.compiler.LexState", false, loader)
                .getDeclaredMethod("compile", int.class, Reader.class, String.class, String.class));

        Class<?> fs = Class.forName("org.luaj.kahluafork.compiler.FuncState", false, loader);
        fsFile = open(fs.getDeclaredField("currentFile"));
        fsFull = open(fs.getDeclaredField("currentfullFile"));

        protoClass = Class.forName("se.krka.kahlua.vm.Prototype", false, loader);
        // getField finds only public fields, inherited ones included, so these three are used
        // without setAccessible.
        pFile = protoClass.getField("file");
        pFilename = protoClass.getField("filename");
        pChildren = protoClass.getField("prototypes");
        // Only instance fields are kept and opened; their order here is the order diff walks them
        // in.
        for (Field f : protoClass.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                protoFields.add(open(f));
            }
        }

        // shape checks: fail loudly if pzopt or the game changed underneath
        if (!ConcurrentMap.class.isAssignableFrom(lpCache.getType())) {
            throw new IllegalStateException("pzopt cache type " + lpCache.getType());
        }
        if (lpStarted.getType() != boolean.class || fsFile.getType() != String.class) {
            throw new IllegalStateException("field shapes differ");
        }
        // If the compiler's Prototype gains or loses an instance field, diff would compare a
        // different set, so construction fails instead of comparing silently.
        if (protoFields.size() != 13) {
            throw new IllegalStateException("Prototype has " + protoFields.size() + " fields, proven with 13");
        }
    }

    static Field open(Field f) {
        f.setAccessible(true);
        return f;
    }

    static Method open(Method m) {
        m.setAccessible(true);
        return m;
    }

    @SuppressWarnings("unchecked")
    ConcurrentMap<String, Object> cache() throws Exception {
        // Static fields are read with a null receiver; the cast is unchecked, and only the
        // ConcurrentMap type was checked at construction.
        return (ConcurrentMap<String, Object>) lpCache.get(null);
    }

    boolean started() throws Exception {
        return lpStarted.getBoolean(null);
    }

    boolean enabled() throws Exception {
        return (boolean) lpEnabled.invoke(null);
    }

    String key(String filename, String source) throws Exception {
        return (String) lpKey.invoke(null, filename, source);
    }

    /** LexState.compile(int, Reader, String, String): the first character, the rest of the source,
     *  and the chunk name. */
    Object compile(String source, String filename) throws Exception {
        StringReader r = new StringReader(source);
        try {
            // The compiler takes the first character apart from the rest: r.read() consumes it, or
            // gives -1 for an empty source, and the reader then supplies what follows; for "return
            // 1" the int is 'r' and the reader starts at "eturn 1". The last argument is passed as
            // null.
            return lexCompile.invoke(null, r.read(), r, filename, null);
        } catch (InvocationTargetException e) {
            // rethrow the compiler's own exception rather than the reflection wrapper
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    String currentFile() throws Exception {
        return (String) fsFile.get(null);
    }

    String currentFull() throws Exception {
        return (String) fsFull.get(null);
    }

    /** Sets the compiler's current-file statics. */
    void setCurrent(String filename, String full) throws Exception {
        fsFile.set(null, filename);
        fsFull.set(null, full);
    }

    /** Sets file and filename on a prototype and all of its children. */
    void stamp(Object proto, String filename, String full) throws Exception {
        // Recursion stops at a null prototype or a null child array; every node of the tree gets
        // the same two values.
        if (proto == null) {
            return;
        }
        pFile.set(proto, filename);
        pFilename.set(proto, full);
        Object[] children = (Object[]) pChildren.get(proto);
        if (children != null) {
            for (Object c : children) {
                stamp(c, filename, full);
            }
        }
    }

    /** The first difference between two prototype trees, or null when none. Fields are walked in
     *  declaration order so the first difference names its own field. */
    String diff(Object a, Object b, String path) throws Exception {
        // The same reference, or both null, counts as no difference.
        if (a == b) {
            return null;
        }
        if (a == null || b == null) {
            return path + ": null vs non-null";
        }
        for (Field f : protoFields) {
            Object va = f.get(a), vb = f.get(b);
            String at = path + "." + f.getName();
            // Arrays of Prototype are compared recursively, so a mismatch path reads like
            // name.prototypes[2].field and points at the nested function.
            if (f.getType().isArray() && f.getType().getComponentType() == protoClass) {
                Object[] xa = (Object[]) va, xb = (Object[]) vb;
                if (xa == null || xb == null) {
                    if (xa != xb) {
                        return at + ": null array";
                    }
                    continue;
                }
                if (xa.length != xb.length) {
                    return at + ": length " + xa.length + " vs " + xb.length;
                }
                for (int i = 0; i < xa.length; i++) {
                    String d = diff(xa[i], xb[i], at + "[" + i + "]");
                    if (d != null) {
                        return d;
                    }
                }
            } else if (f.getType() == Object[].class) {
                // element classes must match too, not only equals
                Object[] xa = (Object[]) va, xb = (Object[]) vb;
                if (xa == null || xb == null) {
                    if (xa != xb) {
                        return at + ": null array";
                    }
                    continue;
                }
                if (xa.length != xb.length) {
                    return at + ": length";
                }
                for (int i = 0; i < xa.length; i++) {
                    Object ea = xa[i], eb = xb[i];
                    // A null element matches only null; otherwise both must be non-null, of the
                    // same class and equal, so values that equal each other across different
                    // classes still count as a difference.
                    if (ea == null ? eb != null : eb == null || ea.getClass() != eb.getClass() || !ea.equals(eb)) {
                        return at + "[" + i + "]: " + ea + " vs " + eb;
                    }
                }
            } else if (f.getType().isArray()) {
                // Remaining arrays, such as primitive ones, are compared with deepEquals and
                // reported by field name only.
                if (!Objects.deepEquals(va, vb)) {
                    return at + ": differs";
                }
            } else if (!Objects.equals(va, vb)) {
                // Any other field is compared with equals, and both values go into the message.
                return at + ": " + va + " vs " + vb;
            }
        }
        return null;
    }

    // ---------------------------------------------------- mod enumeration

    @SuppressWarnings("unchecked")
    List<String> modIds() throws Exception {
        // The class and its instance are looked up on every call; a null instance returns null,
        // which the caller takes as no signal this round.
        Class<?> zfs = Class.forName("zombie.ZomboidFileSystem", false, loader);
        Object inst = zfs.getField("instance").get(null);
        if (inst == null) {
            return null;
        }
        Object ids = zfs.getMethod("getModIDs").invoke(inst);
        // The result is copied into a new ArrayList, so the caller compares against and keeps its
        // own list rather than the game's.
        return ids == null ? null : new ArrayList<>((List<String>) ids);
    }

    /** [common, version] dirs of one mod, or null. */
    String[] modDirs(String id) throws Exception {
        // getAvailableModDetails is static and called with a null receiver; null means the game
        // has no details for that id.
        Object m = Class.forName("zombie.gameStates.ChooseGameInfo", false, loader)
                .getMethod("getAvailableModDetails", String.class).invoke(null, id);
        if (m == null) {
            return null;
        }
        // The getters are looked up on the runtime class of the details object; either directory
        // may come back null, and files() skips null entries.
        return new String[]{
            (String) m.getClass().getMethod("getCommonDir").invoke(m),
            (String) m.getClass().getMethod("getVersionDir").invoke(m)};
    }
}
