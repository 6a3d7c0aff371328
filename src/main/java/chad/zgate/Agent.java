package chad.zgate;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

/**
 * ChadZombieGate java agent: splices {@link CallAdvice} into the top of {@code pzopt.LuaEventProfile.call} (the 4-argument
 * overload) so that {@link Hook} can short-pass {@code OnZombieUpdate} dispatches. When the advice returns true, the original
 * method body is skipped.
 *
 * <p>Opt out: {@code -Dchad.zgate.off=true}, or the file {@code Zomboid/chad-zgate.off} in the user home.
 */
public final class Agent {

    private Agent() {
    }

    /**
     * Runs before the game's main when the jar is given with -javaagent, so LuaEventProfile can be
     * caught either at first load or through retransformation.
     */
    public static void premain(String args, Instrumentation inst) {
        // Checked first, so an opted-out run neither registers pins nor touches any class.
        if (Hook.killSwitch()) {
            System.out.println("[ChadZombieGate] off: kill switch (-Dchad.zgate.off=true or ~/Zomboid/chad-zgate.off); nothing installed");
            return;
        }
        Pins.load();
        try {
            // Retransformation lets an already loaded LuaEventProfile be rewritten; with format
            // changes disabled the advice is inlined without adding fields or methods, which
            // retransformation forbids.
            new AgentBuilder.Default()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .disableClassFormatChanges()
                    .with(new AgentBuilder.Listener.Adapter() {
                        @Override
                        public void onTransformation(TypeDescription td, ClassLoader loader, JavaModule module,
                                                     boolean alreadyLoaded, DynamicType dt) {
                            System.out.println("[ChadZombieGate] Advice applied to " + td.getName()
                                    + " (already loaded: " + alreadyLoaded + ")");
                        }

                        @Override
                        public void onError(String typeName, ClassLoader loader, JavaModule module,
                                            boolean alreadyLoaded, Throwable t) {
                            System.out.println("[ChadZombieGate] Advice NOT applied to " + typeName + ": " + t);
                        }
                    })
                    .type(ElementMatchers.named("pzopt.LuaEventProfile"))
                    .transform((builder, td, cl, module, d) -> builder.visit(
                            Advice.to(CallAdvice.class).on(ElementMatchers.named("call").and(ElementMatchers.takesArguments(4)))))
                    .installOn(inst);
            // The pin hashes go into the log so a mismatch with the dispatcher can be traced to
            // the expected values.
            System.out.println("[ChadZombieGate] armed: waits for the Chadfix dispatcher and its far-zombie gate (pins dispatch " + Pins.dispatch
                    + ", gate " + Pins.gate + ", spike pits " + Pins.knx + ")");
        } catch (Throwable t) {
            // Catching Throwable so that linkage errors (e.g. NoSuchMethodError) also fail soft.
            System.out.println("[ChadZombieGate] not installed: " + t);
        }
    }

    /**
     * Byte Buddy copies enter's body into the target method; any exception inside is suppressed
     * and the default false is used, so the original body then runs.
     */
    public static final class CallAdvice {
        private CallAdvice() {
        }

        // A true return skips the original call body.
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static boolean enter(
                @Advice.Argument(0) Object caller,
                @Advice.Argument(1) Object closure,
                @Advice.Argument(2) Object[] args,
                @Advice.Argument(3) String eventName) {
            return Hook.enter(caller, closure, args, eventName);
        }
    }
}
