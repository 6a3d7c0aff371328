/*
 * Java agent that, at JVM start, reads a bundled plan of pinned class hashes, target methods and
 * field anchors, then rewrites the planned method with ASM unless a kill switch is set or a pinned
 * class's bytes hash differently. premain loads the plan and calls install, which checks the
 * hashes, registers a retransform-capable transformer and retransforms targets that are already
 * loaded. A daemon thread then retries targets the transformer has not seen and flushes log lines.
 * Transformer callbacks only add to the shared pending queue and wantSeen set; printing happens in
 * flushLog. transformClass throws unless each anchor matches exactly once, and in that case the
 * class is left unchanged.
 */
package chad.lightstamp;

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
import java.util.Iterator;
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

/** Java agent that rewrites the planned target method to stamp clean squares, once the pinned class hashes match. */
public final class Agent {
    private Agent() {}

    static final String NAME = "ChadLightStamp";
    static final String FAST = "chad/lightstamp/Fast";

    /**
     * premain reads this to decide whether to start the reporter; it starts with "armed", "off" or
     * "not installed".
     */
    static String status = "not started";

    /** Pinned class hashes, target methods and named field anchors read from plan.txt. */
    static final class Plan {
        final Map<String, String> pins = new HashMap<>();
        final List<String[]> targets = new ArrayList<>(); // {class, method, desc}
        final Map<String, String[]> fields = new HashMap<>(); // name -> {owner, field, desc}

