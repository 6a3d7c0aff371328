/*
 * Installs a Java agent that rewrites a fixed set of target classes through Patcher.apply, but
 * only when each target's part is switched on. At start-up it registers a transformer that can
 * retransform, and it retransforms any wanted target that is already loaded. Each class the
 * transformer sees goes through handle and then handleTarget, which records the class in seen,
 * logs the patch report and sets the HW patched flags. A background thread flushes the log for up
 * to fifteen minutes and retransforms wanted targets that never reached the transformer. A
 * shutdown hook prints whatever is still pending.
 */
package chad.hordewaits;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.LongAdder;

/** Premain, targeting, class-file lookup, and background checks. */
public final class Agent {
    private Agent() {}

    /**
     * Set once NetworkZombieSimulator is patched; it only counts together with sepOk.
     */
    private static boolean nzsOk;

    /**
     * Maps each target to the HW part that enables it and returns false for any other name.
     * ShortWait also requires Linux.
     */
    static boolean wanted(String c) {
        return switch (c) {
            case "pzopt/SeparateBatch" -> HW.partOn("simsnap");
            case "zombie/popman/NetworkZombieSimulator" -> HW.partOn("simsnap");
            case "pzopt/ShortWait" -> HW.partOn("slack") && HW.linux();
            case "pzopt/CharDraw" -> HW.partOn("pool");
            default -> false;
        };
    }

    /**
     * Internal slash-separated names, the same form the transformer receives and that the
     * loaded-class scans build from Class.getName.
     */
    static final String[] TARGETS = {
        "pzopt/CharDraw",
        "pzopt/SeparateBatch",
        "pzopt/ShortWait",
        "zombie/popman/NetworkZombieSimulator",
    };

    /**
     * Written by transformer threads and read by the background thread, so it needs a concurrent
     * set.
     */
    static final Set<String> seen = ConcurrentHashMap.newKeySet();

    static boolean isTarget(String c) {
        for (String t : TARGETS) if (t.equals(c)) return true;
        return false;
    }

    /** Raw class bytes from the system loader, or null. */
    static byte[] resource(String cls) {
        try (InputStream in =
                ClassLoader.getSystemResourceAsStream(cls + ".class")) {
            // Null here is passed on to Patcher as the reference bytes when the system loader
            // cannot find the class file.
            return in == null ? null : in.readAllBytes();
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean sepOk;

    static byte[] handle(String internalName, byte[] bytes) {
        // The transformer is called for every class, so non-targets are rejected here before
        // taking the lock.
        if (internalName == null || !isTarget(internalName)) return null;
        return handleTarget(internalName, bytes);
    }

    /**
     * Synchronized so that sepOk, nzsOk and snapPatched update consistently when the two snapshot
     * classes load on different threads.
     */
    static synchronized byte[] handleTarget(String internalName, byte[] bytes) {
        // Recorded before the wanted check, so the background loop also stops waiting on targets
        // that are switched off or that failed to patch.
        seen.add(internalName);
        try {
            if (!wanted(internalName)) return null;
            String[] report = new String[1];
            byte[] out = Patcher.apply(internalName, bytes, resource(internalName), report);
            HW.log(report[0]);
            // Patcher returning the same array means nothing changed; returning null tells the JVM
            // to keep the class bytes as they were.
            if (out == bytes) return null;
            switch (internalName) {
                case "pzopt/SeparateBatch" -> { }
                case "zombie/popman/NetworkZombieSimulator" -> { }
                case "pzopt/CharDraw" -> HW.poolPatched = true;
                // Only ShortWait can reach this branch, because every other target has its own
                // case.
                default -> HW.slackPatched = true;
            }
            if (internalName.equals("pzopt/SeparateBatch")) sepOk = true;
            if (internalName.equals("zombie/popman/NetworkZombieSimulator")) nzsOk = true;
            // The snapshot part needs both of its classes patched.
            HW.snapPatched = sepOk && nzsOk;
            return out;
        } catch (Throwable t) {
            HW.log("transform error in " + internalName + " (" + t + "); left stock");
            return null;
        }
    }

    static void background(Instrumentation inst) {
        // Drains pending straight to stderr, because the log thread may already have exited.
        try { Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            HW.flushLog();
                String p;
                while ((p = HW.pending.poll()) != null) System.err.println(p);
        }, "chad-hordewaits-flush")); } catch (Throwable ignored) { }

