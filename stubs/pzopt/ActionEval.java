// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.network.GameClient;

public class ActionEval {
    public static long batched;

    /** Queues a zombie's action evaluation for the batch; clients evaluate inline. */
    public static boolean submit(IsoGameCharacter chr, boolean flag) {
        if (!(chr instanceof IsoZombie)) return false;
        IsoZombie z = (IsoZombie) chr;
        if (!GameClient.client) {
            batched++;
            return true;
        }
        return false;
    }

    public static boolean cleanSubmitOk(IsoZombie z) {
        if (!GameClient.client) return true;
        return false;
    }

    public static Object describe() {
        return "actionEval batched=" + batched;
    }
}
