package chad.vehiclegate;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

import org.joml.Vector3f;

import pzopt.VehicleNear;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.CarController;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.vehicles.BaseVehicle;

/**
 * Hooks that stand in for stock vehicle calls. Each one answers only when its shortcut is certain,
 * and otherwise runs the stock method. Any failure in the shortcut also falls back to the stock
 * method.
 */
public final class Gate {
    private Gate() {}

    /**
     * Counters are bumped from the hooks and summed by the reporter thread. The snapshot order in
     * line() depends on this set.
     */
    static final java.util.concurrent.atomic.LongAdder LOS_RUN =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder LOS_NEAR =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder LOS_REUSE =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder NEAR_GATED =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder NEAR_STOCK =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder NEAR_STOCK_HIT =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder DRIVEN_SKIP =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder DRIVEN_STOCK =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder VEH_UPDATES =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder FRAMES =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder SNAP_BUILDS =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder STALE_CALLS =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder STALE_OVERRIDE =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder STALE_NEW =
            new java.util.concurrent.atomic.LongAdder();
    static final java.util.concurrent.atomic.LongAdder STALE_RESETS =
            new java.util.concurrent.atomic.LongAdder();

    /**
     * Volatile because the reporter thread resets it every minute. curFrame starts at MIN_VALUE so
     * that the first update always opens a new frame.
     */
    static volatile int maxPerFrame;
    static int curFrame = Integer.MIN_VALUE;
    static int curCount;
    static boolean started;

    /** Handles to the stock methods every gate falls back to. */
    static final class Stock {
        /**
         * invokeExact needs the call site to match (BaseVehicle,int)boolean exactly, so every
         * caller casts the result to boolean.
         */
        static final MethodHandle LOS;
        static final MethodHandle DRIVEN;

        static {
            try {
                var lookup = MethodHandles.lookup();
                LOS = MethodHandles.privateLookupIn(BaseVehicle.class, lookup)
                        .findVirtual(BaseVehicle.class, "couldSeeIntersectedSquare",
                                MethodType.methodType(boolean.class, int.class));
                DRIVEN = MethodHandles.privateLookupIn(CarController.class, lookup)
                        .findVirtual(CarController.class, "isPlayerDrivenVehicleNearby",
                                MethodType.methodType(boolean.class));
            } catch (Throwable t) {
                // A missing or renamed method fails class initialisation here, instead of failing
                // inside each hooked call.
                throw new ExceptionInInitializerError(t);
            }
        }
    }

    /** Current world frame number. */
    static int frame() {
        return IsoWorld.instance.getFrameNo();
    }

    /** Per-vehicle update hook: counts updates and tracks the busiest frame seen. */
    public static void onUpdate(BaseVehicle v) {
        VEH_UPDATES.increment();
        if (!started) {
            // The reporter starts with the first vehicle update.
            started = true;
            startReporter();
        }
        try {
            int f = frame();
            if (f != curFrame) {
                // A frame's count is only compared once the next frame begins, so the frame in
                // progress is never included in the max.
                if (curCount > maxPerFrame) {
                    maxPerFrame = curCount;
                }
                curFrame = f;
                curCount = 0;
                FRAMES.increment();
            }
            curCount++;
        } catch (Throwable t) {
            // counters are best-effort
        }
    }

    // ── line-of-sight cache ─────────────────────────────────────────────────

    static final class Entry {
        /**
         * Weak, so the cache never keeps a vehicle alive. It also stops a new vehicle that reuses
         * the same id from being given the old vehicle's result.
         */
        final java.lang.ref.WeakReference<BaseVehicle> owner;
        int frame;
        boolean result;

        Entry(BaseVehicle v) {
            owner = new java.lang.ref.WeakReference<>(v);
        }
    }

    /** Player-indexed tables, grown on demand. */
    static final Entry[][] CACHE = new Entry[4][];

