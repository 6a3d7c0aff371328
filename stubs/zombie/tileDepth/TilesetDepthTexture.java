// Stand-in for the game's class: only the members the chad agents use.
package zombie.tileDepth;

import java.io.File;
import java.io.IOException;

import zombie.core.utils.NativeImage;

/** The depth maps of a tileset: one image cut into columns x rows tiles. */
public class TilesetDepthTexture {
    private final String fileName;
    private final int tileWidth;
    private final int tileHeight;
    private final int columns;
    private final int rows;
    private final TileDepthTexture[] tiles;

    public TilesetDepthTexture(String fileName, int tileWidth, int tileHeight, int columns, int rows) {
        this.fileName = fileName;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.rows = rows;
        tiles = new TileDepthTexture[columns * rows];
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public String getAbsoluteFileName() {
        return new File(fileName).getAbsolutePath();
    }

    public TileDepthTexture getOrCreateTile(int col, int row) {
        int i = row * columns + col;
        if (tiles[i] == null) {
            tiles[i] = new TileDepthTexture(tileWidth, tileHeight);
        }
        return tiles[i];
    }

    /** Decodes the image and loads every tile that lies wholly inside it. */
    public void load() throws IOException {
        System.out.println("stock depth load " + fileName);
        NativeImage image = NativeImage.read(getAbsoluteFileName(), false);
        if (image == null) return;
        try {
            float[] buffer = new float[tileWidth * tileHeight];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    TileDepthTexture tile = getOrCreateTile(col, row);
                    if (col < image.width() / tileWidth && row < image.height() / tileHeight) {
                        tile.load(buffer, image.pixels(), 4 * image.width(), col * tileWidth, row * tileHeight);
                    }
                }
            }
        } finally {
            image.close();
        }
    }
}
