/*
 * Decides, once per physics update, how much simulated time the update may consume. adjust reads
 * the current localTime and builds a Snapshot of vehicles, ragdolls, physics objects and aiming
 * through collect. It then asks Decision for reasons to keep simulating. When any reason is set,
 * it returns localTime unchanged. When none is set, it returns a value that cancels the frame's
 * delta, or one that leaves a single heartbeat step. exit, called when the method leaves, charges
 * the elapsed wall time to the steps adjust expected. All state lives in unsynchronized statics,
 * reset together by resetCounters.
 */
package chad.physgate;

import java.io.File;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.vehicles.BaseVehicle;

/**
 * Per-frame gate called on entry to WorldSimulation.updatePhysic(). On a multiplayer client,
 * when nothing needs physics, the frame's steps are skipped except for a heartbeat step at
 * {@code idleHz}. Counters are reported periodically to the log and the status file.
 */
public final class Hook {
    private static final String TAG = "[ChadPhysicsGate] ";

    /** Diagnostic wall-clock cadence, not a gameplay delay. */
    static final long REPORT_NS = 60_000_000_000L;
    /**
     * After the first gated call, the off file is polled at most once per 10 seconds.
     */
    static final long OFF_CHECK_NS = 10_000_000_000L;
    /**
     * Step length used to count steps. Example: localTime 0.004 plus dt 0.023 gives a total of
     * 0.027, which is 2 steps.
     */
    static final float STEP = 0.01f;

    /** Log destination; tests may substitute their own. */
    static java.io.PrintStream output;

    static java.io.PrintStream stream() {
        return output != null ? output : System.out;
    }

    /** Test inputs: a substitute snapshot source, client flag, clock and delta. */
    static java.util.function.Supplier<Snapshot> testSnapshot;

    static Boolean testClient;
    static long testNow = Long.MIN_VALUE;
    /**
     * The sentinels null, Long.MIN_VALUE and -1 mean the live game value is used instead of a test
     * input.
     */
    static float testDt = -1f;

    static long now() {
        return testNow != Long.MIN_VALUE ? testNow : System.nanoTime();
    }

    static long errors, stepsTimed, nsTotal, heartbeats, idleFrames, stepsSkipped, stepsRun;
    static int lastTotal, lastActive;
    static long rTowing, rAim, rObjects, rRagdoll, rVehicle;
    static long notIdleFrames, calls;

    /**
     * Clearing started makes the next gated call reinitialize the timers and re-read the off file.
     */
    static void resetCounters() {
        errors = stepsTimed = nsTotal = heartbeats = idleFrames = stepsSkipped = stepsRun = 0;
        lastTotal = lastActive = 0;
        rTowing = rAim = rObjects = rRagdoll = rVehicle = notIdleFrames = calls = 0;
        started = offFileSeen = false;
        lastErrorLog = 0;
        timedSteps = 0;
    }

    private static boolean offFileSeen;
    private static boolean started;
    private static long lastOffCheck;
    private static long lastReport;
    private static long lastHeartbeat;
    private static long lastErrorLog;
    /**
     * Taken at the end of adjust0 so the timing covers only the work between the gate's return and
     * exit.
     */
    private static long t0;
    /**
     * Steps this update is expected to run. When it is zero, exit records nothing.
     */
    private static int timedSteps;
    /**
     * One reused instance, so each collect overwrites the previous frame's snapshot.
     */
    private static final Snapshot SNAP = new Snapshot();

    private Hook() {
    }

    /** Returns the local time updatePhysic should run with; on any error, the unchanged value. */
    public static float adjust(float localTime) {
        // Cleared first so a throwing adjust0 leaves nothing for exit to time.
        timedSteps = 0;
        try {
            return adjust0(localTime);
        } catch (Throwable t) {
            errors++;
            long n = now();
            // Error lines are throttled to one per REPORT_NS. A lastErrorLog of 0 means never
            // logged, so a clock reading of 0 is stored as 1.
            if (n - lastErrorLog > REPORT_NS || lastErrorLog == 0) {
                lastErrorLog = n == 0 ? 1 : n;
                stream().println(TAG + "gate error, stock physics for this call: " + t);
            }
            return localTime;
        }
    }

