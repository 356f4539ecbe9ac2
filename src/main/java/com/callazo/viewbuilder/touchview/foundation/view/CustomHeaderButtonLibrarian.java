/*
 * Keeps at most one custom header button adapter per Aspect.Type and serves them as adapters, raw
 * controls or aspect types, either all of them or only those whose screen link is enabled.
 * initCustomButtonLibrary fills in missing entries from the factory, giving each new button the
 * default unassigned image registered with the touch view and the aspect's name as its title.
 * setAllControls and setActiveControls refill the map during Jackson deserialization, and
 * replaceScreenLinkControl swaps in a single entry. The map is the only state, so a later put for
 * the same aspect type replaces the earlier adapter.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.viewbuilder.touchview.foundation.InternalImageResource;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TouchViewControlListDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@JsonFilter("customHeaderButtonLibrarianFilter")
public class CustomHeaderButtonLibrarian {
    /**
     * keyed by the Aspect.Type
     */
    private Map<Aspect.Type, TouchViewControlAdapter> customControls = new HashMap<>();
    /**
     * Loaded once at construction from the Original-size resource map and reused for every button
     * that initCustomButtonLibrary creates.
     */
    private InternalImageResource customButtonDefaultImage;

    public CustomHeaderButtonLibrarian() {
        // Loads the default image up front so initCustomButtonLibrary can use it without further
        // setup.
        init();
    }

    private void init() {
        // Always uses the Original size, whatever size the touch view is using.
        InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(TouchViewResourceSize.Original);
        customButtonDefaultImage = internalImageResourceMap.getImageResource(InternalImageResourceMap.ResourceKey.UNASSIGNED_CUSTOM_BUTTON_IMAGE);
    }


    /**
     * This creates the Custom header buttons if they have not been created.
     *
     * @param touchViewControlFactory TouchViewControlFactory
     * @param touchView               TouchView
     */
    public void initCustomButtonLibrary(TouchViewControlFactory touchViewControlFactory,
                                        TouchView touchView) {
        int aspects = 0;
        for (Aspect.Type type : Aspect.Type.getCustomAspectType()) {
            // Types that already have an entry, from deserialization or an earlier call, are
            // skipped, so repeated calls neither replace buttons nor register the image again.
            if (customControls.get(type) == null) {
                TouchViewControlAdapter customControlAdapter = (TouchViewControlAdapter) touchViewControlFactory.getAppliedHeaderControlInstance(type, touchView);
                // A type for which the factory returns null gets no entry, and isSupported then
                // reports false for it.
                if (customControlAdapter != null) {
                    // Assumes the factory returns a CustomHeaderButtonControl for every custom
                    // aspect type; any other control throws ClassCastException.
                    CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) customControlAdapter.getTouchViewControl();
                    customHeaderButtonControl.setAspectType(type);
                    InternalImageResource customButtonImage = customButtonDefaultImage;
                    // Each new button registers the same default file name and bytes with the
                    // touch view and stores the returned key; to do that, the control must also
                    // implement ImageResourceUser.
                    ImageResourceKey imageResourceKey = touchView.addImage(customButtonImage.getFileName(), customButtonImage.getByteArray());
                    ((ImageResourceUser) customControlAdapter.getTouchViewControl()).setImageResourceKey(imageResourceKey);
                    // The default title is the enum constant's name.
                    customHeaderButtonControl.setAspectTitle(type.name());
                    customControls.put(type, customControlAdapter);
                }
            }
            ++aspects;
        }
    }

    @JsonIgnore
    public boolean isSupported(Aspect.Type aspectType) {
        // True only for types that have an entry, whether it came from initCustomButtonLibrary,
        // deserialization or replacement.
        return customControls.containsKey(aspectType);
    }

    /**
     * Gets the internal control for this one aspectType
     * @param aspectType Aspect.Type
     * @return internal control needed to manipulate the one button
     */
    @JsonIgnore
    public TouchViewControl getControl(Aspect.Type aspectType) {
        TouchViewControlAdapter controlAdapter = getControlAdapter(aspectType);
        // Returns null when the type has no entry; otherwise it reads the same map entry a second
        // time to unwrap the control.
        if (controlAdapter != null) {
            return customControls.get(aspectType).getTouchViewControl();
        }
        return null;
    }

    /**
     * Gets the control adapter for this one aspectType.
     * @param aspectType Aspect.Type
     * @return control adapter
     */
    @JsonIgnore
    public TouchViewControlAdapter getControlAdapter(Aspect.Type aspectType) {
        // Returns null for types without an entry, the same as a plain map get would.
        if (customControls.containsKey(aspectType)) {
            return customControls.get(aspectType);
        }
        return null;
    }

    /**
     * Returns the complete list of adapters in the library
     *
     * @return List<TouchViewControlAdapter>
     */
    @JsonIgnore
    public List<TouchViewControlAdapter> getAllControlAdapters() {
        // Returns a new list, so callers can change it without affecting the map; its order
        // follows HashMap iteration, not the declaration order of Aspect.Type.
        List<TouchViewControlAdapter> customControlsList = new ArrayList<>(customControls.values());
        return customControlsList;
    }

    /**
     * Returns the complete list of controls in the library
     *
     * @return List<TouchViewControl>
     */
    public List<TouchViewControl> getAllControls() {
        // Produces the raw controls in the same order as getAllControlAdapters.
        List<TouchViewControlAdapter> customControlsList = new ArrayList<>(getAllControlAdapters());
        List<TouchViewControl> rawControls = new ArrayList<>();
        for (TouchViewControlAdapter adapter : customControlsList) {
            rawControls.add(adapter.getTouchViewControl());
        }
        return rawControls;
    }

    /**
     * Use this function for Jackson deserialization
     *
     * @param allControls ReorderableList<TouchViewControlAdapter>
     */
    @JsonDeserialize(using = TouchViewControlListDeserializer.class)
    public void setAllControls(ReorderableList<TouchViewControlAdapter> allControls) {
        // Each adapter is keyed by the aspect type stored in its control; if two adapters share a
        // type, the last one wins, and entries absent from the list are kept.
        for (TouchViewControlAdapter touchViewControlAdapter : allControls) {
            // Every deserialized control must be a CustomHeaderButtonControl, or the cast throws.
            CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter.getTouchViewControl();
            customControls.put(customHeaderButtonControl.getAspectType(), touchViewControlAdapter);
        }
    }

    /**
     * Returns the adapters whose screen link is enabled.
     *
     * @return List<TouchViewControlAdapter>
     */
    @JsonIgnore
    public List<TouchViewControlAdapter> getActiveControlAdapters() {
        // Starts from a full copy and removes disabled entries while iterating over the map rather
        // than the copy, so removal cannot disturb the loop.
        List<TouchViewControlAdapter> customControlsList = new ArrayList<>(customControls.values());
        for (TouchViewControlAdapter touchViewControlAdapter : customControls.values()) {
            // Every stored control must implement ScreenLink, or the cast throws
            // ClassCastException.
            ScreenLink customHeaderControl = (ScreenLink) touchViewControlAdapter.getTouchViewControl();
            if (!customHeaderControl.isLinkEnabled()) {
                customControlsList.remove(touchViewControlAdapter);
            }
        }

        return customControlsList;
    }

    /**
     * Returns the controls whose screen link is enabled.
     *
     * @return List<TouchViewControl>
     */
    public List<TouchViewControl> getActiveControls() {
        List<TouchViewControlAdapter> customControlsList = new ArrayList<>(getActiveControlAdapters());
        List<TouchViewControl> rawControls = new ArrayList<>();
        for (TouchViewControlAdapter adapter : customControlsList) {
            rawControls.add(adapter.getTouchViewControl());
        }
        return rawControls;
    }

    /**
     * Use this function for Jackson deserialization
     *
     * @param activeControls ReorderableList<TouchViewControlAdapter>
     */
    @JsonDeserialize(using = TouchViewControlListDeserializer.class)
    public void setActiveControls(ReorderableList<TouchViewControlAdapter> activeControls) {
        // Fills the same map as setAllControls, so when both properties carry an adapter for one
        // aspect type, whichever setter Jackson calls last decides the entry.
        for (TouchViewControlAdapter touchViewControlAdapter : activeControls) {
            CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter.getTouchViewControl();
            customControls.put(customHeaderButtonControl.getAspectType(), touchViewControlAdapter);
        }
    }

    /**
     * Returns the aspect types of the controls whose screen link is enabled.
     */
    @JsonIgnore
    public List<Aspect.Type> getActiveAspectTypes() {
        // Returns the types in the same order as getActiveControlAdapters.
        List<TouchViewControlAdapter> customControlsList = new ArrayList<>(getActiveControlAdapters());
        List<Aspect.Type> activeAspectTypes = new ArrayList<>();
        for (TouchViewControlAdapter touchViewControlAdapter : customControlsList) {
            CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) touchViewControlAdapter.getTouchViewControl();
            activeAspectTypes.add(customHeaderButtonControl.getAspectType());
        }
        return activeAspectTypes;
    }

    /**
     * Returns the custom header button control for a given aspect type
     *
     * @param aspectType Aspect.Type
     * @return CustomHeaderButtonControl
     */
    @JsonIgnore
    public CustomHeaderButtonControl getCustomHeaderButtonControl(Aspect.Type aspectType) {
        TouchViewControl customControl = getControl(aspectType);
        // Returns null when the type has no entry, since getControl does.
        return (CustomHeaderButtonControl) customControl;
    }

    /**
     * This replaces the existing custom control, specified by the AspectType, with the new control specified in the newScreenLinkControlAdapter
     *
     * @param newScreenLinkControlAdapter new custom adapter that contains the replacement screenLink control
     * @return true if successfully replaced
     */
    public boolean replaceScreenLinkControl(TouchViewControlAdapter newScreenLinkControlAdapter) {
        TouchViewControl replacementScreenLink = newScreenLinkControlAdapter.getTouchViewControl();
        // Keys the replacement by its own control's aspect type, so it either overwrites that
        // entry or adds a new one; any other control type leaves the map unchanged and returns
        // false.
        if (replacementScreenLink instanceof CustomHeaderButtonControl customHeaderButtonControl) {
            customControls.put(customHeaderButtonControl.getAspectType(), newScreenLinkControlAdapter);
            return true;
        }
        return false;
    }

}
