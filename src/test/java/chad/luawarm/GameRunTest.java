/*
 * Runs the game in a child JVM with the luawarm agent, with mods under the temporary home's
 * Zomboid/mods, and checks the off switches, the worker count and the warm counters.
 */
package chad.luawarm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game, run as a user runs it, with mods in ~/Zomboid/mods. */
class GameRunTest {
    @TempDir
    Path home;

    @Test
    void switchesAndWorkerCount() throws Exception {
        // FALSE by property switches the agent off, and threads=0 makes it report off with the
        // core count.
        assertTrue(GameRun.run(home, "luawarm", "-Dchad.luawarm=FALSE", "-Dchad.luawarm.threads=2", "1").contains("[ChadLuaWarm] off by switch"));
        assertTrue(GameRun.run(home, "luawarm", "-Dchad.luawarm.threads=0", "1").matches("(?s).*\\[ChadLuaWarm] off: \\d+ cores\n.*"));
        // A ChadLuaWarm.off file at the top of home is also a switch, even with threads=2.
        Files.createFile(home.resolve("ChadLuaWarm.off"));
        assertTrue(GameRun.run(home, "luawarm", "-Dchad.luawarm.threads=2", "1").contains("[ChadLuaWarm] off by switch"));
    }

    @Test
    void warmsModLuaAndHandsItOutVerified() throws Exception {
        for (String mod : new String[] {"modA", "modB"}) {
            Path lua = Files.createDirectories(home.resolve("Zomboid/mods/" + mod + "/media/lua/shared"));
            Files.writeString(lua.resolve(mod + ".lua"), "local s = \"" + mod + "\"\nfunction " + mod + "Init(x)\nend\n");
            Files.writeString(Files.createDirectories(lua.resolveSibling("client")).resolve(mod + "UI.lua"), "function ui()\nend\n");
        }
        // bad.lua has unclosed blocks, making 2 shared + 2 client + 1 = 5 queued files, of which
        // the 4 good ones are served and bad.lua fails.
        Files.writeString(home.resolve("Zomboid/mods/modB/media/lua/client/bad.lua"), "function broken(a)\n  if a then\n    print(\"x\")\nend\nfunction more()\n");
        // 1000 frames of 16 ms: the counters line comes 15 s after armed
        String out = GameRun.run(home, "luawarm", "-Dchad.luawarm.threads=2", "-Dchad.luawarm.verify=true", "1000");
        assertTrue(out.contains("[ChadLuaWarm] armed: 2 workers, verify on\n[ChadLuaWarm] warming 5 mod Lua files of 2 mods"), out);
        assertTrue(out.matches("(?s).*\\[ChadLuaWarm] queued=5 skipped=0 unreadable=0 served=4 .* refusedPath=0 failed=1 verifyMismatch=0\n.*\\[Game] exit\n.*"), out);
    }
}
