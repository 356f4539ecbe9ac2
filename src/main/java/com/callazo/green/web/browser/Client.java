/*
 * Recognizes a browser family in a user-agent string and reports its version and touch support.
 */
package com.callazo.green.web.browser;

public interface Client {
    public boolean isMe(String userAgent);
    public String getVersion(String userAgent);

    boolean isTouchCapable();
}
