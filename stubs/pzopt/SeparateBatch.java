// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import zombie.popman.NetworkZombieSimulator;

public class SeparateBatch {
    public static int hits;

    /** Counts the authorised zombie ids among 0..count-1. */
    public static Throwable runAll(int count) {
        NetworkZombieSimulator sim = NetworkZombieSimulator.getInstance();
        return FrameBatch.run(count, i -> {
            if (sim.isAuthorised((short) i)) hits++;
        });
    }
}
