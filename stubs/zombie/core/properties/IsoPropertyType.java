// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.properties;

public enum IsoPropertyType {
    ENTITY_SCRIPT_NAME("EntityScriptName");

    private final String name;

    IsoPropertyType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The known spelling of a property name (any case), else the name itself. */
    public static String lookupOrDefaultStr(String name) {
        for (IsoPropertyType t : values()) {
            if (t.name.equalsIgnoreCase(name)) return t.name;
        }
        return name;
    }
}
