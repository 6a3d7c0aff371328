/*
 * Arms the bootfast hooks on a JVM without premain's pin checks, matching each hook by type name
 * and method shape, so tests can run the Advice classes on whatever classes carry those names. arm
 * reads the same switches premain reads, builds one agent with the matching hook sets, installs it
 * and records the armed states in Agent. main runs a game session on top of that, and session
 * forks such a run in a JVM of its own with its own home and working directory.
 */
package chad.bootfast;

import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.Installer;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

/** premain's hooks without its pins (which only the real game matches): each Advice on the stand-in class, premain's matcher. */
final class Armed {
    private Armed() {}

    static void arm(Instrumentation inst) {
        // With the mp preload off, MpPreload only learns and MpGuard is not initialised.
        boolean full = !MpPreload.mpOff();
        MpPreload.learnOnly = !full;
        if (full) MpGuard.init();
        // Each hook matches by method name plus argument count or types, so an overload of another
        // shape is left alone.
        AgentBuilder b = Agent.builder()
                .type(named(Agent.DFW)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.RecurseAdvice.class)
                        .on(named("addDirectoryRecurse").and(takesArguments(String.class)))))
                .type(named(Agent.SM)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.TileHashAdvice.class)
                        .on(named("PostTileDefinitions").and(takesArguments(0)))))
                .type(named(Agent.TPAM)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.GenerateAdvice.class)
                        .on(named("Generate").and(takesArguments(1)))))
                .type(named(Agent.TDP)).transform((t, td, cl, m, pd) -> full
                        ? t.visit(Advice.to(Agent.StartAdvice.class).on(named("start").and(takesArguments(0))))
                           .visit(Advice.to(Agent.InstallAdvice.class).on(named("install").and(takesArguments(2))))
                           .visit(Advice.to(Agent.EnabledAdvice.class).on(named("enabled").and(takesArguments(0))))
                        : t.visit(Advice.to(Agent.InstallAdvice.class).on(named("install").and(takesArguments(2)))))
                .type(named(Agent.LP)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.LuaLookupAdvice.class)
                        .on(named("lookup").and(takesArguments(2)))))
                .type(named(Agent.LC)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.LuaLoadisAdvice.class)
                        .on(named("loadis").and(takesArguments(3)))));
        // The workshop advice is added only in full mode, on SubscribeItem, DownloadItem and the
        // two callbacks that take a long.
        if (full) {
            b = b.type(named(Agent.SW)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.WorkshopAdvice.class)
                    .on(named("SubscribeItem").and(takesArguments(2)).or(named("DownloadItem").and(takesArguments(3)))
                            .or(named("onItemSubscribed").and(takesArguments(long.class)))
                            .or(named("onItemDownloaded").and(takesArguments(long.class))))));
        }
        // The steamwarm hooks go on only when steamwarm is not switched off: init, one constructor
        // of exactly those parameter types, Connect and Shutdown.
        if (!SteamWarm.steamWarmOff()) {
            b = b.type(named(Agent.SU)).transform((t, td, cl, m, pd) -> t.visit(Advice.to(Agent.SteamUtilsInitAdvice.class)
                            .on(named("init").and(takesArguments(0)))))
                    .type(named(Agent.UE)).transform((t, td, cl, m, pd) -> t
                            .visit(Advice.to(Agent.UdpEngineCtorAdvice.class).on(isConstructor()
                                    .and(takesArguments(int.class, int.class, int.class, String.class, boolean.class))))
                            .visit(Advice.to(Agent.UdpEngineConnectAdvice.class).on(named("Connect")
                                    .and(takesArguments(String.class, int.class, String.class, boolean.class))))
                            .visit(Advice.to(Agent.UdpEngineShutdownAdvice.class).on(named("Shutdown").and(takesArguments(0)))));
        }
        b.installOn(inst);
        Agent.tileHashState = "armed";
        Agent.mpState = full ? "armed" : "off, learning tile property values only";
    }

    /** A stand-in game session with the hooks armed; waits for the agent's background threads before exiting. */
    public static void main(String[] args) throws Exception {
        arm(ByteBuddyAgent.install());
        standin.Game.main(args);
        // Threads whose names start with Chad are joined so their background work can finish
        // before main returns, each wait capped at ten seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Chad")) t.join(10_000);
    }

    /** Runs main in a JVM of its own, user.home and working dir = home; returns its output. */
    static String session(Path home, String... props) throws Exception {
        // The -javaagent entry is the Byte Buddy agent jar, found from Installer's code source, so
        // ByteBuddyAgent.install in main gets its Instrumentation from that agent instead of
        // attaching.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-javaagent:" + Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "-cp", System.getProperty("java.class.path")));
        // Extra properties go before the main class, so they reach the JVM as options and not main
        // as arguments; main itself gets the single argument 1.
        cmd.addAll(List.of(props));
        cmd.addAll(List.of(Armed.class.getName(), "1"));
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        // Output is drained before waitFor; a nonzero exit is thrown as an AssertionError carrying
        // that output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new AssertionError(out);
        return out;
    }
}
