/*
 * Tests Patcher.apply, which takes class bytes, the jar's bytes for comparison, the pinned SHA-256
 * and a one-slot array for its report line, and returns a new array when it patched or the same
 * array when it left the class stock. Further tests run the agent in this JVM: late loading
 * repaired by the background pass, two Instrumentation proxies that refuse in different ways, and
 * the periodic status file. OUT captures System.out from the start and is never reset, so each
 * check searches the whole accumulated output with contains.
 */
package chad.mpeval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassWriter;
import pzopt.ActionEval;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.network.GameClient;

/** Patcher's verdicts on the stand-in ActionEval, and the agent in this JVM. */
class PatcherTest {
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @BeforeAll
    static void capture() {
        System.setOut(new PrintStream(OUT, true));
        Agent.pending.clear(); // Agent is loaded before any test transformer can need it
    }

    @Test
    void pinnedAndSameCodeVerdictsAndRefusal() throws Exception {
        // jarBytes gives ActionEval as shipped and its own SHA-256 serves as the pin, so the first
        // call hits the pinned case and reports the pin's first 12 hex characters.
        byte[] file = Agent.jarBytes();
        String pin = Patcher.sha256(file);
        String[] s = new String[1];
        assertNotSame(file, Patcher.apply(file, null, pin, s));
        assertEquals("ChadMpEval: patched pzopt.ActionEval submit + cleanSubmitOk (pin " + pin.substring(0, 12) + ")", s[0]);
        // bytes the JVM rebuilt (no debug info): another hash, the pinned build's code
        ClassWriter w = new ClassWriter(0);
        // SKIP_DEBUG drops debug attributes, so the bytes hash differently while the code is
        // unchanged; apply compares them with file and still patches, naming both hashes.
        new ClassReader(file).accept(w, ClassReader.SKIP_DEBUG);
        byte[] rebuilt = w.toByteArray();
        assertNotSame(rebuilt, Patcher.apply(rebuilt, file, pin, s));
        assertEquals("ChadMpEval: patched pzopt.ActionEval submit + cleanSubmitOk (pin " + pin.substring(0, 12)
                + "; JVM-supplied bytes " + Patcher.sha256(rebuilt).substring(0, 12) + " have the pinned build's code)", s[0]);
        // Shapes has methods of the gated names with other bodies, so apply returns the very same
        // array and reports that the dynamic patch failed.
        byte[] shapes = ClassLoader.getSystemResourceAsStream("chad/mpeval/PatcherTest$Shapes.class").readAllBytes();
        assertSame(shapes, Patcher.apply(shapes, file, pin, s));
        assertEquals("ChadMpEval: ActionEval differs from pinned build and dynamic patch failed "
                + "(gates replaced: submit=2 cleanSubmitOk=0); left stock", s[0]);
    }

    @Test
    void lateLoadRepairThenTheClientGate() throws Exception {
        // The transformer is added as retransformable and forwards every class to Agent.handle;
        // ActionEval was loaded before it, so only the background pass can patch it.
        Instrumentation inst = ByteBuddyAgent.install();
        Class.forName("pzopt.ActionEval"); // loaded before the transformer, which then misses it
        inst.addTransformer(new ClassFileTransformer() {
            @Override public byte[] transform(ClassLoader l, String n, Class<?> c, ProtectionDomain pd, byte[] b) {
                return Agent.handle(n, b);
            }
        }, true);
        IsoZombie owned = new IsoZombie();
        IsoZombie remote = new IsoZombie();
        // One owned and one remote zombie, on a client, are what the patched gates tell apart.
        remote.remoteZombie = true;
        GameClient.client = true;
        Agent.startBackground(inst);
        // Polls up to 200 x 50 ms; a true answer for the owned zombie means the patched body is in
        // place.
        for (int i = 0; i < 200 && !ActionEval.cleanSubmitOk(owned); i++) Thread.sleep(50); // the stock body answers false
        // flushLog prints the lines the background pass queued, so OUT can be searched for them.
        Agent.flushLog();
        assertTrue(OUT.toString().contains("[ChadMpEval] pzopt.ActionEval was loaded without reaching the transformer; retransforming"), OUT.toString());
        // Reset so the single remote submit below gives exactly 1.
        Stats.remote = 0;
        // On a client an owned zombie is submitted and batched, a remote one is refused and
        // counted, and cleanSubmitOk follows the same split.
        assertTrue(ActionEval.submit(owned, false));
        assertEquals(1, ActionEval.batched);
        assertFalse(ActionEval.submit(remote, false));
        assertEquals(1, Stats.remote);
        assertTrue(ActionEval.cleanSubmitOk(owned));
        assertFalse(ActionEval.cleanSubmitOk(remote));
        GameClient.client = false; // off a client: unchanged
        assertTrue(ActionEval.submit(remote, false) && ActionEval.cleanSubmitOk(remote));
        assertEquals(1, Stats.remote);
    }