        Thread t = new Thread(() -> {
            // Fifteen minutes expressed in nanoseconds: 15 × 60 × 10⁹ = 9 × 10¹¹.
            long end = System.nanoTime() + 15L * 60_000_000_000L;
            long nextRetransform = 0;
            while (System.nanoTime() < end) {
                try {
                    Thread.sleep(500);
                    HW.flushLog();
                    boolean all = true;
                    for (String c : TARGETS) if (wanted(c) && !seen.contains(c)) all = false;
                    // Once every wanted target has been seen, the thread keeps flushing until
                    // pending is empty and then exits.
                    if (all) { if (HW.pending.isEmpty()) return; continue; }
                    if (System.nanoTime() < nextRetransform) continue;
                    // Limits the full loaded-class scan to once every five seconds.
                    nextRetransform = System.nanoTime() + 5_000_000_000L;
                    for (Class<?> c : inst.getAllLoadedClasses()) {
                        String internal = c.getName().replace('.', '/');
                        if (!isTarget(internal) || !wanted(internal) || seen.contains(internal)) continue;
                        if (inst.isModifiableClass(c)) {
                            HW.log(internal + " was loaded without reaching the transformer; retransforming");
                            inst.retransformClasses(c);
                        }
                    }
                } catch (Throwable e) { HW.log("background check: " + e); }
            }
        }, "chad-hordewaits-log"); t.setDaemon(true); t.start();
    }

    /** Force-load concurrency classes before watched targets can need them. */
    static void preloadConcurrencyClasses() {
        try { ThreadLocalRandom.current().nextInt(); } catch (Throwable ignored) { }
        for (String cls : new String[] {
                "java.util.concurrent.ConcurrentHashMap$CounterCell",
                "java.util.concurrent.atomic.Striped64$Cell",
                "java.util.concurrent.atomic.LongAdder"}) {
            // A null loader selects the bootstrap loader, and true runs each class's static
            // initializer.
            try { Class.forName(cls, true, null); } catch (Throwable ignored) { }
        }
        try { LongAdder a =
                new LongAdder();
            a.increment(); a.sum(); } catch (Throwable ignored) { }
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            if (HW.masterOff()) {
                System.out.println("[ChadHordeWaits] off: -Dchad.hordewaits=off "
                        + "or ~/Zomboid/chad-hordewaits.off; nothing installed");
                return;
            }
            preloadConcurrencyClasses();
            StringBuilder offs = new StringBuilder();
            for (String c : TARGETS) if (!wanted(c))
                offs.append(' ').append(c.substring(c.lastIndexOf('/') + 1));
            if (offs.length() > 0)
                HW.log("parts switched off (or not Linux for slack); not patching:" + offs);

            // The true argument makes the transformer retransform-capable, which the
            // retransformClasses calls below and in background require.
            inst.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(Module module, ClassLoader loader, String name,
                                        Class<?> classBeingRedefined, ProtectionDomain pd,
                                        byte[] bytes) {
                    return handle(name, bytes);
                }
            }, true);

            // Targets loaded before premain never pass through the transformer, so they are
            // retransformed here.
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String internal = c.getName().replace('.', '/');
                if (!isTarget(internal) || !wanted(internal)) continue;
                if (inst.isModifiableClass(c)) inst.retransformClasses(c);
                else HW.log(internal + " is not modifiable; left stock");
            }

            HW.startStatus();
            background(inst);
            HW.flushLog();
        } catch (Throwable t) {
            // Any failure during setup is reported and setup stops there, so the remaining steps
            // are not run.
            System.out.println("[ChadHordeWaits] not installed: " + t);
        }
    }
}
