// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.converter;

public interface JavaToLuaConverter<T> {
    /** The Lua value for javaObject, or null to pass it through as it is. */
    Object fromJavaToLua(T javaObject);
}
