// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class RagdollGate {
    /** Live ragdolls. */
    public static int ragdolls;

    public static boolean on() { return true; }
    public static boolean none() { return ragdolls == 0; }
}
