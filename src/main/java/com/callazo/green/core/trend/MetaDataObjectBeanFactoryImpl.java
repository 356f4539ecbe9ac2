/*
 * Supplies a new MetaDataObject on each call wherever a MetaDataObjectBean factory is needed.
 */
package com.callazo.green.core.trend;

public class MetaDataObjectBeanFactoryImpl implements MetaDataObjectBeanFactory {

    public MetaDataObjectBean create() {
        return new MetaDataObject();
    }

}
