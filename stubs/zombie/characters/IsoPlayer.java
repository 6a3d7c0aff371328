// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters;

public class IsoPlayer extends IsoGameCharacter {
    public static IsoPlayer[] players = new IsoPlayer[4];
    public static int numPlayers = 1;
    public boolean aiming, firearmEquipped;

    public boolean isAiming() {
        return aiming;
    }

    public boolean isAimingFirearmEquipped() {
        return aiming && firearmEquipped;
    }
}
