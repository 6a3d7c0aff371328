package chad;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the stand-in game as a user does, with one agent (or none), and returns all it printed. */
public final class GameRun {
    public static final Path BUILD = Path.of(System.getProperty("chad.build", "target"));

    private GameRun() {}

    /** args starting with "-" are JVM options, the others go to the game (the frame count). */
    public static String run(Path home, String agent, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home));
        if (agent != null) cmd.add("-javaagent:" + BUILD.resolve("chad-" + agent + ".jar"));
        for (String a : args) if (a.startsWith("-")) cmd.add(a);
        cmd.add("-jar");
        cmd.add(BUILD.resolve("game-standin.jar").toString());
        for (String a : args) if (!a.startsWith("-")) cmd.add(a);
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        String text = new String(out, StandardCharsets.UTF_8);
        if (p.exitValue() != 0) throw new AssertionError("exit " + p.exitValue() + ":\n" + text);
        return text;
    }
}
