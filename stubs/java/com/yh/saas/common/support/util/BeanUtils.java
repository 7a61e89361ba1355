/* Stand-in for the maker's BeanUtils (not available here): copies same-named properties into a new instance. */
package com.yh.saas.common.support.util;

public class BeanUtils {

    private BeanUtils() {
    }

    public static <T> T map(Object source, Class<T> targetClass) {
        T target = org.springframework.beans.BeanUtils.instantiateClass(targetClass);
        org.springframework.beans.BeanUtils.copyProperties(source, target);
        return target;
    }

}
