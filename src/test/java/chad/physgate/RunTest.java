/*
 * Starts separate game processes with the physics-gate agent and checks their console output. It
 * covers the kill switch by property and by file, the refusal to patch without a matching pin, and
 * arming with the pin in strict mode. PIN passes the hash of the resource the agent carries, which
 * is what the agent compares against.
 */
package chad.physgate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game run with -javaagent:chad-physgate.jar, as the README says. */
class RunTest {
    static final String PIN = "-Dchad.physgate.pin=" + Agent.sha256(Agent.RESOURCE);

    /**
     * An instance field, so each test gets its own home, and the off file made in the kill-switch
     * test touches no other test.
     */
    @TempDir
    Path home;

    @Test
    void killSwitchByPropertyOrFile() throws Exception {
        String out = GameRun.run(home, "physgate", PIN, "-Dchad.physgate=off", "2");
        assertTrue(out.contains("[ChadPhysicsGate] off: kill switch (-Dchad.physgate=off or ~/Zomboid/chad-physgate.off); nothing installed"), out);
        Files.createDirectories(home.resolve("Zomboid"));
        // The second run passes no off property, so the file alone must stop the agent.
        Files.createFile(home.resolve("Zomboid/chad-physgate.off"));
        out = GameRun.run(home, "physgate", PIN, "2");
        assertTrue(out.contains("off: kill switch") && !out.contains("armed"), out);
    }

    @Test
    void otherBuildIsLeftStock() throws Exception {
        // No pin property is passed, so the class stays stock: 10 frames give 16 steps and no
        // Advice line appears.
        String out = GameRun.run(home, "physgate", "10");
        assertTrue(out.contains("ChadPhysicsGate: WorldSimulation differs from the pinned build; left stock"), out);
        assertTrue(out.contains("physics steps 16,") && !out.contains("Advice"), out);
    }

    @Test
    void armedOnThePinnedClass() throws Exception {
        // The strictStatic property shows up as a suffix in the armed line.
        String out = GameRun.run(home, "physgate", PIN, "-Dchad.physgate.strictStatic=true", "10");
        assertTrue(out.contains("[ChadPhysicsGate] armed (pin ok; active on multiplayer clients only; idleHz 10, strictStatic)"), out);
        assertTrue(out.contains("[ChadPhysicsGate] Advice applied to zombie.core.physics.WorldSimulation (already loaded: false)"), out);
        // the parked cars never report at rest on a client: busy frames, the stock steps
        assertTrue(out.contains("physics steps 16,"), out);
        assertFalse(out.contains("gate error"), out);
    }
}
