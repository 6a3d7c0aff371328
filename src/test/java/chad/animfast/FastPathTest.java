/*
 * Checks the animfast agent's advice on IsoGameCharacter and IsoZombie, which answers isRemote,
 * getNetworkCharacterAI and getVariable from a fast path and falls back to the method's own body
 * when the fast path cannot answer or throws. A single @BeforeAll arms the agent in this JVM and
 * keeps its console output in armLog. The in-JVM tests then drive a Z zombie whose two component
 * maps let each answer be traced to either the fast path or the stock body. Part switches and
 * mutant properties are read once per JVM, so those cases fork this class's main, which arms, runs
 * fixed probes and prints one "probe" line for the tests to match.
 */
package chad.animfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pzopt.Config;
import zombie.characters.IsoZombie;
import zombie.characters.NetworkZombieAI;
import zombie.characters.action.ActionContext;
import zombie.characters.component.NetworkComponent;
import zombie.characters.component.NetworkZombieComponent;
import zombie.characters.component.StateMachineComponent;
import zombie.characters.ecs.ECSComponent;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableHandle;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableSource;
import zombie.core.skinnedmodel.advancedanimation.IAnimationVariableSlot;

/**
 * The jobs behind the pins: the pins are set to the stand-in's digests, then premain arms the agent
 * on this JVM. Part switches and mutants are read once per JVM, so those run in a fresh JVM each.
 */
class FastPathTest {
    /**
     * Console output of the one arming in this JVM; armsBothPartsOnPinnedClasses reads it, and
     * every other in-JVM test relies on the agent that arming installed.
     */
    static String armLog;

    /**
     * A zombie whose component map, which the fast paths read, is not the field the stand-in's stock
     * bodies read; it records who last asked for its game variables.
     */
    static class Z extends IsoZombie {
        /**
         * Returned by getECSComponentMap, so the fast paths see this map while the inherited
         * componentMap holds what the stock bodies see; setting it to null makes the fast paths
         * give way to the stock body.
         */
        HashMap<Class<?>, ECSComponent> map = new HashMap<>();
        /**
         * Class name of whoever last called getGameVariablesInternal: IsoZombie when the stock
         * getVariable body ran, Fast when the fast path did.
         */
        String asker;

        @Override
        public HashMap<Class<?>, ECSComponent> getECSComponentMap() {
            return map;
        }

        @Override
        public AnimationVariableSource getGameVariablesInternal() {
            // Frame 0 of the walk is this method itself, so skip(1) lands on its caller.
            asker = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get().getClassName();
            return super.getGameVariablesInternal();
        }
    }

    /**
     * Sets remote and a fresh NetworkZombieAI on the given component and returns the same object,
     * so a component of either class can be built and put into a map in one expression.
     */
    static NetworkComponent net(NetworkComponent c, boolean remote) {
        c.remote = remote;
        c.networkAI = new NetworkZombieAI();
        return c;
    }

    @BeforeAll
    static void armHere() throws Exception {
        armLog = arm();
    }

