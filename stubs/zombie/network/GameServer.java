// Stand-in for the game's class: only the members the chad agents use.
package zombie.network;

public class GameServer {
    public static boolean server;
}
