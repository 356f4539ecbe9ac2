/*
 * Spring creates this TouchView lazily and makes a new instance for each injection, because of the
 * Lazy annotation and the prototype scope. It is built for the SYSTEM_TOUCH type and uses the
 * system-touch screen factory and view info. The image, language, style and conditional librarians
 * are passed unchanged to the TouchView superclass.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueDirector;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.SystemTouchScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Lazy
public class SystemTouchView extends TouchView {

    @Autowired
    public SystemTouchView(ImageLibrarian imageLibrarian,
                           LanguageValueDirector languageValueDirector,
                           SystemTouchScreenFactory screenFactory,
                           SystemTouchViewInfo touchViewInfo,
                           StyleLibrarian styleLibrarian,
                           ConditionalLibrarian conditionalLibrarian) {
        super(TouchViewType.SYSTEM_TOUCH, imageLibrarian, languageValueDirector, screenFactory, touchViewInfo, styleLibrarian, conditionalLibrarian);
    }

    /**
     * BACnet paths, matching SystemTouchPlusView rather than the GQL equipment views.
     */
    @Override
    public Path.Type getPathType() {
        return Path.Type.BACnet;
    }
}
