/*
 * Builds the map from control tag names to reader factories and hands it, with an unknown-control
 * fallback, to a ControlInfoReaderRegistry. The constructor creates one ReaderHelper and shares it
 * among every factory it makes, then registers the static text, single-line text and color map
 * factories in turn. create passes the same map instance to each registry it returns, so all
 * registries from one factory see the same entries.
 */
package com.callazo.green.builder.addonsupport.view.controls;

import com.callazo.green.builder.addonsupport.view.controls.graphics.ReaderHelper;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.ColorMapControlInfoImplReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated.GeneratedImageBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManagerFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor.VariableColorBuilderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.singleline.SingleLineTextControlInfoImplReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.statictext.StaticTextControlInfoImplReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.graphics.unknown.UnknownControlReaderFactory;

import java.util.HashMap;

public class ControlInfoReaderRegistryFactory {
    private HashMap<String,ControlInfoReaderFactory> readerFactoryMap;
    private UnknownControlReaderFactory unknownControlReaderFactory;

    public ControlInfoReaderRegistryFactory() {
        readerFactoryMap = new HashMap<>();

        ReaderHelper readerHelper = new ReaderHelper();

        // Kept out of the map: it is the registry's fallback for unrecognised tag names rather
        // than an entry keyed by a name.
        unknownControlReaderFactory = new UnknownControlReaderFactory(readerHelper);

        register(new StaticTextControlInfoImplReaderFactory(readerHelper));
        register(new SingleLineTextControlInfoImplReaderFactory(readerHelper));
        registerColorMap(readerHelper);
    }

    /**
     * The color map factory needs three builder factories; the region manager factory in turn
     * wraps a region builder factory.
     */
    private void registerColorMap(ReaderHelper readerHelper) {
        RegionManagerFactory regionManagerFactory = new RegionManagerFactory(new RegionBuilderFactory());
        VariableColorBuilderFactory variableColorBuilderFactory = new VariableColorBuilderFactory();
        GeneratedImageBuilderFactory generatedImageBuilderFactory = new GeneratedImageBuilderFactory();
        register(new ColorMapControlInfoImplReaderFactory(
                generatedImageBuilderFactory,
                regionManagerFactory,
                variableColorBuilderFactory,
                readerHelper));
    }

    /**
     * Keys each factory by the tag name it reports itself; a later factory reporting the same name
     * replaces the earlier one, since HashMap.put overwrites.
     */
    private void register(ControlInfoReaderFactory readerFactory) {
        readerFactoryMap.put(readerFactory.getControlCJVTagName(), readerFactory);
    }

    public ControlInfoReaderRegistry create() {
        return new ControlInfoReaderRegistry(readerFactoryMap,unknownControlReaderFactory);
    }
}
