/*
 * Builds an equipment-touch header whose aspect list holds the six standard types, two right-side
 * custom button slots and the connection button. Because the class is an EquipmentTouchHeader,
 * HeaderAspectFactory gives its home button the touch-view image and links its alarm button to
 * AlarmScreen. copy makes a fresh instance through the package-private constructor and passes it
 * to the parent's copy.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

import java.util.ArrayList;
import java.util.List;

public class CustomEquipmentTouchHeader extends EquipmentTouchHeader {

    CustomEquipmentTouchHeader() {
        super();
    }

    public CustomEquipmentTouchHeader(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        super(touchView, touchViewControlFactory, screenNameKey);
    }

    @Override
    public Header copy() {
        // Creating this class rather than the parent keeps the nine-aspect setAspects override on
        // the copy.
        Header copy = new CustomEquipmentTouchHeader();
        super.copy(copy);
        return copy;
    }

    @Override
    public void setAspects() {
        List<Aspect> settingAspects = new ArrayList<Aspect>();

        HeaderAspectFactory haf = new HeaderAspectFactory();

        // The add order sets the list order; the first six entries are the same types
        // Aspect.valuesList takes from the enum's first six constants.
        settingAspects.add(haf.createAspect(Aspect.Type.HomeButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.BackButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.AlarmButton, this));
        settingAspects.add(haf.createAspect(Aspect.Type.ScreenTitle, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Date, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Time, this));

        settingAspects.add(haf.createAspect(Aspect.Type.Custom1, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom2, this));

        settingAspects.add(haf.createAspect(Aspect.Type.Connection, this));
        super.setAspectList(settingAspects);
    }
}
