/*
 * A Java agent that runs at JVM start. It reads a bundled plan, checks that the listed class
 * resources still hash to their pinned SHA-256 values, and only then registers a
 * retransform-capable transformer. For each planned class, that transformer rewrites the bytecode
 * with ASM so the class calls static hooks on the Gate class. transformClass counts how often each
 * planned op matched and throws on any count mismatch, so the transformer returns null and the
 * class stays unchanged. Transformer notes go into the pending queue and are printed by flushLog,
 * which is called from install, a background thread and a shutdown hook.
 */
package chad.vehiclegate;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/**
 * Installer for the vehicle gate.
 *
 * Reads plan.txt, checks the pinned class hashes, and rewrites the planned
 * classes so they call {@code chad.vehiclegate.Gate} hooks on method entry,
 * on int return, or in place of a given call.
 *
 * Every rewrite must match each planned op the expected number of times;
 * otherwise the class is left stock.
 */
public final class Agent {
    /**
     * Every member is static, so no instance is ever made.
     */
    private Agent() {}

    static final String NAME = "ChadVehicleGate";
    /**
     * Internal slash-separated name, used as the owner of every INVOKESTATIC this agent inserts.
     */
    static final String GATE = "chad/vehiclegate/Gate";

    /** What happened this run. */
    static String status = "not started";

    /**
     * Set once per install from a marker file and read by partOn from class-loading threads as
     * well as the installing thread.
     */
    static volatile boolean staleFileOff;

    /**
     * One parsed plan line; transformClass resets hits and counts it per rewrite, and expect stays
     * 1 for enter and call ops, so those must match exactly once.
     */
    static final class Op {
        String kind; String part, cls, method, desc; // shared header
        String opcode, owner, name, cdesc, hook, hookDesc; // opcode..cdesc: call only
        boolean passThis;                                  // enter
        int expect = 1, hits;                              // expect is read from exit lines
    }

    /**
     * pins maps a resource path to its hex digest, kept in plan order; a repeated resource keeps
     * the later digest.
     */
    static final class Plan {
        final Map<String, String> pins = new LinkedHashMap<>();
        final List<Op> ops = new ArrayList<>();

