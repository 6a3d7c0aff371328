// Stand-in for the game's class: only the members the chad agents use.
package zombie.network;

public class GameClient {
    public static boolean client;
}
