/*
 * Reuses LongDash's stroke and name unchanged and registers them under key "6".
 */
package com.callazo.green.common.foundation.graphics.patterns;

public class LongDash2 extends LongDash{
    public static String key = "6";

    @Override public String getKey() {
        return key;
    }

}