    /** Cached stock line-of-sight check for the given player; stock answers on any failure. */
    public static boolean los(BaseVehicle v, int playerIdx) {
        try {
            IsoPlayer p = IsoPlayer.players[playerIdx];
            // The near test comes before any cache lookup, so a near player never reads or writes
            // the cache.
            if (p != null && Logic.isNear(v.DistToSquared(p))) {
                // A player this close always gets true, without walking.
                LOS_NEAR.increment();
                return true;
            }

            short id = v.vehicleId;
            int frame = frame();
            if (playerIdx < 0 || playerIdx >= CACHE.length || id < 0 || id >= 65536) {
                // Degenerate slot (unknown player index, unregistered -1 vehicle): never cache,
                // never reach a dense array with it. Stock answers.
                LOS_RUN.increment();
                return (boolean) Stock.LOS.invokeExact(v, playerIdx);
            }
            Entry[] tbl = CACHE[playerIdx];
            if (tbl == null || tbl.length <= id) {
                // For example, with no table and id 300 the length is max(364, 256) = 364. A
                // 256-slot table hit by id 300 grows to max(364, 512) = 512.
                int len = Math.max(id + 64, tbl == null ? 256 : tbl.length * 2);
                tbl = new Entry[len];
                if (CACHE[playerIdx] != null) {
                    // Existing entries are carried over, so growing the table loses no cached
                    // results.
                    System.arraycopy(CACHE[playerIdx], 0, tbl, 0, CACHE[playerIdx].length);
                }
                CACHE[playerIdx] = tbl;
            }
            Entry e = tbl[id];
            boolean ownerLive = e != null && e.owner.get() == v;

            // Without a live entry, runWalk always returns true. That is why e is non-null at the
            // reuse below.
            if (Logic.runWalk(id, frame, ownerLive ? e.frame : 0, ownerLive)) {
                boolean result = (boolean) Stock.LOS.invokeExact(v, playerIdx);
                if (!ownerLive) {
                    // This replaces an entry whose vehicle was collected or is a different vehicle
                    // with the same id.
                    e = new Entry(v);
                    tbl[id] = e;
                }
                e.frame = frame;
                e.result = result;
                LOS_RUN.increment();
                return result;
            }
            LOS_REUSE.increment();
            return e.result;
        } catch (Throwable t) {
            // Logic or bookkeeping failure: lose the optimisation, never the call. Stock answers.
            try {
                return (boolean) Stock.LOS.invokeExact(v, playerIdx);
            } catch (Throwable inner) {
                // The only way out without an answer is if the stock check itself throws.
                throw new IllegalStateException(inner);
            }
        }
    }

    // ── IsoZombie.getNearVehicle — shared, frame-stamped window snapshot ────

    static final class Snap {
        int frame;
        int mods;
        int epoch;
        /**
         * Compared by identity. A replaced chunk array forces a rebuild.
         */
        Object chunks;
        int wx;
        int wy;
        Logic.Grid grid; // null = not modelled or build threw → always stock
        int driven;
    }

    static volatile Snap snap;
    /** Bumped by passengerChanged() so the next snapshot request rebuilds. */
    static volatile int epoch;

    public static void passengerChanged() {
        // Any change in epoch makes the next snap() call rebuild.
        epoch++;
    }

    static final Object LOCK = new Object();

    /** Rebuilds on frame, VehicleNear mods, epoch, chunk array, or origin change. */
    static Snap snap() {
        IsoCell cell = IsoWorld.instance.currentCell;
        // Only chunk map 0 is read. This matches the single-player condition required for building
        // a grid.
        var cm = (cell == null || cell.chunkMap == null) ? null : cell.chunkMap[0];
        Snap cur = snap;
        if (cm == null) {
            return null; // no cell right now: callers fall straight to stock
        }
        int f = frame();
        int mods = VehicleNear.mods();
        int ep = epoch;
        IsoChunk[] ca = cm.getChunks();
        int wx = cm.getWorldXMin();
        int wy = cm.getWorldYMin();

        // Fast path: a matching snapshot is returned without taking the lock.
        if (cur != null && cur.frame == f && cur.mods == mods && cur.epoch == ep
                && cur.chunks == ca && cur.wx == wx && cur.wy == wy) {
            return cur;
        }

        // Build under a lock so concurrent callers do not each repeat the same walk.
        synchronized (LOCK) {
            // Checked again under the lock, because another thread may have built this same
            // snapshot while this one waited.
            cur = snap;
            if (cur != null && cur.frame == f && cur.mods == mods && cur.epoch == ep
                    && cur.chunks == ca && cur.wx == wx && cur.wy == wy) {
                return cur;
            }

            Snap s = new Snap();
            s.frame = f;
            s.mods = mods;
            s.epoch = ep;
            s.chunks = ca;
            s.wx = wx;
            s.wy = wy;
            try {
                int n = IsoChunkMap.chunkGridWidth;
                // Outside these conditions no grid is built and every caller defers to stock.
                if (!cm.ignore && IsoPlayer.numPlayers == 1 && !GameServer.server
                        && ca != null && ca.length >= n * n) {
                    boolean[] match = new boolean[n * n];
                    int driven = 0;
                    for (int c = 0; c < n * n; c++) {
                        IsoChunk ch = ca[c];
                        if (ch == null) {
                            continue;
                        }
                        ArrayList<BaseVehicle> vs = ch.vehicles;
                        for (int i = 0; i < vs.size(); i++) {
                            BaseVehicle v = vs.get(i);
                            if (v == null) {
                                continue;
                            }
                            // && binds tighter than ||, so a sirening car always counts, while an
                            // alarmed car counts only if it was never entered.
                            if (v.getScript() != null && (v.isSirening() || v.isAlarmed()
                                    && !v.isPreviouslyEntered())) {
                                match[c] = true;
                            }
                            // This counts driven vehicles across the whole chunk window, whether
                            // or not their chunk is marked.
                            if (v.getDriver() != null) {
                                driven++;
                            }
                        }
                    }
                    s.grid = new Logic.Grid(n, wx, wy, match);
                    s.driven = driven;
                }
            } catch (Throwable t) {
                // A failed build is still published with its key. Callers go to stock until the
                // frame or another key part changes, and no rebuild is attempted in the meantime.
                s.grid = null;
            }
            SNAP_BUILDS.increment();
            snap = s;
            return s;
        }
    }

