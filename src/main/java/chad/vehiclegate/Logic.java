package chad.vehiclegate;

/**
 * Pure decision logic used by {@link Gate}, free of game classes. Every gate here either answers
 * "definitely" or "unknown", and "unknown" maps to running the untouched stock method.
 */
public final class Logic {
    private Logic() {}

    // ── line-of-sight cache ─────────────────────────────────────────────────

    /** Squared distance under which a player counts as near. */
    public static final float NEAR_SQ = 15f * 15f;

    /** Frames a cached line-of-sight result may be reused; also the walk phase period. */
    public static final int PERIOD = 8;

    /** True iff the squared distance is below NEAR_SQ. */
    public static boolean isNear(float distSq) {
        // Strictly less, so a distance of exactly 15 (225 squared) is not near.
        return distSq < NEAR_SQ;
    }

    /**
     * Whether this call must actually run the stock check. Without a live cache entry, with a
     * frame clock that went backwards, or once the entry is PERIOD frames old, it always runs;
     * otherwise it runs only on the slot's phase frame, {@code (frame + slot) % PERIOD == 0}.
     */
    public static boolean runWalk(int slot, int frame, int cachedFrame, boolean hasLiveEntry) {
        // Gate passes whether a live entry exists as hasLiveEntry.
        if (!hasLiveEntry || frame < cachedFrame || frame - cachedFrame >= PERIOD) {
            return true;
        }
        // & equals the modulo only because PERIOD is a power of two, and it stays non-negative for
        // negative sums. For example, slot 5 at frame 11 gives 16 & 7 = 0, so it runs. The slots
        // spread the walks across the 8 frames.
        return ((frame + slot) & (PERIOD - 1)) == 0;
    }

    /** Lower chunk bound of the window around a tile coordinate, with one chunk of margin. */
    public static int windowMin(int coord) {
        // Truncating division. For example, tile 100 gives 96 / 8 - 1 = 11.
        return (coord - 4) / 8 - 1;
    }

    /** Upper chunk bound of the window around a coordinate, with one chunk of margin. */
    public static int windowMax(float coord) {
        // An exclusive upper bound. For example, 100.5 gives ceil(13.06) + 1 = 15.
        return (int) Math.ceil((coord + 4f) / 8f) + 1;
    }

    /** Summed-area table over the marked chunks of a square chunk grid. */
    public static final class Grid {
        final int w;
        final int originX;
        final int originY;
        final int[] sat;
        public final int marked;

        public Grid(int w, int originX, int originY, boolean[] marked) {
            this.w = w;
            this.originX = originX;
            this.originY = originY;
            // Row 0 and column 0 stay zero. Cell (y+1, x+1) holds the marked count over rows 0..y
            // and columns 0..x. marked must hold at least w*w entries.
            int[] sat = new int[(w + 1) * (w + 1)];
            int total = 0;
            for (int y = 0; y < w; y++) {
                int row = 0;
                for (int x = 0; x < w; x++) {
                    if (marked[y * w + x]) {
                        row++;
                        total++;
                    }
                    sat[(y + 1) * (w + 1) + (x + 1)] = sat[y * (w + 1) + (x + 1)] + row;
                }
            }
            this.sat = sat;
            this.marked = total;
        }

        /** Does any marked chunk lie inside the chunk window? Parts outside the grid count as empty. */
        public boolean any(int tx0, int ty0, int tx1, int ty1) {
            if (marked == 0) {
                return false;
            }
            // Clamped to the grid, with upper bounds exclusive. For example, w = 3 with origin 10
            // and a window of 11..15 gives columns 1..3, so grid columns 1 and 2.
            int cx0 = Math.max(0, tx0 - originX);
            int cy0 = Math.max(0, ty0 - originY);
            int cx1 = Math.min(w, tx1 - originX);
            int cy1 = Math.min(w, ty1 - originY);
            if (cx0 >= cx1 || cy0 >= cy1) {
                return false;
            }
            int s = w + 1;
            // Inclusion-exclusion over four corners gives the marked count inside the rectangle.
            int sum = sat[cy1 * s + cx1] - sat[cy0 * s + cx1] - sat[cy1 * s + cx0] + sat[cy0 * s + cx0];
            return sum > 0;
        }
    }

    // ── stale-car at-rest override ──────────────────────────────────────────

