// Stand-in for the game's class: only the members the chad agents use.
package zombie.tileDepth;

import java.nio.ByteBuffer;

/** One tile's depth map; empty (no pixels) until loaded from a region with some alpha. */
public class TileDepthTexture {
    private final int width;
    private final int height;
    private boolean empty = true;
    private float[] pixels;

    public TileDepthTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        return empty;
    }

    public float[] getPixels() {
        return pixels;
    }

    /**
     * Loads the tile from the RGBA region at (x, y) of rgba (stride bytes per row), read by
     * absolute index: depth = red where alpha is set, else 0.
     */
    void load(float[] buffer, ByteBuffer rgba, int stride, int x, int y) {
        boolean any = false;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (y + row) * stride + (x + col) * 4;
                boolean set = rgba.get(i + 3) != 0;
                buffer[row * width + col] = set ? (rgba.get(i) & 0xff) / 255f : 0f;
                any |= set;
            }
        }
        empty = !any;
        pixels = any ? buffer.clone() : null;
    }
}
