// Stand-in for the game's class: only the members the chad agents use.
package zombie.gameStates;

/** The loading screen of a session; the stand-in's states do no work of their own. */
public class GameLoadingState {
    public void enter() {
    }

    public void exit() {
    }
}