        static Plan parse(String text) {
            Plan p = new Plan();
            // Trimming each piece also drops the carriage return left by CRLF line endings.
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] t = line.split("\\s+");
                // An Op is allocated for pin lines too but is only added for enter, exit and call.
                Op o = new Op();
                switch (t[0]) {
                    case "pin": p.pins.put(t[1], t[2]); break;
                    case "enter":
                        o.kind = "enter"; o.part = t[1]; o.cls = t[2]; o.method = t[3]; o.desc = t[4];
                        o.hook = t[5]; o.hookDesc = t[6]; o.passThis = t[7].equals("1");
                        p.ops.add(o); break;
                    case "exit":
                        o.kind = "exit"; o.part = t[1]; o.cls = t[2]; o.method = t[3]; o.desc = t[4];
                        o.hook = t[5]; o.hookDesc = t[6]; o.expect = Integer.parseInt(t[7]);
                        p.ops.add(o); break;
                    case "call":
                        o.kind = "call";
                        o.part = t[1]; o.cls = t[2]; o.method = t[3]; o.desc = t[4]; o.opcode = t[5];
                        o.owner = t[6]; o.name = t[7]; o.cdesc = t[8]; o.hook = t[9]; o.hookDesc = t[10];
                        p.ops.add(o); break;
                    default: throw new IllegalArgumentException("plan line: " + line);
                }
            }
            return p;
        }
    }

    /** One knob per part, all default on. -Dchad.vehiclegate.<part>=off turns
     *  a part off; the stale part also by its .off marker file. */
    static boolean partOn(String part) {
        // The stale part can be turned off by the marker file even when the property says nothing.
        if (part.equals("stale") && staleFileOff) return false;
        // An absent property gives null, which equalsIgnoreCase rejects, so the part is on; any
        // value other than "off" also leaves it on.
        return !"off".equalsIgnoreCase(System.getProperty("chad.vehiclegate." + part));
    }

    /**
     * Either the global property or the marker file under home turns everything off; if checking
     * the file throws, the switch counts as not set.
     */
    public static boolean killSwitch(String home) {
        if ("off".equalsIgnoreCase(System.getProperty("chad.vehiclegate"))) return true;
        try {
            return new File(home, "Zomboid/chad-vehiclegate.off").exists();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, 64 characters in all; a failure is
     * returned as "error ..." text instead of being thrown.
     */
    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "error " + e;
        }
    }

    /** SHA-256 of a resource as the system class loader serves it, or
     *  "missing" if it is not there. */
    static String systemSha(String resource) {
        // A missing resource yields a null stream, which try-with-resources accepts, and the
        // result is "missing".
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            return in == null ? "missing" : sha256(in.readAllBytes());
        } catch (Throwable e) {
            return "error " + e;
        }
    }

    /**
     * plan.txt is resolved next to this class in its package; if it is absent, the stream is null
     * and readAllBytes throws, which the catch below records as not installed.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            String planText;
            try (InputStream in = Agent.class.getResourceAsStream("plan.txt")) {
                planText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (install(inst, System.getProperty("user.home"), planText, Agent::systemSha) == 1) {
                startBackground(inst);
            }
        } catch (Throwable e) {
            status = "not installed: " + e;
            System.out.println(NAME + ": not installed: " + e);
        }
    }

    /**
     * Parse, pin-check, install the transformer, and retransform.
     *
     * @return 1 if the pin matched and a transformer was installed, 0 otherwise
     */
    static int install(Instrumentation inst, String home, String planText, Function<String, String> systemSha) {
        // The kill switch is checked before the plan is parsed, so an off run never reads the
        // plan.
        if (killSwitch(home)) {
            status = "off: kill switch";
            System.out.println(NAME + ": off (-Dchad.vehiclegate=off or ~/Zomboid/chad-vehiclegate.off); nothing installed");
            return 0;
        }
        try {
            // The stale marker is read once here, before any transform runs.
            staleFileOff = new File(home, "Zomboid/chad-vehiclegate-stale.off").exists();
        } catch (Throwable t) {
            staleFileOff = false;
        }

        Plan plan = Plan.parse(planText);

        // ---- pinned-build verification: plan.txt was written against these bytes
        List<String> tampered = new ArrayList<>();
        // Pins are compared through the injected function, which premain wires to the system class
        // loader's view of each resource.
        for (Map.Entry<String, String> e : plan.pins.entrySet()) {
            if (!systemSha.apply(e.getKey()).equals(e.getValue())) {
                // For example, "a/b/C.class" is reported as "a.b.C".
                tampered.add(e.getKey().replace('/', '.').replaceAll("\\.class$", ""));
            }
        }
        // A single mismatched pin aborts the whole install, and no transformer is added.
        if (!tampered.isEmpty()) {
            for (String c : tampered) {
                System.out.println(NAME + ": " + c + " differs from the pinned build; left stock");
            }
            status = "off: class bytes differ " + tampered;
            return 0;
        }

        Set<String> want = new HashSet<>();
        // A class is wanted if at least one op for it has its part on or belongs to the "count"
        // part; transformClass applies the same filter.
        for (Op o : plan.ops) if (partOn(o.part) || o.part.equals("count")) want.add(o.cls);
        // wantSeen is static, so it is cleared before this install's transformer can add to it.
        wantSeen.clear();

        // One retransform-capable transformer for every planned class.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> rb,
                                    ProtectionDomain pd, byte[] buf) {
                // Returning null tells the JVM to keep the class bytes as they are.
                if (name == null || !want.contains(name)) return null;
                byte[] out;
                String note;
                try {
                    out = transformClass(buf, name, plan);
                    note = NAME + ": patched " + name.replace('/', '.')
                            + " (retransform: " + (rb != null) + ")";
                } catch (Throwable t) {
                    // Any throwable, including a hit-count mismatch, leaves the class stock.
                    out = null;
                    note = NAME + ": " + name.replace('/', '.')
                            + " differs from the pinned build; left stock (" + t.getMessage() + ")";
                }
                // The class is recorded as seen even when left stock, so the background scan does
                // not retransform it again.
                wantSeen.add(name);
                pending.add(note);
                return out;
            }
        }, true);

        try {
            // Classes already loaded are retransformed so they pass through the transformer; later
            // loads reach it directly.
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String inner = c.getName().replace('.', '/');
                if (want.contains(inner) && inst.isModifiableClass(c)) {
                    // A throw here ends the loop, so any wanted classes after it are left to the
                    // background scan.
                    inst.retransformClasses(c);
                }
            }
        } catch (Throwable t) {
            pending.add(NAME + ": retransform failed: " + t);
        }

        // Published only after the transformer and first retransform, because the background
        // thread compares wantSeen against this set.
        wanted = want;
        status = "armed";
        System.out.println(NAME + ": armed (los " + partOn("los") + ", near " + partOn("near")
                + ", driven " + partOn("driven") + ", stale " + partOn("stale") + "); pinned classes match");
        // Prints the notes produced by the initial retransform.
        flushLog();
        return 1;
    }

    // ---- queued log notes -------------------------------------------------
    // Transformer notes are queued and printed later by flushLog.
    static final ConcurrentLinkedQueue<String> pending =
            new ConcurrentLinkedQueue<>();
    /**
     * Names that reached the transformer at least once, written from class-loading threads.
     */
    static final Set<String> wantSeen = ConcurrentHashMap.newKeySet();
    static volatile Set<String> wanted = new HashSet<>();

    /**
     * Synchronized so two callers cannot print the same note; peek-then-poll removes a note only
     * after println returns.
     */
    static synchronized void flushLog() {
        String line;
        while ((line = pending.peek()) != null) {
            try {
                System.out.println(line);
            } catch (Throwable ignored) {
                // leave the note queued; the shutdown hook prints what remains
                return;
            }
            pending.poll();
        }
    }

    static void startBackground(Instrumentation inst) {
        try {
            // At shutdown, flushLog runs first, then whatever is still queued is sent to standard
            // error.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                flushLog();
                String line;
                while ((line = pending.poll()) != null) System.err.println(line);
            }, NAME + "-flush"));
        } catch (Throwable ignored) {}

        // Runs for at most 15 minutes; stops early once everything wanted has
        // been seen by the transformer and all notes are printed.
        Thread t = new Thread(() -> {
            // 15 × 60 × 10^9 ns, i.e. 900 seconds from start.
            long deadline = System.nanoTime() + 15L * 60 * 1_000_000_000L;
            long nextScan = 0;
            while (System.nanoTime() < deadline) {
                try {
                    // Wakes every 500 ms, so notes are printed within about half a second.
                    Thread.sleep(500);
                    flushLog();
                    Set<String> w = wanted;
                    // When wanted is empty, containsAll is true and this branch is skipped.
                    if (!wantSeen.containsAll(w)) {
                        // Recheck what is actually loaded, at most every five
                        // seconds, and retransform classes the transformer missed.
                        if (System.nanoTime() < nextScan) continue;
                        // With 500 ms sleeps, about one wake in ten performs a scan.
                        nextScan = System.nanoTime() + 5_000_000_000L;
                        for (Class<?> c : inst.getAllLoadedClasses()) {
                            String inner = c.getName().replace('.', '/');
                            if (w.contains(inner) && !wantSeen.contains(inner)
                                    && inst.isModifiableClass(c)) {
                                pending.add(NAME + ": " + c.getName()
                                        + " was loaded without reaching the transformer; retransforming");
                                inst.retransformClasses(c);
                            }
                        }
                        continue;
                    }
                    // The thread ends only when every wanted class has been seen and the queue is
                    // empty; otherwise it loops until the deadline.
                    if (!pending.isEmpty()) continue;
                    return;
                } catch (Throwable e) {
                    // Errors are queued and the loop goes on until the deadline.
                    pending.add(NAME + ": background check: " + e);
                }
            }
        }, NAME + "-log");
        // Daemon, so this thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // ---- bytecode rewrite --------------------------------------------------

    static synchronized byte[] transformClass(byte[] buf, String clsName, Plan plan) {
        // Collects the ops for this class and resets every op's counter, since Op objects are
        // reused across retransforms.
        List<Op> hits = new ArrayList<>();
        for (Op o : plan.ops) {
            o.hits = 0;
            if (o.cls.equals(clsName) && (partOn(o.part) || o.part.equals("count"))) hits.add(o);
        }
        ClassReader cr = new ClassReader(buf);
        // Frames are not recomputed, so each hookDesc must leave the stack the same shape as the
        // code it wraps or replaces.
        ClassWriter cw = new ClassWriter(cr, 0); // no COMPUTE_* flags; max stack is raised in visitMaxs
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String mname, String desc, String sig, String[] ex) {
                MethodVisitor inner = super.visitMethod(access, mname, desc, sig, ex);
                List<Op> mine = new ArrayList<>();
                // Ops bind to a method by both name and descriptor, so overloads are told apart.
                for (Op o : hits) if (o.method.equals(mname) && o.desc.equals(desc)) mine.add(o);
                if (mine.isEmpty()) return inner;
                return new MethodVisitor(Opcodes.ASM9, inner) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        for (Op o : mine) {
                            if (!o.kind.equals("enter")) continue;
                            o.hits++;
                            // Slot 0 holds the receiver only in instance methods, so passThis fits
                            // only those.
                            if (o.passThis) super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, o.hook, o.hookDesc, false);
                        }
                    }
                    @Override
                    public void visitInsn(int op) {
                        // Every IRETURN counts as one hit, so expect must equal the method's
                        // number of int return sites; several exit ops chain, each passed the
                        // previous result.
                        if (op == Opcodes.IRETURN) {
                            for (Op o : mine) {
                                if (!o.kind.equals("exit")) continue;
                                o.hits++;
                                // Stack [int] becomes [int, this], then after SWAP [this, int], so
                                // the hook takes (owner, int) and must return an int.
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitInsn(Opcodes.SWAP);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, o.hook, o.hookDesc, false);
                            }
                        }
                        super.visitInsn(op);
                    }
                    @Override
                    public void visitMethodInsn(int op, String owner, String name, String d, boolean itf) {
                        for (Op o : mine) {
                            // The first matching call op replaces the call; an unknown opcode
                            // token throws here and the class is left stock.
                            if (o.kind.equals("call") && op == opcodeOf(o.opcode)
                                    && owner.equals(o.owner) && name.equals(o.name) && d.equals(o.cdesc)) {
                                o.hits++;
                                // The hook consumes the original call's operands, including any
                                // receiver as its first argument, and must return the same type.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, o.hook, o.hookDesc, false);
                                return;
                            }
                        }
                        super.visitMethodInsn(op, owner, name, d, itf);
                    }
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // room for the extra values the hook calls push
                        super.visitMaxs(maxStack + 2, maxLocals);
                    }
                };
            }
        }, 0);

        // Checked only after the whole class has been visited, since a method can hold several
        // sites.
        for (Op o : hits) {
            if (o.hits != o.expect) {
                throw new IllegalStateException(o.kind + " " + o.method + "/" + o.hook
                        + " matched " + o.hits + "x (expected " + o.expect + ")");
            }
        }
        // Reached only when every op for this class matched its expected count.
        return cw.toByteArray();
    }

    /**
     * Maps a plan token to its ASM opcode; the four invoke kinds are accepted and anything else
     * throws.
     */
    static int opcodeOf(String name) {
        switch (name) {
            case "invokestatic":    return Opcodes.INVOKESTATIC;
            case "invokevirtual":   return Opcodes.INVOKEVIRTUAL;
            case "invokespecial":   return Opcodes.INVOKESPECIAL;
            case "invokeinterface": return Opcodes.INVOKEINTERFACE;
            default: throw new IllegalArgumentException(name);
        }
    }
}