    /** Distinct frames the bits must stay identical before the car counts as at rest. */
    public static final int STALE_FRAMES = 60;
    /** Minimum wall-clock span, in milliseconds, of that identical run. */
    public static final long STALE_MS = 1000L;
    /** Largest frame gap between two matching readings that still continues the run. */
    public static final int STALE_MAX_GAP = 2;

    public static final int STALE_NO = 0;
    public static final int STALE_YES = 1;
    public static final int STALE_RESET = -1;

    /**
     * Stale-car observation record: the raw velocity and position bits of the current run, its
     * start frame and time, and how many distinct frames it has lasted. Kept as ints/longs so the
     * hot path never allocates.
     */
    public static final class Rec {
        int vx, vy, vz;
        int ox, oy, oz;
        int firstFrame;
        int lastFrame;
        int frames;
        long firstMs;
        boolean granted;

        public int frames() { return frames; }
        public boolean granted() { return granted; }
        public void setGranted() { granted = true; }
        /** Forgets the run; true if there was one. */
        public boolean clear() { boolean n = frames > 0; frames = 0; granted = false; return n; }

        /**
         * Records one reading. Identical bits within STALE_MAX_GAP frames continue the run;
         * anything else starts a new one, reporting STALE_RESET if a run of more than one frame
         * was discarded. Returns STALE_YES once the run is long enough in frames and time.
         */
        public int observe(int frame, long nowMs, int vx, int vy, int vz, int ox, int oy, int oz) {
            // frames > 0 keeps an empty record from matching readings whose bits are zero.
            boolean same = frames > 0 && vx == this.vx && vy == this.vy && vz == this.vz
                    && ox == this.ox && oy == this.oy && oz == this.oz;
            int gap = frame - lastFrame;
            // Matching bits still restart the run if the frame went backwards or jumped. For
            // example, lastFrame 100 and frame 103 gives a gap of 3, which restarts.
            if (same && frames > 0 && (gap < 0 || gap > STALE_MAX_GAP)) {
                same = false;
            }
            if (!same) {
                // Discarding a run of only one frame is not reported as a reset.
                boolean hadRun = frames > 1;
                this.vx = vx;
                this.vy = vy;
                this.vz = vz;
                this.ox = ox;
                this.oy = oy;
                this.oz = oz;
                lastFrame = frame;
                firstFrame = frame;
                firstMs = nowMs;
                frames = 1;
                granted = false;
                return hadRun ? STALE_RESET : STALE_NO;
            }
            // Repeat calls within one frame do not lengthen the run.
            if (frame != lastFrame) {
                frames++;
                lastFrame = frame;
            }
            // Both limits must hold. At 30 frames per second, 60 frames takes about 2 s, so frames
            // decide. At 120, the 1000 ms decides.
            if (frames >= STALE_FRAMES && nowMs - firstMs >= STALE_MS) {
                return STALE_YES;
            }
            return STALE_NO;
        }
    }

    /** Facts about a vehicle that decide whether it may be tracked at all. */
    public static final class StaleIn {
        public boolean client;
        public boolean server;
        public boolean authServer;
        public float timeSinceLastAuth;
        public boolean towLink;
        public boolean towPending;
        public boolean attachingTrailer;
        public boolean constraintChanged;
        public boolean driver;
        public boolean physicsPresent;
        public boolean hitImpulses;
        public boolean serverImpulse;
        public float engineForce;
        public boolean squareWithFloor;
    }

    public static boolean staleEligible(StaleIn in) {
        // Every condition must hold. Engine force must stay under 0.01 in magnitude.
        return in.client && !in.server && in.authServer && in.timeSinceLastAuth <= 0.0f
                && !in.towLink && !in.towPending && !in.attachingTrailer && !in.constraintChanged
                && !in.driver && in.physicsPresent && !in.hitImpulses && !in.serverImpulse
                && Math.abs(in.engineForce) < 0.01f && in.squareWithFloor;
    }

    /** One observation step; an ineligible vehicle drops its run. */
    public static int staleRest(boolean off, StaleIn in, Rec rec, int frame, long nowMs,
            int vx, int vy, int vz, int ox, int oy, int oz) {
        // Returns without touching the record.
        if (off) {
            return STALE_NO;
        }
        if (!staleEligible(in)) {
            return rec.clear() ? STALE_RESET : STALE_NO;
        }
        return rec.observe(frame, nowMs, vx, vy, vz, ox, oy, oz);
    }
}
