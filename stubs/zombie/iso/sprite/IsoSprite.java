// Stand-in for the game's class: only the members the chad agents use.
package zombie.iso.sprite;

import org.joml.Vector3f;

import zombie.core.properties.PropertyContainer;

public class IsoSprite {
    public boolean forceAmbient, solidfloor, canBeRemoved, attachedFloor, cutW, cutN, solid, solidTrans,
            invisible, alwaysDraw, forceRender, moveWithWind, isBush, treatAsWallOrder;
    private boolean hideForWaterRender;
    public int id, tileSheetIndex, firerequirement, windType, depthFlags;
    public short soffX, soffY;
    public byte renderLayer;
    public String name, burntTile, tilesetName, parentObjectName, tileType, fasciaEdge;

    public IsoSpriteGrid spriteGrid;
    public IsoSprite snowSprite;
    public Vector3f curtainOffset;
    private final PropertyContainer properties = new PropertyContainer();

    public String getParentObjectName() {
        return parentObjectName;
    }

    public String getType() {
        return tileType;
    }

    public String getFasciaEdge() {
        return fasciaEdge;
    }

    public IsoSpriteGrid getSpriteGrid() {
        return spriteGrid;
    }

    public IsoSprite getSnowSprite() {
        return snowSprite;
    }

    public Vector3f getCurtainOffset() {
        return curtainOffset;
    }

    public PropertyContainer getProperties() {
        return properties;
    }
}
