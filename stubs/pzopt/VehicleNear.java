// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class VehicleNear {
    /** Bumped whenever a vehicle's near-state changes. */
    public static int changes;

    public static int mods() { return changes; }
}
