/*
 * Starts the game jar through GameRun with the animfast agent, each test in a fresh temporary
 * home, and checks what the run printed. One test turns the agent off by property and then by a
 * marker file; the other hashes every pinned class on the test's own class path and expects the
 * agent to name each with that digest.
 */
package chad.animfast;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game run with -javaagent, as a user starts it: the switches and the pin refusal. */
class AgentTest {
    @TempDir
    Path home;

    @Test
    void killSwitchByPropertyOrFile() throws Exception {
        String off = "[ChadAnimFast] off: kill switch";
        // The leading "-" makes GameRun pass this as a JVM option; "1" is the frame count.
        assertTrue(GameRun.run(home, "animfast", "-Dchad.animfast=Off", "1").contains(off));
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-animfast.off"));
        String out = GameRun.run(home, "animfast", "1");
        // Requiring the game's exit line shows the run still finishes with the agent off.
        assertTrue(out.contains(off) && out.contains("[Game] exit"), out);
    }

    @Test
    void pinCheckNamesEveryDifferingClassWithItsDigest() throws Exception {
        String out = GameRun.run(home, "animfast", "1");
        for (String[] pin : Agent.PINS) {
            String actual;
            try (InputStream in = ClassLoader.getSystemResourceAsStream(pin[0])) {
                // A class absent from the class path is expected as "missing" instead of a digest.
                actual = in == null ? "missing"
                        : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
            }
            assertTrue(out.contains(pin[0] + " (" + actual + ")"), pin[0] + "\n" + out);
        }
        assertTrue(out.contains("zombie/iso/IsoObject.class (missing)") && out.contains("; nothing installed"), out);
        // Once a pin differs, no advice is applied and nothing is armed.
        assertFalse(out.contains("Advice applied") || out.contains("armed"), out);
    }
}
