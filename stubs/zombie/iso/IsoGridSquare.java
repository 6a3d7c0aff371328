// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

public class IsoGridSquare {
    public boolean floor;

    public boolean hasFloor() { return floor; }
}
