/*
 * Part of the Firebase Realtime Database stand-in (com.google.firebase.database): turns the values
 * passed to setValue into the tree's plain values and plain values back into the callers' classes.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Failures surface as IllegalArgumentException in this stub, while Firebase throws
 * DatabaseException.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    /** A key-sorted unmodifiable Map, String, Long, Double, Boolean, or null (also for empty maps). */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Enums are stored through toString() and Characters as strings, while Firebase stores an
        // enum's name() and rejects Characters.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean integral = value instanceof Integer || value instanceof Long
                    || value instanceof Short || value instanceof Byte;
            if (integral || (d == Math.rint(d) && Math.abs(d) < 9.0e18)) return ((Number) value).longValue();
            return d;
        }
        TreeMap<String, Object> children = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putPlain(children, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : boxed(value);
            for (int i = 0; i < items.length; i++) putPlain(children, String.valueOf(i), items[i]);
        } else {
            // A bean with no readable properties becomes null and so removes the value, where
            // Firebase throws for a class with no properties to serialize.
            beanToPlain(value, children);
        }
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class) return (T) value;
        if (type == String.class) {
            if (value instanceof Map) throw new IllegalArgumentException("Can't convert a map to String");
            // Any non-map value, such as a Long, becomes its toString() here; Firebase throws when
            // converting a number to String.
            return (T) value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) return (T) value;
            throw new IllegalArgumentException("Can't convert " + value + " to boolean");
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) return (T) number(value, type);
        if (type.isEnum()) return (T) Enum.valueOf(type.asSubclass(Enum.class), value.toString());
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        Map<?, ?> map = (Map<?, ?>) value;
        if (type.isAssignableFrom(HashMap.class)) return (T) new HashMap<>(map);
        if (type.isAssignableFrom(ArrayList.class)) return (T) new ArrayList<>(map.values());
        return beanFromPlain(map, type);
    }

    private static void putPlain(Map<String, Object> children, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) children.put(key, plain);
    }

    private static Object[] boxed(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) items[i] = Array.get(array, i);
        return items;
    }

    /** Public fields, then getters (getX/isX) that do not repeat a field. */
    private static void beanToPlain(Object bean, Map<String, Object> children) {
        List<String> fieldNames = new ArrayList<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                if (!isProperty(field.getModifiers())) continue;
                fieldNames.add(field.getName());
                putPlain(children, keyOf(field.getAnnotation(PropertyName.class), field.getName()), field.get(bean));
            }
            for (Method method : bean.getClass().getMethods()) {
                String name = getterProperty(method);
                if (name == null || fieldNames.contains(name) || fieldNames.contains(method.getName())) continue;
                putPlain(children, keyOf(method.getAnnotation(PropertyName.class), name), method.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't read " + bean.getClass().getName(), e);
        }
    }

    private static <T> T beanFromPlain(Map<?, ?> map, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Field field = findField(type, key);
                if (field != null) {
                    field.set(bean, fromPlain(e.getValue(), field.getType()));
                    continue;
                }
                Method setter = findSetter(type, key);
                if (setter != null) setter.invoke(bean, fromPlain(e.getValue(), setter.getParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + type.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String key) {
        for (Field field : type.getFields()) {
            if (isProperty(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && key.equals(keyOf(field.getAnnotation(PropertyName.class), field.getName()))) {
                return field;
            }
        }
        return null;
    }

    private static Method findSetter(Class<?> type, String key) {
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 1
                    || !name.startsWith("set") || name.length() < 4) continue;
            if (key.equals(keyOf(method.getAnnotation(PropertyName.class), decapitalize(name.substring(3))))) {
                return method;
            }
        }
        return null;
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) return null;
        if (name.startsWith("get") && name.length() > 3) return decapitalize(name.substring(3));
        Class<?> r = method.getReturnType();
        if (name.startsWith("is") && name.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static boolean isProperty(int modifiers) {
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    private static String keyOf(PropertyName annotation, String name) {
        return annotation != null ? annotation.value() : name;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Object number(Object value, Class<?> type) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Can't convert " + value + " to " + type.getName());
        Number n = (Number) value;
        // Longs or Doubles outside int range wrap or truncate silently here, while Firebase throws
        // for values outside the 32-bit range.
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return n;
    }
}
