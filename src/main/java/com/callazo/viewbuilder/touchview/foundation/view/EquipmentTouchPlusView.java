/*
 * Spring creates a new instance of this TouchView for each injection point, because of the
 * prototype scope. It is built for the EQUIPMENT_TOUCH_PLUS type and uses the equipment-touch
 * screen factory and view info. The image, language, style and conditional librarians are passed
 * unchanged to the TouchView superclass.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueDirector;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.EquipmentTouchScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class EquipmentTouchPlusView extends TouchView {

    @Autowired
    public EquipmentTouchPlusView(ImageLibrarian imageLibrarian,
                                  LanguageValueDirector languageValueDirector,
                                  EquipmentTouchScreenFactory screenFactory,
                                  EquipmentTouchViewInfo touchViewInfo,
                                  StyleLibrarian styleLibrarian,
                                  ConditionalLibrarian conditionalLibrarian) {
        super(TouchViewType.EQUIPMENT_TOUCH_PLUS, imageLibrarian, languageValueDirector, screenFactory, touchViewInfo,
                styleLibrarian, conditionalLibrarian);
    }

    /**
     * Paths in this view use the GQL type, as in EquipmentTouchView; the two SystemTouch views use
     * BACnet instead.
     */
    @Override
    public Path.Type getPathType() {
        return Path.Type.GQL;
    }
}
