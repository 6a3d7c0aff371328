/*
 * Exercises the lightchecks agent that throttles full light scans in standin.LightScan: arming in
 * this JVM with the shipped plan, kill switches and the every-Nth throttle in full game runs
 * through GameRun, plan and pin failures, shape refusals, the identity-based contains check and
 * late retransformation. arm runs once before any test and installs before standin.LightScan first
 * loads, so the tests that call LightScan directly run the transformed class. plan and inst are
 * shared by all tests, and Fast.every, Fast.phase and LightScan's static fields are changed in
 * place, so later tests see them as earlier ones left them.
 */
package chad.lightchecks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;
import standin.LightScan;

class LightChecksTest {
    /**
     * Text of the shipped plan.txt, reused as is or edited with replace() to target other classes
     * or fields.
     */
    static String plan;
    /**
     * Live instrumentation from the arm step, reused by the late-retransform test.
     */
    static Instrumentation inst;

    /**
     * A fresh per-test home for GameRun, where the kill-switch file is created.
     */
    @TempDir
    Path home;

    /** Armed in this JVM with the shipped plan before standin.LightScan loads. */
    @BeforeAll
    static void arm(@TempDir Path dir) throws Exception {
        try (InputStream in = Agent.class.getResourceAsStream("plan.txt")) {
            plan = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        inst = ByteBuddyAgent.install();
        // Agent::systemSha digests the class bytes found on the system class path; the
        // differing-class test shows the same call returning 0 when the digest misses the pin.
        assertEquals(1, Agent.install(inst, dir.toString(), plan, Agent::systemSha)); // the pin matches the built class
    }

    @Test
    void killSwitchByPropertyOrFile() throws Exception {
        String off = "ChadLightChecks: off (-Dchad.lightchecks=off or ~/Zomboid/chad-lightchecks.off); nothing installed";
        // The off line is checked together with 10 full scans in 10 frames, so the scan ran every
        // frame untouched; upper-case OFF still counts as off.
        String out = GameRun.run(home, "lightchecks", "-Dchad.lightchecks=OFF", "10");
        assertTrue(out.contains(off) && out.contains("full light scans 10,"), out);
        Files.createDirectories(home.resolve("Zomboid"));
        // An empty chad-lightchecks.off under ~/Zomboid switches the agent off without any
        // property.
        Files.createFile(home.resolve("Zomboid/chad-lightchecks.off"));
        out = GameRun.run(home, "lightchecks", "10");
        assertTrue(out.contains(off) && out.contains("full light scans 10,"), out);
    }

    @Test
    void planErrorsStopTheInstall() {
        // An unknown directive appended to the plan fails the whole install with the offending
        // line in the message; the null Instrumentation is never used because parsing throws
        // first.
        assertEquals("plan line: frob x", assertThrows(IllegalArgumentException.class,
                () -> Agent.install(null, home.toString(), plan + "frob x\n", null)).getMessage());
        // A target line one field short fails inside parse with ArrayIndexOutOfBoundsException
        // rather than a plan-line message.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Agent.Plan.parse("target standin/LightScan update"));
    }

    @Test
    void aDifferingClassIsNamedAndNothingInstalled() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // A digest function that never matches the pin makes install return 0 and print
            // exactly one line.
            assertEquals(0, Agent.install(null, home.toString(), plan, r -> "0".repeat(64)));
        } finally {
            System.setOut(stdout);
        }
        assertEquals("ChadLightChecks: standin.LightScan differs from the pinned build; left stock\n", out.toString());
        assertEquals("off: class bytes differ [standin.LightScan]", Agent.status);
    }

    @Test
    void gameRunThrottlesTheScanEveryNthFrame() throws Exception {
        // With every=4, 40 frames give 40 / 4 = 10 full scans.
        String out = GameRun.run(home, "lightchecks", "-Dchad.lightchecks.every=4", "40");
        assertTrue(out.contains("ChadLightChecks: armed; pinned classes match"), out);
        assertTrue(out.contains("ChadLightChecks: throttled light scans in standin.LightScan every 4 calls (retransform: false)"), out);
        assertTrue(out.contains("full light scans 10,"), out);
        // parseEvery accepts surrounding spaces, raises values below 1 to 1, caps values above 600
        // at 600, and falls back to 15 on text that is not a number.
        assertEquals(1, Fast.parseEvery(" 0"));
        assertEquals(600, Fast.parseEvery("1000"));
        assertEquals(15, Fast.parseEvery("x"));
    }

    /** The torch section of update() is straight-line code, so no frame sits at its label. */
    static class NoFrame {
        static Object flag;
        static Stack<Object> stack = new Stack<>();
        static ArrayList<Object> list = new ArrayList<>();
        static ArrayList<String> torches = new ArrayList<>();

        static void anchor() {
        }

        /**
         * Uses the same field names and calls as the plan expects once the target name is swapped,
         * but nothing branches to the torch section, so the transformer finds no frame at its
         * label.
         */
        static void update() {
            anchor();
            if (flag == null) return;
            int n = 0;
            Stack<Object> s = stack;
            ArrayList<Object> l = list;
            s.contains(l);
            torches.clear();
            torches.add("t" + n);
        }
    }

    @Test
    void anotherShapeIsRefusedWithItsReason() throws Exception {
        byte[] noFrame, lightScan;
        try (InputStream in = NoFrame.class.getResourceAsStream("LightChecksTest$NoFrame.class")) {
            noFrame = in.readAllBytes();
        }
        try (InputStream in = ClassLoader.getSystemResourceAsStream("standin/LightScan.class")) {
            lightScan = in.readAllBytes();
        }
        // Pointing the plan at NoFrame makes the transform refuse it with its reason instead of
        // producing bytes.
        Agent.Plan p = Agent.Plan.parse(plan.replace("standin/LightScan", "chad/lightchecks/LightChecksTest$NoFrame"));
        assertEquals("no frame at the torch section",
                assertThrows(IllegalStateException.class, () -> Agent.transformClass(noFrame, p)).getMessage());
        // Naming the list field where the torches field should be makes the real LightScan bytes
        // fail to match the torch section.
        Agent.Plan other = Agent.Plan.parse(plan.replace("torches Ljava", "list Ljava"));
        assertEquals("torch section not found",
                assertThrows(IllegalStateException.class, () -> Agent.transformClass(lightScan, other)).getMessage());
    }

    @Test
    void containsAnswersFromAnIdentitySetRebuiltAtEachFullScan() {
        // every=2 with phase 0 makes the calls below alternate full scan, throttled, full scan.
        Fast.every = 2;
        Fast.phase = 0;
        Object a = new Object();
        // Two equal but distinct strings separate identity from equals, since the set answers
        // contains by identity.
        String b1 = new String("b"), b2 = new String("b");
        LightScan.flag = "lit";
        LightScan.stack.addAll(List.of(a, b1));
        LightScan.list.addAll(List.of(a, b2));
        LightScan.update(); // full scan: b2 equals b1 but is not on the stack
        // List is [a, b2] and the stack holds a and b1, so only a is found and n = 1 gives "t1".
        assertEquals(List.of("t1"), LightScan.torches);
        // After b2 is pushed, the throttled call skips the scan and reaches the torch section with
        // n = 0; the next full scan rebuilds the set from a, b1 and b2 and finds both list items,
        // giving "t2".
        LightScan.stack.push(b2);
        LightScan.update(); // throttled: straight to the torch section
        assertEquals(List.of("t0"), LightScan.torches);
        LightScan.update(); // full scan: the set is rebuilt from the same stack
        assertEquals(List.of("t2"), LightScan.torches);
        // scans counts only the two full scans, not the throttled call.
        assertEquals(2, LightScan.scans);
    }

    @Test
    void lateTargetIsRetransformedAndItsLinesFlushed() throws Exception {
        LightScan.anchor(); // loaded (through the transformer)
        // flushLog sends earlier queued lines out before capture starts, and clearing wantSeen
        // makes the background pass treat the already loaded LightScan as never seen by the
        // transformer, so exactly the two lines below are printed.
        Agent.flushLog();
        Agent.wantSeen.clear();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Agent.startBackground(inst);
            // Polls up to 50 times at 100 ms, about 5 s in all, until the class is seen again and
            // nothing is pending.
            for (int i = 0; i < 50 && (!Agent.wantSeen.contains("standin/LightScan") || !Agent.pending.isEmpty()); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        assertEquals("ChadLightChecks: standin.LightScan was loaded without reaching the transformer; retransforming\n"
                + "ChadLightChecks: throttled light scans in standin.LightScan every " + Fast.every + " calls (retransform: true)\n",
                out.toString());
    }
}
