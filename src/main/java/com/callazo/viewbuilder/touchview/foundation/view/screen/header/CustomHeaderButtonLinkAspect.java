package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.CustomHeaderButtonLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

/**
 * The CustomHeaderButtonLinkAspect class refers to the CustomHeaderButtonLibrarian {@link CustomHeaderButtonLibrarian},
 * which holds the design & action of the custom button the user defines.
 */
public class CustomHeaderButtonLinkAspect extends Aspect {

    /**
     * Holds no control of its own; the control is looked up from the librarian each time it is
     * needed.
     */
    public CustomHeaderButtonLinkAspect(Type type) {
        super(type);
    }

    /**
     * Resolves by aspect type, so every aspect with the same custom type maps to the same adapter
     * of a given view.
     */
    public TouchViewControlAdapter getLinkedControl(CustomTouchView customTouchView) {
        CustomHeaderButtonLibrarian customHeaderButtonLibrarian = customTouchView.getCustomHeaderButtonLibrarian();
        TouchViewControlAdapter customHeaderButtonControlAdpater = customHeaderButtonLibrarian.getControlAdapter(getType());
        return customHeaderButtonControlAdpater;
    }
}
