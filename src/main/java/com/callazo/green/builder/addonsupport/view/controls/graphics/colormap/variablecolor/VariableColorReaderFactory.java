/*
 * Holds the builder factory and the ReaderHelper and hands these same two instances to every
 * VariableColorReader it creates. Readers therefore share these dependencies, while each read
 * still gets its own VariableColorBuilder from the factory.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor;

import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;

public class VariableColorReaderFactory {
    private VariableColorBuilderFactory variableColorBuilderFactory;
    private ReaderHelper readerHelper;

    public VariableColorReaderFactory(VariableColorBuilderFactory variableColorBuilderFactory, ReaderHelper readerHelper) {
        this.variableColorBuilderFactory = variableColorBuilderFactory;
        this.readerHelper = readerHelper;
    }

    public VariableColorReader create() {
        return new VariableColorReader(variableColorBuilderFactory, readerHelper);
    }
}
