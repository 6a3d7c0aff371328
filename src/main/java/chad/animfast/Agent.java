/*
 * Installs Byte Buddy advice into game character classes, but only when no kill switch is set and
 * every pinned game class file hashes to its expected SHA-256. premain runs the kill-switch check,
 * then the hash check, and only then builds an AgentBuilder whose transformers attach the nested
 * advice classes, each part gated by its own system property. Each advice enter method delegates
 * to Fast, and a non-default result skips the original method body. The exit method then writes
 * that result as the return value. The static status string records which of these outcomes
 * happened.
 */
package chad.animfast;

import static net.bytebuddy.matcher.ElementMatchers.isBridge;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.utility.JavaModule;

/**
 * Java agent that installs Byte Buddy advice short-circuiting selected Project Zomboid methods
 * with the fast paths in {@link Fast}, but only when the game classes match {@link #PINS}.
 *
 * <p><b>Kill switch:</b> {@code -Dchad.animfast=off} or a file named {@code chad-animfast.off}
 * in {@code ~/Zomboid/} — the agent installs nothing. Single parts can be turned off with
 * {@code -Dchad.animfast.net=off} and {@code -Dchad.animfast.var=off}.
 */
public final class Agent {

    private Agent() {}

    // SHA-256 of the game class files the advice was built against
    static final String[][] PINS = {
            {"zombie/characters/ecs/ECSEntity.class", "ed5d9ff63a13cbf7fb5b21fd372ccddd217374cc09fab754992b9c4acdf61ae0"},
            {"zombie/characters/ecs/ECSComponent.class", "c67a50ba75c324b0da8c771929490f576e5aa442895c97636d71300dfd66dfb2"},
            {"zombie/iso/IsoObject.class", "78e9c2248c12bb8d230fa790c4b0cd11539ced3c4542f59901badc8b6297f0a4"},
            {"zombie/characters/IsoGameCharacter.class", "e4a9984940b144d976ff37331ed7dad4b1de7a017d34ad8bb47ff877f1ea3853"},
            {"zombie/characters/IsoZombie.class", "44a7d18f090b84eb59a68667945d8045a2b5cd31058e6374cfc4d869ac4bfa45"},
            {"zombie/characters/component/NetworkComponent.class", "1cd98f6cc942b5eb22bd88cbb46410ff0fc1434225e940d6866a6616a785ecdc"},
            {"zombie/characters/component/NetworkZombieComponent.class", "d1b1ae92912a2b1b64b9e40ad5879b7f41d1bb0261f169786e4422325a3eb895"},
            {"zombie/characters/component/StateMachineComponent.class", "758c33ecd0d2e87d234ba9430257f137fb15870602c98ade69ab293ef1cb3863"},
            {"zombie/characters/action/ActionContext.class", "38e082c0c7721c1b2bb2dfad75e675c97df52cb5f7eed56325e6558c9d2d2e39"},
            {"zombie/characters/action/ActionStateContainer.class", "4bcbea9e9c542e9cea770a2af2bd7f97a7b23c99991851848cd283275e20acd1"},
            {"zombie/characters/action/ActionState.class", "74731468b447eed090d507fb96dd11d9711362bf1276ebbc3766168e9ac4852b"},
            {"zombie/core/skinnedmodel/advancedanimation/AnimationVariableSource.class", "93c9f4625a32b891d700e517f6108078767dcb948ed35bd2f358e257e47a0336"},
    };

    /**
     * Holds the last outcome of premain: "not started", an "off: ..." reason, "armed (net X, var
     * Y)", or "not installed: " plus the exception.
     */
    static String status = "not started";

