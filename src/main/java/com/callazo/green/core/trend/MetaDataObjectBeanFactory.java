/*
 * Supplies new MetaDataObjectBean instances through a single create method.
 */
package com.callazo.green.core.trend;

public interface MetaDataObjectBeanFactory {
   public MetaDataObjectBean create();
}
