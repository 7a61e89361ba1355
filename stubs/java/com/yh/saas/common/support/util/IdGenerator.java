/* Stand-in for the maker's IdGenerator (not available here): unique, increasing ids as text. */
package com.yh.saas.common.support.util;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {

    private static final AtomicLong LAST_ID = new AtomicLong();

    private IdGenerator() {
    }

    public static String generateLongIncrId() {
        return String.valueOf(LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000)));
    }

}