    /**
     * Returns what premain printed; main calls this too, so each forked JVM arms the same way as
     * this one.
     */
    static String arm() throws Exception {
        // A fresh user.home, so a kill-switch file in the real user's home cannot turn the agent
        // off.
        Path home = Files.createTempDirectory("animfast"); // no kill-switch file of the real user's
        home.toFile().deleteOnExit();
        System.setProperty("user.home", home.toString());
        // Each pin's expected digest is set to the digest of its own first entry, so the pin check
        // passes on the classes present here.
        for (String[] pin : Agent.PINS) pin[1] = Agent.sha256(pin[0]);
        // Loading IsoZombie before premain forces the advice through retransformation, which the
        // log then reports as "already loaded: true".
        new IsoZombie(); // loaded before: retransformed
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Agent.premain(null, ByteBuddyAgent.install());
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void armsBothPartsOnPinnedClasses() {
        assertTrue(armLog.contains("[ChadAnimFast] armed (net true, var true); pinned classes match"), armLog);
        assertTrue(armLog.contains("Advice applied to zombie.characters.IsoGameCharacter (already loaded: true)"), armLog);
        assertTrue(armLog.contains("Advice applied to zombie.characters.IsoZombie (already loaded: true)"), armLog);
        assertFalse(armLog.contains("NOT applied"), armLog);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try { // a zombie class without the field pzoptStateMachineComponent: its transform fails
            // Loaded child-first, so this new class, not the zombie class already loaded, is what
            // the agent sees under that name; its output is captured for the NOT applied line.
            new ByteBuddy().subclass(Object.class).name("zombie.characters.IsoZombie")
                    .defineMethod("getVariable", Object.class, Visibility.PUBLIC).withParameters(AnimationVariableHandle.class)
                    .intercept(FixedValue.nullValue()).make()
                    .load(getClass().getClassLoader(), ClassLoadingStrategy.Default.CHILD_FIRST);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("[ChadAnimFast] Advice NOT applied to zombie.characters.IsoZombie: "), buf.toString());
    }

    @Test
    void isRemoteFromTheNetworkComponent() {
        Z z = new Z();
        // The remote component sits only in the inherited map, so a true answer here would mean
        // the stock body ran.
        z.componentMap.put(NetworkComponent.class, net(new NetworkComponent(), true));
        assertFalse(z.isRemote()); // no component in the map: false, stock body skipped
        z.map.put(NetworkComponent.class, net(new NetworkComponent(), true));
        assertTrue(z.isRemote());
        z.map.put(NetworkComponent.class, net(new NetworkComponent(), false));
        assertFalse(z.isRemote());
        z.map = null;
        assertTrue(z.isRemote()); // no map: the stock body answers from its field
    }

    @Test
    void zombieNetworkAiFromTheZombieComponent() {
        Z z = new Z();
        z.componentMap.put(NetworkComponent.class, net(new NetworkZombieComponent(), false));
        assertNull(z.getNetworkCharacterAI()); // none: null, stock body skipped
        NetworkComponent c = net(new NetworkZombieComponent(), false);
        z.map.put(NetworkComponent.class, c);
        assertSame(c.networkAI, z.getNetworkCharacterAI());
        // net() gave this plain component an AI too, yet the fast path must return null, because
        // only a NetworkZombieComponent counts.
        z.map.put(NetworkComponent.class, net(new NetworkComponent(), false));
        assertNull(z.getNetworkCharacterAI()); // a plain network component has no zombie AI
        z.map = null;
        // With no map the stock body answers from componentMap, which still holds the zombie
        // component put there first.
        assertSame(((NetworkComponent) z.componentMap.get(NetworkComponent.class)).networkAI, z.getNetworkCharacterAI());
    }

    @Test
    void zombieVariableFromContextThenGameVariables() {
        Z z = new Z();
        AnimationVariableHandle h = new AnimationVariableHandle();
        IAnimationVariableSlot ctxSlot = new IAnimationVariableSlot() {}, gameSlot = new IAnimationVariableSlot() {};
        assertNull(z.getVariable(h));
        assertEquals(IsoZombie.class.getName(), z.asker); // field null: stock body
        z.pzoptStateMachineComponent = new StateMachineComponent();
        assertNull(z.getVariable(h));
        assertEquals(Fast.class.getName(), z.asker); // neither has it: null, stock body skipped
        // From here the fast path looks in the action context first and then in the game
        // variables, so a slot only in the game variables is still found.
        z.gameVariables.variables.put(h, gameSlot);
        assertSame(gameSlot, z.getVariable(h));
        // Once the action context holds the handle too, its slot wins over the game variables'
        // slot.
        z.pzoptStateMachineComponent.actionContext.variables.put(h, ctxSlot);
        assertSame(ctxSlot, z.getVariable(h));
        // With no action context the fast path falls back to the game variables rather than to
        // null.
        z.pzoptStateMachineComponent.actionContext = null;
        assertSame(gameSlot, z.getVariable(h));
        // Config is static and shared by every test in this JVM, hence the restore in finally;
        // with the switch off the stock body answers and asks for the game variables itself.
        Config.ECS_LOOKUP_FAST = false;
        try {
            assertSame(gameSlot, z.getVariable(h));
            assertEquals(IsoZombie.class.getName(), z.asker);
        } finally {
            Config.ECS_LOOKUP_FAST = true;
        }
    }

    @Test
    void exceptionInFastPathRunsStockBody() {
        Z z = new Z();
        z.componentMap.put(NetworkComponent.class, net(new NetworkZombieComponent(), true));
        // A map whose get throws makes each network fast path fail, so the stock bodies must
        // answer from componentMap: remote true and the zombie component's AI.
        z.map = new HashMap<>() {
            @Override
            public ECSComponent get(Object key) {
                throw new IllegalStateException("broken map");
            }
        };
        assertTrue(z.isRemote());
        assertSame(((NetworkComponent) z.componentMap.get(NetworkComponent.class)).networkAI, z.getNetworkCharacterAI());
        AnimationVariableHandle h = new AnimationVariableHandle();
        IAnimationVariableSlot slot = new IAnimationVariableSlot() {};
        // Only the first getActionContext call throws; the fast path fails on it, and the expected
        // slot shows getVariable still reaches the context's variables through the stock body.
        z.pzoptStateMachineComponent = new StateMachineComponent() {
            int calls;

            @Override
            public ActionContext getActionContext() {
                if (calls++ == 0) throw new IllegalStateException("first call");
                return super.getActionContext();
            }
        };
        z.pzoptStateMachineComponent.actionContext.variables.put(h, slot);
        assertSame(slot, z.getVariable(h));
    }

    /** Fresh JVM: arm, then print the probe answers (parts and mutants are read once per JVM). */
    public static void main(String[] args) throws Exception {
        System.out.println(arm());
        Z a = new Z(), b = new Z(); // a: a remote zombie component only the stock bodies see; b: a plain one only Fast sees
        a.componentMap.put(NetworkComponent.class, net(new NetworkZombieComponent(), true));
        b.map.put(NetworkComponent.class, net(new NetworkComponent(), false));
        AnimationVariableHandle h = new AnimationVariableHandle();
        // a holds the handle in both its action context and its game variables, so the probe's
        // fourth word shows which one getVariable prefers.
        a.pzoptStateMachineComponent = new StateMachineComponent();
        a.pzoptStateMachineComponent.actionContext.variables.put(h, new IAnimationVariableSlot() {});
        a.gameVariables.variables.put(h, new IAnimationVariableSlot() {});
        // b's call only sets asker, which the probe's last word reports.
        b.pzoptStateMachineComponent = new StateMachineComponent();
        b.getVariable(h);
        // The five words are a.isRemote, whether a has a network AI, whether b has one, which of
        // a's slots getVariable returned, and the simple class name in b.asker; fully armed this
        // prints false false false ctx Fast.
        System.out.println("probe " + a.isRemote() + " " + (a.getNetworkCharacterAI() != null) + " "
                + (b.getNetworkCharacterAI() != null) + " "
                + (a.getVariable(h) == a.gameVariables.variables.get(h) ? "game" : "ctx") + " "
                + b.asker.substring(b.asker.lastIndexOf('.') + 1));
    }

    /**
     * Runs main in a new JVM with the same java and class path plus one property;
     * jdk.attach.allowAttachSelf lets ByteBuddyAgent.install attach to its own process. Output is
     * read to the end before waitFor, and a nonzero exit fails with that output as the message.
     */
    static String fork(String option) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.attach.allowAttachSelf=true", option, "-cp", System.getProperty("java.class.path"),
                FastPathTest.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void partSwitchesLeaveTheirMethodsStock() throws Exception {
        // With net off the network methods keep their own bodies, so a's componentMap gives true
        // true and b's plain component, only in its map, is never seen; getVariable stays fast.
        String out = fork("-Dchad.animfast.net=off");
        assertTrue(out.contains("armed (net false, var true)") && out.contains("probe true true false ctx Fast"), out);
        assertFalse(out.contains("applied to zombie.characters.IsoGameCharacter"), out);
        // Upper-case OFF also switches the part off; getVariable then runs its own body, so asker
        // reads IsoZombie while the network answers stay fast.
        out = fork("-Dchad.animfast.var=OFF");
        assertTrue(out.contains("armed (net true, var false)") && out.contains("probe false false false ctx IsoZombie"), out);
    }

    @Test
    void mutantsChangeTheFastPaths() throws Exception {
        // Each mutant value changes one word of the fully armed false false false ctx Fast: 2
        // flips a.isRemote, 4 gives b's plain component an AI, and 5 makes getVariable prefer the
        // game variables.
        assertTrue(fork("-Dchad.animfast.mutant=2").contains("probe true false false ctx Fast"));
        assertTrue(fork("-Dchad.animfast.mutant=4").contains("probe false false true ctx Fast"));
        assertTrue(fork("-Dchad.animfast.mutant=5").contains("probe false false false game Fast"));
    }
}
