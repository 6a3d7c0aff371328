// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.component;

import zombie.characters.NetworkCharacterAI;
import zombie.characters.ecs.ECSComponent;

public class NetworkComponent extends ECSComponent {
    public boolean remote;
    public NetworkCharacterAI networkAI;

    public boolean isRemote() {
        return remote;
    }

    public boolean isLocal() {
        return !remote;
    }

    public NetworkCharacterAI getNetworkAI() {
        return networkAI;
    }
}
