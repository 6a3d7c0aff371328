/*
 * Runs the game as separate processes with the vehicle-gate agent and the shipped plan, and reads
 * counters from the console. The tests check that the three pinned classes are patched on load and
 * that stock LOS, near and driven work drops. One run adds the physics-gate agent so the stale
 * override can cut physics steps. The last test covers the global off switch and the switches for
 * each part, by property and by file. The home is per test, so off files do not leak between
 * tests.
 */
package chad.vehiclegate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game run with -javaagent:chad-vehiclegate.jar and the shipped plan. */
class RunTest {
    @TempDir
    Path home;

    /**
     * Returns the first number printed after the given label, and fails with the full output if
     * the label is missing.
     */
    static int count(String out, String what) {
        Matcher m = Pattern.compile(what + " (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void planPatchesTheStandInAndCutsTheStockCalls() throws Exception {
        // Runs for 100 frames.
        String out = GameRun.run(home, "vehiclegate", "100");
        assertTrue(out.contains("ChadVehicleGate: armed (los true, near true, driven true, stale true); pinned classes match"), out);
        for (String c : new String[] {"zombie.vehicles.BaseVehicle", "zombie.characters.IsoZombie", "zombie.core.physics.CarController"})
            assertTrue(out.contains("ChadVehicleGate: patched " + c + " (retransform: false)"), out);
        // Fewer than 60 LOS checks must run across the 100 frames.
        assertTrue(out.contains("vehicle updates 300,") && count(out, "LOS checks") < 60, out);
        // no siren or alarm car: no stock near-vehicle scan; the driven scan runs only while the player drives
        assertTrue(out.contains("near-vehicle scans 0, driven-vehicle scans 2,"), out);
        // the parked cars turn at rest after 60 frames and a second of unchanged physics bits
        assertTrue(count(out, "cars at rest") > 0, out);
    }

    @Test
    void withPhysgateTheStaleOverrideLetsItSkipSteps() throws Exception {
        // Loads both agents: the pin property arms the physics gate, and its jar is added with a
        // second -javaagent.
        String out = GameRun.run(home, "vehiclegate", "-Dchad.physgate.pin=" + chad.physgate.Agent.sha256(chad.physgate.Agent.RESOURCE),
                "-javaagent:" + GameRun.BUILD.resolve("chad-physgate.jar"), "150");
        assertTrue(count(out, "physics steps") < 200, out); // 240 stock
    }

    @Test
    void killSwitchAndPartSwitches() throws Exception {
        String off = "ChadVehicleGate: off (-Dchad.vehiclegate=off or ~/Zomboid/chad-vehiclegate.off); nothing installed";
        String out = GameRun.run(home, "vehiclegate", "-Dchad.vehiclegate=off", "2");
        // With the agent off, the stock near-vehicle scan runs 16 times in 2 frames.
        assertTrue(out.contains(off) && out.contains("near-vehicle scans 16,"), out);
        out = GameRun.run(home, "vehiclegate", "-Dchad.vehiclegate.near=off", "-Dchad.vehiclegate.los=off", "2");
        assertTrue(out.contains("armed (los false, near false, driven true, stale true)"), out);
        // With LOS off, all 6 stock LOS checks run; with near off, IsoZombie is not patched at
        // all.
        assertTrue(out.contains("LOS checks 6, near-vehicle scans 16, driven-vehicle scans 2,") && !out.contains("patched zombie.characters.IsoZombie"), out);
        Files.createDirectories(home.resolve("Zomboid"));
        // This file switches the stale part off with no property set, while the property in the
        // next run switches off the driven part.
        Files.createFile(home.resolve("Zomboid/chad-vehiclegate-stale.off"));
        assertTrue(GameRun.run(home, "vehiclegate", "-Dchad.vehiclegate.driven=off", "2").contains("armed (los true, near true, driven false, stale false)"));
        // The global off file wins over every part switch.
        Files.createFile(home.resolve("Zomboid/chad-vehiclegate.off"));
        out = GameRun.run(home, "vehiclegate", "2");
        assertTrue(out.contains(off) && !out.contains("patched"), out);
    }
}
