// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import gnu.trove.map.hash.TShortShortHashMap;
import gnu.trove.procedure.TShortShortProcedure;
import zombie.core.TilePropertyAliasMap;
import zombie.iso.IsoDirections;

/**
 * A sprite's properties: property id -> value index in the alias map, plus 128 flag bits.
 * Call CreateKeySet() after the puts.
 */
public class PropertyContainer {
    private long spriteFlags1;
    private long spriteFlags2;
    private byte surface;
    private short stackReplaceTileOffset;
    private byte itemHeight;
    private IsoDirections slopedSurfaceDirection;
    private byte slopedSurfaceHeightMin;
    private byte slopedSurfaceHeightMax;

    private final TShortShortHashMap values = new TShortShortHashMap();
    private short[] keyArray = new short[0];

    public void put(short id, short value) {
        values.put(id, value);
    }

    public void CreateKeySet() {
        keyArray = values.keys();
    }

    public short[] keys() {
        return keyArray.clone();
    }

    public short get(short id) {
        return values.get(id);
    }

    /** The value of a named property, or null when unset. */
    public String get(String name) {
        TilePropertyAliasMap map = TilePropertyAliasMap.instance;
        int id = map.getIDFromPropertyName(name);
        if (id < 0 || !values.containsKey((short) id)) return null;
        return map.properties.get(id).possibleValues.get(values.get((short) id));
    }

    public Collection<String> getPropertyNames() {
        List<String> names = new ArrayList<>();
        for (short id : keyArray) {
            names.add(TilePropertyAliasMap.instance.properties.get(id).propertyName);
        }
        return names;
    }

    /** The numbers (0..127) of the set flag bits. */
    public List<Integer> getFlagsList() {
        List<Integer> flags = new ArrayList<>();
        for (int i = 0; i < 128; i++) {
            if (((i < 64 ? spriteFlags1 : spriteFlags2) >>> (i & 63) & 1) != 0) flags.add(i);
        }
        return flags;
    }

    public void forEachEntry(TShortShortProcedure procedure) {
        values.forEachEntry(procedure);
    }
}
