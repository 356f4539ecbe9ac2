/*
 * Callbacks fired when a timeline's time, range or active state changes.
 */
package com.callazo.green.web.timemachine;

public interface TimelineListener {

    void timeChanged(Timeline timeline);
    void rangeChanged(Timeline timeline);
    void activeStateChanged(Timeline timeline);
}
