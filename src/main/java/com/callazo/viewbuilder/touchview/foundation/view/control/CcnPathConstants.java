/*
 * Shared string constants naming the force value, force level and force status paths.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

public interface CcnPathConstants {
    String FORCE_VALUE = "force_value";
    String FORCE_LEVEL = "force_level";
    String FORCE_STATUS = "force_status";
}
