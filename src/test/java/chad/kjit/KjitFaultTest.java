/*
 * Installs the kjit agent in this JVM with all files eligible and a threshold of 3, then calls a
 * Lua function until its inner closure is compiled and installed. Next it makes the Java function
 * called by that closure throw. The first throw must arrive unchanged, mark the prototype FAULTED
 * and log exactly one fault line; the second, now interpreted, must go through the game's own
 * exception logging. The volatile fields thrown and fail are shared with the lambda in the inner
 * prototype's constants.
 */
package chad.kjit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;
import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** A throw out of compiled code, with the agent installed in this JVM. */
class KjitFaultTest {
    static volatile RuntimeException thrown;
    static volatile boolean fail;

    /**
     * Places the closure in stack slot 0 and calls it with no arguments; the finally resets the
     * top, so a throw still leaves the stack empty for the next call.
     */
    static void call(KahluaThread t, LuaClosure fn) {
        Coroutine co = t.currentCoroutine;
        co.setTop(1);
        co.objectStack[0] = fn;
        try {
            t.call(0);
        } finally {
            co.setTop(0);
        }
    }

    static int phase(Prototype p) {
        // Returns -1 when no state is recorded for the prototype.
        Rt.State s = Rt.states.get(p);
        return s == null ? -1 : s.phase;
    }

    @Test
    void faultTurnsCompiledCodeOffAndLogsOnce(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        System.setProperty("chad.kjit.files", "all");
        System.setProperty("chad.kjit.threshold", "3");
        Agent.premain(null, ByteBuddyAgent.install());
        // outer is vararg, so the stand-in translator leaves it interpreted and inner is entered at OP_CALL
        Prototype outer = new Prototype(), inner = new Prototype();
        inner.name = "inner";
        inner.constants = new Object[] {(JavaFunction) (f, n) -> { if (fail) throw thrown = new RuntimeException("boom"); return 0; }};
        outer.isVararg = true;
        outer.constants = new Object[] {new LuaClosure(inner)};
        LuaClosure fn = new LuaClosure(outer);
        KahluaThread t = new KahluaThread();
        // Up to 1000 calls, 5 ms apart, give compilation time to finish before the phase reaches
        // INSTALLED.
        for (int i = 0; i < 1000 && phase(inner) != Rt.INSTALLED; i++) {
            call(t, fn);
            Thread.sleep(5);
        }
        assertEquals(Rt.INSTALLED, phase(inner));

        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            fail = true;
            RuntimeException e = assertThrows(RuntimeException.class, () -> call(t, fn));
            assertSame(thrown, e); // rethrown unchanged
            assertNull(t.currentCoroutine.currentCallFrame());
            String out = buf.toString();
            assertEquals(Rt.FAULTED, phase(inner));
            // indexOf equal to lastIndexOf means the error line appears exactly once.
            assertTrue(out.contains("kjit: error in inner") && out.indexOf("kjit: error") == out.lastIndexOf("kjit: error"), out);
            assertTrue(out.contains("[ChadKJit] fault in ? " + Policy.sha(inner) + " inner: java.lang.RuntimeException: boom; compiled code off"), out);
            assertFalse(out.contains("host:"), out); // the backend's line was the log

            buf.reset(); // now interpreted: the game's own logging, no second fault line
            assertThrows(RuntimeException.class, () -> call(t, fn));
            out = buf.toString();
            assertTrue(out.contains("host: logException java.lang.RuntimeException: boom") && out.contains("host: debugException")
                && out.contains("host: stack trace"), out);
            assertFalse(out.contains("fault in") || out.contains("kjit: error"), out);
        } finally {
            System.setOut(stdout);
        }
    }
}
