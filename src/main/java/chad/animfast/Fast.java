package chad.animfast;

import java.util.HashMap;

import pzopt.Config;
import pzopt.Overrides;

import zombie.characters.IsoGameCharacter;
import zombie.characters.NetworkCharacterAI;
import zombie.characters.action.ActionContext;
import zombie.characters.component.NetworkComponent;
import zombie.characters.component.NetworkZombieComponent;
import zombie.characters.component.StateMachineComponent;
import zombie.characters.ecs.ECSComponent;
import zombie.characters.ecs.ECSEntity;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableHandle;
import zombie.core.skinnedmodel.advancedanimation.IAnimationVariableSlot;
import zombie.network.GameClient;
import zombie.network.GameServer;

/**
 * Fast-path implementations called from the advice in {@link Agent}.
 *
 * <p>Each method either answers the query itself or returns null/0, in which case the original
 * method runs.
 */
public final class Fast {

    private Fast() {}

    /** Sentinel: "no such component/AI attached" — distinct from the null "not recognized" miss. */
    public static final Object NONE = new Object();

    /**
     * Diagnostic mutation selector ({@code -Dchad.animfast.mutant=N}): 0 is the normal behaviour,
     * 1 to 5 each alter one fast path.
     */
    static final int MUTANT = Integer.getInteger("chad.animfast.mutant", 0);

    /**
     * Answers only for keys whose superclass is ECSComponent or one level below. For example, with
     * C extends B extends ECSComponent, a lookup for C reads the entry stored under B. Deeper or
     * unrelated keys return null and fall back to the original.
     */
    public static Object ecs(Object self, Class<?> key) {
        if (key == null) {
            return null;
        }
        Class<?> decl = key.getSuperclass();
        Class<?> k;
        if (decl == ECSComponent.class) {
            k = key;
        } else if (decl != null && decl.getSuperclass() == ECSComponent.class) {
            // components one level further down are stored under their parent class
            k = (Fast.MUTANT == 1) ? key : decl;
        } else {
            return null; // not a direct or second-level ECSComponent subclass — let the original handle it
        }
        HashMap<?, ?> m = ((ECSEntity) self).getECSComponentMap();
        if (m == null) {
            return null;
        }
        Object c = m.get(k);
        // A stored component that is not an instance of the requested key counts as absent (NONE),
        // not as a miss.
        return (c != null && key.isInstance(c)) ? c : NONE;
    }

    /** The entity's NetworkComponent, or null when there is no map or no network component. */
    private static NetworkComponent net(Object self) {
        HashMap<?, ?> m = ((ECSEntity) self).getECSComponentMap();
        if (m == null) {
            return null;
        }
        Object c = m.get(NetworkComponent.class);
        return (c instanceof NetworkComponent) ? (NetworkComponent) c : null;
    }

    /**
     * Without a component map, every fast path hands the call back to the original.
     */
    private static boolean hasMap(Object self) {
        return ((ECSEntity) self).getECSComponentMap() != null;
    }

    /** 0: let the original run, 1: false, 2: true. */
    public static int isRemote(Object self) {
        if (!hasMap(self)) {
            return 0;
        }
        NetworkComponent c = net(self);
        // An entity with no network component is reported as not remote.
        boolean remote = c != null && c.isRemote();
        if (Fast.MUTANT == 2) {
            remote = c == null || c.isRemote();
        }
        return remote ? 2 : 1;
    }

    /** 0: let the original run, 1: false, 2: true. */
    public static int isLocal(Object self) {
        // Outside client and server mode the original decides.
        if (!GameClient.client && !GameServer.server) {
            return 0;
        }
        if (!hasMap(self)) {
            return 0;
        }
        NetworkComponent c = net(self);
        // An entity with no network component is reported as local.
        boolean local = c == null || c.isLocal();
        if (Fast.MUTANT == 3) {
            local = c == null || (!c.isRemote() && GameClient.client);
        }
        return local ? 2 : 1;
    }

    public static Object netAi(Object self) {
        if (!hasMap(self)) {
            return null;
        }
        NetworkComponent c = net(self);
        // NONE covers both a missing component and a component without an AI.
        NetworkCharacterAI ai = (c == null) ? null : c.getNetworkAI();
        return (ai != null) ? ai : NONE;
    }

    public static Object zombieNetAi(Object self) {
        if (!hasMap(self)) {
            return null;
        }
        NetworkComponent c = net(self);
        // The Object casts keep instanceof legal whatever the declared relation between the two
        // component types. Only a zombie network component supplies the AI here.
        Object ai = ((Object) c instanceof NetworkZombieComponent)
                ? ((NetworkZombieComponent) (Object) c).getNetworkAI() : null;
        if (Fast.MUTANT == 4 && c != null && !((Object) c instanceof NetworkZombieComponent)) {
            ai = c.getNetworkAI();
        }
        return (ai != null) ? ai : NONE;
    }

    /** Looks the variable up in the action context first, then in the character's game variables. */
    public static Object zombieVar(Object self, Object stateMachine, Object handleArg) {
        // If the field is unset or the overrides are off, null lets the original lookup run.
        if (stateMachine != null && Overrides.enabled() && Config.ECS_LOOKUP_FAST) {
            AnimationVariableHandle handle = (AnimationVariableHandle) handleArg;
            ActionContext ctx = ((StateMachineComponent) stateMachine).getActionContext();
            // A context variable shadows a game variable of the same handle, so the context is
            // asked first.
            if (ctx != null && Fast.MUTANT != 5) {
                IAnimationVariableSlot fromContext = ctx.getVariable(handle);
                if (fromContext != null) {
                    return fromContext;
                }
            }
            IAnimationVariableSlot slot = ((IsoGameCharacter) self).getGameVariablesInternal().getVariable(handle);
            // NONE when neither source holds the variable, so the original lookup is skipped.
            return (slot != null) ? slot : NONE;
        }
        return null;
    }
}
