// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.skinnedmodel.advancedanimation;

import java.util.HashMap;

public class AnimationVariableSource {
    public HashMap<AnimationVariableHandle, IAnimationVariableSlot> variables = new HashMap<>();

    public IAnimationVariableSlot getVariable(AnimationVariableHandle handle) {
        return variables.get(handle);
    }
}
