/*
 * Tests the zombie gate that sits in front of Lua event dispatch. Hook.enter takes the caller,
 * handler, arguments and event name, and returns true when it handles a one-zombie OnZombieUpdate
 * in Java so the Lua handler is skipped. The gate binds only when the dispatcher and each surface
 * path in the Lua env have a prototype hash listed in ZombieGate.PINS. pinnedEnv rebuilds a fully
 * pinned env before each test. The tests cover the kill switch at start and during play, argument
 * filtering, one gate per env with each status line printed once, the short pass through the
 * advised LuaEventProfile, and the patched class bytes loaded on their own.
 */
package chad.zgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;
import pzopt.LuaEventProfile;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import zombie.Lua.LuaManager;
import zombie.characters.IsoZombie;
import zombie.iso.IsoGridSquare;

class ZgateTest {
    /**
     * Each path is put into the env as a pinned closure named after it; removing one or swapping
     * in an unpinned version unbinds the gate.
     */
    static final String[] PATHS = {"gate", "knx.onZombieUpdate", "hangon.threats.onZombieUpdate",
            "hangon.threats.stepZombie", "hangon.reach.onZombieUpdate", "hangon.reach.protect", "hangon.reach.clearGuard"};
    /**
     * Counts runs of the dispatcher's handler, which shows whether the gate let the Lua call
     * through.
     */
    static int handlerRuns;

