// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class FrameBatch {
    public interface Runner {
        void run(int index) throws Throwable;
    }

    /** Runs indices 0..count-1; returns the first Throwable, or null. */
    public static Throwable run(int count, Runner runner) {
        Throwable first = null;
        for (int i = 0; i < count; i++) {
            try {
                runner.run(i);
            } catch (Throwable t) {
                if (first == null) first = t;
            }
        }
        return first;
    }
}
