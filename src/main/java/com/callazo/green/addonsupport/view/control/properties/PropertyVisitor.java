/*
 * Callback interface that receives property name/value pairs and typed resource byte arrays from
 * storage visits.
 */
package com.callazo.green.addonsupport.view.control.properties;

public interface PropertyVisitor {
    void visitProperty(String name, String value);
    void beginVisitingResources();
    void endVisitingResources();
    void visitResource(String name, String type, byte[] data);
}
