/*
 * Add-on class loader; it adds nothing beyond WARClassLoader's parent constructor.
 */
package com.callazo.green.webserver.impl;

public class AddOnClassLoader extends WARClassLoader
{
    public AddOnClassLoader(ClassLoader parent)
    {
        super(parent);
    }

}
