package chad.lightchecks;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.Label;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;

/**
 * Java agent that throttles the light scans in one game method. premain checks the pinned
 * class digests listed in plan.txt and leaves everything stock if any of them differs.
 * Off switches: -Dchad.lightchecks=off or the file ~/Zomboid/chad-lightchecks.off.
 */
public final class Agent {
    static final String NAME = "ChadLightChecks";
    static final String FAST = "chad/lightchecks/Fast";

    /**
     * The plan read from plan.txt beside this class, one entry per line ('#' starts a comment line):
     * <pre>
     * pin &lt;resource&gt; &lt;sha256&gt;                 an accepted digest of a class file (may repeat)
     * target &lt;class&gt; &lt;method&gt; &lt;desc&gt;         the method to transform
     * method &lt;key&gt; &lt;owner&gt; &lt;name&gt; &lt;desc&gt;    keys: anchor, contains, torchClear
     * field  &lt;key&gt; &lt;owner&gt; &lt;name&gt; &lt;desc&gt;    key: torches
     * </pre>
     */
    static final class Plan {
        final Map<String, Set<String>> pins = new HashMap<>();
        final List<String[]> targets = new ArrayList<>();
        final Map<String, String[]> fields = new HashMap<>();
        final Map<String, String[]> methods = new HashMap<>();

        static Plan parse(String text) {
            Plan plan = new Plan();
            for (String line : text.split("\n")) {
                // trim also drops a trailing \r, so files with CRLF line endings parse.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Too few tokens throw ArrayIndexOutOfBoundsException out of parse, and extra
                // tokens are ignored. A repeated field or method key keeps its last line, while
                // pins accumulate.
                String[] p = line.split("\\s+");
                switch (p[0]) {
                    case "pin" ->
                            plan.pins.computeIfAbsent(p[1], k -> new HashSet<>()).add(p[2]);
                    case "target" -> plan.targets.add(new String[]{p[1], p[2], p[3]});
                    case "field" -> plan.fields.put(p[1], new String[]{p[2], p[3], p[4]});
                    case "method" -> plan.methods.put(p[1], new String[]{p[2], p[3], p[4]});
                    default -> throw new IllegalArgumentException("plan line: " + line);
                }
            }
            return plan;
        }
    }

    private Agent() {
    }

    static String status = "not started";

    /** Kill switch: -Dchad.lightchecks=off, or the file ~/Zomboid/chad-lightchecks.off. */
    public static boolean killSwitch(String home) {
        // The comparison ignores case, so OFF also works. A matching property returns before the
        // file is checked.
        if ("off".equalsIgnoreCase(System.getProperty("chad.lightchecks"))) return true;
        try {
            return new File(home, "Zomboid/chad-lightchecks.off").exists();
        } catch (Throwable t) {
            return false; // never let the kill switch itself throw out of premain
        }
    }

    static String sha256(byte[] bs) {
        try {
            StringBuilder sb = new StringBuilder();
            // The digest is written as lowercase two-digit hex, 64 characters in all. Pin digests
            // in plan.txt must use the same form to match.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bs)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "error " + e;
        }
    }

