package chad.zgate;

import java.io.File;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.characters.IsoZombie;

/**
 * Entry point reached from the spliced-in top of {@code LuaEventProfile.call}. Returning true tells the advice to skip the
 * original call body; returning false lets it run — either this event is not the one we short-circuit, or the gate engine
 * declined.
 */
public final class Hook {

    private Hook() {
    }

    private static ZombieGate gate;
    public static long calls;
    public static long javaPasses;
    public static volatile boolean off;
    public static volatile String lastStatus;
    private static final File OFF_FILE = new File(System.getProperty("user.home"), "Zomboid/chad-zgate.off");

    /** Opt-out: -Dchad.zgate.off=true, or the file Zomboid/chad-zgate.off in the user home. */
    public static boolean killSwitch() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean("chad.zgate.off") || OFF_FILE.exists();
    }

    /** Gate engine for the current env (rebuilt on env swap); null until the first handled dispatch. */
    public static ZombieGate gate() {
        return gate;
    }

    public static boolean enter(Object caller, Object closure, Object[] args, String eventName) {
        // Cheapest checks first; anything but a one-argument OnZombieUpdate dispatch runs the
        // original body untouched.
        if (off || !"OnZombieUpdate".equals(eventName) || args == null || args.length != 1) {
            return false;
        }
        // The mask 0xFFFFF is 1048575, so the first probe happens on call 1048576. Once set, off
        // stays true for the rest of the run.
        if (((++calls) & 0xFFFFFL) == 0L && killSwitch()) {
            off = true; // Mid-run opt-out: the kill switch file is probed every 2^20 calls
            status("off: kill switch file appeared");
            return false;
        }
        KahluaTable env = LuaManager.env;
        if (env == null || !(caller instanceof LuaCaller)) {
            return false;
        }
        ZombieGate g = gate;
        // The engine is tied to one env table; a new LuaManager.env instance gets a fresh gate,
        // while the accessor is created once and shared.
        if (g == null || g.env() != env) {
            g = gate = new ZombieGate(env);
            if (ZombieGate.access == null) {
                ZombieGate.access = new IsoAccess();
            }
        }
        // Read before tryShortPass because that call may bind or unbind the engine, and a change
        // is what gets logged.
        boolean wasBound = g.isBound();
        boolean intercepted = g.tryShortPass((LuaCaller) caller, LuaManager.thread, closure, args[0]);
        if (g.isBound() != wasBound) {
            status(g.isBound()
                    ? "bound to Chadfix dispatcher + far-zombie gate (pins ok)"
                    : "unbound: " + g.bindError());
        } else if (!wasBound && g.bindError() != null && !g.bindError().equals(lastStatus)) {
            status("not bound: " + g.bindError());
        }
        if (intercepted) {
            javaPasses++;
        }
        return intercepted;
    }

    /**
     * Equal consecutive messages print once, keeping a per-dispatch path from flooding the log.
     */
    static void status(String message) {
        if (message.equals(lastStatus)) {
            return;
        }
        lastStatus = message;
        System.out.println("[ChadZombieGate] " + message);
    }

    /** Zombie accessors backed by the real game class, guarded by instanceof checks. */
    static final class IsoAccess implements ZombieGate.ZombieAccess {
        @Override
        public Object getTarget(Object zombie) {
            return zombie instanceof IsoZombie ? ((IsoZombie) zombie).getTarget() : null;
        }

        @Override
        public boolean known(Object zombie) {
            return zombie instanceof IsoZombie;
        }

        @Override
        public boolean isRemoteZombie(Object zombie) {
            return zombie instanceof IsoZombie && ((IsoZombie) zombie).isRemoteZombie();
        }

        @Override
        public Object getCurrentSquare(Object zombie) {
            if (zombie instanceof IsoZombie) {
                return ((IsoZombie) zombie).getCurrentSquare();
            }
            return null;
        }
    }
}
