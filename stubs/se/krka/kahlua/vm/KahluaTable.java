// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.vm;

import java.util.HashMap;

public class KahluaTable {
    private final HashMap<Object, Object> map = new HashMap<>();

    public Object rawget(Object key) {
        return map.get(key);
    }

    public void rawset(Object key, Object value) {
        map.put(key, value);
    }
}
