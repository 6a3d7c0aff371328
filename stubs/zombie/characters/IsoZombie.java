// Stand-in for the game's class: only the members the chad agents use.
package zombie.characters;

import zombie.characters.action.ActionContext;
import zombie.characters.component.NetworkComponent;
import zombie.characters.component.NetworkZombieComponent;
import zombie.characters.component.StateMachineComponent;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableHandle;
import zombie.core.skinnedmodel.advancedanimation.IAnimationVariableSlot;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

public class IsoZombie extends IsoGameCharacter {
    public static int nearScans;
    public StateMachineComponent pzoptStateMachineComponent;
    public boolean remoteZombie;
    public Object target;
    public IsoGridSquare currentSquare;
    public BaseVehicle vehicle, nearVehicle;

    public NetworkZombieAI getNetworkCharacterAI() {
        return componentMap.get(NetworkComponent.class) instanceof NetworkZombieComponent c
                ? (NetworkZombieAI) c.getNetworkAI() : null;
    }

    /** The state machine's action context first, then the game variables. */
    public IAnimationVariableSlot getVariable(AnimationVariableHandle handle) {
        ActionContext ctx = pzoptStateMachineComponent == null ? null : pzoptStateMachineComponent.getActionContext();
        IAnimationVariableSlot slot = ctx == null ? null : ctx.getVariable(handle);
        return slot != null ? slot : getGameVariablesInternal().getVariable(handle);
    }

    public boolean isRemoteZombie() {
        return remoteZombie;
    }

    public Object getTarget() {
        return target;
    }

    public IsoGridSquare getCurrentSquare() {
        return currentSquare;
    }

    public BaseVehicle getVehicle() {
        return vehicle;
    }

    /** A sirening, or alarmed and never entered, vehicle in the chunks within 4 tiles; counts its calls. */
    public BaseVehicle getNearVehicle() {
        nearScans++;
        IsoChunkMap cm = IsoWorld.instance.currentCell.chunkMap[0];
        IsoChunk[] chunks = cm.getChunks();
        int n = IsoChunkMap.chunkGridWidth;
        for (int c = 0; c < chunks.length; c++) {
            int cx = cm.getWorldXMin() + c % n, cy = cm.getWorldYMin() + c / n;
            if (chunks[c] == null || Math.abs(cx * 8 + 4 - getX()) > 8 || Math.abs(cy * 8 + 4 - getY()) > 8) continue;
            for (BaseVehicle v : chunks[c].vehicles)
                if (v.getScript() != null && (v.isSirening() || v.isAlarmed() && !v.isPreviouslyEntered())) return v;
        }
        return null;
    }

    public void updateVehicleNear() {
        nearVehicle = getNearVehicle();
    }
}
