/*
 * Registers the color-map reader under the "color-map" tag and wires up one reader per control
 * element. Each createReader call makes a new ColorMapControlInfoBuilder and asks the
 * RegionManagerFactory for a RegionManager. The injected factories and ReaderHelper are shared by
 * every reader made here. The same builder is passed to both the GeneratedImageReader and the main
 * reader, which is how generated images and regions end up in one built control.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap;

import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageReader;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManager;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManagerFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor.VariableColorBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor.VariableColorReader;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import org.jdom.Element;

public class ColorMapControlInfoImplReaderFactory implements ControlInfoReaderFactory
{
    private GeneratedImageBuilderFactory generatedImageBuilderFactory;
    private RegionManagerFactory regionManagerFactory;
    private VariableColorBuilderFactory variableColorBuilderFactory;
    private ReaderHelper readerHelper;

    public ColorMapControlInfoImplReaderFactory(GeneratedImageBuilderFactory generatedImageBuilderFactory,
                                                RegionManagerFactory regionManagerFactory,
                                                VariableColorBuilderFactory variableColorBuilderFactory,
                                                ReaderHelper readerHelper)
    {
        this.generatedImageBuilderFactory = generatedImageBuilderFactory;
        this.regionManagerFactory = regionManagerFactory;
        this.variableColorBuilderFactory = variableColorBuilderFactory;
        this.readerHelper = readerHelper;
    }

    @Override
    public String getControlCJVTagName()
    {
        // The element tag name this factory handles in a view file.
        return "color-map";
    }

    @Override
    public ControlInfoReader createReader(Element rootControlElement, DataInputter viewFileDataInputter)
    {
        RegionManager regionManager = regionManagerFactory.create();
        // The builder gets the generated-image factory directly, since it creates generated-image
        // builders itself in createGeneratedImageBuilder.
        ColorMapControlInfoBuilder controlInfoBuilder = new ColorMapControlInfoBuilder(regionManager, generatedImageBuilderFactory);
        GeneratedImageReader generatedImageReader = new GeneratedImageReader(rootControlElement, viewFileDataInputter,
                controlInfoBuilder, readerHelper);
        // VariableColorReader is given no element of its own; the main reader hands it each
        // association.
        VariableColorReader variableColorReader = new VariableColorReader(variableColorBuilderFactory, readerHelper);
        return new ColorMapControlInfoImplReader(rootControlElement, viewFileDataInputter, controlInfoBuilder,
                generatedImageReader, variableColorReader, readerHelper);
    }
}