    private static float adjust0(float localTime) {
        if (Config.offProperty) return localTime;
        // Only multiplayer clients are gated. Any other process always gets localTime back
        // unchanged.
        if (!(testClient != null ? testClient : zombie.network.GameClient.client)) return localTime;
        long n = now();
        // The first gated call starts the report, heartbeat and off-file clocks, so the first
        // report and heartbeat come one interval later.
        if (!started) {
            started = true;
            lastOffCheck = n;
            lastReport = n;
            lastHeartbeat = n;
            offFileSeen = Config.offFile.exists();
            if (offFileSeen) {
                stream().println(TAG + "off file present (" + Config.offFile + "): stock physics until it is removed");
            }
        } else if (n - lastOffCheck >= OFF_CHECK_NS) {
            lastOffCheck = n;
            boolean e = Config.offFile.exists();
            // Only a change in the file's presence is logged.
            if (e != offFileSeen) {
                offFileSeen = e;
                stream().println(TAG + (e
                        ? "off file appeared: stock physics" : "off file removed: gate active"));
            }
        }
        if (offFileSeen) return localTime;
        // Stay stock once VehicleSmooth has changed the physics steps.
        if (testSnapshot == null && pzopt.VehicleSmooth.stepsChanged()) return localTime;
        // Negative, NaN or implausibly large deltas are left stock.
        float dt = testDt >= 0 ? testDt : GameTime.instance.getPhysicsSecondsSinceLastUpdate();
        // !(dt >= 0) rejects NaN as well as negative deltas.
        if (!(dt >= 0) || dt >= 10) return localTime;
        calls++;
        Snapshot s = testSnapshot != null ? testSnapshot.get() : collect();
        int r = Decision.reasons(s, Config.strictStatic);
        lastActive = Decision.activeVehicles(s, Config.strictStatic);
        // Counts every collected vehicle, including unknown ones.
        lastTotal = s.vehicleCount;
        float total = localTime + dt;
        int wouldRun = total >= STEP ? (int) (total / STEP) : 0;
        float v;
        if (r != 0) {
            notIdleFrames++;
            if ((r & Decision.VEHICLE) != 0) rVehicle++;
            if ((r & Decision.RAGDOLL) != 0) rRagdoll++;
            if ((r & Decision.OBJECTS) != 0) rObjects++;
            if ((r & Decision.AIM) != 0) rAim++;
            if ((r & Decision.TOWING) != 0) rTowing++;
            stepsRun += wouldRun;
            timedSteps = wouldRun;
            v = localTime;
        } else {
            idleFrames++;
            // For example, idleHz 10 gives 100,000,000 ns. When idleHz is 0 the interval is
            // unused, because the check below short-circuits.
            long heartbeatNs = Config.idleHz > 0 ? 1_000_000_000L / Config.idleHz : Long.MAX_VALUE;
            if (Config.idleHz > 0 && n - lastHeartbeat >= heartbeatNs) {
                // One full step per heartbeat interval.
                lastHeartbeat = n;
                heartbeats++;
                stepsRun++;
                timedSteps = 1;
                // Per Decision, the returned value plus dt comes to 0.0101, so one 0.01 step runs
                // with a carry of about 0.0001.
                v = Decision.heartbeatLocalTime(dt);
            } else {
                stepsSkipped += wouldRun;
                // The returned value plus dt comes to zero, so no step runs and the old carry in
                // localTime is dropped.
                v = Decision.idleLocalTime(dt);
            }
        }
        if (timedSteps > 0) t0 = System.nanoTime();
        // Reporting happens inside the gated call, so a quiet client reports only while updates
        // keep arriving.
        if (n - lastReport >= REPORT_NS) { lastReport = n; report(); }
        return v;
    }

    /** Wall time from {@link #adjust}'s return to method exit includes physics work. */
    public static void exit() {
        // Consumes timedSteps, so only the first exit after an adjust records it.
        if (timedSteps > 0) {
            nsTotal += System.nanoTime() - t0;
            stepsTimed += timedSteps;
            timedSteps = 0;
        }
    }

    /**
     * stepsTimed of 0 yields an average of 0 instead of dividing by zero.
     */
    static String line() {
        return TAG + "steps run " + stepsRun + ", skipped " + stepsSkipped
                + " (idle frames " + idleFrames + "), heartbeat " + heartbeats + ", ns/step avg "
                + (stepsTimed == 0 ? 0 : nsTotal / stepsTimed) + ", vehicles active " + lastActive
                + " of " + lastTotal + ", not-idle reasons {vehicle:" + rVehicle + ", ragdoll:"
                + rRagdoll + ", objects:" + rObjects + ", aim:" + rAim + ", towing:" + rTowing
                + "}";
    }

