// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** A decoded image (any format ImageIO reads), as RGBA bytes in a direct buffer. */
public class NativeImage {
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    private NativeImage(int width, int height, ByteBuffer pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Null when ImageIO knows no reader for the file. */
    public static NativeImage read(String path, boolean flip) throws IOException {
        BufferedImage img = ImageIO.read(new File(path));
        if (img == null) return null;
        int w = img.getWidth();
        int h = img.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, flip ? h - 1 - y : y);
                buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        return new NativeImage(w, h, buf.flip());
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public ByteBuffer pixels() {
        return pixels;
    }

    public void close() {
        pixels = null;
    }
}
