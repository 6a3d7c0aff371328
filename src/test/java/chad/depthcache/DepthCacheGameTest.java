/*
 * Runs the depthcache agent inside a game process that GameRun.run starts, and checks the console
 * output. One test covers both kill switches: the system property, and an off-marker file in the
 * directory named by chad.depthcache.zomboid. The other shows the agent loading, finding that the
 * game classes' digests match none of its pins, and leaving every depth-map load stock.
 */
package chad.depthcache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;
import zombie.tileDepth.TileDepthTexture;
import zombie.tileDepth.TilesetDepthTexture;

/** The agent on the stand-in game as a user runs it: its pins refuse the stand-in, so every load stays stock. */
class DepthCacheGameTest {
    /**
     * A fresh directory for each test, used as the game's home.
     */
    @TempDir
    Path home;

    @Test
    void killSwitchesLeaveTheStockLoad() throws Exception {
        String out = GameRun.run(home, "depthcache", "-Dchad.depthcache=off", "1");
        assertTrue(out.contains("[ChadDepthCache] off (-Dchad.depthcache=off)"), out);
        assertFalse(out.contains("agent 1 loaded"), out);
        assertTrue(out.contains("stock depth load"), out);
        // A separate folder, passed in as the Zomboid directory, that holds only the off marker.
        Path zomboid = Files.createDirectories(home.resolve("other"));
        Files.createFile(zomboid.resolve("chad-depthcache.off"));
        out = GameRun.run(home, "depthcache", "-Dchad.depthcache.zomboid=" + zomboid, "1");
        assertTrue(out.contains("[ChadDepthCache] off (chad-depthcache.off or -Dchad.depthcache=off): stock depth-map loads"), out);
        assertTrue(out.contains("stock depth load"), out);
    }

    @Test
    void hooksTheLoadAndRefusesTheStandinsDigests() throws Exception {
        String out = GameRun.run(home, "depthcache", "1");
        assertTrue(out.contains("[ChadDepthCache] agent 1 loaded"), out);
        // The refusal line names the first 12 hex digits of each class digest, as Hook.sha
        // computes them.
        assertTrue(out.contains("[ChadDepthCache] unknown game / PZ Optimization build (TilesetDepthTexture "
                + Hook.sha(TilesetDepthTexture.class).substring(0, 12) + ", TileDepthTexture "
                + Hook.sha(TileDepthTexture.class).substring(0, 12) + "): stock depth-map loads"), out);
        assertTrue(out.contains("stock depth load " + home.resolve("Zomboid/depthmaps.png")), out);
    }
}
