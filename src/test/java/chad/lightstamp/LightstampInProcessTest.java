/*
 * Arms the lightstamp agent in this JVM after standin.LightSquare has already loaded, through an
 * Instrumentation proxy that hides every loaded class from the first getAllLoadedClasses call
 * only. The arming pass therefore misses the class, and the background pass started next must find
 * and retransform it; the output of both is captured once into log. countsAndReportLine then calls
 * isDirty directly on the retransformed class and checks the Fast counters.
 */
package chad.lightstamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;
import standin.LightSquare;

/** The agent in this JVM, with the stand-in square already loaded when it arms. */
class LightstampInProcessTest {
    static String log;

    @BeforeAll
    static void arm(@TempDir Path home) throws Exception {
        new LightSquare(); // loaded before the agent arms
        Instrumentation real = ByteBuddyAgent.install();
        // A one-element array lets the handler lambda flip the flag after the first call.
        boolean[] first = {true};
        // the arming pass does not see the class, as when it loads while the agent arms
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
            new Class<?>[] {Instrumentation.class}, (p, m, a) -> {
                if (m.getName().equals("getAllLoadedClasses") && first[0]) {
                    first[0] = false;
                    return new Class<?>[0];
                }
                // All other calls, and later getAllLoadedClasses calls, go to the real
                // instrumentation.
                return m.invoke(real, a);
            });
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals(1, Agent.install(inst, home.toString(), LightstampGameTest.plan(), Agent::systemSha));
            Agent.startBackground(inst);
            // Waits up to 100 x 100 ms for the retransform line before stdout is restored.
            for (int i = 0; i < 100 && !buf.toString().contains("(retransform: true)"); i++) Thread.sleep(100);
        } finally {
            System.setOut(stdout);
        }
        log = buf.toString();
    }

    @Test
    void lateTargetIsRetransformedAndItsLinesFlushed() {
        assertTrue(log.contains("ChadLightStamp: standin.LightSquare was loaded without reaching the transformer; retransforming\n"
            + "ChadLightStamp: stamped clean squares in standin.LightSquare (retransform: true)"), log);
    }

    @Test
    void countsAndReportLine() {
        LightSquare[] sq = {new LightSquare(), new LightSquare(), new LightSquare()};
        sq[2].tick = -1;
        int before = LightSquare.nativeCalls;
        for (int frame = 0; frame < 4; frame++) {
            // Counter 1 for frames 0 and 1, then 2 for frames 2 and 3: square 1 reaches the native
            // check in frames 0 and 2, is stamped with 1 then 2, and is skipped in frames 1 and 3.
            LightSquare.counter[0] = frame < 2 ? 1 : 2;
            for (int i = 0; i < sq.length; i++) sq[i].isDirty(i); // 0 dirty, 1 clean, 2 clean at -1
        }
        assertEquals(2, sq[1].tick);
        assertEquals(-1, sq[2].tick);
        // 10 native calls = 4 for dirty square 0 + 2 for square 1 + 4 for square 2, whose tick
        // stays -1 and is never stamped; reads = 3 x 4 = 12.
        assertEquals(10, LightSquare.nativeCalls - before);
        // Fast's counters are sums over the whole JVM, so the expected numbers hold only if
        // nothing else in this JVM called isDirty on the patched class.
        String line = Fast.line(Fast.READS.sum(), Fast.DIRTY.sum(), Fast.CLEAN.sum(), Fast.STAMPED.sum(), Fast.FIRST.sum(), "60s");
        assertTrue(line.startsWith("ChadLightStamp 60s: reads=12 nativeDirtyCalls=10 (dirty=4 clean=6) cleanStamped=2 "
            + "cleanFirstRead(left polling)=4 skippedBeforeNative=2 ["), line);
    }
}
