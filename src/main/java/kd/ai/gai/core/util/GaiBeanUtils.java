/*
 * Reads a bean's instance fields by reflection into an insertion-ordered map, walking from the
 * runtime class up to, but not including, Object.
 */
package kd.ai.gai.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Bean helpers.
 */
public class GaiBeanUtils {

    private GaiBeanUtils() {
    }

    /**
     * Turns a data bean into the fields of an index document: one entry per instance field (the
     * class's own first, then its superclasses'), keyed by the field name. Static, transient and
     * null-valued fields are left out.
     */
    public static Map<String, Object> processElement(Object element) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (element == null) {
            return fields;
        }
        // getDeclaredFields sees only one class's own fields, hence the walk up the superclass
        // chain.
        for (Class<?> type = element.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || fields.containsKey(field.getName())) {
                    continue;
                }
                try {
                    // Needed so that private fields can be read.
                    field.setAccessible(true);
                    Object value = field.get(element);
                    if (value != null) {
                        fields.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // The checked exception becomes a KDBizException that carries the field name.
                    throw new KDBizException("read field " + field.getName() + " failed: " + e.getMessage());
                }
            }
        }
        return fields;
    }
}
