// Stand-in for the game's class: only the members the chad agents use.
package zombie.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zombie.core.properties.IsoPropertyType;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.GameEntityScript;

/** Tile property names and their possible values; a property's id is its index. */
public class TilePropertyAliasMap {
    public static TilePropertyAliasMap instance = new TilePropertyAliasMap();

    public final ArrayList<TileProperty> properties = new ArrayList<>();
    public final Map<String, Integer> propertyToId = new HashMap<>();

    public static class TileProperty {
        public String propertyName;
        public final ArrayList<String> possibleValues = new ArrayList<>();
    }

    /** Rebuilds the tables from the property values (by name) plus the entity-script names. */
    public void Generate(HashMap<String, ArrayList<String>> values) {
        properties.clear();
        propertyToId.clear();
        for (Map.Entry<String, ArrayList<String>> e : new TreeMap<>(values).entrySet()) {
            add(e.getKey(), e.getValue());
        }
        List<String> entities = new ArrayList<>();
        for (GameEntityScript s : ScriptManager.instance.getAllGameEntities()) {
            entities.add(s.getName());
        }
        add(IsoPropertyType.ENTITY_SCRIPT_NAME.getName(), entities);
    }

    private void add(String name, List<String> values) {
        TileProperty p = new TileProperty();
        p.propertyName = name;
        p.possibleValues.addAll(values);
        propertyToId.put(name, properties.size());
        properties.add(p);
    }

    public int getIDFromPropertyName(String name) {
        return propertyToId.getOrDefault(name, -1);
    }
}
