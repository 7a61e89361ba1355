/* Stand-in for the maker's StringUtils (not available here). */
package com.yh.saas.common.support.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return null == text || text.length() == 0;
    }

    /** "purchase_order" gives "purchaseOrder". */
    public static String underlineToCamel(String text) {
        StringBuilder camel = new StringBuilder();
        boolean upper = false;
        for (char c : text.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                camel.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return camel.toString();
    }

}
