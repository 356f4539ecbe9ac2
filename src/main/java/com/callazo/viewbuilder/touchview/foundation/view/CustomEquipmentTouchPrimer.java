/*
 * Primes a custom equipment touch view when Spring builds this bean. The constructor takes the
 * injected adapter and sets its resource key. It then gives the view placeholder target-device
 * attributes with the GQL path type and the custom view type resolved for this primer. Next it
 * builds the view's screens and removes the touchscreen setup screen that the build produced.
 * Prototype scope gives each injection a fresh primer and so a freshly primed adapter, which
 * getCustomTouch returns.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.TouchscreenSetupScreen;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("CustomEquipmentTouchPrimer")
@Scope("prototype")
public class CustomEquipmentTouchPrimer implements CustomTouchPrimer {

    private CustomTouchViewAdapter customTouchViewAdapter;
    /**
     * Placeholder attributes; the constructor fills in the custom view type before attaching them
     * to the view.
     */
    private TargetDeviceAttributes initialTargetDeviceAttributes = new TargetDeviceAttributes("Temp", 1, 1, 1, Path.Type.GQL, true);

    @Autowired
    public CustomEquipmentTouchPrimer(CustomTouchViewAdapter customTouchViewAdapter) {
        this.customTouchViewAdapter = customTouchViewAdapter;
        // The cast requires the adapter's view to be a CustomTouchView; any other type throws
        // ClassCastException.
        CustomTouchView customTouchView = (CustomTouchView) customTouchViewAdapter.getTouchView();
        customTouchViewAdapter.setResourceKey("document-definition.custom-equipment-touchview");
        initialTargetDeviceAttributes.setCustomViewType(CustomViewType.getMyType(this));
        customTouchView.setTargetDeviceAttributes(initialTargetDeviceAttributes);
        // Runs only after the attributes are attached, and must run before the lookup below, which
        // expects this call to have created the setup screen.
        customTouchViewAdapter.initializeViewScreens();

        // remove the TouchscreenSetupScreen created by the screen initialization
        Screen theSetupScreen = customTouchView.getScreen(TouchscreenSetupScreen.SCREEN_ID.toString());
        customTouchView.removeScreen(theSetupScreen);

    }

    @Override
    public CustomTouchViewAdapter getCustomTouch() {
        return customTouchViewAdapter;
    }

}
