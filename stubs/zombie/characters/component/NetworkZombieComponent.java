// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters.component;

public class NetworkZombieComponent extends NetworkComponent {
}
