/*
 * Adapts the common ExtensionFileFilter to ViewFileFilter for ordinary view files, which always
 * report false from isSymbol.
 */
package com.callazo.green.builder.foundation.view.filefilters;

import com.callazo.green.common.foundation.ExtensionFileFilter;

public class ViewFileFilterInstance extends ExtensionFileFilter implements ViewFileFilter
    {
    public ViewFileFilterInstance(String desc, String ext)
        {
        super(desc, ext);
        }
    
    @Override
    public boolean isSymbol(){ return false; }
    }
