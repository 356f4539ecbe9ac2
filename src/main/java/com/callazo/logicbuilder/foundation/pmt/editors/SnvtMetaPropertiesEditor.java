/*
 * Wraps one SNVT meta microblock in a displayed-field editor and exposes its properties (name,
 * type, index, enabled flag, polling directions, priority, acknowledge, refresh time, metric,
 * element count) as PropertyDisplayedField handles. initialize builds the editor and an empty
 * element-editor map, and init then resolves each handle through the definition's comparable
 * properties, so init depends on the editor that initialize creates. isAssigned judges whether the
 * current field values form a complete mapping, and child element editors are held in a map keyed
 * by element index.
 */
package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnvtMetaPropertiesEditor extends AbstractMetaPropertiesEditor
{
    /**
     * Handles set once by init, each from the first path registered under its comparable-property
     * key; the getters below return them as they are.
     */
    private PropertyDisplayedField nvName, snvtType, nvIndex, enabled, direction0, direction1, priority, acknowledge,
            refreshTime, metric, elementCount;
    /**
     * Keyed by element index, so adding a second editor with an index already present replaces the
     * earlier one.
     */
    private Map<Integer, SnvtElementPropertiesEditor> elementPropertiesEditors;

    /**
     * Keys must match the comparable-property names exactly, including case, since init looks each
     * field up by key().
     */
    public enum Names
    {
        NV_NAME("nv_name"),
        NV_INDEX("nv_index"),
        SNVT_TYPE("snvt_type"),
        DIRECTION0("direction_poll0"),
        DIRECTION1("direction_poll1"),
        PRIORITY("priority"),
        ACKNOWLEDGE("acknowledge"),
        REFRESH_TIME("refresh_time"),
        METRIC("metric"),
        ELEMENT_COUNT("Element_Count"),
        ELEMENT_INDEX("element_index"),
        ENABLED("enabled"),
        OBJECT_NUMBER("object-id"),
        PROPERTY("property"),
        INDEX("index"),
        VALUE("value");

        String name;

        Names(String name)
        {
            this.name = name;
        }

        public String key()
        {
            return name;
        }

        /**
         * Builds a new list on every call, in declaration order, so the first two entries are
         * "nv_name" and "nv_index".
         */
        public static List<String> keys()
        {
            List<String> values = new ArrayList<>();
            for (Names name : Names.values())
            {
                values.add(name.key());
            }
            return values;
        }
    }

    public SnvtMetaPropertiesEditor(MetaMicroblockInstance metaMicroblock, Foundation foundation,
                                    ControlProgram controlProgram, DisplayedFieldEditorInfo editorInfo,
                                    UndoLord localUndoLord)
    {
        super(null, metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
        // Runs after the superclass constructor because it reads the editor field that initialize
        // assigns.
        init();
    }

    @Override
    protected void initialize(Foundation foundation, ControlProgram controlProgram,
                              DisplayedFieldEditorInfo controlProgramUI)
    {
        // The editor is built from the meta microblock's own definition, over the logic block's
        // logic list, using the program's default value set.
        editor = (MicroblockInstanceDisplayedFieldEditor) metaMicroblock.getDefinition().createDisplayedFieldEditor(
                editorInfo, controlProgram.getLogicBlock().getLogicList(), metaMicroblock, localUndoLord,
                foundation.getServiceDirector(),
                controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
        // Starts empty on each initialization; entries arrive only through addElementEditor.
        elementPropertiesEditors = new HashMap<Integer, SnvtElementPropertiesEditor>();
    }

    private void init()
    {
        // Each key used below must have at least one path; get(0) on an empty list throws, and
        // only the first path is ever used.
        ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblock.getDefinition()).getComparableProperties();

        List<PathWithDisplayName> paths = comparableProperties.get(Names.ENABLED.key());
        enabled = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.NV_NAME.key());
        nvName = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.SNVT_TYPE.key());
        snvtType = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.NV_INDEX.key());
        nvIndex = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.ENABLED.key());
        enabled = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.DIRECTION0.key());
        direction0 = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.DIRECTION1.key());
        direction1 = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.PRIORITY.key());
        priority = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.ACKNOWLEDGE.key());
        acknowledge = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.REFRESH_TIME.key());
        refreshTime = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.METRIC.key());
        metric = editor.getPropertyDisplayedField(paths.get(0));

        paths = comparableProperties.get(Names.ELEMENT_COUNT.key());
        elementCount = editor.getPropertyDisplayedField(paths.get(0));
    }

    public PropertyDisplayedField getEnabled()
    {
        return enabled;
    }

    public PropertyDisplayedField getNetworkVariableName()
    {
        return nvName;
    }

    public PropertyDisplayedField getNetworkVariableNumber()
    {
        return nvIndex;
    }

    public PropertyDisplayedField getSnvtType()
    {
        return snvtType;
    }

    public PropertyDisplayedField getDirection0()
    {
        return direction0;
    }

    public PropertyDisplayedField getDirection1()
    {
        return direction1;
    }

    public PropertyDisplayedField getPriority()
    {
        return priority;
    }

    public PropertyDisplayedField getAcknowledge()
    {
        return acknowledge;
    }

    public PropertyDisplayedField getRefreshTime()
    {
        return refreshTime;
    }

    public PropertyDisplayedField getMetric()
    {
        return metric;
    }

    public PropertyDisplayedField getElementCount()
    {
        return elementCount;
    }

    /**
     * The same unique ID that the container compares against in getSnvtMetaProperty.
     */
    public Long getSnvtIdentifier()
    {
        return metaMicroblock.getUniqueID();
    }

    /**
     * All four tests must pass: index parses to zero or more, type parses to more than zero, name
     * is not blank, and enabled is exactly "1". For example index "3" with type "0" gives false,
     * and an empty index throws NumberFormatException, which is caught and also gives false. The
     * container uses this to drop incomplete mappings on load and before storing.
     */
    public boolean isAssigned()
    {
        try
        {
            // Integer.valueOf throws on null or non-numeric text, which the catch below turns into
            // false.
            int nvNumber = Integer.valueOf(getNetworkVariableNumber().getValue());
            String nvName = getNetworkVariableName().getValue();
            int snvtType = Integer.valueOf(getSnvtType().getValue());
            String enabledStr = getEnabled().getValue();
            boolean enabled = "1".equals(enabledStr);
            return (nvNumber >= 0) && (snvtType > 0) && (nvName != null) && (nvName.trim().length() > 0) && enabled;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void addElementEditor(SnvtElementPropertiesEditor elementPropertiesEditor)
    {
        elementPropertiesEditors.put(elementPropertiesEditor.getElementIndex(), elementPropertiesEditor);
    }

    public void removeElementEditor(SnvtElementPropertiesEditor elementPropertiesEditor)
    {
        // Removal is by index alone, so whichever editor currently holds that index is removed,
        // not necessarily this instance.
        elementPropertiesEditors.remove(elementPropertiesEditor.getElementIndex());
    }

    public List<SnvtElementPropertiesEditor> getElementPropertiesEditors()
    {
        // Returns a copy, so callers may remove editors while iterating; order follows HashMap
        // iteration, not element index.
        return new ArrayList<>(elementPropertiesEditors.values());
    }
}