    /**
     * Returns null without calling zombie.getNearVehicle() when the zombie has no vehicle and no
     * siren/alarm car lies in the chunk window around it; otherwise returns stock's own answer.
     */
    public static BaseVehicle nearVehicle(IsoZombie z) {
        try {
            // A zombie that already has a vehicle always gets the stock answer.
            if (z.getVehicle() == null) {
                Snap s = snap();
                if (s != null && s.grid != null) {
                    float x = z.getX();
                    float y = z.getY();
                    // floor, not a cast, so negative coordinates round down. windowMin takes the
                    // tile, windowMax takes the raw float.
                    int sx = (int) Math.floor(x);
                    int sy = (int) Math.floor(y);
                    // For example, x = 100.5 gives chunks 11 up to 15 exclusive, compared against
                    // the grid's origin.
                    if (!s.grid.any(Logic.windowMin(sx), Logic.windowMin(sy),
                            Logic.windowMax(x), Logic.windowMax(y))) {
                        NEAR_GATED.increment();
                        return null;
                    }
                    NEAR_STOCK_HIT.increment();
                }
            }
        } catch (Throwable t) {
            // counters / window flags are best-effort
        }
        // Counts every stock call, including the window hits and the no-grid cases. gated + stock
        // is therefore all calls.
        NEAR_STOCK.increment();
        return z.getNearVehicle();
    }

    // ── CarController.checkShouldBeActive — driven-vehicle scan ─────────────

