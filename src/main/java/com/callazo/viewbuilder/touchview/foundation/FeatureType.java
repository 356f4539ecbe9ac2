/*
 * Names the two feature kinds, Standard and Extension.
 */
package com.callazo.viewbuilder.touchview.foundation;

public enum FeatureType {
    Standard,
    Extension
}