    @Test
    void notModifiableAndNotInstalled() {
        // inst(false) lists ActionEval as loaded while answering false to everything else,
        // including whether it is modifiable; inst(true) makes addTransformer throw, which premain
        // reports as not installed.
        Agent.premain(null, inst(false));
        assertTrue(OUT.toString().contains("[ChadMpEval] pzopt.ActionEval is not modifiable; left stock\n"), OUT.toString());
        Agent.premain(null, inst(true));
        assertTrue(OUT.toString().contains("[ChadMpEval] not installed: java.lang.UnsupportedOperationException: "
                + "adding retransformable transformers is not supported in this environment\n"), OUT.toString());
    }

    @Test
    void statusFileHoldsTheLatestLine() throws Exception {
        // The status file sits in a temporary Zomboid folder whose parent is made the home, and a
        // 20 ms period makes Stats write it quickly.
        Path file = Files.createDirectories(Files.createTempDirectory("me").resolve("Zomboid")).resolve("chad-mpeval-status.txt");
        System.setProperty("user.home", file.getParent().getParent().toString());
        System.setProperty("chad.mpeval.period.ms", "20");
        Stats.start();
        String line = "";
        // Up to 200 polls of 20 ms; a trailing newline marks a complete line.
        for (int i = 0; i < 200 && !line.endsWith("\n"); i++) {
            Thread.sleep(20);
            if (Files.exists(file)) line = Files.readString(file);
        }
        // The file holds one line ending in its only newline, and the same line was also printed
        // with the [ChadMpEval] prefix.
        assertTrue(line.startsWith("ChadMpEval status ") && line.indexOf('\n') == line.length() - 1, line);
        assertTrue(OUT.toString().contains("[ChadMpEval] " + line), OUT.toString());
    }

    /** An Instrumentation with ActionEval loaded but not modifiable, or one refusing retransformable transformers. */
    static Instrumentation inst(boolean refuse) {
        // Methods are told apart by name only, and any method other than addTransformer and
        // getAllLoadedClasses answers false.
        return (Instrumentation) Proxy.newProxyInstance(PatcherTest.class.getClassLoader(), new Class<?>[] {Instrumentation.class},
                (p, m, a) -> switch (m.getName()) {
                    case "addTransformer" -> {
                        if (refuse) throw new UnsupportedOperationException(
                                "adding retransformable transformers is not supported in this environment");
                        yield null;
                    }
                    case "getAllLoadedClasses" -> new Class<?>[] {ActionEval.class};
                    default -> false;
                });
    }

    /**
     * Methods with ActionEval's gate names and signatures but other bodies, giving Patcher an
     * unexpected shape to refuse.
     */
    static class Shapes {
        static boolean submit(IsoGameCharacter c, boolean f) {
            if (!GameClient.client) return true;
            if (!GameClient.client) return f;
            return false;
        }

        static boolean cleanSubmitOk(IsoZombie z) {
            if (GameClient.client) return false;
            return true;
        }
    }
}