    /**
     * Answers false without the stock scan when the snapshot shows no driven vehicle in the
     * loaded chunks; in every other case the stock isPlayerDrivenVehicleNearby() answers.
     */
    public static boolean drivenNearby(CarController c) {
        try {
            Snap s = snap();
            // Skips only when a grid was actually built. A zero from a build that was never
            // attempted must not count as "none driven".
            if (s != null && s.grid != null && s.driven == 0) {
                DRIVEN_SKIP.increment();
                return false;
            }
        } catch (Throwable t) {
            // no snapshot: stock
        }
        DRIVEN_STOCK.increment();
        try {
            return (boolean) Stock.DRIVEN.invokeExact(c);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    // ── BaseVehicle stale-car at-rest override (MP client) ──────────────────

    static final class StaleRef {
        /**
         * Handles to private fields. Any lookup failure fails initialisation, which staleRest's
         * catch turns into staleBroken.
         */
        static final java.lang.invoke.VarHandle PHYSICS;
        static final java.lang.invoke.VarHandle TOWING_ID;
        static final java.lang.invoke.VarHandle TOWEDBY_ID;
        static final java.lang.invoke.VarHandle HITS;
        static final java.lang.invoke.VarHandle SERVER_IMPULSE;
        static final java.lang.invoke.VarHandle IMPULSE_ENABLE;

        static {
            try {
                var vehLook = MethodHandles.privateLookupIn(BaseVehicle.class, MethodHandles.lookup());
                PHYSICS = vehLook.findVarHandle(BaseVehicle.class, "physics", CarController.class);
                TOWING_ID = vehLook.findVarHandle(BaseVehicle.class, "vehicleTowingId", int.class);
                TOWEDBY_ID = vehLook.findVarHandle(BaseVehicle.class, "vehicleTowedById", int.class);
                // VehicleImpulse is not accessible here, so its type is looked up by name.
                Class<?> impulseCls = Class.forName(
                        "zombie.vehicles.BaseVehicle$VehicleImpulse", false, BaseVehicle.class.getClassLoader());
                HITS = vehLook.findVarHandle(BaseVehicle.class, "impulsesFromHitObjects", ArrayList.class);
                SERVER_IMPULSE = vehLook.findVarHandle(BaseVehicle.class, "impulseFromServer", impulseCls);
                var impLook = MethodHandles.privateLookupIn(impulseCls, MethodHandles.lookup());
                IMPULSE_ENABLE = impLook.findVarHandle(impulseCls, "enable", boolean.class);
            } catch (Throwable t) {
                throw new ExceptionInInitializerError(t);
            }
        }
    }

    static final class Stale {
        final java.lang.ref.WeakReference<BaseVehicle> owner;
        final Logic.Rec rec = new Logic.Rec();

        Stale(BaseVehicle v) {
            owner = new java.lang.ref.WeakReference<>(v);
        }
    }

    /**
     * Indexed by vehicleId. Negative ids are never stored. Each record is guarded by synchronizing
     * on its Stale.
     */
    static final Stale[] STALE = new Stale[65536];
    static volatile boolean staleBroken;

    /**
     * MP client only: reports a server-authorised, eligible vehicle as at rest once its velocity
     * and position bits have stayed identical for long enough; otherwise returns the stock answer.
     * Reads the raw bits straight off the live jni fields, without allocating.
     */
    public static boolean staleRest(BaseVehicle v, boolean stock) {
        // The override can only turn false into true. Once broken, it stays stock-only for the
        // rest of the process.
        if (stock || staleBroken) {
            return stock;
        }
        try {
            if (!GameClient.client || GameServer.server) {
                return false;
            }
            short id = v.vehicleId;
            if (id < 0 || id >= STALE.length) {
                return false;
            }
            STALE_CALLS.increment();
            Stale s = STALE[id];
            // A vehicle not under server authority, or whose auth timer is running, loses its run.
            if (v.netPlayerAuthorization != BaseVehicle.Authorization.Server
                    || v.timeSinceLastAuth > 0.0f) {
                return drop(s, v);
            }

            Logic.StaleIn in = fill(v);
            // A record is created only for an eligible vehicle. A new vehicle on a reused id
            // replaces the old record.
            if (s == null || s.owner.get() != v) {
                if (!Logic.staleEligible(in)) {
                    return false; // disqualified before anything is recorded
                }
                s = new Stale(v);
                STALE[id] = s;
            }

            // The jni Vector3f fields, read straight into ints: no allocation per call.
            Vector3f lv = v.jniLinearVelocity;
            Vector3f ox = v.jniTransform.origin;
            // Raw bits require exact identity. 0.0 and -0.0 differ, and there is no tolerance.
            int lx = Float.floatToRawIntBits(lv.x);
            int ly = Float.floatToRawIntBits(lv.y);
            int lz = Float.floatToRawIntBits(lv.z);
            int px = Float.floatToRawIntBits(ox.x);
            int py = Float.floatToRawIntBits(ox.y);
            int pz = Float.floatToRawIntBits(ox.z);

            int res;
            // The record spans many fields, so each observe and grant happens as one step under
            // the record's lock.
            synchronized (s) {
                res = Logic.staleRest(false, in, s.rec, frame(),
                        System.nanoTime() / 1_000_000L, lx, ly, lz, px, py, pz);
                // granted marks the first YES of a run, so STALE_NEW counts each car once per run.
                // observe clears it when a new run starts.
                if (res == Logic.STALE_YES && !s.rec.granted()) {
                    s.rec.setGranted();
                    STALE_NEW.increment();
                }
            }
            if (res == Logic.STALE_RESET) {
                STALE_RESETS.increment();
            }
            if (res != Logic.STALE_YES) {
                return false;
            }
            STALE_OVERRIDE.increment();
            return true;
        } catch (Throwable t) {
            staleBroken = true;
            return stock; // the override is lost, the stock answer is not
        }
    }

    /**
     * Clears only a record owned by this vehicle. It returns false, which equals the stock answer
     * since callers reach it only with stock false.
     */
    static boolean drop(Stale s, BaseVehicle v) {
        if (s != null && s.owner.get() == v) {
            boolean r;
            synchronized (s) {
                r = s.rec.clear();
            }
            if (r) {
                STALE_RESETS.increment();
            }
        }
        return false;
    }

    static Logic.StaleIn fill(BaseVehicle v) {
        Logic.StaleIn in = new Logic.StaleIn();
        in.client = true; // only reached with this true (staleRest returns earlier otherwise)
        in.server = false;
        in.authServer = true; // only reached with this true
        in.timeSinceLastAuth = v.timeSinceLastAuth;
        in.towLink = v.getVehicleTowing() != null || v.getVehicleTowedBy() != null;
        // -1 means no towing link is pending.
        in.towPending = (int) StaleRef.TOWING_ID.get(v) != -1
                || (int) StaleRef.TOWEDBY_ID.get(v) != -1;
        in.attachingTrailer = v.isAttachingTrailer();
        in.constraintChanged = v.constraintChangedTime != -1L;
        in.driver = v.getDriver() != null;
        CarController p = (CarController) StaleRef.PHYSICS.get(v);
        in.physicsPresent = p != null;
        if (p == null) {
            return in; // eligibility returns before these columns are read
        }
        in.hitImpulses = !((ArrayList<?>) StaleRef.HITS.get(v)).isEmpty();
        Object imp = StaleRef.SERVER_IMPULSE.get(v);
        // A missing server impulse counts as active, which disqualifies.
        in.serverImpulse = imp == null || (boolean) StaleRef.IMPULSE_ENABLE.get(imp);
        in.engineForce = p.engineForce;
        IsoGridSquare sq = v.getSquare();
        in.squareWithFloor = sq != null && sq.hasFloor();
        return in;
    }

    static int trackedCars() {
        int n = 0;
        for (Stale s : STALE) {
            // Only records with a current run are counted.
            if (s != null && s.owner.get() != null && s.rec.frames() > 0) {
                n++;
            }
        }
        return n;
    }

    // ── reporting ───────────────────────────────────────────────────────────

    static long[] last = new long[16];

    static String line(String tag) {
        // Snapshot ORDER IS LOAD-BEARING: it pairs with the last[] deltas after it and the indexed
        // reads in the format string. Index: 0 LOS_RUN, 1 LOS_NEAR, 2 LOS_REUSE, 3 NEAR_GATED,
        // 4 NEAR_STOCK, 5 NEAR_STOCK_HIT, 6 DRIVEN_SKIP, 7 DRIVEN_STOCK, 8 VEH_UPDATES,
        // 9 FRAMES, 10 SNAP_BUILDS, 11 STALE_CALLS, 12 STALE_OVERRIDE, 13 STALE_NEW,
        // 14 STALE_RESETS.
        long[] c = {LOS_RUN.sum(), LOS_NEAR.sum(), LOS_REUSE.sum(), NEAR_GATED.sum(),
                NEAR_STOCK.sum(), NEAR_STOCK_HIT.sum(), DRIVEN_SKIP.sum(), DRIVEN_STOCK.sum(),
                VEH_UPDATES.sum(), FRAMES.sum(), SNAP_BUILDS.sum(), STALE_CALLS.sum(),
                STALE_OVERRIDE.sum(), STALE_NEW.sum(), STALE_RESETS.sum()};
        long[] d = new long[c.length];
        for (int i = 0; i < c.length; i++) {
            d[i] = c[i] - (i < last.length ? last[i] : 0);
        }
        last = c;
        // run + near + reused covers every los() call.
        long walks = d[0] + d[1] + d[2];
        long nearCalls = d[3] + d[4];
        return "ChadVehicleGate " + tag
                + ": LOS walks run=" + d[0]
                + " skipped=" + (d[1] + d[2]) + " (near=" + d[1] + " reused=" + d[2] + ") of " + walks
                + "; getNearVehicle gated=" + d[3] + " stock=" + d[4]
                + " (stock because siren/alarm car in window=" + d[5] + ") of " + nearCalls
                + "; checkShouldBeActive scan skipped=" + d[6] + " stock=" + d[7]
                + "; vehicles updated=" + d[8] + " in " + d[9] + " frames = "
                + (d[9] == 0 ? 0 : Math.round(10.0 * d[8] / d[9]) / 10.0) + "/frame"
                + " (max seen " + maxPerFrame + ")"
                + "; snapshots built=" + d[10]
                + "; stale-rest: overrides=" + d[12] + " (cars newly at rest=" + d[13]
                + ", isAtRest false on MP client=" + d[11] + ")"
                + " tracked cars=" + trackedCars() + " resets=" + d[14]
                + (staleBroken ? " BROKEN (stock only)" : "");
    }

    public static void startReporter() {
        Thread t = new Thread(() -> {
            for (;;) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    return;
                }
                // These are cumulative sums, so once any hook has run, a line prints every minute.
                if (VEH_UPDATES.sum() + NEAR_GATED.sum() + NEAR_STOCK.sum() > 0) {
                    System.out.println(line("60s"));
                }
                // Reset each interval, so the reported max covers only the last minute.
                maxPerFrame = 0;
            }
        }, "ChadVehicleGate-report");
        // A daemon thread, so the reporter never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}