        /**
         * Each non-blank line not starting with # is split on whitespace, and its first word picks
         * the kind, e.g. "pin a/B.class abc" sets pins["a/B.class"]="abc". A short line throws an
         * index exception and an unknown kind throws IllegalArgumentException; premain catches
         * both. For a repeated pin or field name the later line wins, while targets keep every
         * line in order.
         */
        static Plan parse(String text) {
            Plan p = new Plan();
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                switch (f[0]) {
                    case "pin" -> p.pins.put(f[1], f[2]);
                    case "target" -> p.targets.add(new String[] {f[1], f[2], f[3]});
                    case "field" -> p.fields.put(f[1], new String[] {f[2], f[3], f[4]});
                    default -> throw new IllegalArgumentException("plan line: " + line);
                }
            }
            return p;
        }
    }

    /** Escape hatch: a system property or a file flips it off without removing the agent. */
    public static boolean killSwitch(String home) {
        // The comparison ignores case, so "OFF" also disables the agent.
        if ("off".equalsIgnoreCase(System.getProperty("chad.lightstamp"))) return true;
        try {
            return new java.io.File(home, "Zomboid/chad-lightstamp.off").exists();
        } catch (Throwable t) {
            // Any failure while checking for the flag file counts as not switched off.
            return false;
        }
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving a 64-character string that
            // is compared against the pin value.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // This error text can never equal a hex digest, so a hashing failure shows up as
            // drift.
            return "error " + e;
        }
    }

    static String systemSha(String resource) {
        try (var in = ClassLoader.getSystemResourceAsStream(resource)) {
            // "missing" likewise never matches a pin, so an absent class resource also leaves
            // everything stock.
            return in == null ? "missing" : sha256(in.readAllBytes());
        } catch (Throwable t) {
            return "error " + t;
        }
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            String planText;
            // The name is resolved relative to this class's package; if plan.txt is absent, in is
            // null and the resulting exception lands in the catch below.
            try (var in = Agent.class.getResourceAsStream("plan.txt")) {
                planText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The background watcher is started only when install returns 1.
            if (install(inst, System.getProperty("user.home"), planText, Agent::systemSha) == 1) startBackground(inst);
            if (status.startsWith("armed")) Fast.startReporter();
        } catch (Throwable t) {
            status = "not installed: " + t;
            System.out.println(NAME + ": not installed: " + t);
        }
    }

    /** 1 armed, 0 off (kill switch or pinned hash mismatch). */
    static int install(Instrumentation inst, String home, String planText, java.util.function.Function<String, String> hashOf) {
        if (killSwitch(home)) {
            status = "off: kill switch";
            System.out.println(NAME + ": off (-Dchad.lightstamp=off or ~/Zomboid/chad-lightstamp.off); nothing installed");
            return 0;
        }
        Plan plan = Plan.parse(planText);
        List<String> drift = new ArrayList<>();
        // Drifting resource paths are shown as class names, e.g. "a/b/C.class" becomes "a.b.C".
        for (var pin : plan.pins.entrySet()) if (!hashOf.apply(pin.getKey()).equals(pin.getValue())) drift.add(pin.getKey().replace('/', '.').replaceAll("\\.class$", ""));
        if (!drift.isEmpty()) {
            for (String c : drift) System.out.println(NAME + ": " + c + " differs from the pinned build; left stock");
            status = "off: class bytes differ " + drift;
            return 0;
        }
        // Retransform already-loaded targets too: a class loaded before the
        // transformer registers never reaches it.
        java.util.Map<String, Boolean> want = new java.util.HashMap<>();
        // Only the class name decides which classes the transformer handles; transformClass takes
        // the method name and descriptor from the first target line.
        for (String[] t : plan.targets) want.put(t[0], Boolean.TRUE);
        // Cleared so that a repeated install starts tracking from empty.
        wantSeen.clear();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> cls,
                    ProtectionDomain domain, byte[] buf) {
                // Returning null tells the JVM to keep the class bytes unchanged.
                if (name == null || !want.containsKey(name)) return null;
                byte[] out = null;
                String line;
                try {
                    // If transformClass throws, out stays null and the class loads stock.
                    out = transformClass(buf, plan);
                    // Emitted only after every anchor matched.
                    line = "ChadLightStamp: stamped clean squares in " + name.replace('/', '.')
                            + " (retransform: " + (cls != null) + ")";
                } catch (Throwable t) {
                    line = "ChadLightStamp: " + name.replace('/', '.')
                            + " differs from the pinned build; left stock (" + t.getMessage() + ")";
                }
                // The class is marked seen whether or not it was stamped, so the watcher stops
                // retransforming it.
                wantSeen.add(name);
                pending.add(line);
                return out;
            }
        }, true);
        try {
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String n = c.getName().replace('.', '/');
                // retransformClasses runs the transformer again with a non-null cls, which is why
                // the log line reports "retransform: true".
                if (want.containsKey(n) && inst.isModifiableClass(c)) inst.retransformClasses(c);
            }
        } catch (Throwable t) {
            pending.add("ChadLightStamp: retransform failed: " + t);
        }
        // Published after the retransform loop; the field is volatile so the watcher thread sees
        // the new set.
        wanted = new HashSet<>(want.keySet());
        status = "armed";
        System.out.println(NAME + ": armed; pinned classes match");
        // Prints any lines queued by the retransforms above.
        flushLog();
        return 1;
    }

    /**
     * Transforms only queue their line; printing happens later in flushLog,
     * outside the transformer.
     */
    static final java.util.concurrent.ConcurrentLinkedQueue<String> pending =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    static final Set<String> wantSeen = ConcurrentHashMap.newKeySet();
    static volatile Set<String> wanted = new HashSet<>();

    /**
     * Synchronized so the watcher and the shutdown hook never print interleaved. A line is peeked,
     * printed, and only then polled, so a failed print leaves it at the head and keeps the order.
     */
    static synchronized void flushLog() {
        String line;
        while ((line = pending.peek()) != null) {
            try {
                System.out.println(line);
            } catch (Throwable t) {
                return; // the line stays queued for a later flush
            }
            pending.poll();
        }
    }

    static void startBackground(Instrumentation inst) {
        try {
            // On shutdown, anything a failed flush left in the queue goes to stderr.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                flushLog();
                String line;
                while ((line = pending.poll()) != null) System.err.println(line);
            }, NAME + "-flush"));
        } catch (Throwable ignored) {
        }
        // Watches for up to 15 minutes until every target has reached the
        // transformer and the queue is flushed.
        Thread t = new Thread(() -> {
            // 15 minutes expressed in nanoseconds, i.e. 900,000,000,000.
            long deadline = System.nanoTime() + 15L * 60L * 1_000_000_000L;
            long nextRetransform = 0;
            while (System.nanoTime() < deadline) {
                try {
                    Thread.sleep(500);
                    flushLog();
                    Set<String> need = wanted;
                    // Once every wanted class is seen, the thread exits when the queue is empty;
                    // otherwise it keeps looping so the queue gets flushed.
                    if (wantSeen.containsAll(need)) {
                        if (pending.isEmpty()) return;
                        continue;
                    }
                    if (System.nanoTime() < nextRetransform) continue;
                    // 5 seconds in nanoseconds.
                    nextRetransform = System.nanoTime() + 5_000_000_000L;
                    // Retry at most every 5s for targets loaded without reaching the transformer.
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        String n = c.getName().replace('.', '/');
                        if (need.contains(n) && !wantSeen.contains(n) && inst.isModifiableClass(c)) {
                            pending.add("ChadLightStamp: " + c.getName()
                                    + " was loaded without reaching the transformer; retransforming");
                            inst.retransformClasses(c);
                        }
                    }
                } catch (Throwable e) {
                    // Errors are queued, and the loop continues until the deadline.
                    pending.add("ChadLightStamp: background check: " + e);
                }
            }
        }, NAME + "-log");
        // Daemon, so the watcher never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Rewrites the target method; throws unless each anchor is seen exactly once. */
    static synchronized byte[] transformClass(byte[] buf, Plan plan) {
        String[] target = plan.targets.get(0);
        String[] notDirty = plan.fields.get("notDirty");
        String[] dirty = plan.fields.get("dirty");
        String[] tick = plan.fields.get("tick");
        String[] player = plan.fields.get("player");
        String[] counter = plan.fields.get("counter");
        // seen counts code entries of the matched method, notDirty static stores and dirty static
        // stores, in that order.
        int[] seen = new int[3];
        ClassReader reader = new ClassReader(buf);
        // Passing the reader lets untouched methods be copied as they are. Flags 0 means frames
        // and max sizes are not recomputed, so the injected code adds no branches and visitMaxs
        // adds the extra stack itself.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                MethodVisitor out = super.visitMethod(access, name, desc, sig, ex);
                // Methods other than the planned name and descriptor pass through unchanged.
                if (!name.equals(target[1]) || !desc.equals(target[2])) return out;
                return new MethodVisitor(Opcodes.ASM9, out) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        seen[0]++;
                        // Fast.entry runs first, before the method's own instructions.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, FAST, "entry", "()V", false);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fname, String fdesc) {
                        // The original store is emitted first, so the injected code runs after it.
                        super.visitFieldInsn(opcode, owner, fname, fdesc);
                        if (opcode != Opcodes.PUTSTATIC) return;
                        if (is(owner, fname, fdesc, notDirty)) {
                            seen[1]++;
                            // releaseFence keeps earlier loads and stores from being reordered
                            // with the stores that follow.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                    "java/lang/invoke/VarHandle", "releaseFence", "()V", false);
                            // this.tick = Fast.stamp(this.tick, counter[this.player])
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            // Stack trace: this, this, this.tick, then the counter array, this,
                            // this.player. IALOAD replaces the array and index with
                            // counter[player], stamp folds the two ints into one, and PUTFIELD
                            // stores it into this.tick. The peak depth is 4, which matches the +4
                            // in visitMaxs, and slot 0 is taken to be this.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, tick[0], tick[1], tick[2]);
                            super.visitFieldInsn(Opcodes.GETSTATIC, counter[0], counter[1], counter[2]);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, player[0], player[1], player[2]);
                            super.visitInsn(Opcodes.IALOAD);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, FAST, "stamp", "(II)I", false);
                            super.visitFieldInsn(Opcodes.PUTFIELD, tick[0], tick[1], tick[2]);
                        } else if (is(owner, fname, fdesc, dirty)) {
                            seen[2]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, FAST, "dirty", "()V", false);
                        }
                    }

                    @Override
                    public void visitMaxs(int stack, int locals) {
                        super.visitMaxs(stack + 4, locals);
                    }
                };
            }
        }, 0);
        // Each anchor must occur exactly once; for example, a method with two notDirty stores
        // gives "1/2/1" and throws, leaving the class stock.
        if (seen[0] != 1 || seen[1] != 1 || seen[2] != 1) throw new IllegalStateException(
                "unexpected shape " + seen[0] + "/" + seen[1] + "/" + seen[2]);
        return writer.toByteArray();
    }

    static boolean is(String owner, String name, String desc, String[] want) {
        // Owner, name and descriptor must all match.
        return owner.equals(want[0]) && name.equals(want[1]) && desc.equals(want[2]);
    }
}
