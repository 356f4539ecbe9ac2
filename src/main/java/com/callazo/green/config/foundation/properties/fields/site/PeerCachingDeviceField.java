/*
 * Enumeration field that chooses which of a site's cache devices serves as its group cache, driven
 * by a UsePeerCachingField. initialize must run first: it stores the site node that
 * buildChoiceList reads, loads the current group cache, and tells the peer-caching field whether
 * any choices exist, which can disable it and force it to No. When the peer-caching value changes,
 * the observer refreshes the UI, picks the first choice if none is set, and revalidates. save
 * looks the chosen device up in the target node's session before assigning it.
 */
package com.callazo.green.config.foundation.properties.fields.site;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EditorField used to select a BACnetDevice for use as a peer caching device. The field is disabled
 * if the UsePeerCachingField is set to No.
 */
public class PeerCachingDeviceField extends AbstractEnumerationEditorCoreNodeField<CoreBACnetHWDevice, PeerCachingDeviceField.PeerChoice, CoreSiteNode>
{
    /**
     * On/off switch; this field is enabled, validated and saved only while it is true.
     */
    private UsePeerCachingField usePeerCachingField;
    /**
     * Set in initialize before the base initialization so that the choice list can be built from
     * this node's cache devices.
     */
    private CoreSiteNode originalSiteNode;
    /**
     * True when the choice list is non-empty; it feeds isEnabled here and is passed on to the
     * peer-caching field.
     */
    private boolean hasPeerCacheDevices;

    /**
     * Choice wrapping a single device; the list shows the device's display name.
     */
    public class PeerChoice implements EnumerationEditorField.EnumerationChoice<CoreBACnetHWDevice>
    {
        private CoreBACnetHWDevice device;

        public PeerChoice(CoreBACnetHWDevice device)
        {
            this.device = device;
        }

        public CoreBACnetHWDevice getValue()
        {
            return device;
        }

        public String toString()
        {
            return device.getDisplayName();
        }
    }

    public PeerCachingDeviceField(final UsePeerCachingField usePeerCachingField, boolean isEnabled)
    {
        super(isEnabled);
        this.usePeerCachingField = usePeerCachingField;
        usePeerCachingField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver()
        {
            public void valueChanged()
            {
                editorFieldUIObserverLord.notifyStateUpdated();
                // Defaults to the first choice: turning peer caching on for a site whose list
                // holds devices A then B, with nothing selected, selects A. With an empty list the
                // value stays null.
                if (getValueOfCurrentChoice() == null)
                {
                    List<PeerChoice> choices = getChoices();
                    if (!choices.isEmpty())
                    {
                        PeerChoice firstChoice = choices.get(0);
                        setValueInternal(firstChoice, true);
                    }
                }

                // Runs after the default pick so that validate sees both the new choice and the
                // new switch state.
                revalidate();
            }
        });
    }

    public String getFieldName()
    {
        return "Peer Caching Device";
    }

    public boolean isEnabled()
    {
        return super.isEnabled() && usePeerCachingField.getValue() && hasPeerCacheDevices;
    }

    public void initialize(CoreSiteNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        originalSiteNode = coreNode;
        // May be null when no group cache is set; createChoiceFromInternalValue turns null into no
        // choice.
        CoreBACnetHWDevice device = coreNode.getGroupCacheNode();
        initializeFromInternalValue(device, propertiesEditor);
        // Read after originalSiteNode is set, because the choices come from its cache devices.
        hasPeerCacheDevices = !getChoices().isEmpty();
        usePeerCachingField.setHasPeerCacheDevices(hasPeerCacheDevices);
    }

    protected List<PeerChoice> buildChoiceList()
    {
        List<PeerChoice> choices = new ArrayList<PeerChoice>();
        // Only the map's keys are used, and each key is cast to CoreBACnetHWDevice.
        Map devices = originalSiteNode.getMyCacheDevices();
        for (Iterator iterator = devices.keySet().iterator(); iterator.hasNext();)
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) iterator.next();
            choices.add(new PeerChoice(device));

        }

        return choices;
    }

    public PeerChoice createChoiceFromTextualValue(String value)
    {
        // Typed text never yields a choice, which matches canEnterAnyValue returning false.
        return null;
    }

    public PeerChoice createChoiceFromInternalValue(CoreBACnetHWDevice coreBACnetHWDevice)
    {
        if (coreBACnetHWDevice == null)
            return null;

        return new PeerChoice(coreBACnetHWDevice);
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }

    protected EditorFieldError validate()
    {
        // Checks run in order: switch off, or no devices to pick from, means no error; then a
        // missing choice is reported, then a choice that is not in the list.
        if (!usePeerCachingField.getValue())
            return null;

        if (getChoices().isEmpty())
            return null;

        if (getCurrentChoice() == null || getValueOfCurrentChoice() == null)
            return new BasicEditorFieldError("If peer caching is enabled, you must specify a peer cache device.");

        if (!containsChoice(getCurrentChoice()))
            return new BasicEditorFieldError("Invalid peer caching device");

        return null;
    }

    public EditorFieldError save(CoreSiteNode saveToNode)
    {
        // An existing error skips the write and is returned unchanged; with peer caching off
        // nothing is written here.
        if (error == null && usePeerCachingField.getValue())
        {
            PeerChoice choice = getCurrentChoice();
            if (choice != null)
            {
                try
                {
                    // The choice holds the device from the node used to build the list, so the
                    // matching node in the target node's session is assigned instead.
                    CoreBACnetHWDevice deviceInMySession = (CoreBACnetHWDevice) saveToNode.getSession().getCorrespondingCoreNode(choice.getValue());
                    saveToNode.setGroupCache(deviceInMySession);
                } catch (CoreNotFoundException e)
                {
                    // This error is returned directly; it is not stored in the error field and the
                    // UI is not notified.
                    return new BasicEditorFieldError(e.getMessage());
                }
            }
        }

        return error;
    }
}
