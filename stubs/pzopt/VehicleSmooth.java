// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class VehicleSmooth {
    /** True while vehicle smoothing changes the physics step count. */
    public static boolean changed;

    public static boolean stepsChanged() { return changed; }
}
