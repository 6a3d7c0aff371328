// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters;

import zombie.characters.component.NetworkComponent;
import zombie.characters.ecs.ECSEntity;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableSource;

public class IsoGameCharacter extends ECSEntity {
    public float x, y;
    public AnimationVariableSource gameVariables = new AnimationVariableSource();

    public boolean isRemote() {
        return componentMap != null && componentMap.get(NetworkComponent.class) instanceof NetworkComponent c
                && c.isRemote();
    }

    public AnimationVariableSource getGameVariablesInternal() {
        return gameVariables;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
