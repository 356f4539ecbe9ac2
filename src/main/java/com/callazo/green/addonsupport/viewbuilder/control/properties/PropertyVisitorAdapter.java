/*
 * Gives the property and resource visitor callbacks empty bodies so a subclass overrides only
 * those it needs; the class is abstract and must be subclassed.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.view.control.properties.PropertyVisitor;

/**
 * Empty property visitor implementation for convenience.
 */
public abstract class PropertyVisitorAdapter implements PropertyVisitor
{
    @Override
    public void visitProperty(String property, String value)
    {
    }

    @Override
    public void beginVisitingResources()
    {
    }

    @Override
    public void endVisitingResources()
    {
    }

    @Override
    public void visitResource(String property, String name, byte[] data)
    {
    }
}
