package chad.mpeval;

import java.lang.instrument.Instrumentation;

/**
 * Java agent that patches pzopt.ActionEval for multiplayer clients.
 */
public final class Agent {

    private Agent() { }

    static final String TAG = "[ChadMpEval] ";

    /** SHA-256 of the ActionEval build the pinned patch path expects. */
    static volatile String pin = "3a0f78587aaee1ee238360a361e30cb7ec629d5890331b647bd076240eb8d15d";

    public static boolean off() {
        return "off".equalsIgnoreCase(System.getProperty("chad.mpeval", ""))
                || new java.io.File(System.getProperty("user.home"), "Zomboid/chad-mpeval.off").exists();
    }

    /** ActionEval.class as found on the system class path, or null. */
    static byte[] jarBytes() {
        try (java.io.InputStream in =
                ClassLoader.getSystemResourceAsStream(Patcher.TARGET + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Log lines queued by the transformer and printed later by flushLog. */
    static final java.util.concurrent.ConcurrentLinkedQueue<String> pending =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** True once the transformer has been handed ActionEval. */
    static volatile boolean seen;

    /** Transforms pzopt.ActionEval; returns null to leave a class unchanged. */
    static synchronized byte[] handle(String name, byte[] bytes) {
        if (!Patcher.TARGET.equals(name)) return null;
        seen = true;
        try {
            String[] verdict = new String[1];
            // The class-path copy serves as the reference when the bytes handed in do not hash to
            // the pin; null means none.
            byte[] out = Patcher.apply(bytes, jarBytes(), pin, verdict);
            pending.add(TAG + verdict[0]);
            // apply returns the same array when it leaves the class stock, so identity tells a
            // patch apart. Returning null keeps the class unchanged.
            if (out != bytes) {
                Stats.patched = true;
                pending.add(TAG + "NOTE: pzopt's animator (animatorParallel / "
                        + "animatorPipeline, if on in pzopt's settings) will now also "
                        + "take the owned zombies ActionEval queues: AnimParallel has no "
                        + "client check of its own. Postupdate batching, entity updates "
                        + "and remote zombies stay stock.");
                return out;
            }
            return null;
        } catch (Throwable t) {
            pending.add(TAG + "transform error (" + t + "); left stock");
            return null;
        }
    }

    /** Prints the queued lines in order; a line leaves the queue only once printed. */
    static synchronized void flushLog() {
        String line;
        // peek before poll, so a line whose print throws stays queued.
        while ((line = pending.peek()) != null) {
            try {
                System.out.println(line);
            } catch (Throwable t) {
                // Keep the queued lines for the shutdown hook.
                return;
            }
            pending.poll();
        }
    }

    /**
     * Registers a shutdown flush and starts a daemon that, for up to 15 minutes,
     * drains the log and retransforms ActionEval if the transformer missed it.
     */
    static void startBackground(Instrumentation inst) {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                flushLog();
                // Lines still queued are drained to stderr whether or not that print succeeds.
                String line;
                while ((line = pending.poll()) != null) System.err.println(line);
            }, "chad-mpeval-flush"));
        } catch (Throwable ignored) {
        }
        Thread thread = new Thread(() -> {
            // 15 min is 15 × 60 × 10^9 ns = 900 × 10^9 ns.
            long deadline = System.nanoTime() + 15L * 60_000_000_000L;
            // 0 makes the first pass check for ActionEval at once.
            long nextRepair = 0L;
            while (System.nanoTime() < deadline) {
                try {
                    Thread.sleep(500L);
                    flushLog();

                    if (!seen) {
                        // ActionEval may be loaded without passing the transformer; retry every 5 s.
                        if (System.nanoTime() < nextRepair) continue;
                        // With 500 ms sleeps this runs about once every ten passes.
                        nextRepair = System.nanoTime() + 5_000_000_000L;
                        for (Class<?> c : inst.getAllLoadedClasses()) {
                            if (Patcher.TARGET.replace('/', '.').equals(c.getName())
                                    && inst.isModifiableClass(c)) {
                                pending.add(TAG + "pzopt.ActionEval was loaded without "
                                        + "reaching the transformer; retransforming");
                                inst.retransformClasses(c);
                            }
                        }
                        continue;
                    }
                    // Done once ActionEval was handled and its lines are printed.
                    if (pending.isEmpty()) return;
                } catch (Throwable t) {
                    pending.add(TAG + "background check: " + t);
                }
            }
        }, "chad-mpeval-log");
        thread.setDaemon(true);
        thread.start();
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            if (off()) {
                System.out.println(TAG + "off: -Dchad.mpeval=off or ~/Zomboid/chad-mpeval.off; nothing installed");
                return;
            }
            // Calling countRemote here loads and initializes Stats before any patched submit runs.
            // The count it adds is reset on the next line.
            Stats.countRemote();
            Stats.remote = 0;

            // true makes the transformer retransform-capable; without it retransformClasses would
            // not pass ActionEval through handle.
            inst.addTransformer(new java.lang.instrument.ClassFileTransformer() {
                @Override
                public byte[] transform(Module module, ClassLoader loader, String name,
                                        Class<?> classBeingRedefined, java.security.ProtectionDomain d,
                                        byte[] bytes) {
                    return handle(name, bytes);
                }
            }, true);

            // If ActionEval is already loaded, retransform it through the transformer above.
            Class<?> target = null;
            for (Class<?> c : inst.getAllLoadedClasses()) {
                // getName uses dots, while TARGET is in internal slash form.
                if (Patcher.TARGET.replace('/', '.').equals(c.getName())) {
                    target = c;
                    break;
                }
            }
            if (target != null) {
                if (inst.isModifiableClass(target)) inst.retransformClasses(target);
                else System.out.println(TAG + "pzopt.ActionEval is not modifiable; left stock");
            } else {
                System.out.println(TAG + "armed: pzopt.ActionEval not loaded yet; patched when it loads");
            }
            Stats.start();
            startBackground(inst);
            flushLog();
        } catch (Throwable t) {
            // Any failure leaves the game running with ActionEval stock.
            System.out.println("[ChadMpEval] not installed: " + t);
        }
    }
}
