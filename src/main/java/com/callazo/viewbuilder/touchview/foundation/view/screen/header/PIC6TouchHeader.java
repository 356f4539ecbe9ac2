/*
 * Builds a PIC6 header with sixteen aspects: the three system buttons, all eight custom slots, the
 * title, date and time controls and the connection button. HeaderAspectFactory treats it like an
 * equipment header, giving it the touch-view home image and the AlarmScreen alarm link, and copy
 * keeps this class.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

import java.util.ArrayList;
import java.util.List;

public class PIC6TouchHeader extends Header {

    PIC6TouchHeader() {
        super();
    }

    public PIC6TouchHeader(TouchView touchView, TouchViewControlFactory touchViewControlFactory, LanguageValueKey screenNameKey) {
        super(touchView, touchViewControlFactory, screenNameKey);
    }

    @Override
    public Header copy() {
        // Creating this class keeps the sixteen-aspect setAspects and the PIC6 factory branch on
        // the copy.
        Header copy = new PIC6TouchHeader();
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


        // Custom5 to Custom8 follow the left system buttons because their default location is
        // Left, so the list runs Left, Center, Right.
        settingAspects.add(haf.createAspect(Aspect.Type.Custom5, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom6, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom7, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom8, this));
        settingAspects.add(haf.createAspect(Aspect.Type.ScreenTitle, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Date, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Time, this));
        // Custom1 to Custom4 default to Right and precede Connection, also Right; all eight custom
        // aspects start unused.
        settingAspects.add(haf.createAspect(Aspect.Type.Custom1, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom2, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom3, this));
        settingAspects.add(haf.createAspect(Aspect.Type.Custom4, this));

        settingAspects.add(haf.createAspect(Aspect.Type.Connection, this));
        super.setAspectList(settingAspects);
    }
}
