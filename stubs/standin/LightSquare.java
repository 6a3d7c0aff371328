// Stand-in host class for the lightstamp plan: a square whose dirty check calls a native probe.
package standin;

public class LightSquare {
    public static int[] counter = new int[4];
    public static boolean notDirty, dirty;
    public static int nativeCalls;
    public int tick, player;

    public static boolean nativeIsDirty(int i) {
        nativeCalls++;
        return i % 3 == 0;
    }

    public boolean isDirty(int i) {
        if (tick == counter[player]) return false;
        if (nativeIsDirty(i)) { dirty = true; return true; }
        notDirty = true; return false;
    }
}
