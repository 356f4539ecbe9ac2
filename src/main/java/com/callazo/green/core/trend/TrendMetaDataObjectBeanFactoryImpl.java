package com.callazo.green.core.trend;

public class TrendMetaDataObjectBeanFactoryImpl implements MetaDataObjectBeanFactory{

    /**
     * Creates a new instance of a trend meta data object.
     *
     * @return a new value object.
     */
    public MetaDataObjectBean create() {
        // Every call returns a new, empty instance whose fields are all unset.
        return new TrendMetaDataObject();
    }

}
