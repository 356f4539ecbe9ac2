/*
 * Instance wrapper around the static multiple-gateways feature flag check.
 */
package com.callazo.green.ccn.spring;

import com.callazo.green.common.Feature;

public class MultiCcnFeature {
    public boolean isSupported() {
        return Feature.CcnMultipleGateways.isSupported();
    }
}