    static void report() {
        String l = line();
        stream().println(l);
        // The file is rewritten, never appended, so it cannot grow.
        try {
            File p = Config.statusFile.getParentFile();
            // Missing parent directories are created first so the write can succeed.
            if (p != null) p.mkdirs();
            java.nio.file.Files.write(Config.statusFile.toPath(),
                    (l + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /** Looked up reflectively; without them every vehicle counts as unknown. */
    private static java.lang.reflect.Field towingId, towedById;
    /**
     * Reflection is attempted once. If it fails, fieldsOk stays false and fill marks every vehicle
     * unknown.
     */
    private static boolean fieldsTried, fieldsOk;

    private static void resolveFields() {
        fieldsTried = true;
        try {
            towingId = BaseVehicle.class.getDeclaredField("vehicleTowingId");
            towedById = BaseVehicle.class.getDeclaredField("vehicleTowedById");
            towingId.setAccessible(true);
            towedById.setAccessible(true);
            // Both fields must be int, because fill reads them with getInt.
            fieldsOk = towingId.getType() == int.class && towedById.getType() == int.class;
        } catch (Throwable t) {
            fieldsOk = false;
        }
    }

    private static java.lang.invoke.MethodHandle ragdollNone, ragdollOn;
    private static boolean ragdollTried;

    private static void resolveRagdoll() {
        ragdollTried = true;
        // A failed lookup is not retried; the ragdoll reason then stays set.
        try {
            // The class is loaded through the game's loader and initialized.
            Class<?> g = Class.forName("pzopt.RagdollGate", true, BaseVehicle.class.getClassLoader());
            // publicLookup finds none and on only if the class and both methods are public and
            // static, returning boolean.
            java.lang.invoke.MethodHandles.Lookup l = java.lang.invoke.MethodHandles.publicLookup();
            ragdollNone = l.findStatic(g, "none",
                    java.lang.invoke.MethodType.methodType(boolean.class));
            ragdollOn = l.findStatic(g, "on",
                    java.lang.invoke.MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            ragdollNone = ragdollOn = null;
        }
    }

    /** Gathers this frame's snapshot; each part that fails to read stays unknown. */
    static Snapshot collect() {
        Snapshot s = SNAP;
        s.reset();
        if (!fieldsTried) resolveFields();
        if (!ragdollTried) resolveRagdoll();
        try {
            zombie.iso.IsoCell c = zombie.iso.IsoWorld.instance == null
                    ? null : zombie.iso.IsoWorld.instance.currentCell;
            // If there is no world, cell or vehicle list, vehiclesKnown stays false, and Decision
            // then sets VEHICLE and TOWING.
            if (c != null && c.getVehicles() != null) {
                for (zombie.vehicles.BaseVehicle v : c.getVehicles()) {
                    Snapshot.Vehicle w = s.nextVehicle();
                    try {
                        fill(w, v);
                    } catch (Throwable t) {
                        // The slot is cleared of any partly copied fields and counted as unknown
                        // instead of dropped.
                        w.reset();
                        w.unknown = true;
                    }
                }
                // Set only after the loop completes. An exception during iteration leaves it
                // false, while vehicles already added stay counted.
                s.vehiclesKnown = true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // The (boolean) casts are needed because invokeExact must match the handle's exact
            // type. When on() returns false, ragdollNone stays UNKNOWN, so the ragdoll reason
            // stays set.
            if (ragdollNone != null && (boolean) ragdollOn.invokeExact()) s.ragdollNone =
                    (boolean) ragdollNone.invokeExact() ? Snapshot.YES : Snapshot.NO;
        } catch (Throwable ignored) {
            s.ragdollNone = Snapshot.UNKNOWN;
        }
        try {
            zombie.core.physics.WorldSimulation w = zombie.core.physics.WorldSimulation.instance;
            // A null simulation or map leaves objectCount at UNKNOWN (-1), which Decision treats
            // as nonzero.
            if (w != null && w.physicsObjectMap != null) s.objectCount = w.physicsObjectMap.size();
        } catch (Throwable ignored) {
            s.objectCount = Snapshot.UNKNOWN;
        }
        try {
            boolean aim = false;
            for (IsoPlayer p : IsoPlayer.players) {
                // Any non-null local player who is aiming, or has a firearm equipped while aiming,
                // makes the whole frame count as aiming.
                if (p != null && (p.isAiming() || p.isAimingFirearmEquipped())) aim = true;
            }
            s.aiming = aim ? Snapshot.YES : Snapshot.NO;
        } catch (Throwable ignored) {
            s.aiming = Snapshot.UNKNOWN;
        }
        return s;
    }

    /** Copies one vehicle's state; without the tow-id fields the vehicle is marked unknown. */
    private static void fill(Snapshot.Vehicle w, zombie.vehicles.BaseVehicle v) throws Exception {
        zombie.core.physics.CarController c = v.getController();
        w.hasController = c != null;
        w.isStatic = v.isStatic;
        w.isActive = v.isActive;
        w.hasDriver = v.getDriver() != null;
        w.activeCheckPending = v.physicActiveCheck != -1L;
        w.constraintPending = v.constraintChangedTime != -1L;
        w.towing = v.getVehicleTowing() != null;
        w.towedBy = v.getVehicleTowedBy() != null;
        w.attaching = v.isAttachingTrailer();
        if (!fieldsOk) {
            w.unknown = true;
            return;
        }
        // A tow id other than -1 whose linked vehicle is null marks a link still pending. For
        // example, vehicleTowingId 7 while getVehicleTowing() is null.
        w.towLinkPending = towingId.getInt(v) != -1 && !w.towing
                || towedById.getInt(v) != -1 && !w.towedBy;
        // Without a controller, enabled and notAtRest keep their reset value of false.
        // needsSimulation already returns false for such vehicles.
        if (c != null) {
            w.enabled = c.isEnable;
            w.notAtRest = !v.isAtRest();
        }
    }
}
