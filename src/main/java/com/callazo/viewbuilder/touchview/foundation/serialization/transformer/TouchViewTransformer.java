package com.callazo.viewbuilder.touchview.foundation.serialization.transformer;

import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

/**
 * Transforms between java objects and strings holding json for a TouchView.
 *
 */
public interface TouchViewTransformer {

    /**
     * Transform the TouchView object to a String containing Json.
     *
     * @param touchView the TouchView object to be transformed
     * @return a String containing Json generated from the TouchView
     * @throws TouchViewIOException
     */
    String intoString(TouchView touchView) throws TouchViewIOException;

    /**
     * Transform the TouchView object to a String containing Json that is formatted in a 'pretty print' style.
     *
     * @param touchView the TouchView object to be transformed
     * @return a String containing Json generated from the TouchView
     * @throws TouchViewIOException
     */
    String intoPrettyString(TouchView touchView) throws TouchViewIOException;

    /**
     * Parses json into a plain equipment view without wrapping it in an adapter or running
     * post-initialization.
     */
    TouchView intoEquipmentTouchView(String touchViewJson) throws TouchViewIOException;

    /**
     * Picks the equipment-plus adapter when the root "type" is EQUIPMENT_TOUCH_PLUS and the plain
     * equipment adapter otherwise.
     */
    TouchViewAdapter intoEquipmentTouchViewAdapter(String touchViewJson) throws TouchViewIOException;

    /**
     * Always builds a custom adapter; the "type" field is not consulted.
     */
    TouchViewAdapter intoCustomTouchViewAdapter(String touchViewJson) throws TouchViewIOException;

    /**
     * Picks the system-plus adapter when the root "type" is SYSTEM_TOUCH_PLUS and the plain system
     * adapter otherwise.
     */
    TouchViewAdapter intoSystemTouchViewAdapter(String touchViewJson) throws TouchViewIOException;
}
