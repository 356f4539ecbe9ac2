package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;

public interface ControlInfoBuilder {
    ControlInfo build();
}
