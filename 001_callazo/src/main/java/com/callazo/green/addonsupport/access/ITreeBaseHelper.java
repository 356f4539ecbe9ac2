package com.callazo.green.addonsupport.access;

/**
 * Helper operations shared by the system trees.
 */
public interface ITreeBaseHelper {
}
