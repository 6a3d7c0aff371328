// Stand-in for the game's class: only the members the chad agents use.
package zombie.gameStates;

/** The running session; the stand-in's states do no work of their own. */
public class IngameState {
    public void enter() {
    }
}
