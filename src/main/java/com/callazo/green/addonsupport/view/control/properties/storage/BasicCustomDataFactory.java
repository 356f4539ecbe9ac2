/*
 * Gives each BasicCustomData its own new, empty HashMap.
 */
package com.callazo.green.addonsupport.view.control.properties.storage;

import java.util.HashMap;

public class BasicCustomDataFactory {
    public BasicCustomData create(){
        return new BasicCustomData(new HashMap<String, DataInfo>());
    }
}
