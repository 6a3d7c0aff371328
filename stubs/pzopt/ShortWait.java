// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import java.util.concurrent.locks.LockSupport;

public class ShortWait {
    public static void pause(long nanos) {
        LockSupport.parkNanos(nanos);
    }
}
