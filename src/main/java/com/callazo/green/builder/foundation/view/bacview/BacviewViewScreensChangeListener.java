package com.callazo.green.builder.foundation.view.bacview;

/**
 * This is an interface to be implemented by listeners of certain BacviewView events.
 */
public interface BacviewViewScreensChangeListener {
	/**
     * This is called when the screens of a BacviewView have changed.
     * @param view The BacviewView which has been changed.
     */
    public void screensChanged(BacviewView view);
}
