package chad.physgate;

/** The skip verdict as pure functions of a {@link Snapshot}. */
public final class Decision {
    private Decision() {
    }

    public static final int VEHICLE = 1;
    public static final int RAGDOLL = 2;
    public static final int OBJECTS = 4;
    public static final int AIM = 8;
    public static final int TOWING = 16;

    /**
     * Bit set of the reasons this frame is not idle; 0 means idle. A missing snapshot counts
     * as every reason.
     */
    public static int reasons(Snapshot s, boolean strictStatic) {
        // All five bits, 31, so a missing snapshot can never look idle.
        if (s == null) return VEHICLE | RAGDOLL | OBJECTS | AIM | TOWING;
        int r = 0;
        // An unreadable list cannot rule out a moving or towing vehicle.
        if (!s.vehiclesKnown) {
            r |= VEHICLE | TOWING;
        } else {
            for (int i = 0; i < s.vehicleCount; i++) {
                Snapshot.Vehicle v = s.vehicles[i];
                if (v.unknown) {
                    r |= VEHICLE | TOWING;
                    continue;
                }
                if (v.needsSimulation(strictStatic)) r |= VEHICLE;
                if (v.towingPending()) r |= TOWING;
            }
        }
        // Each of the three below must be read and known to be idle. UNKNOWN (-1) always counts as
        // a reason.
        if (s.ragdollNone != Snapshot.YES) r |= RAGDOLL;
        if (s.objectCount != 0) r |= OBJECTS;
        if (s.aiming != Snapshot.NO) r |= AIM;
        return r;
    }

    public static int activeVehicles(Snapshot s, boolean strictStatic) {
        int n = 0;
        // An unreadable list reports 0 active, even though reasons() flags it.
        if (s == null || !s.vehiclesKnown) return n;
        for (int i = 0; i < s.vehicleCount; i++) {
            if (s.vehicles[i].needsSimulation(strictStatic)) n++;
        }
        return n;
    }

    /** Local time that cancels this frame's delta, so no step runs. */
    public static float idleLocalTime(float real) {
        // localTime + real = 0, which is under one step, so nothing runs.
        return -real;
    }

    /** Local time that leaves exactly one step, with a carry under one STEP. */
    public static float heartbeatLocalTime(float real) {
        // localTime + real = 0.0101, one 0.01 step with a 0.0001 carry. For real = 0.016 this
        // returns -0.0059.
        return 0.0101f - real;
    }
}
