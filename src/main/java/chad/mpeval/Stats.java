package chad.mpeval;

/**
 * Periodic status line, written to stdout and to
 * ~/Zomboid/chad-mpeval-status.txt. pzopt values are read reflectively at
 * reporting time.
 */
public final class Stats {

    private Stats() { }

    /** Times a remote zombie took the client branch in the patched submit. */
    public static long remote;

    /** True once the gate transform was applied to ActionEval. */
    static volatile boolean patched;

    /** Called by the patched submit when the zombie is remote on a client. */
    public static void countRemote() {
        remote++;
    }

    /** Reflection that cannot break loading or logging. */
    static Object call(String cls, String method) {
        try {
            // false loads the class without initializing it. Any failure returns an "n/a" string
            // instead of throwing, so the status line still forms.
            return Class.forName(cls, false, ClassLoader.getSystemClassLoader())
                    .getMethod(method).invoke(null);
        } catch (Throwable t) {
            return "n/a(" + t.getClass().getSimpleName() + ")";
        }
    }

    static Object field(String cls, String name) {
        try {
            return Class.forName(cls, false, ClassLoader.getSystemClassLoader())
                    .getField(name).get(null);
        } catch (Throwable t) {
            return "n/a(" + t.getClass().getSimpleName() + ")";
        }
    }

    /** Baseline of ActionEval.batched, taken on the first line that reads it. */
    static long batchedAtStart = -1;

    public static String line() {
        Object batched = field("pzopt.ActionEval", "batched");
        // The first readable value becomes the baseline, so the first line shows 0. For example, a
        // baseline of 1200 and a later 1500 gives 300. The value is -1 while the field cannot be
        // read as a Long.
        if (batchedAtStart < 0 && batched instanceof Long) batchedAtStart = (Long) batched;
        long batchedDelta = batched instanceof Long
                ? (long) batched - Math.max(0, batchedAtStart) : -1;
        return "ChadMpEval status " + java.time.Instant.now()
                + ": patched=" + patched
                + " ownedSubmitted(batched since start)=" + batchedDelta
                + " remoteKeptInline=" + remote
                + " | animatorParallel enabled=" + call("pzopt.AnimParallel", "enabled")
                + " pipelined=" + call("pzopt.AnimParallel", "pipelined")
                + " | pzopt " + call("pzopt.ActionEval", "describe");
    }

    static void start() {
        Thread t = new Thread(() -> {
            java.io.File statusFile = new java.io.File(
                    System.getProperty("user.home"), "Zomboid/chad-mpeval-status.txt");
            while (true) {
                try {
                    // The period is read on every pass; it defaults to 60 000 ms.
                    Thread.sleep(Long.getLong("chad.mpeval.period.ms", 60_000L));
                    String line = line();
                    System.out.println(Agent.TAG + line);
                    // Each write replaces the file, so it holds only the latest line.
                    java.nio.file.Files.writeString(statusFile.toPath(), line + "\n");
                } catch (InterruptedException e) {
                    // Only an interrupt ends the status thread.
                    return;
                } catch (Throwable ignored) {
                    // A failure must not stop future status lines.
                }
            }
        }, "chad-mpeval-status");
        t.setDaemon(true);
        t.start();
    }
}
