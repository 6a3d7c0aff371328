// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso.sprite;

/** A multi-tile object: width x height x levels sprites. */
public class IsoSpriteGrid {
    private final IsoSprite[] sprites;
    private final int width;
    private final int height;
    private final int levels;

    public IsoSpriteGrid(int width, int height, int levels, IsoSprite[] sprites) {
        this.width = width;
        this.height = height;
        this.levels = levels;
        this.sprites = sprites;
    }
}
