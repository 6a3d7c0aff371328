/*
 * Registers each role's content-hash pin in ZombieGate.PINS, with the hash as the key and the role
 * name as the value; the agent calls load once, before installing the advice, and logs the
 * dispatch, gate and knx pins afterwards.
 */
package chad.zgate;

/**
 * Content-hash pins of the surfaces the gate relies on, registered in {@link ZombieGate#PINS} under their role names.
 */
final class Pins {

    /**
     * The pins are non-final statics, so load registers whatever values they hold at the moment it
     * runs.
     */
    static String dispatch          = "da7d50ef64521e24";
    static String gate              = "862cf69b9dbff1bc";
    static String knx               = "584a5235c0156cd4";
    static String threats           = "95c64774c52e1d78";
    static String threatsStep       = "800f827c67f11941";
    static String reach             = "cd2c58553bb1d9a9";
    static String reachProtect      = "d52453852910f130";
    static String reachClearGuard   = "9b3fe1f1de12da29";

    /**
     * If two roles shared a hash, the later put would replace the earlier role name.
     */
    static void load() {
        ZombieGate.PINS.put(dispatch, "dispatch");
        ZombieGate.PINS.put(gate, "gate");
        ZombieGate.PINS.put(knx, "knx.onZombieUpdate");
        ZombieGate.PINS.put(threats, "hangon.threats.onZombieUpdate");
        ZombieGate.PINS.put(threatsStep, "hangon.threats.stepZombie");
        ZombieGate.PINS.put(reach, "hangon.reach.onZombieUpdate");
        ZombieGate.PINS.put(reachProtect, "hangon.reach.protect");
        ZombieGate.PINS.put(reachClearGuard, "hangon.reach.clearGuard");
    }
}
