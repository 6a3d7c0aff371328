/*
 * Loads IngameState before the agent, builds the rules with premain and installs them. The test
 * then clears the hook's transformed flag and expects sweep to retransform one class, then none. A
 * later IngameState.enter must add exactly one phase row to the written report.
 */
package chad.joinprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;
import zombie.gameStates.IngameState;

class JoinProfSweepTest {
    @TempDir
    Path dir;

    @Test
    void sweepRetransformsLoadedClassesWhoseHooksHaveNotMatched() throws Exception {
        new IngameState(); // loaded before the agent
        Instrumentation inst = ByteBuddyAgent.install();
        Agent.premain(null, null); // the rules, without the sweeper thread
        Recorder.resetForTest(dir);
        Agent.builder.installOn(inst);
        Agent.Hook ingame = Agent.HOOKS.stream().filter(h -> h.type.equals("zombie.gameStates.IngameState")).findFirst().orElseThrow();
        assertTrue(ingame.transformed);
        // Clearing the flag makes the hook look unmatched, so the sweep picks the class up again.
        ingame.transformed = false;
        assertEquals(1, Agent.sweep(inst));
        assertTrue(ingame.transformed);
        assertEquals(0, Agent.sweep(inst)); // nothing loaded is left unmatched
        new IngameState().enter();
        Recorder.writeNow("test");
        try (var files = Files.list(dir)) {
            String tsv = Files.readString(files.filter(p -> p.toString().endsWith(".tsv")).findFirst().orElseThrow());
            assertEquals(1, tsv.lines().filter(l -> l.startsWith("phase\t-\tIngameState.enter\t")).count(), tsv);
        }
    }
}
