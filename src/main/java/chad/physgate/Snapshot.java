package chad.physgate;

/** One frame's physics state, reduced to primitives so the decision is testable without the game. */
public final class Snapshot {
    /**
     * Tri-state for values that can fail to read. Only a definite value can make a frame idle.
     */
    public static final int NO = 0;
    public static final int YES = 1;
    public static final int UNKNOWN = -1;

    public static final class Vehicle {
        /** State could not be read; treated as needing simulation. */
        public boolean unknown;
        public boolean hasController;
        public boolean enabled;
        public boolean isStatic;
        public boolean isActive;
        public boolean hasDriver;
        public boolean notAtRest;
        public boolean activeCheckPending;
        public boolean towing;
        public boolean towedBy;
        public boolean constraintPending;
        public boolean attaching;
        /** A tow id is set but the linked vehicle is not. */
        public boolean towLinkPending;

        public void reset() {
            unknown = hasController = enabled = isStatic = isActive = hasDriver = notAtRest
                    = activeCheckPending = towing = towedBy = constraintPending
                            = attaching = towLinkPending = false;
        }

        /** Whether this vehicle needs physics this frame; unknown state counts as yes. */
        public boolean needsSimulation(boolean strictStatic) {
            if (unknown) return true;
            // Without a controller, none of the other flags matter.
            if (!hasController) return false;
            // strictStatic counts every non-static vehicle, even an inactive one.
            return enabled || hasDriver || notAtRest || activeCheckPending
                    || (isActive && !isStatic) || (strictStatic && !isStatic);
        }

        public boolean towingPending() {
            return towing || towedBy || constraintPending || attaching || towLinkPending;
        }
    }

    /** False when the vehicle list could not be read. */
    public boolean vehiclesKnown;
    /**
     * Starts empty. The first nextVehicle grows it to 16.
     */
    public Vehicle[] vehicles = new Vehicle[0];
    public int vehicleCount;
    public int ragdollNone = UNKNOWN;
    public int objectCount = UNKNOWN;
    /** Whether a local player is aiming. */
    public int aiming = UNKNOWN;

    /**
     * The vehicle objects are kept. Entries at or past vehicleCount are stale and never read.
     */
    public void reset() {
        vehiclesKnown = false;
        vehicleCount = 0;
        // The default is UNKNOWN, so any part left unread keeps the frame from counting as idle.
        ragdollNone = objectCount = aiming = UNKNOWN;
    }

    /** Reuses vehicle objects across frames, growing the array as needed. */
    public Vehicle nextVehicle() {
        if (vehicleCount == vehicles.length) {
            // Grows 0 → 16 → 32 → 64, doubling from then on.
            Vehicle[] grown = new Vehicle[Math.max(16, vehicles.length * 2)];
            System.arraycopy(vehicles, 0, grown, 0, vehicles.length);
            // New slots are filled in advance, so nextVehicle never returns null.
            for (int i = vehicles.length; i < grown.length; i++) grown[i] = new Vehicle();
            vehicles = grown;
        }
        Vehicle v = vehicles[vehicleCount++];
        // Reset on hand-out, so no state carries over from an earlier frame.
        v.reset();
        return v;
    }
}
