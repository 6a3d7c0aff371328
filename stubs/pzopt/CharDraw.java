// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

public class CharDraw {
    public static void draw() {
    }
}
