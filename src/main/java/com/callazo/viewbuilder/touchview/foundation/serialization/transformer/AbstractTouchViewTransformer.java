/*
 * Converts TouchView models to JSON text and back using one Jackson ObjectMapper built from the
 * JacksonUtilityFactory, while each subclass picks the FilterProvider that decides which
 * properties are written. Reading never builds the model from the JSON alone: the TouchViewFactory
 * first creates an empty view or adapter, and readerForUpdating then fills it in place. The
 * equipment and system adapter reads parse the text twice, once as a tree to read "type" and pick
 * the plain or plus variant, and once into the chosen view. Every adapter read ends with postInit,
 * which links screens back to their view and rebuilds table controls.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.transformer;

import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;

import java.io.IOException;
import java.util.List;

/**
 * Transforms between java objects and strings holding json for a TouchView.
 *
 */
abstract class AbstractTouchViewTransformer implements TouchViewTransformer {
    /**
     * Supplies the blank view or adapter that each read fills in, so factory defaults stay
     * wherever the JSON omits a property.
     */
    private final TouchViewFactory touchViewFactory;

    /**
     * Created once per transformer and shared by every read and write on it.
     */
    private ObjectMapper objectMapper;

    protected AbstractTouchViewTransformer(JacksonUtilityFactory jacksonUtilityFactory, TouchViewFactory touchViewFactory) {
        this.touchViewFactory = touchViewFactory;
        this.objectMapper = jacksonUtilityFactory.createObjectMapper();
    }

    /**
     * Consulted on every write, so the filter in effect is always the one the concrete subclass
     * returns.
     */
    protected abstract FilterProvider jsonFilter();

    @Override
    public String intoString(TouchView touchView) throws TouchViewIOException {
        return intoString(touchView, Boolean.FALSE);
    }

    @Override
    public String intoPrettyString(TouchView touchView) throws TouchViewIOException {
        return intoString(touchView, Boolean.TRUE);
    }

    private String intoString(TouchView touchView, Boolean usePrettyPrinter) throws TouchViewIOException {
        try {
            ObjectWriter objectWriter = selectObjectWriter(usePrettyPrinter);
            return objectWriter.writeValueAsString(touchView);
        } catch(IOException cause) {
            throw new TouchViewIOException("Error transforming TouchView to json.", cause);
        }
    }

    @Override
    public TouchView intoEquipmentTouchView(String touchViewJson) throws TouchViewIOException {
        try {
            TouchView touchView = touchViewFactory.createEquipmentTouchView();
            // Merges the JSON into the existing object rather than creating a new one, so the
            // result keeps the concrete type the factory chose.
            ObjectReader objectReader = objectMapper.readerForUpdating(touchView);
            // The returned value is ignored because the update happens on touchView itself; no
            // postInit runs here, so only the bare view is returned.
            objectReader.readValue(touchViewJson);
            return touchView;
        } catch(IOException cause) {
            throw new TouchViewIOException("Error transforming json to TouchView.", cause);
        }
    }

    @Override
    public TouchViewAdapter intoEquipmentTouchViewAdapter(String touchViewJson) throws TouchViewIOException {
        try {
            JsonNode rootNode = objectMapper.readTree(touchViewJson);
            // get returns null when "type" is absent, and textValue returns null when the node is
            // not a string, for example a number; both cases end in the default branch.
            JsonNode typeNode = rootNode.get("type");
            String typeValue = typeNode != null ? typeNode.textValue() : null;

            TouchViewAdapter adapter;

            // Switching on a null String throws NullPointerException, so null is mapped to ""
            // first. For {"type":"EQUIPMENT_TOUCH_PLUS"} the plus adapter is built;
            // "EQUIPMENT_TOUCH", any other text or no type gives the plain adapter.
            switch(typeValue != null ? typeValue : "") {
                case "EQUIPMENT_TOUCH_PLUS":
                    adapter = touchViewFactory.createEquipmentTouchPlusViewAdapter();
                    break;
                default:
                    adapter = touchViewFactory.createEquipmentTouchViewAdapter();
                    break;
            }
            ObjectReader objectReader = objectMapper.readerForUpdating(adapter.getTouchView());
            objectReader.readValue(touchViewJson);

            // Must follow the read, because the screens and controls it walks only exist once the
            // JSON has been applied.
            postInit(adapter);
            return adapter;
        } catch(Exception cause) {
            throw new TouchViewIOException("Error transforming json to TouchViewAdapter.", cause);
        }
    }

    @Override
    public TouchViewAdapter intoCustomTouchViewAdapter(String touchViewJson) throws TouchViewIOException {
        try {
            // The "type" field is not inspected here; a custom adapter is always created.
            TouchViewAdapter adapter = touchViewFactory.createCustomTouchViewAdapter();
            ObjectReader objectReader = objectMapper.readerForUpdating(adapter.getTouchView());
            objectReader.readValue(touchViewJson);

            postInit(adapter);
            return adapter;
        } catch(IOException cause) {
            throw new TouchViewIOException("Error transforming json to TouchViewAdapter.", cause);
        }
    }

    @Override
    public TouchViewAdapter intoSystemTouchViewAdapter(String touchViewJson) throws TouchViewIOException {
        try {
            JsonNode rootNode = objectMapper.readTree(touchViewJson);
            JsonNode typeNode = rootNode.get("type");
            String typeValue = typeNode != null ? typeNode.textValue() : null;

            TouchViewAdapter adapter;

            switch(typeValue != null ? typeValue : "") {
                case "SYSTEM_TOUCH_PLUS":
                    adapter = touchViewFactory.createSystemTouchPlusViewAdapter();
                    break;
                default:
                    adapter = touchViewFactory.createSystemTouchViewAdapter();
                    break;
            }
            ObjectReader objectReader = objectMapper.readerForUpdating(adapter.getTouchView());
            objectReader.readValue(touchViewJson);
            postInit(adapter);
            return adapter;
        } catch(IOException cause) {
            throw new TouchViewIOException("Error transforming json to TouchViewAdapter.", cause);
        }
    }

    /**
     * Builds a new writer on each call with the subclass filter; the pretty variant only adds line
     * breaks and indentation, not different content.
     */
    private ObjectWriter selectObjectWriter(Boolean usePrettyPrinter) {
        return usePrettyPrinter
                ? objectMapper.writer(jsonFilter()).withDefaultPrettyPrinter()
                : objectMapper.writer(jsonFilter());
    }

    /**
     * Runs after deserialization. Every screen receives the owning view, and each adapted control
     * of a CustomScreen is cast to TouchViewControlAdapter and passed on with the view adapter.
     */
    private void postInit(TouchViewAdapter viewAdapter) {
        TouchView touchView = viewAdapter.getTouchView();
        List<Screen> screens = touchView.getScreens();
        for (Screen screen : screens) {
            screen.initTouchViewAttributes(touchView);
            if (screen instanceof CustomScreen) {
                ((CustomScreen) screen).getAdaptedControls().forEach(c -> postInitControl((TouchViewControlAdapter) c, viewAdapter));
            }
        }
    }

    private void postInitControl(TouchViewControlAdapter controlAdapter, TouchViewAdapter viewAdapter) {
        TouchViewControl control = controlAdapter.getTouchViewControl();
        // Only table controls need extra setup: their table screen creates its buttons from the
        // view adapter and then recollects its controls. All other control types are left
        // untouched.
        if (control instanceof TableControl) {
            ((TableControl) control).getTableScreen().initializeTableButtons(viewAdapter);
            ((TableControl) control).getTableScreen().recollectControls();
        }
    }
}
