// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class Config {
    public static boolean ECS_LOOKUP_FAST = true;
    public static boolean TILE_DEF_PRELOAD = true;
    public static boolean SEPARATE_ASYNC = false;
}
