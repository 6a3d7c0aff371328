// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso;

public class IsoChunkMap {
    public static int chunkGridWidth = 3;

    public boolean ignore;
    private final IsoChunk[] chunks;
    private final int worldXMin, worldYMin;

    /** An n x n window of 8-tile chunks whose column/row 0 is chunk (wx, wy). */
    public IsoChunkMap(int wx, int wy) {
        worldXMin = wx;
        worldYMin = wy;
        chunks = new IsoChunk[chunkGridWidth * chunkGridWidth];
        for (int i = 0; i < chunks.length; i++) chunks[i] = new IsoChunk();
    }

    /** Row-major: the chunk at column x, row y is [y * chunkGridWidth + x]. */
    public IsoChunk[] getChunks() { return chunks; }
    public int getWorldXMin() { return worldXMin; }
    public int getWorldYMin() { return worldYMin; }
}
