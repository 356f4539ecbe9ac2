/*
 * A lazily created Spring component that fetches touch views and adapters from the static
 * Foundation.springContext. Views are looked up by type; adapters by bean name plus type. Whether
 * a call returns a new object depends on each bean's scope, so SystemTouchViewAdapter, a
 * prototype, is new on every call.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.Foundation;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Provides access to touch view beans.
 */
@Component
@Lazy
public class TouchViewFactory {

    /**
     * Lookup by type alone fails if the context holds no bean of that type or more than one.
     */
    public TouchView createEquipmentTouchView() { return Foundation.springContext.getBean(EquipmentTouchView.class); }

    public TouchView createSystemTouchView() { return Foundation.springContext.getBean(SystemTouchView.class); }

    public EquipmentTouchViewAdapter createEquipmentTouchViewAdapter() {
        return Foundation.springContext.getBean("EquipmentTouchViewAdapter", EquipmentTouchViewAdapter.class);
    }

    public EquipmentTouchPlusViewAdapter createEquipmentTouchPlusViewAdapter() {
        return Foundation.springContext.getBean("EquipmentTouchPlusViewAdapter", EquipmentTouchPlusViewAdapter.class);
    }

    public SystemTouchViewAdapter createSystemTouchViewAdapter() {
        // The name must match the @Component value on SystemTouchViewAdapter. Spring throws if the
        // named bean is missing or is not of the given type.
        return Foundation.springContext.getBean("SystemTouchViewAdapter", SystemTouchViewAdapter.class);
    }

    public SystemTouchPlusViewAdapter createSystemTouchPlusViewAdapter() {
        return Foundation.springContext.getBean("SystemTouchPlusViewAdapter", SystemTouchPlusViewAdapter.class);
    }

    public CustomTouchViewAdapter createCustomTouchViewAdapter() { return Foundation.springContext.getBean("CustomTouchViewAdapter", CustomTouchViewAdapter.class); }
}
