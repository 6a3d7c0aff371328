// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.component;

import zombie.characters.action.ActionContext;
import zombie.characters.ecs.ECSComponent;

public class StateMachineComponent extends ECSComponent {
    public ActionContext actionContext = new ActionContext();

    public ActionContext getActionContext() {
        return actionContext;
    }
}
