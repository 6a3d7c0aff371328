package chad.physgate;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.DynamicType;

/** The gate advice on {@code WorldSimulation.updatePhysic()V}. */
public final class Transform {
    private Transform() {
    }

    public static DynamicType.Builder<?> apply(DynamicType.Builder<?> builder) {
        // takesArguments(0) restricts the advice to the no-argument overload.
        return builder.visit(Advice.to(UpdateAdvice.class)
                .on(net.bytebuddy.matcher.ElementMatchers.named("updatePhysic").and(
                        net.bytebuddy.matcher.ElementMatchers.takesArguments(0))));
    }

    /** Calls the gate on entry and the step timer on exit. */
    public static final class UpdateAdvice {
        private UpdateAdvice() {
        }

        /**
         * Suppressed, so an exception in the advice lets updatePhysic run with its own localTime.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void enter(
                @Advice.FieldValue(value = "localTime", readOnly = false) float localTime) {
            // Written back to the localTime field.
            localTime = Hook.adjust(localTime);
        }

        /**
         * Runs only when updatePhysic returns normally. After a throw, Hook.adjust clears the
         * pending count on the next call.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit() {
            Hook.exit();
        }
    }
}
