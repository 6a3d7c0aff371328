/*
 * Tests WarmTask, whose isDone() decides whether a warm-compiled prototype may be handed to the
 * file the compiler is loading, as named by the static FuncState.currentFile and currentfullFile.
 * get() returns that prototype with nested filenames set to the full path, compiling on the
 * caller's thread when no worker ran the task. The counters are static and shared, so each test
 * reads them first and checks only the change. The last test checks the order in which Agent.files
 * lists mod Lua files.
 */
package chad.luawarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.luaj.kahluafork.compiler.FuncState;
import pzopt.LuaPrecompiler;
import se.krka.kahlua.vm.Prototype;

/** The hand-out rules on the stand-in compiler, in this JVM. */
class WarmTaskTest {
    /**
     * One empty function, so the compiled chunk has exactly one nested prototype to carry the
     * stamped path.
     */
    static final String SRC = "function f(a)\nend\n";

    static Game game() throws Exception {
        return new Game(LuaPrecompiler.class.getClassLoader());
    }

    /**
     * Sets the file the compiler is reading, which isDone compares against.
     */
    static void loading(String file, String full) {
        FuncState.currentFile = file;
        FuncState.currentfullFile = full;
    }

    @Test
    void handOutStampsThenRefusesOtherPaths() throws Exception {
        int stolen = WarmTask.stolen.get(), served = WarmTask.served.get(), refused = WarmTask.refusedPath.get();
        WarmTask t = new WarmTask(game(), SRC, "a.lua", false);
        loading("a.lua", "/m1/a.lua");
        assertTrue(t.isDone()); // nobody started it: the requester compiles it
        Prototype p = (Prototype) t.get();
        // get stamps the nested prototype with the full path being loaded.
        assertEquals("/m1/a.lua", p.prototypes[0].filename);
        assertTrue(t.isDone());
        // Same short name under another full path is refused; in all, two accepted isDone calls
        // give served + 2, the never-run task gives stolen + 1 and this call gives refusedPath +
        // 1.
        loading("a.lua", "/m2/a.lua");
        assertFalse(t.isDone());
        assertEquals(List.of(stolen + 1, served + 2, refused + 1),
                List.of(WarmTask.stolen.get(), WarmTask.served.get(), WarmTask.refusedPath.get()));
        int failed = WarmTask.failed.get();
        // Source missing its end fails to compile, so isDone is false and failed rises by one.
        assertFalse(new WarmTask(game(), "function f()\n", "bad.lua", false).isDone());
        assertEquals(failed + 1, WarmTask.failed.get());
    }

    @Test
    void verifyMismatchIsNeverHandedOut() throws Exception {
        WarmTask t = new WarmTask(game(), SRC, "v.lua", true);
        // run() compiles here, so the later check compares this copy with a fresh serial compile.
        t.run();
        ((Prototype) t.get()).prototypes[0].name = "changed"; // the warm copy differs from a serial compile
        loading("v.lua", "/m/v.lua");
        int mismatch = WarmTask.verifyMismatch.get(), served = WarmTask.served.get();
        // Asked twice, the task stays refused but counts the mismatch once, and nothing is served.
        assertFalse(t.isDone());
        assertFalse(t.isDone());
        assertEquals(mismatch + 1, WarmTask.verifyMismatch.get());
        assertEquals(served, WarmTask.served.get());
    }

    @Test
    void filesLayerByLayerSortedPerFolder(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Path a = home.resolve("Zomboid/mods/a/media/lua"), b = home.resolve("Zomboid/mods/b/media/lua");
        for (Path f : List.of(a.resolve("server/s.lua"), a.resolve("shared/b.LUA"), a.resolve("shared/A.lua"),
                a.resolve("shared/notes.txt"), b.resolve("shared/x/deep.lua"), b.resolve("client/c.lua"))) {
            Files.createDirectories(f.getParent());
            Files.writeString(f, SRC);
        }
        // Folders go shared, then client, then server, each across mods in list order; within a
        // folder names are sorted, .LUA counts as Lua, notes.txt is dropped, subfolders are
        // included and a missing mod adds nothing.
        List<String> files = Agent.files(game(), List.of("a", "b", "missing"));
        // Returned paths use forward slashes, so the root is built the same way before being cut
        // off.
        String root = home.toAbsolutePath().toString().replace('\\', '/') + "/Zomboid/mods/";
        assertEquals(List.of("a/media/lua/shared/A.lua", "a/media/lua/shared/b.LUA", "b/media/lua/shared/x/deep.lua",
                "b/media/lua/client/c.lua", "a/media/lua/server/s.lua"), files.stream().map(f -> f.substring(root.length())).toList());
    }
}
