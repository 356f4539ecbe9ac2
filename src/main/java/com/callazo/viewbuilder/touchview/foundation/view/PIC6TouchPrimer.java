/*
 * Sets up an injected CustomTouchViewAdapter as a PIC6 touch view entirely inside the constructor,
 * then exposes that prepared adapter through getCustomTouch.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("PIC6TouchPrimer")
@Scope("prototype")
public class PIC6TouchPrimer implements CustomTouchPrimer {

    private CustomTouchViewAdapter customTouchViewAdapter;

    /**
     * Per-instance starting attributes that select BACnet paths; the other arguments are read by
     * TargetDeviceAttributes.
     */
    private TargetDeviceAttributes initialTargetDeviceAttributes =
            new TargetDeviceAttributes("Temp", 1, 1, 1, Path.Type.BACnet, true);

    /**
     * Order matters: the resource key, custom view type and target device attributes are set
     * before initializeViewScreens, and setActiveScreen(0) runs only after the screens have been
     * initialized. The cast needs the adapter's view to be a CustomTouchView, or it throws
     * ClassCastException.
     */
    @Autowired
    public PIC6TouchPrimer(CustomTouchViewAdapter customTouchViewAdapter) {
        this.customTouchViewAdapter = customTouchViewAdapter;
        CustomTouchView touchView = (CustomTouchView)customTouchViewAdapter.getTouchView();
        customTouchViewAdapter.setResourceKey("document-definition.pic6-touchview");
        initialTargetDeviceAttributes.setCustomViewType(CustomViewType.getMyType(this));
        touchView.setTargetDeviceAttributes(initialTargetDeviceAttributes);
        customTouchViewAdapter.initializeViewScreens();
        touchView.setActiveScreen(0);
    }

    @Override
    public CustomTouchViewAdapter getCustomTouch() {
        return customTouchViewAdapter;
    }
}
