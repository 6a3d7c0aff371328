/*
 * Arms the kjit agent through premain with a backend class chosen by the chad.kjit.backend
 * property. It then defines a KahluaThread whose debugException calls have been removed, and
 * checks that the agent refuses that class and switches itself off. Named is that backend: it
 * refuses every prototype and does nothing else, so only its name reaches the output. All checks
 * read System.out through a buffer, swapped in before arming and restored in the finally block, so
 * lines printed during premain and during the later class definition are both caught.
 */
package chad.kjit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.instruction.InvokeInstruction;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bytebuddy.agent.ByteBuddyAgent;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** A backend named by -Dchad.kjit.backend, and a KahluaThread of an unexpected shape. */
class KjitShapeTest {
    /**
     * Every method here is inert: prepare returns null, refusal answers "test" for any prototype
     * and no class is claimed as a backend class, so arming succeeds without compiling anything.
     */
    public static final class Named implements Backend {
        public String name() { return "test backend"; }
        public Object prepare(Prototype p) { return null; }
        public String refusal(Prototype p) { return "test"; }
        public void install(Prototype p, Object h) {}
        public void uninstall(Prototype p, Object h) {}
        public int call(Object h, KahluaThread t, LuaClosure cl, int n) { return 0; }
        public int callFromFrame(Object h, KahluaThread t, LuaClosure cl, LuaCallFrame f, int n) { return 0; }
        public boolean isBackendClass(String c) { return false; }
        public Prototype protoOfClass(String c) { return null; }
        public String stats() { return ""; }
    }

    @Test
    void catchBlockWithoutDebugExceptionIsLeftStock(@TempDir Path home) throws Exception {
        // An empty temporary home, set before premain runs, is the home the agent sees while
        // arming.
        System.setProperty("user.home", home.toString());
        System.setProperty("chad.kjit.backend", Named.class.getName());
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each printed line visible to buf.toString() as soon as it is written.
        System.setOut(new PrintStream(buf, true));
        try {
            Agent.premain(null, ByteBuddyAgent.install());
            assertTrue(Rt.ON && buf.toString().contains("[ChadKJit] armed: backend test backend, threshold 100, allow list bundled allow.txt (0 rules)"), buf.toString());
            byte[] b;
            try (InputStream in = ClassLoader.getSystemResourceAsStream("se/krka/kahlua/vm/KahluaThread.class")) {
                b = in.readAllBytes();
            }
            ClassFile cf = ClassFile.of();
            // Each invoke named debugException becomes two pops, so the two stack values the call
            // would have taken are still dropped; every other element of every method body is
            // copied unchanged.
            byte[] bad = cf.transformClass(cf.parse(b), ClassTransform.transformingMethodBodies((cb, e) -> {
                if (e instanceof InvokeInstruction i && i.name().equalsString("debugException")) { cb.pop(); cb.pop(); } else cb.with(e);
            }));
            // Defining the altered bytes in a fresh child loader makes a second KahluaThread load
            // pass the agent's transformer, which is what produces the NOT applied line checked
            // below.
            new ClassLoader(getClass().getClassLoader()) {
                { defineClass("se.krka.kahlua.vm.KahluaThread", bad, 0, bad.length); }
            };
            assertTrue(buf.toString().contains("[ChadKJit] NOT applied to se.krka.kahlua.vm.KahluaThread: java.lang.IllegalStateException: "
                + "kjit: luaMainloop catch block not as expected (1/1) -> off"), buf.toString());
            // The shape refusal turns the whole runtime off, not just this one class.
            assertFalse(Rt.ON);
        } finally {
            System.setOut(stdout);
        }
    }
}
