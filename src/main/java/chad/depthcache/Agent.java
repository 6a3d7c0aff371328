package chad.depthcache;

import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.utility.JavaModule;

/**
 * Installs the depth-map hook on {@code TilesetDepthTexture.load()}. The advice skips the stock
 * body whenever {@link Hook#load(Object)} reports that it loaded the texture itself.
 */
public final class Agent {
    private Agent() {
    }

    /**
     * The property is checked before any transformer is installed, so "off" leaves the class
     * untouched; the kill-switch file is checked later, when the hook arms.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        if ("off".equalsIgnoreCase(System.getProperty("chad.depthcache", ""))) {
            Log.line("off (-Dchad.depthcache=off)");
            return;
        }
        // The advice is inlined into the existing method without adding fields or methods.
        new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(new AgentBuilder.Listener.Adapter() {
                @Override
                public void onError(String typeName, ClassLoader classLoader, JavaModule module,
                                    boolean loaded, Throwable throwable) {
                    // Stock depth-map loads stay in effect; log, do not throw at class load.
                    Log.line("hook not installed on " + typeName + " (" + throwable
                        + "): stock depth-map loads");
                }
            })
            .type(named("zombie.tileDepth.TilesetDepthTexture"))
            .transform((builder, type, loader, module, domain) -> builder.visit(
                Advice.to(LoadAdvice.class)
                    .on(named("load").and(takesArguments(0)).and(returns(void.class))
                        .and(not(isStatic())))))
            .installOn(inst);
        Log.line("agent 1 loaded");
    }

    /**
     * Returning true skips the stock body. If enter throws, the suppressed advice yields false and
     * the stock body runs, reloading every tile.
     */
    public static final class LoadAdvice {
        private LoadAdvice() {
        }

        // suppress = Throwable: never let an instrumentation problem break a texture load.
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean enter(@Advice.This Object thiz) {
            return Hook.load(thiz);
        }
    }
}
