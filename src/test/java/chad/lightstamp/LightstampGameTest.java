/*
 * Runs the game in a child JVM with the lightstamp agent jar for 20 frames per run. It checks the
 * kill switches, plan failures, the pin check, and the count of native dirty checks, which drops
 * when clean squares are stamped. jarWith rebuilds the agent jar with another plan.txt or none,
 * and run puts the chosen jar on -javaagent ahead of any extra options and the frame count. Each
 * test gets its own home, which also holds the rebuilt jar and the kill-switch file.
 */
package chad.lightstamp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** chad.lightstamp on the stand-in game: 16 squares checked for 20 frames, the light counter moving every 10. */
class LightstampGameTest {
    @TempDir Path home;

    /**
     * The plan shipped inside the agent jar, also read by the in-process test.
     */
    static String plan() throws Exception {
        try (var in = Agent.class.getResourceAsStream("plan.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The agent jar with another plan.txt (none for null), beside the build's lib/. */
    Path jarWith(String plan) throws Exception {
        Path dir = Files.createDirectories(home.resolve("agent"));
        // The lib link is made once per home; creating it again would fail on the existing path.
        if (!Files.exists(dir.resolve("lib"))) Files.createSymbolicLink(dir.resolve("lib"), GameRun.BUILD.resolve("lib").toAbsolutePath());
        Path jar = dir.resolve("chad-lightstamp.jar");
        try (JarFile in = new JarFile(GameRun.BUILD.resolve("chad-lightstamp.jar").toFile());
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), in.getManifest())) {
            for (JarEntry e : in.stream().toList()) {
                // The manifest is skipped because JarOutputStream writes the one given to its
                // constructor first, and a second copy would be a duplicate entry; the old
                // plan.txt is skipped so at most one plan is present.
                if (e.getName().equals("chad/lightstamp/plan.txt") || e.getName().equals(JarFile.MANIFEST_NAME)) continue;
                // A new entry carrying only the name lets the stream work out size and checksum
                // for the copied bytes.
                out.putNextEntry(new JarEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            if (plan != null) {
                out.putNextEntry(new JarEntry("chad/lightstamp/plan.txt"));
                out.write(plan.getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    String run(Path jar, String... more) throws Exception {
        // For more = {"-Dx"} the array is ["-javaagent:<jar>", "-Dx", "20"], two slots beyond the
        // extra options.
        String[] args = new String[more.length + 2];
        args[0] = "-javaagent:" + jar;
        System.arraycopy(more, 0, args, 1, more.length);
        args[more.length + 1] = "20";
        return GameRun.run(home, null, args);
    }

    @Test
    void killSwitch() throws Exception {
        String out = run(GameRun.BUILD.resolve("chad-lightstamp.jar"), "-Dchad.lightstamp=OFF");
        assertTrue(out.contains("ChadLightStamp: off (-Dchad.lightstamp=off or ~/Zomboid/chad-lightstamp.off); nothing installed"), out);
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-lightstamp.off"));
        out = run(GameRun.BUILD.resolve("chad-lightstamp.jar"));
        // With the switch file present, the 16 squares are checked natively in all 20 frames: 16 x
        // 20 = 320.
        assertTrue(out.contains("ChadLightStamp: off (") && out.contains("native dirty checks 320,"), out);
    }

    @Test
    void missingOrMalformedPlan() throws Exception {
        // With no plan.txt the agent reports a NullPointerException and installs nothing; a method
        // line with four words is rejected by naming it.
        assertTrue(run(jarWith(null)).contains("ChadLightStamp: not installed: java.lang.NullPointerException"));
        String out = run(jarWith("target standin/LightSquare isDirty (I)Z\nmethod anchor a b c\n"));
        assertTrue(out.contains("ChadLightStamp: not installed: java.lang.IllegalArgumentException: plan line: method anchor a b c"), out);
    }

    @Test
    void pinMismatchLeavesStock() throws Exception {
        // The regex replaces the first word character of the token after the one following "pin"
        // with x, so the pinned value no longer matches and the class stays stock with the full
        // 320 checks.
        String out = run(jarWith(plan().replaceAll("(pin \\S+ )\\w", "$1x")));
        assertTrue(out.contains("ChadLightStamp: standin.LightSquare differs from the pinned build; left stock\n"), out);
        assertTrue(!out.contains("armed") && out.contains("native dirty checks 320,"), out);
    }

    @Test
    void cleanSquaresAreStamped() throws Exception {
        String out = run(GameRun.BUILD.resolve("chad-lightstamp.jar"));
        assertTrue(out.contains("ChadLightStamp: armed; pinned classes match"), out);
        // 158 = 6 x 20 dirty + 1 x 20 at -1 + 9 x 2 clean, the clean squares reaching the native
        // check once for each of the two counter values in 20 frames.
        assertTrue(out.contains("ChadLightStamp: stamped clean squares in standin.LightSquare (retransform: false)"), out);
        // stock 320 = 16 x 20; here the 6 dirty squares and the one at -1 every frame, the 9 clean ones once per counter
        assertTrue(out.contains("native dirty checks 158,"), out);
        // Renaming the dirty field in the plan leaves the class not matching the expected shape,
        // so it is left stock with the shape counts added to the message.
        out = run(jarWith(plan().replace("field dirty standin/LightSquare dirty Z", "field dirty standin/LightSquare notDirty Z")));
        assertTrue(out.contains("ChadLightStamp: standin.LightSquare differs from the pinned build; left stock (unexpected shape 1/1/0)"), out);
        assertTrue(out.contains("native dirty checks 320,"), out);
    }
}
