/*
 * Runs the game with the bootfast agent jar through GameRun in a fresh temporary home per test and
 * checks its console output. By default each feature refuses the classes it finds and gives its
 * reason, and switch properties change what is attempted. The kill switch, as a property or as a
 * file, leaves only its single line.
 */
package chad.bootfast;

import static chad.bootfast.SessionTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The agent jar on the stand-in game: the pins refuse it, each feature says why; the switches come first. */
class RunTest {
    /**
     * Not static, so each test gets its own home and the kill-switch file made in one test cannot
     * reach another.
     */
    @TempDir Path home;

    @Test
    void eachFeatureRefusesTheStandInWithItsReason() throws Exception {
        String out = GameRun.run(home, "bootfast", "1");
        has(out, "[ChadBootFast] not installed: zombie.DebugFileWatcher is not the pinned 42.21 class (sha256 ",
                "[ChadBootFast] post-tile hook not installed (ScriptManager sha256 ",
                "[ChadBootFast] mp tile preload: not installed (pzopt.TileDefPreload sha256 ", "; SteamWorkshop sha256 ",
                "; TilePropertyAliasMap sha256 ", "[ChadBootFast] steamwarm: not installed (SteamUtils sha256 ", "; UdpEngine sha256 ",
                "[ChadBootFast] lua normalization: not installed (unrecognized LuaCompiler/LuaPrecompiler)", "[Game] exit");
        // Refusal happens at the pin checks, so no hook may have failed to apply.
        assertFalse(out.contains("hook NOT applied"), out);
        // Even forced on, the preload refuses, since its join check needs the post-tile hook that
        // was itself refused.
        has(GameRun.run(home, "bootfast", "-Dchad.bootfast.mppreload=on", "-Dchad.bootfast.steamwarm=off", "1"),
                "mp tile preload: not installed (cannot verify joins: ScriptManager hook not installed (ScriptManager sha256 ",
                "[ChadBootFast] steamwarm: off (-Dchad.bootfast.steamwarm=off");
        has(GameRun.run(home, "bootfast", "-Dchad.bootfast.mplearn=off", "1"),
                "mp tile preload: off (default; on: -Dchad.bootfast.mppreload=on or ~/Zomboid/chad-bootfast-mppreload.on; learning off too)");
    }

    @Test
    void killSwitchPropertyOrFileInstallsNothing() throws Exception {
        String off = "[ChadBootFast] off: kill switch (-Dchad.bootfast=off or ~/Zomboid/chad-bootfast.off); nothing installed\n";
        // The regex drops every line not starting with [ChadBootFast], so exactly the kill-switch
        // line must remain; upper-case OFF still counts.
        assertEquals(off, GameRun.run(home, "bootfast", "-Dchad.bootfast=OFF", "1").replaceAll("(?m)^(?!\\[ChadBootFast\\]).*\n", ""));
        // The same single line must appear when the switch is a file under home's Zomboid folder
        // instead.
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-bootfast.off"));
        assertEquals(off, GameRun.run(home, "bootfast", "1").replaceAll("(?m)^(?!\\[ChadBootFast\\]).*\n", ""));
    }
}
