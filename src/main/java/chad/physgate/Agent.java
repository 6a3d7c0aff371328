/*
 * Installs the physics gate at JVM start, but only when no kill switch is set and the bytes of the
 * physics class hash to the pinned value. When both checks pass, premain registers a Byte Buddy
 * retransforming agent that routes the target class through Transform, then records the outcome in
 * status. Listener callbacks never print; they only enqueue lines on pending and set seen. A
 * daemon thread drains that queue, and it retransforms the class if it was loaded without reaching
 * the transformer. A shutdown hook flushes whatever is still queued.
 */
package chad.physgate;

import java.lang.instrument.Instrumentation;

/**
 * Premain entry: installs the gate advice on WorldSimulation.updatePhysic() when the class
 * bytes match the pinned build. The gate itself only acts on multiplayer clients.
 *
 * <p>Transformation results are queued and written to the log by a background thread.
 */
public final class Agent {
    private Agent() {
    }

    // The class the gate was checked against, identified by the SHA-256 of its bytes; if the
    // running build differs from the pin, the gate is not installed.
    // -Dchad.physgate.pin overrides the pin.
    public static final String RESOURCE = "zombie/core/physics/WorldSimulation.class";
    public static final String PIN = "55c2e0d171a1815dd66a82ef1fe01fe1c2fc1701f1d10cd94a12fe17816a1933";

    public static volatile Instrumentation instrumentation;

    /**
     * An unset or empty property falls back to the built-in PIN, so -Dchad.physgate.pin= with no
     * value still checks against PIN.
     */
    static String pin() {
        String o = System.getProperty("chad.physgate.pin");
        return o == null || o.isEmpty() ? PIN : o;
    }

    /**
     * Holds the last outcome: "not started", "off: kill switch", "left stock: …", "armed" or "not
     * installed: …".
     */
    public static volatile String status = "not started";

    /**
     * Reads the whole resource through the system class loader and hashes it. Failures return
     * "missing" or "error …" instead of throwing, and with the default pin these never match, so
     * premain leaves the class stock.
     */
    public static String sha256(String resource) {
        try (java.io.InputStream in = ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) return "missing";
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(in.readAllBytes());
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64
            // characters in the same form as PIN.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) {
            return "error " + t;
        }
    }

    /**
     * Listener callbacks can run on class-loading threads, so they queue lines here instead of
     * writing to the console directly.
     */
    static final java.util.concurrent.ConcurrentLinkedQueue<String> pending =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Either listener callback sets this, which tells the background thread to stop rescanning
     * loaded classes.
     */
    static volatile boolean seen;
    static final String TARGET = "zombie.core.physics.WorldSimulation";

    /**
     * Synchronized so the background thread and the shutdown hook cannot interleave output. A line
     * is peeked, printed, and only then polled, so a line whose println throws stays queued for a
     * later flush.
     */
    static synchronized void flushLog() {
        String l;
        while ((l = pending.peek()) != null) {
            try {
                System.out.println(l);
            } catch (Throwable t) {
                return;
            }
            pending.poll();
        }
    }

    /** Flushes queued log lines and retransforms the target if the transformer was missed. */
    static void startBackground(Instrumentation inst) {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Anything still queued after the flush, such as a line whose println failed, goes
                // to stderr instead.
                flushLog();
                String l;
                while ((l = pending.poll()) != null) System.err.println(l);
            }, "ChadPhysicsGate-flush"));
        } catch (Throwable ignored) {
        }
        Thread t = new Thread(() -> {
            // The loop runs for at most 900 seconds (15 minutes) after premain and then exits,
            // even if the target was never seen.
            long deadline = System.nanoTime() + 900_000_000_000L;
            long rescan = 0;
            while (System.nanoTime() < deadline) {
                try {
                    Thread.sleep(500);
                    flushLog();
                    if (seen) {
                        // Once the transformer has reported, the thread keeps flushing only until
                        // the queue is empty, then ends.
                        if (pending.isEmpty()) return;
                        continue;
                    }
                    if (System.nanoTime() < rescan) continue;
                    // While the class is unseen, loaded classes are scanned at most once every 5
                    // seconds.
                    rescan = System.nanoTime() + 5_000_000_000L;
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        if (c.getName().equals(TARGET) && inst.isModifiableClass(c)) {
                            pending.add("[ChadPhysicsGate] " + TARGET + " was loaded without"
                                    + " reaching the transformer; retransforming");
                            // Retransformation sends the already-loaded class through the
                            // installed transformer, whose listener then sets seen. If this
                            // throws, the catch below logs it and the scan repeats after 5
                            // seconds.
                            inst.retransformClasses(c);
                        }
                    }
                } catch (Throwable e) {
                    pending.add("[ChadPhysicsGate] background check: " + e);
                }
            }
        }, "ChadPhysicsGate-log");
        // Daemon, so this thread never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        // The off property or the off file is checked once here. Hook separately polls the file at
        // runtime.
        if (Config.killSwitch()) {
            status = "off: kill switch";
            System.out.println("[ChadPhysicsGate] off: kill switch"
                    + " (-Dchad.physgate=off or ~/Zomboid/chad-physgate.off); nothing installed");
            return;
        }
        // The gate rests on one build of the class; any other build is left stock.
        String sha = sha256(RESOURCE);
        if (!sha.equals(pin())) {
            status = "left stock: class bytes differ (" + sha + ")";
            System.out.println("ChadPhysicsGate: WorldSimulation differs from the"
                    + " pinned build; left stock");
            return;
        }
        try {
            // Retransformation, so a class loaded before the agent can still be patched.
            new net.bytebuddy.agent.builder.AgentBuilder.Default()
                    .with(net.bytebuddy.agent.builder.AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .disableClassFormatChanges()
                    .with(new net.bytebuddy.agent.builder.AgentBuilder.Listener.Adapter() {
                        @Override
                        public void onTransformation(net.bytebuddy.description.type.TypeDescription td,
                                                     ClassLoader loader,
                                                     net.bytebuddy.utility.JavaModule module,
                                                     boolean loaded,
                                                     net.bytebuddy.dynamic.DynamicType dt) {
                            seen = true;
                            pending.add("[ChadPhysicsGate] Advice applied to "
                                    + td.getName() + " (already loaded: " + loaded + ")");
                        }

                        @Override
                        public void onError(String n, ClassLoader l,
                                            net.bytebuddy.utility.JavaModule m,
                                            boolean loaded, Throwable t) {
                            seen = true;
                            pending.add("[ChadPhysicsGate] Advice NOT applied to " + n + ": " + t);
                        }
                    })
                    .type(net.bytebuddy.matcher.ElementMatchers.named(
                            "zombie.core.physics.WorldSimulation"))
                    .transform((builder, td, cl, m, pd) -> Transform.apply(builder))
                    .installOn(inst);
            // The background thread starts only after installOn succeeds, so it never runs for a
            // stock or failed install.
            startBackground(inst);
            status = "armed";
            System.out.println("[ChadPhysicsGate] armed (pin ok;"
                    + " active on multiplayer clients only; idleHz " + Config.idleHz
                    + (Config.strictStatic ? ", strictStatic" : "") + ")");
        } catch (Throwable t) {
            status = "not installed: " + t;
            System.out.println("[ChadPhysicsGate] not installed: " + t);
        }
    }
}
