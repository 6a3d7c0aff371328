/*
 * Runs the game once with the mpeval agent under a temporary home and a 200 ms status period,
 * keeps its console output in a static field, and checks that text in most tests. Only the
 * kill-switch test starts runs of its own. The assertions match exact log wording, so any change
 * to the agent's messages must be made here as well.
 */
package chad.mpeval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import chad.GameRun;

/** The stand-in game run with -javaagent:chad-mpeval.jar, as the README says. */
class RunTest {
    @TempDir
    static Path home;
    static String out;

    @BeforeAll
    static void run() throws Exception {
        // The last argument is the frame count, which is why the batching assertion looks for "40
        // frames".
        out = GameRun.run(home, "mpeval", "-Dchad.mpeval.period.ms=200", "40");
    }

    @Test
    void killSwitchByPropertyOrFile() throws Exception {
        String o = GameRun.run(home, "mpeval", "-Dchad.mpeval=off", "-Dchad.mpeval.period.ms=50", "20");
        assertTrue(o.contains("[ChadMpEval] off: -Dchad.mpeval=off or ~/Zomboid/chad-mpeval.off; nothing installed"), o);
        // stock: a client batches nothing; no status thread
        assertTrue(o.contains("20 frames: batched 0,") && !o.contains("status"), o);
        // The off file goes under home/Zomboid and is created with no property set, so the file
        // alone must keep the agent from installing.
        Path off = Files.createFile(Files.createDirectories(home.resolve("Zomboid")).resolve("chad-mpeval.off"));
        o = GameRun.run(home, "mpeval", "2");
        assertTrue(o.contains("nothing installed") && !o.contains("armed"), o);
        Files.delete(off);
    }

    @Test
    void ownedZombiesAreBatchedOnTheClient() {
        // 4 owned and 4 remote zombies a frame
        assertTrue(out.contains("40 frames: batched 160,"), out);
        // A leading digit of 1 to 9 rules out zero, so at least one remote zombie must have been
        // kept inline.
        assertTrue(Pattern.compile("remoteKeptInline=[1-9]").matcher(out).find(), out);
    }

    @Test
    void standInIsPatchedAsAnUnpinnedBuild() throws Exception {
        // The log line carries the first 12 hex characters of the SHA-256 of the built class file,
        // so the test hashes the same bytes.
        byte[] file = Files.readAllBytes(GameRun.BUILD.resolve("classes/pzopt/ActionEval.class"));
        assertTrue(out.contains("[ChadMpEval] ChadMpEval: dynamically patched pzopt.ActionEval submit + cleanSubmitOk (unpinned build "
                + Patcher.sha256(file).substring(0, 12) + ")"), out);
    }

    @Test
    void armedThenNote() {
        assertTrue(out.contains("[ChadMpEval] armed: pzopt.ActionEval not loaded yet; patched when it loads\n"), out);
        assertTrue(out.contains("[ChadMpEval] NOTE: pzopt's animator (animatorParallel / animatorPipeline"), out);
    }

    @Test
    void statusLine() {
        // The regex escapes the bracket and the parentheses, and \S+ accepts any period label
        // after "status".
        Matcher m = Pattern.compile("\\[ChadMpEval] ChadMpEval status \\S+: patched=true ownedSubmitted\\(batched since start\\)=\\d+ "
                + "remoteKeptInline=\\d+ \\| animatorParallel enabled=false pipelined=false \\| pzopt actionEval batched=\\d+").matcher(out);
        assertTrue(m.find(), out);
    }
}
