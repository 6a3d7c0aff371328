// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.converter;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Lua numbers are Doubles: Java numbers go to Double and back, other values pass through. */
public class KahluaConverterManager {
    private static final JavaToLuaConverter<Object> NULL_CONVERTER = o -> null;
    private final Map<Class<?>, JavaToLuaConverter<?>> javaToLua = new HashMap<>();
    /** Converter per exact runtime class, filled as values of that class are converted. */
    private final Map<Class<?>, JavaToLuaConverter<?>> javaCache = new ConcurrentHashMap<>();

    public KahluaConverterManager() {
        javaToLua.put(Number.class, (JavaToLuaConverter<Number>) Number::doubleValue);
    }

    /** The converter already resolved for exactly this class, or null. */
    private JavaToLuaConverter<?> getJavaCache(Class<?> c) {
        return javaCache.get(c);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object fromJavaToLua(Object o) {
        if (o == null) return null;
        JavaToLuaConverter cv = getJavaCache(o.getClass());
        if (cv == null) {
            for (Class<?> k = o.getClass(); k != null && cv == null; k = k.getSuperclass()) cv = javaToLua.get(k);
            javaCache.put(o.getClass(), cv = cv != null ? cv : NULL_CONVERTER);
        }
        Object v = cv.fromJavaToLua(o);
        return v == null ? o : v;
    }

    /** A Double becomes any Java number type, truncating as a Java cast does; null when o does not fit c. */
    @SuppressWarnings("unchecked")
    public <T> T fromLuaToJava(Object o, Class<T> c) {
        Class<?> box = MethodType.methodType(c).wrap().returnType();
        if (o == null || box.isInstance(o)) return (T) o;
        if (!(o instanceof Double d)) return null;
        if (box == Integer.class) return (T) (Integer) d.intValue();
        if (box == Long.class) return (T) (Long) d.longValue();
        if (box == Float.class) return (T) (Float) d.floatValue();
        if (box == Short.class) return (T) (Short) d.shortValue();
        if (box == Byte.class) return (T) (Byte) d.byteValue();
        if (box == Character.class) return (T) (Character) (char) d.intValue();
        return null;
    }
}
