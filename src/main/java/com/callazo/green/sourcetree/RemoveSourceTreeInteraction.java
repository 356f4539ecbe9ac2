/*
 * Callback with one method, which receives an error message as text.
 */
package com.callazo.green.sourcetree;

public interface RemoveSourceTreeInteraction {
    void reportError(String error);
}
