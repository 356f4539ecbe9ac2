/*
 * Reuses the inherited screen-link serialization unchanged except for the element name, which it
 * overrides to bacview2-screen-link.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview;

public class  Bacview2ScreenLinkControlSerializer extends BacviewScreenLinkControlSerializer {


    protected String getElementName() {
       return "bacview2-screen-link" ;
    }
}
