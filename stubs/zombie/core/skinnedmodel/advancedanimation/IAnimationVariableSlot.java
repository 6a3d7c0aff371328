// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.skinnedmodel.advancedanimation;

public interface IAnimationVariableSlot {
}
