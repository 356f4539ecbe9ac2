package com.callazo.green.builder.addonsupport.view.controls;

import com.callazo.green.builder.addonsupport.view.controls.graphics.unknown.UnknownControlReaderFactory;

import java.util.HashMap;

/**
 * Container for ControlInfoReaderFactories. Used to find
 * an appropriate ControlInfoReaderFactory for a root control tag name.
 *
 * Note that given a tag name we should always find a Factory.
 * In the case where the tag name is not recognized, the
 * factory for the UnknownControl is returned.
 */
public class ControlInfoReaderRegistry {
    private HashMap<String, ControlInfoReaderFactory> controlReaderFactories;
    private UnknownControlReaderFactory unknownControlReaderFactory;

    /**
     * The map is stored as given, not copied, so later changes to it show up in lookups.
     */
    public ControlInfoReaderRegistry(HashMap<String, ControlInfoReaderFactory> controlReaderFactories, UnknownControlReaderFactory unknownControlReaderFactory) {
        this.controlReaderFactories = controlReaderFactories;
        this.unknownControlReaderFactory = unknownControlReaderFactory;
    }

    /**
     * Never returns null as long as the unknown-control factory is not null; unregistered and null
     * names both fall back to it.
     */
    public ControlInfoReaderFactory findReaderFactory(String controlName) {
        ControlInfoReaderFactory reader = controlReaderFactories.get(controlName);
        if (reader == null) return unknownControlReaderFactory;
        return reader;
    }
}
