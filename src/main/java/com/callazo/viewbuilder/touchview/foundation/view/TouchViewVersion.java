/*
 * Holds a version string that starts as the product build version and build description joined by
 * a space, and that callers can replace.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.common.CJProduct;

public class TouchViewVersion {
    private String version;

    public TouchViewVersion() {
        version = CJProduct.getBuildVersion() + " " + CJProduct.getBuildDescription();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
