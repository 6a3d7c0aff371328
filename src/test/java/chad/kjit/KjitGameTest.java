/*
 * Starts the game through GameRun with the kjit tool and checks only its console output. The runs
 * cover the kill switch, failures to find the translator, reading of the allow list, and a full
 * run in which hot functions compile and run. stepSha hashes a new prototype whose only set field
 * is the name step, which is the hash the logs show for the game's step helper.
 */
package chad.kjit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;
import se.krka.kahlua.vm.Prototype;

/** chad.kjit on the stand-in game, started as a user starts it. */
class KjitGameTest {
    @TempDir Path home;

    String run(String... args) throws Exception {
        return GameRun.run(home, "kjit", args);
    }

    /** The stand-in game's Lua helper `step`, called from the vararg `tick` at OP_CALL. */
    static String stepSha() {
        Prototype p = new Prototype();
        p.name = "step";
        return Policy.sha(p);
    }

    @Test
    void killSwitch() throws Exception {
        // Uppercase OFF also switches it off, as does the marker file; in both cases no hook is
        // applied.
        assertTrue(run("-Dchad.kjit=OFF", "1").contains("[ChadKJit] off: kill switch"));
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-kjit.off"));
        String out = run("1");
        assertTrue(out.contains("[ChadKJit] off: kill switch (-Dchad.kjit=off or ~/Zomboid/chad-kjit.off); nothing installed"), out);
        assertFalse(out.contains("hook applied"), out);
    }

    @Test
    void backendChoice() throws Exception {
        Path jar = home.resolve("kjit.jar");
        // The jar path names a file that is never created.
        assertTrue(run("-Dchad.kjit.jar=" + jar, "1").contains("[ChadKJit] off: translator jar not found (" + jar + "); nothing installed"));
        String out = run("-Dchad.kjit.backend=no.Such", "1");
        assertTrue(out.contains("[ChadKJit] off: no translator (java.lang.ClassNotFoundException: no.Such); nothing installed"), out);
    }

    @Test
    void allowList() throws Exception {
        Path allow = Files.createDirectories(home.resolve("Zomboid")).resolve("chad-kjit-allow.txt");
        // The hash is written in uppercase and followed by a comment; step still compiles, while
        // tick, which is not listed, is refused.
        Files.writeString(allow, "allow * " + stepSha().toUpperCase() + " # the helper only\n");
        String out = run("-Dchad.kjit.threshold=5", "20");
        assertTrue(out.contains("] compiled: ? " + stepSha() + " step"), out);
        assertTrue(out.contains(" tick: not in allow list (" + allow + ")"), out);
        // A deny-all rule after the allow leaves step denied, and nothing compiles.
        Files.writeString(allow, "allow * " + stepSha() + "\ndeny * *\n");
        out = run("-Dchad.kjit.threshold=5", "-Dchad.kjit.files=all", "20");
        assertTrue(out.contains(" step: denied by " + allow), out);
        assertFalse(out.contains("] compiled:"), out);
        // An allow file that does not exist is logged, and nothing compiles.
        out = run("-Dchad.kjit.threshold=5", "-Dchad.kjit.files=all", "-Dchad.kjit.allow=" + home.resolve("none.txt"), "20");
        assertTrue(out.contains("allow list not readable (java.nio.file.NoSuchFileException: "), out);
        assertTrue(out.contains(" functions seen, 0 compiled, "), out);
    }

    /** Hooks, compile on the worker, compiled runs from Java and at OP_CALL, the exit summary. */
    @Test
    void hotFunctionsRunCompiled() throws Exception {
        String out = run("-Dchad.kjit.threshold=5", "-Dchad.kjit.files=all", "20");
        assertTrue(out.contains("[ChadKJit] armed: backend kjit.KJit (compile on worker), threshold 5, allow list bundled allow.txt (0 rules, all files)"), out);
        assertTrue(out.contains("[ChadKJit] Advice + OP_CALL hook applied to se.krka.kahlua.vm.KahluaThread (already loaded: false)"), out);
        assertTrue(out.contains("] compiled: ? " + stepSha() + " step"), out);
        assertTrue(out.contains(" tick: vararg function"), out);
        // Capture groups: runs from Java, runs at OP_CALL, and backend calls; both run counts must
        // be positive and there must be no backend errors.
        Matcher m = Pattern.compile("compiled runs: (\\d+) from Java, (\\d+) at OP_CALL; hook installed; backend: kjit stand-in: .* calls=(\\d+) errors=0").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(2)) > 0, out);
        assertTrue(out.contains("Lua saw frame 20.0"), out); // the compiled handler gives what the interpreter gives
        out = run("-Dchad.kjit.files=all", "10"); // 80 calls of the zombie handler: below the default threshold of 100
        assertTrue(out.contains("[ChadKJit] exit: 4 functions seen, 0 compiled, 0 refused"), out);
    }
}
