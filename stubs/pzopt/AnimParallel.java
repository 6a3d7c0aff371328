// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

/** pzopt's animator settings, both off in the stand-in. */
public class AnimParallel {
    public static boolean enabled() {
        return false;
    }

    public static boolean pipelined() {
        return false;
    }
}
