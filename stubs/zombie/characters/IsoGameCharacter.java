// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters;

import zombie.characters.action.ActionContext;
import zombie.characters.component.NetworkComponent;
import zombie.characters.ecs.ECSEntity;

public class IsoGameCharacter extends ECSEntity {
    public float x, y;
    public ActionContext gameVariables = new ActionContext();

    public boolean isRemote() {
        return componentMap != null && componentMap.get(NetworkComponent.class) instanceof NetworkComponent c
                && c.isRemote();
    }

    public ActionContext getGameVariablesInternal() {
        return gameVariables;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
