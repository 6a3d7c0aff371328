/*
 * Tests SnapHook and Patcher inside this JVM, with premain running after the four Agent.TARGETS
 * classes are already loaded. Each test starts from a reset SnapHook with the real environment,
 * the client flag on and the shared simulator holding id 1. The batch tests check that reads
 * during SnapHook.runSnap are answered from a copy of authoriseZombies taken under its lock, and
 * how simsnap switches itself off. The patcher test checks that a class with two matching call
 * sites is refused. out() flushes HW's queue before reading OUT.
 */
package chad.hordewaits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;
import pzopt.Config;
import pzopt.FrameBatch;
import pzopt.SeparateBatch;
import zombie.network.GameClient;
import zombie.popman.NetworkZombieSimulator;

/** premain in this JVM after the four targets were loaded, then batches on the stand-in classes. */
class SnapHookTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final PrintStream STDOUT = new PrintStream(OUT, true);
    /**
     * The simulator whose authoriseZombies the hook copies; the tests change it directly.
     */
    static final NetworkZombieSimulator SIM = NetworkZombieSimulator.getInstance();

    @BeforeAll
    static void premain() throws Exception {
        // A fresh home, so no ~/Zomboid/chad-hordewaits.off marker switches the agent off.
        System.setProperty("user.home", Files.createTempDirectory("hw").toString());
        System.setOut(STDOUT);
        // Loads every target first, so premain meets them as classes already loaded.
        for (String c : Agent.TARGETS) Class.forName(c.replace('/', '.'));
        Agent.premain(null, ByteBuddyAgent.install());
    }

    @BeforeEach
    void reset() {
        SnapHook.resetForTest();
        SnapHook.env = new SnapHook.RealEnv();
        GameClient.client = true;
        SIM.authoriseZombies.clear();
        SIM.authoriseZombies.add((short) 1);
    }

    /**
     * HW queues its lines; flushing first makes everything logged so far visible in OUT.
     */
    static String out() {
        HW.flushLog();
        return OUT.toString();
    }

    /**
     * An Env with a fixed separateAsync and simulator; a null separateAsync yields the "cannot be
     * read" line.
     */
    static SnapHook.Env env(Boolean separateAsync, Object sim) {
        return new SnapHook.Env() {
            public boolean isClient() { return true; }
            public Boolean separateAsync() { return separateAsync; }
            public Object sim() { return sim; }
            public Throwable run(int count, FrameBatch.Runner runner) { return FrameBatch.run(count, runner); }
        };
    }

    @Test
    void loadedTargetsArePatchedAtPremain() {
        assertTrue(HW.snapPatched && out().contains("[ChadHordeWaits] pzopt.SeparateBatch: patched"), OUT.toString());
        GameClient.client = false; // no snapshot off a client
        // Off a client the batch is not checked, so the state stays unchecked.
        SeparateBatch.runAll(3);
        assertEquals("unchecked", SnapHook.stateName());
        GameClient.client = true;
        SeparateBatch.hits = 0;
        // Back on a client, one patched runAll takes one snapshot and answers its 3 reads from it.
        assertNull(SeparateBatch.runAll(3));
        assertEquals(1, SeparateBatch.hits);
        assertEquals(1, SnapHook.snapshots);
        assertEquals(3, SnapHook.fromSnap.sum());
    }

    @Test
    void batchReadsComeFromTheCopyTakenUnderTheLock() throws Exception {
        // -1 is checked alongside ids 1 and 2.
        SIM.authoriseZombies.add((short) -1);
        NetworkZombieSimulator other = new NetworkZombieSimulator();
        other.authoriseZombies.add((short) 2);
        boolean[] got = new boolean[4];
        assertNull(SnapHook.runSnap(1, i -> {
            SIM.authoriseZombies.remove((short) 1); // not seen until the next batch
            got[0] = SIM.isAuthorised((short) 1);
            got[1] = SIM.isAuthorised((short) 2);
            got[2] = SIM.isAuthorised((short) -1);
            got[3] = other.isAuthorised((short) 2); // another simulator: its own locked read
        }));
        // 1 and -1 are found in the copy although 1 was removed mid-batch, 2 is absent, and the
        // other simulator answers through its own locked read.
        assertArrayEquals(new boolean[] {true, false, true, true}, got);
        assertFalse(SnapHook.active);
        assertFalse(SIM.isAuthorised((short) 1)); // outside a batch: the locked read
        // Three reads of SIM came from the copy; other's read and the read after the batch counted
        // as stock.
        assertEquals(3, SnapHook.fromSnap.sum());
        assertEquals(2, SnapHook.fromStock.sum());
        SnapHook.runSnap(1, i -> got[0] = SIM.isAuthorised((short) 1));
        assertFalse(got[0]); // the next copy drops the removed id
        // While the test holds the list's monitor, a new batch cannot take its snapshot, so the
        // thread is still alive after 300 ms.
        Thread batch = new Thread(() -> SnapHook.runSnap(1, i -> { }));
        synchronized (SIM.authoriseZombies) {
            batch.start();
            batch.join(300);
            assertTrue(batch.isAlive());
        }
        batch.join();
        // Three batches ran in this test, and each took one snapshot.
        assertEquals(3, SnapHook.snapshots);
    }

    @Test
    void simsnapTurnsOffForTheSession() {
        // separateAsync is true on the first batch, so simsnap turns off and stays off after the
        // flag goes back to false.
        Config.SEPARATE_ASYNC = true;
        SnapHook.runSnap(1, i -> { });
        Config.SEPARATE_ASYNC = false;
        SnapHook.runSnap(1, i -> { });
        assertEquals("off", SnapHook.stateName());
        assertEquals(0, SnapHook.snapshots);
        assertTrue(out().contains("[ChadHordeWaits] simsnap: off (pzopt separateAsync is true); stock lock path"), OUT.toString());
        SnapHook.resetForTest();
        SnapHook.env = env(null, SIM);
        SnapHook.runSnap(1, i -> { });
        assertTrue(out().contains("simsnap: off (pzopt separateAsync cannot be read); stock lock path"), OUT.toString());
        SnapHook.resetForTest();
        // A simulator object without an authoriseZombies field makes the snapshot fail, yet both
        // batches still run their items, 2 + 2 = 4.
        SnapHook.env = env(false, new Object());
        int[] ran = {0};
        SnapHook.runSnap(2, i -> ran[0]++);
        SnapHook.runSnap(2, i -> ran[0]++);
        assertEquals(4, ran[0]);
        assertFalse(SnapHook.active);
        assertEquals("off", SnapHook.stateName());
        String o = out();
        assertTrue(o.contains("simsnap: snapshot failed (java.lang.NoSuchFieldException: authoriseZombies); "
                + "stock lock path for the rest of the session"), o);
        // Two pieces means exactly one occurrence.
        assertEquals(2, o.split("snapshot failed", -1).length, o); // once: later batches do not retry
    }

    @Test
    void patcherIsAllOrNothing() {
        String[] r = new String[1];
        // Shapes holds two FrameBatch.run calls and two reads of authoriseZombies, so each pattern
        // is found twice and the very same array comes back.
        byte[] two = Agent.resource("chad/hordewaits/SnapHookTest$Shapes");
        assertSame(two, Patcher.apply("pzopt/SeparateBatch", two, null, r));
        assertEquals("pzopt.SeparateBatch: refused (FrameBatch.run calls found 2, expected 1); left stock", r[0]);
        assertSame(two, Patcher.apply(Patcher.NZS, two, null, r));
        assertEquals("zombie.popman.NetworkZombieSimulator: refused (authoriseZombies reads by a short id found 2, "
                + "expected 1); left stock", r[0]);
        // Bytes that are not a class give null and a transform error line.
        assertNull(Agent.handleTarget("pzopt/SeparateBatch", new byte[] {1, 2, 3}));
        assertTrue(out().contains("[ChadHordeWaits] transform error in pzopt/SeparateBatch ("), OUT.toString());
    }

    @Test
    void aLineWhosePrintFailsStaysQueued() {
        // A stdout whose println throws: the line has to stay in HW.pending so that the flush
        // after STDOUT is restored prints it.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()) {
            @Override public void println(String s) { throw new IllegalStateException(); }
        });
        HW.log(null);
        HW.flushLog();
        assertTrue(HW.pending.contains("[ChadHordeWaits] null"));
        System.setOut(STDOUT);
        assertTrue(out().endsWith("[ChadHordeWaits] null\n"));
        assertTrue(HW.pending.isEmpty());
    }

    /**
     * Its compiled bytes feed Patcher, with each target pattern appearing twice.
     */
    static class Shapes {
        NetworkZombieSimulator sim;
        static void twice() { FrameBatch.run(1, i -> { }); FrameBatch.run(1, i -> { }); }
        boolean a(short id) { return sim.authoriseZombies.contains(id); }
        boolean b(short id) { return sim.authoriseZombies.contains(id); }
    }
}
