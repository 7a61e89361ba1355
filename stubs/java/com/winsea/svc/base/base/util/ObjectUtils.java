/* Stand-in for the maker's ObjectUtils (not available here): reads and writes a field by name; throws when the object has no such field. */
package com.winsea.svc.base.base.util;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static Object getFieldValue(Object object, String fieldName) {
        return ReflectionUtils.getField(findField(object, fieldName), object);
    }

    public static void setFieldValue(Object object, String fieldName, Object value) {
        ReflectionUtils.setField(findField(object, fieldName), object, value);
    }

    private static Field findField(Object object, String fieldName) {
        Field field = ReflectionUtils.findField(object.getClass(), fieldName);
        if (null == field) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
        }
        ReflectionUtils.makeAccessible(field);
        return field;
    }

}
