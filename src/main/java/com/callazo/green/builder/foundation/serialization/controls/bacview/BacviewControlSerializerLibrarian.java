/*
 * Registers the serializers and element-name mappings for the BACVIEW control set. With these, the
 * inherited lookup methods can go from an element name to a control class, and from a control
 * class to its serializer. Both maps are filled once in the constructor, after the base
 * constructor has stored the control factory.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;

public class BacviewControlSerializerLibrarian extends ControlSerializerLibrarian {

    public BacviewControlSerializerLibrarian(ControlFactory controlLibrarian) {
        super(controlLibrarian);

        // Both maps must be filled before use, because the inherited serializeIn and serializeOut
        // read them and throw RuntimeException on a missing entry.
        initializeSerializers();

        initializeCJVNameMap();
    }

    /**
     * Keys are the element names that each serializer writes, for example bacview-text-toggle for
     * BacviewMultiStateControl. A name that does not match what serializeOut writes makes reading
     * that element fail.
     */
    private void initializeCJVNameMap() {
        cjvNameMap.put( "bacview-time", BacviewTimeControl.class );
        cjvNameMap.put( "bacview-date", BacviewDateControl.class );
        cjvNameMap.put( "bacview-number", BacviewNumberControl.class );
        cjvNameMap.put( "bacview-text-toggle", BacviewMultiStateControl.class );
        cjvNameMap.put( "bacview-advanced-value-toggle", BacviewAdvancedMultiStateControl.class );
        cjvNameMap.put( "bacview-screen-link", BacviewScreenLinkControl.class );
        cjvNameMap.put( "bacview2-screen-link", Bacview2ScreenLinkControl.class );
   }

    /**
     * Serializers are keyed by exact control class, since getControlSerializer does a plain
     * HashMap lookup; a subclass without an entry of its own gets null.
     */
    private void initializeSerializers() {
        ControlSerializer serializer;

        serializer = new BacviewTimeControlSerializer();
        serializers.put(BacviewTimeControl.class, serializer);

        serializer = new BacviewDateControlSerializer();
        serializers.put(BacviewDateControl.class, serializer);

        serializer = new BacviewNumberControlSerializer();
        serializers.put(BacviewNumberControl.class, serializer);

        serializer = new BacviewScreenLinkControlSerializer();
        serializers.put(BacviewScreenLinkControl.class, serializer);

        // The second screen-link control has its own entry, pointing at the subclass that changes
        // only the element name.
        serializer = new Bacview2ScreenLinkControlSerializer();
        serializers.put(Bacview2ScreenLinkControl.class, serializer);

        serializer = new BacviewMultiStateControlSerializer();
        serializers.put(BacviewMultiStateControl.class, serializer);

        serializer = new BacviewAdvancedMultiStateControlSerializer();
        serializers.put(BacviewAdvancedMultiStateControl.class, serializer);
    }
}
