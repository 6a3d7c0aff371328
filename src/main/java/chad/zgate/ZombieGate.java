package chad.zgate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/**
 * The OnZombieUpdate gate engine of one Lua env. It binds when the handler being called and the functions at the table
 * paths of the other roles in the env all have surface hashes that {@link #PINS} maps to their role, and unbinds when one
 * of those functions changes. A surface hash is the first 8 bytes, as hex, of a SHA-256 over a function's prototype and
 * its children (the computation of chad.kjit.Policy.sha).
 *
 * <p>Short pass rule: while bound, a call of the pinned dispatcher is skipped only for a known zombie that is not
 * remote, has no target and stands on no square (off the loaded map): the dispatcher's far-zombie gate returns for such
 * a zombie without doing anything. Every other call runs the Lua handler.
 */
final class ZombieGate {

    /** Surface hash to role name; filled by Pins.load at premain. */
    static final Map<String, String> PINS = new ConcurrentHashMap<>();

    /** Zombie facts; set once by Hook. */
    static volatile ZombieAccess access;

    interface ZombieAccess {
        Object getTarget(Object zombie);

        boolean known(Object zombie);

        boolean isRemoteZombie(Object zombie);

        Object getCurrentSquare(Object zombie);
    }

    /** The roles besides the dispatcher, each found at its table path in the env. */
    private static final String[] PATHS = {"gate", "knx.onZombieUpdate", "hangon.threats.onZombieUpdate",
            "hangon.threats.stepZombie", "hangon.reach.onZombieUpdate", "hangon.reach.protect", "hangon.reach.clearGuard"};

    private final KahluaTable env;
    /** Pinned role of each Lua function seen (null for none), so a function is hashed once. */
    private final Map<Object, String> roles = new IdentityHashMap<>();
    private boolean bound;
    private String bindError;

    ZombieGate(KahluaTable env) {
        this.env = env;
    }

    KahluaTable env() {
        return env;
    }

    boolean isBound() {
        return bound;
    }

    String bindError() {
        return bindError;
    }

    /** closure is the Lua handler being called, zombie the event's argument. */
    boolean tryShortPass(LuaCaller caller, KahluaThread thread, Object closure, Object zombie) {
        if (!"dispatch".equals(role(closure))) {
            // Another handler of the event leaves the binding as it is; only a first attempt records why.
            if (!bound && bindError == null) bindError = "dispatch: the handler is not the pinned dispatcher";
            return false;
        }
        for (String path : PATHS) {
            Object fn = lookup(path);
            if (!path.equals(role(fn))) {
                bound = false;
                bindError = path + (fn == null ? ": not found in the Lua env" : ": not the pinned version");
                return false;
            }
        }
        bound = true;
        bindError = null;
        ZombieAccess a = access;
        return a != null && a.known(zombie) && !a.isRemoteZombie(zombie)
                && a.getTarget(zombie) == null && a.getCurrentSquare(zombie) == null;
    }

    private Object lookup(String path) {
        Object o = env;
        for (String key : path.split("\\.")) o = o instanceof KahluaTable ? ((KahluaTable) o).rawget(key) : null;
        return o;
    }

    private String role(Object fn) {
        if (!(fn instanceof LuaClosure)) return null;
        if (!roles.containsKey(fn)) roles.put(fn, PINS.get(sha(((LuaClosure) fn).prototype)));
        return roles.get(fn);
    }

    /** First 8 bytes, as hex, of a SHA-256 over the prototype and its children. */
    static String sha(Prototype p) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            feed(md, p);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "nosha";
        }
    }

    private static void feed(MessageDigest md, Prototype p) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.name).append('|').append(p.numParams).append('|').append(p.isVararg)
          .append('|').append(p.numUpvalues).append('|').append(p.maxStacksize).append('|');
        for (int c : p.code) sb.append(c).append(',');
        sb.append('|');
        for (Object c : p.constants) {
            if (c == null) sb.append("n;");
            else if (c instanceof String) sb.append("s").append(((String) c).length()).append(':').append(c).append(';');
            else if (c instanceof Double) sb.append("d").append(Double.doubleToLongBits((Double) c)).append(';');
            else if (c instanceof Boolean) sb.append("b").append(c).append(';');
            else sb.append("o").append(c.getClass().getName()).append(';');
        }
        sb.append('|');
        if (p.lines != null) for (int l : p.lines) sb.append(l).append(',');
        md.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (p.prototypes != null) for (Prototype s : p.prototypes) {
            md.update((byte) '[');
            feed(md, s);
            md.update((byte) ']');
        }
    }
}
