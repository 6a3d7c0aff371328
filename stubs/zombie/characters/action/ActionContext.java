// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.action;

import java.util.HashMap;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableHandle;
import zombie.core.skinnedmodel.advancedanimation.IAnimationVariableSlot;

public class ActionContext {
    public HashMap<AnimationVariableHandle, IAnimationVariableSlot> variables = new HashMap<>();

    public IAnimationVariableSlot getVariable(AnimationVariableHandle handle) {
        return variables.get(handle);
    }
}
