// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.ecs;

import java.util.HashMap;

public class ECSEntity {
    public HashMap<Class<?>, ECSComponent> componentMap = new HashMap<>();

    public HashMap<Class<?>, ECSComponent> getECSComponentMap() {
        return componentMap;
    }
}
