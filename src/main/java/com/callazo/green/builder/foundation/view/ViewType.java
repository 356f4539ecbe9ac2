package com.callazo.green.builder.foundation.view;

/**
 * The kinds of views View Builder works with.
 */
public enum ViewType {
    /**
     * Names only; ViewLibrarian works with view classes, not these constants.
     */
    graphic,
    expressArea,
    bacView1,
    bacView2,
    equipmentTouch,
    systemTouch,
    customTouch,
    equipmentTouchPlus,
    systemTouchPlus,
    ;
}
