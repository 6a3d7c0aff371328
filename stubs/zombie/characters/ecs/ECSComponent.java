// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.ecs;

public abstract class ECSComponent {
}
