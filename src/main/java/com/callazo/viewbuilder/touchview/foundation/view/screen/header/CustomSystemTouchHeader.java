/*
 * Builds a system-touch header with the same nine aspects as the equipment custom header: six
 * standard types, Custom1, Custom2 and the connection button. Being neither an
 * EquipmentTouchHeader nor a PIC6TouchHeader, it gets the system-touch home image from
 * HeaderAspectFactory and an alarm button linked to the alarm manager screen.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

import java.util.ArrayList;
import java.util.List;

public class CustomSystemTouchHeader extends SystemTouchHeader {

    CustomSystemTouchHeader() {
        super();
    }

    public CustomSystemTouchHeader(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        super(touchView, touchViewControlFactory, screenNameKey);
    }

    @Override
    public Header copy() {
        // A new instance of this class, passed to the parent's copy, keeps this setAspects
        // override on the copy.
        Header copy = new CustomSystemTouchHeader();
        super.copy(copy);
        return copy;
    }

    @Override
    public void setAspects() {
        List<Aspect> settingAspects = new ArrayList<Aspect>();

        HeaderAspectFactory haf = new HeaderAspectFactory();

        settingAspects.add(haf.createAspect(Aspect.Type.HomeButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.BackButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.AlarmButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.ScreenTitle, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Date, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Time, this));
        // Only two custom slots are added; Custom1 and Custom2 start unused because their types
        // are optional and not suggested.
        settingAspects.add(haf.createAspect(Aspect.Type.Custom1, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom2, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Connection, this));
        super.setAspectList(settingAspects);
    }
}
