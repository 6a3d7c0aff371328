/*
 * Checks the hordewaits agent in a game process started by GameRun.run. run() starts one shared
 * run before the tests with a 100 ms status period, and the verdict, simsnap and status tests
 * search its output. masterAndPartSwitches starts its own short runs to exercise the off switches.
 */
package chad.hordewaits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game run with -javaagent:chad-hordewaits.jar, as the README says. */
class RunTest {
    @TempDir
    static Path home;
    /**
     * Output of the shared run, read by every test except masterAndPartSwitches.
     */
    static String out;

    @BeforeAll
    static void run() throws Exception {
        out = GameRun.run(home, "hordewaits", "-Dchad.hordewaits.period.ms=100", "30");
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is the
     * number of occurrences.
     */
    static int count(String s) {
        return out.split(Pattern.quote(s), -1).length - 1;
    }

    @Test
    void masterAndPartSwitches() throws Exception {
        String o = GameRun.run(home, "hordewaits", "-Dchad.hordewaits=off", "2");
        assertTrue(o.contains("[ChadHordeWaits] off: -Dchad.hordewaits=off or ~/Zomboid/chad-hordewaits.off; nothing installed"), o);
        // Both parts are off and os.name is not Linux, so slack is excluded too; the line lists
        // each target left unpatched, and no per-target verdict appears.
        o = GameRun.run(home, "hordewaits", "-Dchad.hordewaits.simsnap=off", "-Dchad.hordewaits.pool=off", "-Dos.name=Windows 11", "2");
        assertTrue(o.contains("[ChadHordeWaits] parts switched off (or not Linux for slack); not patching: "
                + "CharDraw SeparateBatch ShortWait NetworkZombieSimulator"), o);
        assertFalse(o.contains(": patched") || o.contains("left stock"), o);
        Files.createDirectories(home.resolve("Zomboid"));
        // The marker file alone switches everything off and gives "nothing installed" instead of
        // the per-part line; it is deleted afterwards because home is shared.
        Files.createFile(home.resolve("Zomboid/chad-hordewaits.off"));
        o = GameRun.run(home, "hordewaits", "2");
        assertTrue(o.contains("nothing installed") && !o.contains("not patching"), o);
        Files.delete(home.resolve("Zomboid/chad-hordewaits.off"));
    }

    @Test
    void oneVerdictPerTarget() {
        assertEquals(1, count("[ChadHordeWaits] pzopt.SeparateBatch: patched (FrameBatch.run -> SnapHook.runSnap)"), out);
        assertEquals(1, count("[ChadHordeWaits] zombie.popman.NetworkZombieSimulator: patched "
                + "(isAuthorised reads the batch snapshot while SnapHook.active)"), out);
        assertEquals(1, count("[ChadHordeWaits] pzopt.CharDraw: no edit is known for this class; left stock"), out);
        assertEquals(1, count("[ChadHordeWaits] pzopt.ShortWait: no edit is known for this class; left stock"), out);
    }

    @Test
    void simsnapServesTheBatchReads() {
        assertEquals(1, count("[ChadHordeWaits] simsnap: on (GameClient.client, pzopt separateAsync=false)"), out);
        // the same answers as the stock game: 4 owned zombies a frame
        assertTrue(out.contains("authorised reads 120"), out);
    }

    @Test
    void statusLine() {
        // Every status line must show no stock reads and neither slack nor pool patched.
        Matcher m = Pattern.compile("\\[ChadHordeWaits] status: simsnap on patched=true snapshots=(\\d+) fromSnap=(\\d+) "
                + "fromStock=0 \\| slack patched=false \\| pool patched=false").matcher(out);
        long snaps = 0;
        while (m.find()) {
            snaps = Long.parseLong(m.group(1));
            // fromSnap must reach 8 per snapshot after the first; at 5 snapshots, for example, at
            // least 32 reads came from the copy.
            assertTrue(Long.parseLong(m.group(2)) >= 8 * (snaps - 1), m.group());
        }
        // At least one status line must have matched.
        assertTrue(snaps > 0, out);
    }
}
