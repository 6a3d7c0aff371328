// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

public enum IsoDirections { N, NW, W, SW, S, SE, E, NE }
