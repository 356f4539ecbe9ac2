/*
 * Chooses a custom touch view's control factory and screen factory from its target device. PIC6 is
 * checked first, then the GQL path type, then the BACnet path type. Any other case leaves both
 * factories unchanged. The factories come from the static Spring context at construction, which
 * lets the adapter create a configurator with new.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.PIC6TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomEquipmentTouchScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomSystemTouchScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PIC6TouchScreenFactory;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class CustomTouchViewConfigurator {

    private EquipmentTouchViewControlFactory equipmentTouchViewControlFactory;
    private SystemTouchViewControlFactory systemTouchViewControlFactory;
    private PIC6TouchViewControlFactory pic6TouchViewControlFactory;
    private PIC6TouchScreenFactory pic6TouchScreenFactory;
    private CustomEquipmentTouchScreenFactory customEquipmentTouchScreenFactory;
    private CustomSystemTouchScreenFactory customSystemTouchScreenFactory;

    /**
     * Beans are fetched once per instance. Three control factories are fetched by bean name and
     * the three screen factories by type.
     */
    public CustomTouchViewConfigurator(){
        pic6TouchScreenFactory = Foundation.springContext.getBean(PIC6TouchScreenFactory.class);
        customEquipmentTouchScreenFactory = Foundation.springContext.getBean(CustomEquipmentTouchScreenFactory.class);
        customSystemTouchScreenFactory = Foundation.springContext.getBean(CustomSystemTouchScreenFactory.class);
        equipmentTouchViewControlFactory = Foundation.springContext.getBean("EquipmentTouchViewControlFactory", EquipmentTouchViewControlFactory.class);
        pic6TouchViewControlFactory = Foundation.springContext.getBean("pic6TouchViewControlFactory", PIC6TouchViewControlFactory.class);
        systemTouchViewControlFactory= Foundation.springContext.getBean("systemTouchViewControlFactory", SystemTouchViewControlFactory.class);
    }

    public void configure(CustomTouchViewAdapter customTouchViewAdapter){
        CustomTouchView customTouchView = ((CustomTouchView)customTouchViewAdapter.getTouchView());
        // Path type comes from the target device attributes, so configuration without them throws
        // a RuntimeException.
        if(customTouchView.getTargetDeviceAttributes() != null) {
            // PIC6 is checked before path type, so a PIC6 device gets the PIC6 factories whatever
            // its path type.
            if (CustomViewType.PIC6.isMyType(customTouchViewAdapter)) {
                // The control factory goes on the adapter, which also rebuilds the header buttons.
                // The screen factory goes on the view.
                customTouchViewAdapter.setControlFactory(pic6TouchViewControlFactory);
                customTouchView.setScreenFactory(pic6TouchScreenFactory);
            } else if (customTouchViewAdapter.getTouchView().getPathType() == Path.Type.GQL) {
                customTouchViewAdapter.setControlFactory(equipmentTouchViewControlFactory);
                customTouchView.setScreenFactory(customEquipmentTouchScreenFactory);
            } else if (customTouchViewAdapter.getTouchView().getPathType() == Path.Type.BACnet) {
                customTouchViewAdapter.setControlFactory(systemTouchViewControlFactory);
                customTouchView.setScreenFactory(customSystemTouchScreenFactory);
            }
        } else {
            throw new RuntimeException("TargetDeviceAttributes must be assigned to CustomTouchView before configuration can occur!");
        }
    }

}
