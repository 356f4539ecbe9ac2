/*
 * The same extension-based filter as its parent, but it marks symbol files by returning true from
 * isSymbol.
 */
package com.callazo.green.builder.foundation.view.filefilters;

public class ViewSymbolFilterInstance extends ViewFileFilterInstance
    {
    public ViewSymbolFilterInstance(String desc, String ext)
        {
        super(desc, ext);
        }
    
    @Override
    public boolean isSymbol(){ return true; }
    }
