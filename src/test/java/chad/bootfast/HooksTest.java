/*
 * Drives the bootfast Advice classes in this JVM after arming them once through Armed with the mp
 * preload on. It covers hook error reporting, directory watching for mod media, workshop activity
 * during a session, the thread-scoped lifting of TileDefPreload's multiplayer check, Lua chunk
 * names, and the relaxed mod list. Hooks and MpPreload keep static counters and fields, and
 * several tests restore the statics they change in finally blocks.
 */
package chad.bootfast;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import pzopt.Config;
import pzopt.LuaPrecompiler;
import pzopt.TileDefPreload;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import zombie.DebugFileWatcher;
import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.core.znet.SteamWorkshop;
import zombie.network.GameClient;

/** The Advice classes on the stand-in classes (premain's matchers), driven in this JVM. */
class HooksTest {
    @TempDir static Path home;
    static Instrumentation inst;

    @BeforeAll
    static void arm() {
        System.setProperty("user.home", home.toString());
        // mppreload on makes Armed arm in full mode, so MpGuard is initialised and the workshop
        // hooks are present.
        System.setProperty("chad.bootfast.mppreload", "on");
        Armed.arm(inst = ByteBuddyAgent.install());
    }

    @Test
    void aHookThatDoesNotFitItsClassIsReported() throws Exception {
        // Loading the class first means this second, ill-fitting StartAdvice is applied by
        // retransformation, and its error must be recorded under that class's name.
        Class.forName(Agent.LP);
        Agent.builder().type(named(Agent.LP)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.StartAdvice.class)
                .on(named("start").and(takesArguments(0))))).installOn(inst);
        assertTrue(Agent.ERRORS.stream().anyMatch(e -> e.startsWith(Agent.LP + ": ") && e.contains("thread")), Agent.ERRORS.toString());
    }

    @Test
    void modMediaGetsOneWatchWhileGameMediaAndDebugKeepTheWalk() throws Exception {
        Path media = Files.createDirectories(home.resolve("mods/M/media/lua")).getParent();
        List<String> seen = new ArrayList<>();
        // Records each directory it is asked to add instead of watching it.
        DebugFileWatcher w = new DebugFileWatcher() {
            @Override public void addDirectory(String dir) { seen.add(dir); }
        };
        w.addDirectoryRecurse(media.toString());
        assertEquals(List.of(media.toString()), seen);
        w.addDirectoryRecurse(System.getProperty("user.dir") + "/media2"); // a sibling of the game's media is not it
        w.addDirectoryRecurse(System.getProperty("user.dir") + "/media");
        // Mod media and the media2 sibling count as skipped and the game's own media as kept; both
        // counters are static and shared across this JVM.
        assertEquals(2, Hooks.SKIPPED.get());
        assertEquals(1, Hooks.KEPT.get());
        seen.clear();
        // With Core.debug on, mod media is walked again, so its lua subfolder is added too; debug
        // is reset in finally.
        Core.debug = true;
        try {
            w.addDirectoryRecurse(media.toString());
        } finally {
            Core.debug = false;
        }
        assertEquals(List.of(media.toString(), media.resolve("lua").toString()), seen);
    }

    @Test
    void workshopActivityAfterTheBootRecordRefusesTheNextJoin() {
        SteamWorkshop.instance.DownloadItem(5L, true, null); // before the boot record: not counted
        assertEquals(0, MpPreload.DOWNLOADS.get());
        // Once a boot fingerprint exists, workshop calls are counted; the id -1 is printed
        // unsigned as 2^64−1, and the message reports two events.
        MpPreload.boot = new MpPreload.Fingerprint();
        SteamWorkshop.instance.SubscribeItem(-1L, null);
        assertEquals("Workshop SubscribeItem 18446744073709551615 during this session (2 event(s))", MpPreload.decide());
    }

    @Test
    void pzoptsMultiplayerCheckIsLiftedOnlyOnTheAllowedThread() throws Exception {
        // While GameClient.client is set, TileDefPreload refuses unless the calling thread is
        // MpPreload.allowThread.
        GameClient.client = true;
        try {
            assertFalse(TileDefPreload.enabled());
            MpPreload.allowThread = Thread.currentThread();
            assertTrue(TileDefPreload.enabled());
            boolean[] other = {true};
            Thread t = new Thread(() -> other[0] = TileDefPreload.enabled());
            t.start();
            t.join();
            assertFalse(other[0]);
            Config.TILE_DEF_PRELOAD = false; // pzopt's own switch still counts
            assertFalse(TileDefPreload.enabled());
        } finally {
            // These statics are shared with the other tests, so all three are put back.
            Config.TILE_DEF_PRELOAD = true;
            MpPreload.allowThread = null;
            GameClient.client = false;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void luaPathsBecomeTheirLastComponent() throws Exception {
        // A chunk name mixing both kinds of separator becomes its last component, x.lua.
        assertEquals("x.lua", LuaCompiler.loadis(new ByteArrayInputStream("x = 1\n".getBytes()), "media/lua/client\\x.lua", null).prototype.name);
        // The cache and key are private, so reflection stores an entry under the key for the bare
        // name c.lua; lookup with a mixed-separator path must return that same object.
        Field cache = LuaPrecompiler.class.getDeclaredField("cache");
        Method key = LuaPrecompiler.class.getDeclaredMethod("key", String.class, String.class);
        cache.setAccessible(true);
        key.setAccessible(true);
        Object proto = new Object();
        ((Map<String, Object>) cache.get(null)).put((String) key.invoke(null, "c.lua", "--"), proto);
        assertSame(proto, LuaPrecompiler.lookup("media\\lua/b\\c.lua", "--"));
    }

    @Test
    void pzoptsModListIsRelaxedUnlessSwitchedOff() throws Exception {
        Field mods = TileDefPreload.class.getDeclaredField("mods");
        mods.setAccessible(true);
        // The join's mod ids are A alone while pzopt's list is A and B; prepareInstall cuts the
        // list to the join's ids and records the difference in relaxed.
        ZomboidFileSystem.instance.getModIDs().add("A");
        MpPreload.boot = new MpPreload.Fingerprint();
        mods.set(null, List.of("A", "B"));
        MpPreload.prepareInstall();
        assertEquals(List.of("A"), mods.get(null));
        assertEquals("menu 2 ids, join 1 ids, first order difference at #1 (B vs -), menu only [B], join only []", MpPreload.relaxed);
        // With mporder off the list is left as it is and nothing is recorded as relaxed; the
        // property is cleared in finally.
        System.setProperty("chad.bootfast.mporder", "off");
        try {
            mods.set(null, List.of("B"));
            MpPreload.prepareInstall();
            assertEquals(List.of("B"), mods.get(null));
            assertNull(MpPreload.relaxed);
        } finally {
            System.clearProperty("chad.bootfast.mporder");
        }
    }
}
