/*
 * Column headed "Object Type" that shows each object's type as text from toString, using the
 * language info given to the constructor. The field is public, so replacing it changes the text of
 * cells read afterwards.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ObjectTypeColumn implements Column {

    /* Language info used to display the object type */
    public LanguageInfo applicationLanguageInfo;

    public ObjectTypeColumn(LanguageInfo applicationLanguageInfo) {
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    public String getName() {
        return "Object Type";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getObjectType().toString(applicationLanguageInfo);
    }

    public Class getColumnClass() {
        return String.class;
    }

}
