// Stand-in for the game's class: only the members the chad agents use.
package zombie.popman;

import java.util.HashSet;

public class NetworkZombieSimulator {
    public static NetworkZombieSimulator instance = new NetworkZombieSimulator();
    public HashSet<Short> authoriseZombies = new HashSet<>();

    public static NetworkZombieSimulator getInstance() {
        return instance;
    }

    public boolean isAuthorised(short id) {
        synchronized (authoriseZombies) {
            return authoriseZombies.contains(id);
        }
    }
}