    static { // premain in this JVM reads the kill switch file under user.home
        // Runs before any test, so premain called later in this JVM looks for the kill-switch file
        // under an empty temporary home.
        try {
            System.setProperty("user.home", Files.createTempDirectory("zgate-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @TempDir
    Path home;
    LuaClosure dispatch;
    final LuaCaller caller = new LuaCaller();

    /** An env holding every surface at its path, all pinned, and a pinned dispatcher that counts its runs. */
    @BeforeEach
    void pinnedEnv() {
        Hook.off = false;
        Hook.calls = Hook.javaPasses = handlerRuns = 0;
        Hook.lastStatus = null;
        ZombieGate.PINS.clear();
        LuaManager.env = new KahluaTable();
        LuaManager.thread = new KahluaThread();
        for (String path : PATHS) put(path, pinned(path));
        // The JavaFunction constant is what increments handlerRuns when the dispatcher actually
        // runs.
        dispatch = pinned("dispatch", (JavaFunction) (frame, n) -> { handlerRuns++; return 0; });
    }

    /**
     * The closure's identity for pinning comes from its prototype, so the same name and constants
     * give the same hash.
     */
    static LuaClosure fn(String name, Object... constants) {
        Prototype p = new Prototype();
        p.name = name;
        p.constants = constants;
        return new LuaClosure(p);
    }

    static LuaClosure pinned(String role, Object... constants) {
        LuaClosure c = fn(role, constants);
        // Pins are keyed by prototype hash, so a closure with a different name, such as
        // "hangon.reach.protect v2", fails the pin check.
        ZombieGate.PINS.put(ZombieGate.sha(c.prototype), role);
        return c;
    }

    /**
     * Walks a dotted path and creates missing tables along the way: "hangon.reach.protect" creates
     * env.hangon and hangon.reach, then sets protect.
     */
    static void put(String path, Object value) {
        KahluaTable t = LuaManager.env;
        String[] k = path.split("\\.");
        for (int i = 0; i < k.length - 1; i++) {
            if (t.rawget(k[i]) == null) t.rawset(k[i], new KahluaTable());
            t = (KahluaTable) t.rawget(k[i]);
        }
        t.rawset(k[k.length - 1], value);
    }

    boolean zombieUpdate(Object handler, Object zombie) {
        return Hook.enter(caller, handler, new Object[] {zombie}, "OnZombieUpdate");
    }

    @Test
    void killSwitchAtStart() throws Exception {
        String out = GameRun.run(home, "zgate", "-Dchad.zgate.off=true", "2");
        assertTrue(out.contains("[ChadZombieGate] off: kill switch (-Dchad.zgate.off=true or ~/Zomboid/chad-zgate.off); nothing installed"), out);
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-zgate.off"));
        out = GameRun.run(home, "zgate", "2");
        assertTrue(out.contains("off: kill switch") && !out.contains("armed") && !out.contains("Advice"), out);
    }

    @Test
    void killSwitchProbedEvery2to20Calls() {
        System.setProperty("chad.zgate.off", "true");
        try {
            // The next call makes 2^20 - 1, and the call after it reaches the probe, which sees
            // the property and turns the gate off.
            Hook.calls = 0xFFFFEL;
            assertTrue(zombieUpdate(dispatch, new IsoZombie())); // call 2^20-1: no probe yet
            assertFalse(zombieUpdate(dispatch, new IsoZombie()));
            assertTrue(Hook.off);
            assertEquals("off: kill switch file appeared", Hook.lastStatus);
            assertFalse(zombieUpdate(dispatch, new IsoZombie()));
            // Only the first call, made before the probe, passed in Java.
            assertEquals(1, Hook.javaPasses);
        } finally {
            System.clearProperty("chad.zgate.off");
        }
    }

    @Test
    void gameRunArmsAdviceAndStaysNotBound() throws Exception {
        String out = GameRun.run(home, "zgate", "5");
        assertTrue(out.contains("[ChadZombieGate] armed: waits for the Chadfix dispatcher and its far-zombie gate (pins dispatch da7d50ef64521e24, gate 862cf69b9dbff1bc, spike pits 584a5235c0156cd4)"), out);
        assertTrue(out.contains("[ChadZombieGate] Advice applied to pzopt.LuaEventProfile (already loaded: false)"), out);
        // 5 frames x 8 zombies dispatch to the stand-in handler: one line
        assertEquals(1, out.split("\\[ChadZombieGate] not bound: dispatch: the handler is not the pinned dispatcher", -1).length - 1, out);
    }

    @Test
    void onlyOneArgumentZombieUpdatesWithEnvAndCallerReachTheGate() {
        IsoZombie z = new IsoZombie();
        // A wrong event name, two arguments, null arguments and a caller that is not a LuaCaller
        // are all rejected before the call is counted.
        assertFalse(Hook.enter(caller, dispatch, new Object[] {z}, "OnTick"));
        assertFalse(Hook.enter(caller, dispatch, new Object[] {z, z}, "OnZombieUpdate"));
        assertFalse(Hook.enter(caller, dispatch, null, "OnZombieUpdate"));
        assertFalse(Hook.enter(new Object(), dispatch, new Object[] {z}, "OnZombieUpdate"));
        KahluaTable env = LuaManager.env;
        LuaManager.env = null;
        assertFalse(zombieUpdate(dispatch, z));
        assertEquals(2, Hook.calls); // the env and caller cases count towards the probe
        assertEquals(0, Hook.javaPasses);
        LuaManager.env = env;
        assertTrue(zombieUpdate(dispatch, z));
    }

    @Test
    void oneGatePerEnvAndEachStatusLineOnce() {
        // Stdout is redirected to a fresh buffer, so the final check sees only this test's status
        // lines.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (int i = 0; i < 3; i++) zombieUpdate(dispatch, new IsoZombie());
            ZombieGate g = Hook.gate();
            assertTrue(g.isBound());
            zombieUpdate(fn("other handler"), new IsoZombie()); // another handler leaves the binding alone
            // Replacing one surface with an unpinned version prints "unbound" once, then "not
            // bound" once, even though the calls repeat.
            put("hangon.reach.protect", fn("hangon.reach.protect v2"));
            for (int i = 0; i < 3; i++) assertFalse(zombieUpdate(dispatch, new IsoZombie()));
            assertSame(g, Hook.gate());
            // A new env object gets a new gate, and because its "gate" path is missing, that gate
            // reports not found.
            LuaManager.env = new KahluaTable();
            put("knx.onZombieUpdate", pinned("knx.onZombieUpdate"));
            for (int i = 0; i < 3; i++) assertFalse(zombieUpdate(dispatch, new IsoZombie()));
            assertNotSame(g, Hook.gate());
        } finally {
            System.setOut(stdout);
        }
        // Each status line appears once, despite three calls in each phase.
        assertEquals("[ChadZombieGate] bound to Chadfix dispatcher + far-zombie gate (pins ok)\n"
                + "[ChadZombieGate] unbound: hangon.reach.protect: not the pinned version\n"
                + "[ChadZombieGate] not bound: hangon.reach.protect: not the pinned version\n"
                + "[ChadZombieGate] not bound: gate: not found in the Lua env\n", out.toString());
    }

    @Test
    void shortPassSkipsTheHandlerOfAFarLocalZombie() {
        // Installs the advice on LuaEventProfile in this JVM, so LuaEventProfile.call passes
        // through Hook.
        Agent.premain(null, ByteBuddyAgent.install());
        IsoZombie far = new IsoZombie();
        LuaEventProfile.call(caller, dispatch, new Object[] {far}, "OnZombieUpdate");
        assertEquals(0, handlerRuns);
        assertEquals(1, Hook.javaPasses);
        IsoZombie remote = new IsoZombie(), hunting = new IsoZombie(), onMap = new IsoZombie();
        remote.remoteZombie = true;
        hunting.target = new IsoZombie();
        onMap.currentSquare = new IsoGridSquare();
        // A remote zombie, a zombie with a target, a zombie on a square and a non-zombie argument
        // each run the handler.
        for (Object z : new Object[] {remote, hunting, onMap, "not a zombie"}) {
            LuaEventProfile.call(caller, dispatch, new Object[] {z}, "OnZombieUpdate");
        }
        // A handler whose constants contain the dispatcher still hashes differently, so it is not
        // the pinned dispatcher and runs normally.
        LuaEventProfile.call(caller, fn("other handler", dispatch), new Object[] {far}, "OnZombieUpdate");
        assertEquals(5, handlerRuns);
        assertEquals(1, Hook.javaPasses);
        assertTrue(Hook.gate().isBound());
    }

    @Test
    void patchedCallReachesTheHook() throws Exception {
        byte[] stock;
        try (InputStream in = LuaEventProfile.class.getResourceAsStream("LuaEventProfile.class")) {
            stock = in.readAllBytes();
        }
        byte[] patched = Patcher.patch(stock);
        // Defines the patched bytes in a child loader, which gives a separate class, so the patch
        // itself is tested apart from the advice already installed.
        Class<?> c = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(LuaEventProfile.class.getName(), patched, 0, patched.length);
            }
        }.define();
        Method call = c.getMethod("call", LuaCaller.class, LuaClosure.class, Object[].class, String.class);
        call.invoke(null, caller, dispatch, new Object[] {new IsoZombie()}, "OnZombieUpdate");
        // OnTick is not gated, so it runs the handler, while the earlier zombie update was passed
        // in Java.
        call.invoke(null, caller, dispatch, new Object[] {new IsoZombie()}, "OnTick");
        assertEquals(1, handlerRuns);
        assertEquals(1, Hook.javaPasses);
    }
}