    /** Digest of a system class-path resource; "missing" if absent, "error ..." if reading fails. */
    static String systemSha(String slashedName) {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(slashedName)) {
            return in == null ? "missing" : sha256(in.readAllBytes());
        } catch (Throwable t) {
            return "error " + t;
        }
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            String planText;
            // Resolved beside this class. If plan.txt is absent, reading it throws and the catch
            // below leaves nothing installed.
            try (InputStream in = Agent.class.getResourceAsStream("plan.txt")) {
                planText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // install returns 1 only after the transformer is added and status is armed.
            if (install(inst, System.getProperty("user.home"), planText, Agent::systemSha)
                    == 1) startBackground(inst);
            // The reporter runs only when armed, so the off paths start no threads.
            if (status.startsWith("armed")) Fast.startReporter();
        } catch (Throwable t) {
            status = "not installed: " + t;
            System.out.println(NAME + ": not installed: " + t);
        }
    }

    static int install(Instrumentation inst, String home, String planText,
                       Function<String, String> sha) {
        if (killSwitch(home)) {
            status = "off: kill switch";
            System.out.println(NAME + ": off (-Dchad.lightchecks=off or "
                    + "~/Zomboid/chad-lightchecks.off); nothing installed");
            return 0;
        }
        Plan plan = Plan.parse(planText);
        List<String> differ = new ArrayList<>();
        for (var e : plan.pins.entrySet()) {
            // Each pinned resource must hash to one of its listed digests. "missing" and "error
            // ..." never equal a hex digest, so an absent or unreadable class counts as differing.
            if (!e.getValue().contains(sha.apply(e.getKey()))) {
                // For the log, a/b/C.class becomes a.b.C.
                differ.add(e.getKey().replace('/', '.').replaceAll("\\.class$", ""));
            }
        }
        if (!differ.isEmpty()) {
            for (String name : differ) {
                System.out.println(NAME + ": " + name + " differs from the pinned build; left stock");
            }
            status = "off: class bytes differ " + differ;
            return 0;
        }
        Map<String, Object> want = new HashMap<>();
        // Only the keys matter. A class is transformed when its slashed name is a target class.
        for (String[] t : plan.targets) want.put(t[0], "");
        // This is cleared before the transformer is added, so a repeated install starts with no
        // target counted as seen.
        wantSeen.clear();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String cls, Class<?> classBeingRedefined,
                                    ProtectionDomain pd, byte[] bytes) {
                // Returning null leaves the class as it was. If the transform fails, out stays
                // null, so the class loads stock and only the message says why.
                if (cls != null && want.containsKey(cls)) {
                    byte[] out = null;
                    String msg;
                    try {
                        out = transformClass(bytes, plan);
                        msg = NAME + ": throttled light scans in "
                                + cls.replace('/', '.') + " every " + EVERY
                                + " calls (retransform: " + (classBeingRedefined != null) + ")";
                    } catch (Throwable t) {
                        msg = NAME + ": " + cls.replace('/', '.')
                                + " differs from the pinned build; left stock"
                                + " (" + t.getMessage() + ")";
                    }
                    wantSeen.add(cls);
                    // Messages are queued here and printed later by flushLog, which also
                    // substitutes the current Fast.every for EVERY.
                    pending.add(msg);
                    return out;
                }
                return null;
            }
        }, true);
        try {
            // Targets loaded before the agent ran are retransformed through the same transformer,
            // which was registered as able to retransform. An exception ends this loop for the
            // remaining classes, and the background thread retries the unseen ones.
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if (want.containsKey(c.getName().replace('.', '/')) && inst.isModifiableClass(c)) {
                    inst.retransformClasses(c);
                }
            }
        } catch (Throwable t) {
            pending.add(NAME + ": retransform failed: " + t);
        }
        // Set only after the first retransform pass. The background thread reads it through the
        // volatile field.
        wanted = new HashSet<>(want.keySet());
        status = "armed";
        System.out.println(NAME + ": armed; pinned classes match");
        flushLog();
        return 1;
    }

    /** Log lines waiting to be printed by flushLog. */
    static final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();

    /** Placeholder in log lines, replaced by the current Fast.every when printed. */
    static final String EVERY = "%EVERY%";

    static synchronized void flushLog() {
        String line;
        // The head is removed only after it has printed, so a line whose print throws stays queued
        // for the next flush or for the shutdown hook. synchronized keeps two flushers from
        // printing the same head.
        while ((line = pending.peek()) != null) {
            try {
                if (line.contains(EVERY)) line = line.replace(EVERY, String.valueOf(Fast.every));
                System.out.println(line);
            } catch (Throwable t) {
                return;
            }
            pending.poll();
        }
    }

    /** Target classes the transformer has seen. */
    static final Set<String> wantSeen = ConcurrentHashMap.newKeySet();

    /** Target classes the background thread watches for; set by install(). */
    static volatile Set<String> wanted = new HashSet<>();

    /**
     * Installs a shutdown hook that prints what is still queued, and starts a daemon thread that
     * for up to 15 minutes flushes the log every 500 ms and, at most every 5 s, retransforms
     * loaded target classes the transformer has not seen. The thread exits once every target
     * was seen and the log is empty.
     */
    static void startBackground(Instrumentation inst) {
        try {
            // The hook runs at JVM exit even if the daemon thread has already stopped.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // whatever flushLog could not print goes to stderr
                flushLog();
                String l;
                while ((l = pending.poll()) != null) {
                    System.err.println(l.replace(EVERY, String.valueOf(Fast.every)));
                }
            }, NAME + "-flush"));
        } catch (Throwable ignored) {
        }
        Thread t = new Thread(() -> {
            // 15 minutes in nanoseconds: 15 * 60 * 1e9 = 9e11.
            long deadline = System.nanoTime() + 15L * 60 * 1_000_000_000L;
            // Starting at 0 makes the first discovery pass run on the first iteration.
            long nextDiscover = 0;
            while (System.nanoTime() < deadline) {
                try {
                    Thread.sleep(500);
                    flushLog();
                    Set<String> left = wanted;
                    // Once every target has been seen, the thread only waits for the queue to
                    // drain, then exits.
                    if (wantSeen.containsAll(left)) {
                        if (pending.isEmpty()) return; // every target transformed and flushed
                        continue;
                    }
                    if (System.nanoTime() < nextDiscover) continue;
                    // The next discovery pass runs no sooner than 5 s from now.
                    nextDiscover = System.nanoTime() + 5_000_000_000L;
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        String id = c.getName().replace('.', '/');
                        if (left.contains(id) && !wantSeen.contains(id) && inst.isModifiableClass(c)) {
                            pending.add(NAME + ": " + c.getName()
                                    + " was loaded without reaching the transformer; retransforming");
                            inst.retransformClasses(c);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure is queued as a log line, and the loop keeps going until the
                    // deadline.
                    pending.add(NAME + ": background check: " + e);
                }
            }
        }, NAME + "-log");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Index of the label that starts the torch section in the target method: a label directly
     * followed by a GETSTATIC of the torches field and an INVOKEVIRTUAL of torchClear.
     * Returns -1 if there is none and -2 if there are several.
     */
    private static int findTorchLabel(ClassReader reader, Plan plan, String[] target) {
        String[] torches = plan.fields.get("torches");
        String[] torchClear = plan.methods.get("torchClear");
        int[] result = {-1};
        // Read with the same option as transformClass, so both passes see the same labels in the
        // same order.
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                if (!name.equals(target[1]) || !desc.equals(target[2])) return null;
                return new MethodVisitor(Opcodes.ASM9) {
                    int labels = 0, candidate = -1;
                    boolean fresh; // no instruction since the last label
                    int lastLabel = -1;

                    @Override
                    public void visitLabel(Label label) {
                        // Indices count every label in the method, starting at 0.
                        lastLabel = labels++;
                        fresh = true;
                        candidate = -1;
                    }

                    private void other() {
                        fresh = false;
                        candidate = -1;
                    }

                    @Override
                    public void visitInsn(int op) {
                        other();
                    }

                    @Override
                    public void visitIntInsn(int op, int o) {
                        other();
                    }

                    @Override
                    public void visitVarInsn(int op, int v) {
                        other();
                    }

                    @Override
                    public void visitTypeInsn(int op, String type) {
                        other();
                    }

                    @Override
                    public void visitJumpInsn(int op, Label l) {
                        other();
                    }

                    @Override
                    public void visitLdcInsn(Object o) {
                        other();
                    }

                    @Override
                    public void visitIincInsn(int v, int i) {
                        other();
                    }

                    @Override
                    public void visitFieldInsn(int op, String owner, String n, String d) {
                        // A candidate exists only when this GETSTATIC is the first instruction
                        // after a label; line numbers and frames do not clear fresh. The very next
                        // instruction must be the torchClear call, since any other instruction or
                        // label resets candidate.
                        candidate = fresh && op == Opcodes.GETSTATIC && is(owner, n, d, torches)
                                ? lastLabel : -1;
                        fresh = false;
                    }

                    @Override
                    public void visitMethodInsn(int op, String o, String n, String d, boolean iface) {
                        if (candidate >= 0 && op == Opcodes.INVOKEVIRTUAL && is(o, n, d, torchClear)) {
                            // The first match stores its label index. A second turns it into -2,
                            // and -2 then stays.
                            result[0] = result[0] == -1 ? candidate : -2;
                        }
                        other();
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        return result[0];
    }

    /**
     * Rewrites the target method: at the first field access after the anchor call, Fast.scan()
     * decides whether the scan runs; on throttled calls locals 0..2 are reset and execution
     * jumps straight to the torch section. Stack.contains calls are replaced by Fast.has.
     * Throws if the method does not have exactly the expected shape.
     */
    static synchronized byte[] transformClass(byte[] original, Plan plan) {
        // Only the first target's method name and descriptor are matched, whichever target class
        // is being transformed.
        String[] target = plan.targets.get(0);
        String[] anchor = plan.methods.get("anchor");       // static call the scan check follows
        String[] contains = plan.methods.get("contains");   // replaced by Fast.has
        int torchLabel = findTorchLabel(new ClassReader(original), plan, target);
        if (torchLabel < 0) throw new IllegalStateException("torch section not found");

        int[] seen = new int[3]; // scan checks, torch labels, contains calls replaced
        ClassReader cr = new ClassReader(original);
        // Passing the reader lets unchanged methods be copied as they are. Flag 0 means no frames
        // or maxima are computed, which is why the inserted code writes its own frame and
        // visitMaxs raises the sizes.
        ClassWriter cw = new ClassWriter(cr, 0);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals(target[1]) || !desc.equals(target[2])) return mv;
                Label skip = new Label();
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    int labels = 0;
                    boolean afterAnchor, checkFrame;

                    @Override
                    public void visitLabel(Label label) {
                        super.visitLabel(label);
                        // Labels are counted in visit order, the order findTorchLabel counted them
                        // in, so the index picks the same label. skip is placed right after it,
                        // and both mark the same offset.
                        if (labels++ == torchLabel) {
                            super.visitLabel(skip); // throttled calls jump here
                            seen[1]++;
                            checkFrame = true;
                        }
                    }

                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local,
                                           int nStack, Object[] stack) {
                        // The throttled path jumps here holding int 0, null and null in locals
                        // 0..2, so the frame at this label must be exactly int, Stack, ArrayList
                        // with an empty stack; null fits either reference type. Any other frame,
                        // or none (checked at the section's GETSTATIC), throws, and the class stays
                        // stock.
                        if (checkFrame) {
                            checkFrame = false;
                            boolean empty3 = type == Opcodes.F_NEW && nLocal == 3 && nStack == 0
                                    && local[0] == Opcodes.INTEGER
                                    && "java/util/Stack".equals(local[1])
                                    && "java/util/ArrayList".equals(local[2]);
                            if (!empty3) {
                                throw new IllegalStateException("unexpected frame at the torch section");
                            }
                        }
                        super.visitFrame(type, nLocal, local, nStack, stack);
                    }

                    @Override
                    public void visitMethodInsn(int op, String owner, String mname, String mdesc, boolean iface) {
                        // The receiver and argument already on the stack become the two arguments
                        // of Fast.has, so the stack depth is unchanged. The Stack parameter type
                        // means the receiver must be statically a Stack.
                        if (op == Opcodes.INVOKEVIRTUAL && is(owner, mname, mdesc, contains)) {
                            seen[2]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, FAST, "has",
                                    "(Ljava/util/Stack;Ljava/lang/Object;)Z", false);
                            return;
                        }
                        super.visitMethodInsn(op, owner, mname, mdesc, iface);
                        if (op == Opcodes.INVOKESTATIC && is(owner, mname, mdesc, anchor)) {
                            afterAnchor = true;
                        }
                    }

                    @Override
                    public void visitFieldInsn(int op, String owner, String fname, String fdesc) {
                        if (checkFrame) throw new IllegalStateException("no frame at the torch section");
                        // Runs once, at the first field instruction after the anchor call. The
                        // scan check goes in front of it, so the original field access still
                        // follows.
                        if (afterAnchor) {
                            afterAnchor = false;
                            seen[0]++;
                            // throttled: reset locals 0..2 and go straight to the torch section
                            Label run = new Label();
                            // Fast.scan() returning nonzero falls through to the original code at
                            // run. On zero, locals 0..2 are set to 0, null and null to match the
                            // frame at the torch section, and execution jumps to skip.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, FAST, "scan", "()Z", false);
                            super.visitJumpInsn(Opcodes.IFNE, run);
                            super.visitInsn(Opcodes.ICONST_0);
                            super.visitVarInsn(Opcodes.ISTORE, 0);
                            super.visitInsn(Opcodes.ACONST_NULL);
                            super.visitVarInsn(Opcodes.ASTORE, 1);
                            super.visitInsn(Opcodes.ACONST_NULL);
                            super.visitVarInsn(Opcodes.ASTORE, 2);
                            super.visitJumpInsn(Opcodes.GOTO, skip);
                            super.visitLabel(run);
                            // Frames are not computed, so every new branch target needs its own.
                            // This one declares no locals and an empty stack, so the stack must be
                            // empty here and the code after run must not read a local before
                            // storing it.
                            super.visitFrame(Opcodes.F_NEW, 0, new Object[0], 0, new Object[0]);
                        }
                        super.visitFieldInsn(op, owner, fname, fdesc);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The inserted code pushes one value at a time and stores to locals 0..2.
                        // Adding 4 to the stack size leaves room for it, and at least 3 locals are
                        // declared.
                        super.visitMaxs(maxStack + 4, Math.max(maxLocals, 3));
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // Exactly one scan check, one torch label and one replaced contains call are required. Any
        // other count throws, the transformer returns null, and the class loads unchanged.
        if (seen[0] != 1 || seen[1] != 1 || seen[2] != 1) {
            throw new IllegalStateException("unexpected shape " + seen[0] + "/" + seen[1] + "/" + seen[2]);
        }
        return cw.toByteArray();
    }

    static boolean is(String owner, String name, String desc, String[] want) {
        return owner.equals(want[0]) && name.equals(want[1]) && desc.equals(want[2]);
    }

}