    /**
     * The property check ignores case, so "OFF" also disables the agent. Any Throwable from the
     * file lookup counts as "not switched off", so the agent goes on to the pin check.
     */
    public static boolean killSwitch() {
        if ("off".equalsIgnoreCase(System.getProperty("chad.animfast"))) {
            return true;
        }
        try {
            return new File(System.getProperty("user.home"), "Zomboid/chad-animfast.off").exists();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A part is on unless its property equals "off" in any case. An absent property or any other
     * value leaves it on; for example -Dchad.animfast.var=Off disables only the variable advice.
     */
    static boolean on(String part) {
        return !"off".equalsIgnoreCase(System.getProperty("chad.animfast." + part));
    }

    /**
     * Hashes the class file that the system class loader finds on the classpath, not the loaded
     * class. "missing" and "error ..." can never equal a 64-character hex pin, so they always
     * count as mismatches.
     */
    static String sha256(String resource) {
        try (InputStream is = ClassLoader.getSystemResourceAsStream(resource)) {
            if (is == null) {
                return "missing";
            }
            byte[] d = MessageDigest.getInstance("SHA-256").digest(is.readAllBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Formatter treats a negative byte as unsigned for %x, so the byte 0xAB becomes
                // "ab" and each byte always yields exactly two lowercase digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "error " + t;
        }
    }

    /**
     * Checks every pin instead of stopping at the first difference, so the log names all differing
     * files together with their actual digests.
     */
    static List<String> pinMismatches() {
        List<String> bad = new ArrayList<>();
        for (String[] pin : PINS) {
            String actual = sha256(pin[0]);
            if (!actual.equals(pin[1])) {
                bad.add(pin[0] + " (" + actual + ")");
            }
        }
        return bad;
    }

    /**
     * The order matters: the kill switch is checked before any class file is read, and no
     * transformer is registered unless every pin matches.
     */
    public static void premain(String args, Instrumentation inst) {
        if (killSwitch()) {
            status = "off: kill switch";
            System.out.println("[ChadAnimFast] off: kill switch (-Dchad.animfast=off or "
                    + "~/Zomboid/chad-animfast.off); nothing installed");
            return;
        }
        List<String> mismatch = pinMismatches();
        if (!mismatch.isEmpty()) {
            status = "off: class bytes differ " + mismatch;
            System.out.println("[ChadAnimFast] off: game classes are not the pinned 42.21/pzopt "
                    + "build: " + mismatch + "; nothing installed");
            return;
        }
        // Both flags are read once here; the transformer lambdas capture these values, so changing
        // the properties later has no effect.
        boolean net = on("net");
        boolean var = on("var");
        try {
            // Retransformation lets already loaded classes be rewritten, and the JVM forbids
            // adding fields or methods when it does so. disableClassFormatChanges keeps Byte Buddy
            // within that limit, so the advice is inlined into existing method bodies only.
            AgentBuilder b = new AgentBuilder.Default()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .disableClassFormatChanges()
                    .with(new AgentBuilder.Listener.Adapter() {
                        // The loaded flag is true when the type was rewritten through
                        // retransformation rather than at its first load.
                        @Override
                        public void onTransformation(TypeDescription td, ClassLoader cl,
                                JavaModule mod, boolean loaded, DynamicType dt) {
                            System.out.println("[ChadAnimFast] Advice applied to " + td.getName()
                                    + " (already loaded: " + loaded + ")");
                        }

                        // A failure is only logged; it does not undo other transformations or
                        // change status.
                        @Override
                        public void onError(String typeName, ClassLoader cl, JavaModule mod,
                                boolean loaded, Throwable throwable) {
                            System.out.println("[ChadAnimFast] Advice NOT applied to " + typeName
                                    + ": " + throwable);
                        }
                    });
            // Only the zero-argument isRemote overload is matched, because IsRemoteAdvice binds no
            // arguments.
            if (net) {
                b = b.type(named("zombie.characters.IsoGameCharacter"))
                        .transform((bb, td, cl, mod, pd) -> bb.visit(Advice
                                .to(IsRemoteAdvice.class)
                                .on(named("isRemote").and(takesArguments(0)))));
            }
            // Both IsoZombie advices go through one transform so that, with both parts on, each
            // visitor is applied to the same builder.
            if (net || var) {
                b = b.type(named("zombie.characters.IsoZombie"))
                        .transform((bb, td, cl, mod, pd) -> {
                            if (net) {
                                // The return-type and not-bridge checks select the covariant
                                // method returning NetworkZombieAI rather than the
                                // compiler-generated bridge with the wider return type.
                                bb = bb.visit(Advice.to(ZombieNetAiAdvice.class)
                                        .on(named("getNetworkCharacterAI")
                                                .and(takesArguments(0))
                                                .and(not(isBridge()))
                                                .and(returns(named("zombie.characters"
                                                        + ".NetworkZombieAI")))));
                            }
                            if (var) {
                                // Matches only the getVariable overload whose single parameter is
                                // an AnimationVariableHandle, the argument ZombieVarAdvice passes
                                // to Fast.zombieVar.
                                bb = bb.visit(Advice.to(ZombieVarAdvice.class)
                                        .on(named("getVariable").and(takesArguments(1))
                                                .and(takesArgument(0, named("zombie.core"
                                                        + ".skinnedmodel.advancedanimation"
                                                        + ".AnimationVariableHandle")))));
                            }
                            return bb;
                        });
            }
            // Registers the transformer and retransforms matching classes that are already loaded.
            // Any Throwable from building or installing falls to the catch below, so status is set
            // to "armed" only after this returns.
            b.installOn(inst);
            status = "armed (net " + net + ", var " + var + ")";
            System.out.println("[ChadAnimFast] " + status + "; pinned classes match");
        } catch (Throwable t) {
            // Records the failure instead of rethrowing it.
            status = "not installed: " + t;
            System.out.println("[ChadAnimFast] not installed: " + t);
        }
    }

    // The enter methods return null (or 0) to let the original body run; any other value skips it
    // and the exit method turns that value into the return value, mapping Fast.NONE to null.

    public static final class EcsAdvice {
        private EcsAdvice() {}

        /**
         * A non-null return skips the original body. If Fast throws, suppress swallows the
         * exception and the enter value stays null, so the original method runs.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@Advice.This Object self, @Advice.Argument(0) Class<?> key) {
            return Fast.ecs(self, key);
        }

        /**
         * Runs whether or not the body was skipped. A null fast means the original ran, and ret
         * already holds its result. NONE lets the enter method request a real null result without
         * that null meaning "run the original". DYNAMIC typing allows the Object value to be cast
         * to the method's declared return type.
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.Enter Object fast,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret) {
            if (fast != null) {
                ret = fast == Fast.NONE ? null : fast;
            }
        }
    }

    public static final class IsRemoteAdvice {
        private IsRemoteAdvice() {}

        /**
         * Uses int codes because a boolean cannot carry three states: 0 runs the original, 1
         * answers false, 2 answers true.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static int enter(@Advice.This Object self) {
            return Fast.isRemote(self);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter int code, @Advice.Return(readOnly = false) boolean ret) {
            if (code != 0) {
                ret = code == 2;
            }
        }
    }

    /**
     * Same three-state protocol as IsRemoteAdvice, delegating to Fast.isLocal instead.
     */
    public static final class IsLocalAdvice {
        private IsLocalAdvice() {}

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static int enter(@Advice.This Object self) {
            return Fast.isLocal(self);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter int code, @Advice.Return(readOnly = false) boolean ret) {
            if (code != 0) {
                ret = code == 2;
            }
        }
    }

    /**
     * Same null/NONE protocol as EcsAdvice, with Fast.netAi supplying the network AI.
     */
    public static final class NetAiAdvice {
        private NetAiAdvice() {}

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@Advice.This Object self) {
            return Fast.netAi(self);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter Object fast,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret) {
            if (fast != null) {
                ret = fast == Fast.NONE ? null : fast;
            }
        }
    }

    /**
     * Same null/NONE protocol, with Fast.zombieNetAi answering only from a zombie network
     * component.
     */
    public static final class ZombieNetAiAdvice {
        private ZombieNetAiAdvice() {}

        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@Advice.This Object self) {
            return Fast.zombieNetAi(self);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter Object fast,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret) {
            if (fast != null) {
                ret = fast == Fast.NONE ? null : fast;
            }
        }
    }

    public static final class ZombieVarAdvice {
        private ZombieVarAdvice() {}

        /**
         * The field is read from the instance before Fast is called. The zombie class has to
         * declare a field of that name for this advice to bind; otherwise the transformation fails
         * and is reported through onError.
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
        public static Object enter(@Advice.This Object self,
                @Advice.FieldValue("pzoptStateMachineComponent") Object stateMachine,
                @Advice.Argument(0) Object handle) {
            return Fast.zombieVar(self, stateMachine, handle);
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter Object fast,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object ret) {
            // A null fast means Fast.zombieVar declined the lookup and the original getVariable
            // result stands.
            if (fast != null) {
                ret = fast == Fast.NONE ? null : fast;
            }
        }
    }
}
