/*
 * Checks the jcall agent's on/off rules and its patching. Game runs through GameRun in a temporary
 * home test the kill switch and the refusal of a build whose hash differs from the tested one.
 * Direct calls to Agent.patch, with class bytes read from the test classpath, show that a target
 * without exactly one matching method, or with bytes that are not a class, comes back null and is
 * logged. A successful RT patch followed by Status.start must produce the status line in the
 * home's Zomboid folder.
 */
package chad.jcall;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

class AgentTest {
    @TempDir
    Path home;

    @Test
    void killSwitch() throws Exception {
        String off = "[ChadJavaCall] off: kill switch (-Dchad.jcall=off or ~/Zomboid/chad-jcall.off); nothing installed";
        // The value false counts as off, and so does the marker file under Zomboid; both runs must
        // print the same off line.
        assertTrue(GameRun.run(home, "jcall", "-Dchad.jcall=false", "2").contains(off));
        Files.createDirectories(home.resolve("Zomboid"));
        Files.createFile(home.resolve("Zomboid/chad-jcall.off"));
        assertTrue(GameRun.run(home, "jcall", "2").contains(off));
    }

    @Test
    void pinsRefuseTheStandIn() throws Exception {
        String out = GameRun.run(home, "jcall", "3");
        // The reported hash is either missing or 64 lowercase hex digits, and the game still
        // reaches its exit, so a refused agent leaves the game running.
        assertTrue(out.matches("(?s)\\[ChadJavaCall] off: \\S+ differs from the tested build \\(sha256 (missing|[0-9a-f]{64})\\); nothing installed\n.*"), out);
        assertTrue(out.contains("Lua saw frame 3.0") && out.contains("[Game] exit"), out);
    }

    @Test
    void patchLeavesOtherShapesStock() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        byte[] rt;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("kjit/RT.class")) {
            rt = in.readAllBytes();
        }
        // No method in RT matches javaCall with descriptor ()I, so the count is 0 and the class
        // stays stock.
        assertNull(Agent.patch(null, Agent.RT, rt, "javaCall", "()I", true));
        // Three bytes are not a class file, so the transform fails and invokerDone must stay
        // false.
        assertNull(Agent.patch(null, Agent.INVOKER, new byte[] {1, 2, 3}, "call", "()I", false));
        assertTrue(out.toString().contains("kjit/RT.javaCall: expected exactly 1 method, found 0 (stays stock)"), out.toString());
        assertTrue(out.toString().contains(Agent.INVOKER + ".call: transform failed: "), out.toString());
        assertTrue(!Agent.invokerDone);
    }

    @Test
    void statusFile() throws Exception {
        System.setProperty("user.home", home.toString());
        Path status = Files.createDirectories(home.resolve("Zomboid")).resolve("chad-jcall-status.txt");
        byte[] rt;
        try (InputStream in = ClassLoader.getSystemResourceAsStream("kjit/RT.class")) {
            rt = in.readAllBytes();
        }
        assertNotNull(Agent.patch(null, Agent.RT, rt, "javaCall",
                "(Lse/krka/kahlua/vm/KahluaThread;Lse/krka/kahlua/vm/JavaFunction;Lkjit/Res;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;)I", true));
        Agent.Status.start();
        String s = "";
        // Polls up to 50 times at 100 ms, about 5 s, until the file ends in a newline, so the line
        // is only compared once it is complete.
        for (int i = 0; i < 50 && !s.endsWith("\n"); i++, Thread.sleep(100)) s = Files.exists(status) ? Files.readString(status) : "";
        assertTrue(s.equals("on=true state=installed interpreterHook=false compiledHook=true jcall fast=0 slow=0 plans=0 refused=0\n"), s);
    }
}
