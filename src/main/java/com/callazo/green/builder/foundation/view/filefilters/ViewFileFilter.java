/*
 * Lets view file filters say whether they select symbol files and expose their extension.
 */
package com.callazo.green.builder.foundation.view.filefilters;

public interface ViewFileFilter
    {
    public boolean isSymbol();

    public String getExtension();
    }
