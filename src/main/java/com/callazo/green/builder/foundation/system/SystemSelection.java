/*
 * Base selection with no value: getSelection returns null, and createPath defaults to the
 * selection, for subclasses to override.
 */
package com.callazo.green.builder.foundation.system;

public class SystemSelection {

    public interface ChangeObserver {
        void systemSelectionChange(SystemSelection systemSelection);
    }

    public String getSelection() {
        return null;
    }

    public String createPath() {
        return getSelection();
    }

}
