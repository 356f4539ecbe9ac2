/*
 * Represents one row of the LonWorks/BACnet mapping table. The BACnet columns come from a wrapped
 * BACnetDisplayedFieldUIEditor. The LonWorks columns are UI components built over the SNVT
 * meta-properties editor that is the parent of this row's SNVT element property. The constructor
 * attaches the element property to a parent and builds the type and element components, then
 * init() builds the remaining components from whatever parent the element property reports;
 * parentChanged() reruns init() so they follow a new parent. postProcess copies the BACnet choices
 * into the element property and saves it, mapping the parent into the container when the row is
 * complete.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.BACnetLonValues;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.fields.SnvtTypeDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.AbstractLonworksDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.DirectionUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ElementUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.SnvtTypeUIComponent;

/**
 * Implements both observer interfaces so that a SNVT type change reaches snvtTypeChanged and a
 * change of the element property's parent reaches parentChanged.
 */
public class LonworksBACnetDisplayedFieldUIEditor extends AbstractLonworksDisplayedFieldUIEditor implements SnvtTypeUIComponent.SnvtTypeChangeObserver, SnvtElementPropertiesEditor.ParentChangedObserver
{
    /**
     * The BACnet half of the row: every BACnet column getter returns its components, and
     * postProcess reads the object index and selected property from it.
     */
    private BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor;
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    /**
     * The SNVT element this row maps; its parent editor is the source that init() copies into
     * snvtMetaPropertiesEditor.
     */
    private SnvtElementPropertiesEditor snvtElementProperty;
    private SnvtTypeUIComponent snvtTypeUIComponent;
    private ElementUIComponent elementUIComponent;
    private DisplayedFieldUIComponent networkVariableNameComponent;
    /**
     * The current parent editor; it is reassigned by init() and by createNewEmptyParentEditor, so
     * components built from it must be rebuilt when it changes.
     */
    protected SnvtMetaPropertiesEditor snvtMetaPropertiesEditor;
    private DisplayedFieldUIComponent enableComponent;
    protected DirectionUIComponent directionUIComponent;
    protected DisplayedFieldUIComponent refreshTimeComponent;
    protected DisplayedFieldUIComponent acknowledgeComponent;
    protected DisplayedFieldUIComponent priorityComponent;
    protected SnvtTypeDisplayedField snvtTypeDisplayedField;

    public LonworksBACnetDisplayedFieldUIEditor ( SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                                                  MicroblockWithLogicList microblockWithLogicList,
                                                  MicroblockInstanceDisplayedFieldEditor editor,
                                                  SwingDisplayedFieldUIComponentFactory factory,
                                                  LanguageInfo languageInfo,
                                                  BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                                  SnvtMetaPropertiesEditor snvtMetaPropertiesEditor,
                                                  SnvtElementPropertiesEditor snvtElementProperty,
                                                  UndoList undoList )
    {
        super( microblockWithLogicList, languageInfo, editor, factory, undoList );

        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.baCnetDisplayedFieldUIEditor = baCnetDisplayedFieldUIEditor;
        this.snvtElementProperty = snvtElementProperty;
        snvtElementProperty.setParentSnvtEditor( snvtMetaPropertiesEditor );
        snvtElementProperty.addParentChangedObserver( this );

        // A first type field is built from the constructor argument because SnvtTypeUIComponent
        // needs one at construction; initSnvtTypeComponent replaces it during init().
        snvtTypeDisplayedField =  new SnvtTypeDisplayedField( snvtMetaMicroblockContainer, snvtMetaPropertiesEditor );
        snvtTypeUIComponent = new SnvtTypeUIComponent( languageInfo, snvtTypeDisplayedField, undoList );
        // Must follow the type component's creation, because the element component takes its
        // initial type from snvtTypeUIComponent.getCurrentType().
        elementUIComponent = new ElementUIComponent( languageInfo, snvtElementProperty.getSnvtElementIndex(), snvtTypeUIComponent.getCurrentType() );

        // Runs last because it reads the parent from snvtElementProperty and rebinds
        // snvtTypeUIComponent, both assigned above.
        init();
    }

    private void init() {
        // Read back from the element property rather than taken from the constructor argument, so
        // a rerun through parentChanged picks up the new parent.
        snvtMetaPropertiesEditor = snvtElementProperty.getParentSnvtEditor();
        networkVariableNameComponent = createUndoableDisplayFieldUI( snvtMetaPropertiesEditor.getEditor(), snvtMetaPropertiesEditor.getNetworkVariableName().getPropertyPath(), "pmt-set-network-variable-name" );
        enableComponent = createUndoableDisplayFieldUI( snvtMetaPropertiesEditor.getEditor(), snvtMetaPropertiesEditor.getEnabled().getPropertyPath(), "pmt-set-enabled" );
        // Needs enableComponent, created on the previous line; the listener trims the name
        // whenever the enabled value becomes "1".
        addEnabledFieldListener();
        // Passing false only refreshes the name component, with no trimming.
        setNameDisplayedFieldErrorCorrectly(false);
        directionUIComponent = new DirectionUIComponent( languageInfo, snvtMetaPropertiesEditor.getDirection0(), snvtMetaPropertiesEditor.getDirection1(), undoList );
        refreshTimeComponent = createUndoableDisplayFieldUI( snvtMetaPropertiesEditor.getEditor(), snvtMetaPropertiesEditor.getRefreshTime().getPropertyPath(), "pmt-set-refresh-time" );
        acknowledgeComponent = createUndoableDisplayFieldUI( snvtMetaPropertiesEditor.getEditor(), snvtMetaPropertiesEditor.getAcknowledge().getPropertyPath(), "pmt-set-acknowledge" );
        priorityComponent = createUndoableDisplayFieldUI( snvtMetaPropertiesEditor.getEditor(), snvtMetaPropertiesEditor.getPriority().getPropertyPath(), "pmt-set-priority" );

        // Rebinds the existing type component to a displayed field over the current parent and
        // registers this editor as its observer.
        initSnvtTypeComponent( snvtMetaPropertiesEditor );
    }

    private void addEnabledFieldListener()
    {
        // The cast holds only because createUndoableDisplayFieldUI produced this component's
        // field.
        UndoableDisplayedField displayedField = (UndoableDisplayedField)enableComponent.getDisplayedField();
        displayedField.setChangeListener( new EnabledFieldListener() );
    }

    private void initSnvtTypeComponent( SnvtMetaPropertiesEditor snvtMetaPropertiesEditor ) {
        snvtTypeDisplayedField = new SnvtTypeDisplayedField( snvtMetaMicroblockContainer, snvtMetaPropertiesEditor );
        snvtTypeUIComponent.setDisplayedField( snvtTypeDisplayedField );
        snvtTypeUIComponent.addObserver( this, true );
    }

    public DisplayedFieldUIComponent getRowID()
    {
        return baCnetDisplayedFieldUIEditor.getRowID();
    }

    public DisplayedFieldUIComponent getDisplayName()
    {
        return baCnetDisplayedFieldUIEditor.getDisplayName();
    }

    public DisplayedFieldUIComponent getReadOnly()
    {
        return baCnetDisplayedFieldUIEditor.getReadOnly();
    }

    public DisplayedFieldUIComponent getUnits()
    {
        return baCnetDisplayedFieldUIEditor.getUnits();
    }

    public DisplayedFieldUIComponent getDefaultValue()
    {
        return baCnetDisplayedFieldUIEditor.getDefaultValue();
    }

    public DisplayedFieldUIComponent getObjectName()
    {
        return baCnetDisplayedFieldUIEditor.getObjectName();
    }

    public DisplayedFieldUIComponent getObjectType()
    {
        return baCnetDisplayedFieldUIEditor.getObjectType();
    }

    public DisplayedFieldUIComponent getBACnetProperty()
    {
        return baCnetDisplayedFieldUIEditor.getBACnetProperty();
    }

    public ComparableDisplayedFieldUIComponent getUIComponent( int column )
    {
        DisplayedFieldUIComponent uiComponent;
        int realColumn;
        // The column index is used as a BACnetLonValues ordinal. An index outside the enum's range
        // throws ArrayIndexOutOfBoundsException rather than reaching default. For every listed
        // case, realColumn equals column.
        BACnetLonValues theColumn = BACnetLonValues.values()[ column ];
        switch (theColumn)
        {
            case ROW_ID:
                uiComponent = getRowID();
                realColumn = BACnetLonValues.ROW_ID.ordinal();
                break;
            case DISPLAY_NAME:
                uiComponent = getDisplayName();
                realColumn = BACnetLonValues.DISPLAY_NAME.ordinal();
                break;
            case READ_ONLY:
                uiComponent = getReadOnly();
                realColumn = BACnetLonValues.READ_ONLY.ordinal();
                break;
            case UNITS:
                uiComponent = getUnits();
                realColumn = BACnetLonValues.UNITS.ordinal();
                break;
            case DEFAULT_VALUE:
                uiComponent = getDefaultValue();
                realColumn = BACnetLonValues.DEFAULT_VALUE.ordinal();
                break;
            case OBJECT_NAME:
                uiComponent = getObjectName();
                realColumn = BACnetLonValues.OBJECT_NAME.ordinal();
                break;
            case OBJECT_TYPE:
                uiComponent = getObjectType();
                realColumn = BACnetLonValues.OBJECT_TYPE.ordinal();
                break;
            case BACNET_PROPERTY:
                uiComponent = getBACnetProperty();
                realColumn = BACnetLonValues.BACNET_PROPERTY.ordinal();
                break;
            case ENABLE:
                uiComponent = getEnable();
                realColumn = BACnetLonValues.ENABLE.ordinal();
                break;
            case NETWORK_VARIABLE_NAME:
                uiComponent = getNetworkVariableName();
                realColumn = BACnetLonValues.NETWORK_VARIABLE_NAME.ordinal();
                break;
            case DIRECTION:
                uiComponent = getDirection();
                realColumn = BACnetLonValues.DIRECTION.ordinal();
                break;
            case SNVT:
                uiComponent = getSnvtType();
                realColumn = BACnetLonValues.SNVT.ordinal();
                break;
            case ELEMENT_NAME:
                uiComponent = getSnvtElement();
                realColumn = BACnetLonValues.ELEMENT_NAME.ordinal();
                break;
            case REFRESH_TIME:
                uiComponent = getRefreshTime();
                realColumn = BACnetLonValues.REFRESH_TIME.ordinal();
                break;
            case ACKNOWLEDGE:
                uiComponent = getAcknowledge();
                realColumn = BACnetLonValues.ACKNOWLEDGE.ordinal();
                break;
            case PRIORITY:
                uiComponent = getPriority();
                realColumn = BACnetLonValues.PRIORITY.ordinal();
                break;
            default:
                // Reached for any BACnetLonValues constant not listed above.
                return null;
        }
        // Pairs the chosen component with its column ordinal.
        return new ComparableDisplayedFieldUIComponent( uiComponent, realColumn );
    }

    public void postProcess( boolean shouldSave )
    {
        // With false nothing is written or saved.
        if ( shouldSave )
        {
            int objectIndex =  baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
            // The BACnet object index is stored on the element as a decimal string.
            snvtElementProperty.getObjectNumber().setValue( Integer.toString( objectIndex ) );

            String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
            // Lookup is keyed by the microblock's definition name and the selected property name;
            // a result below zero blocks the save further down.
            int propertyNumber = BACnetPropertyLookup.lookup( microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName );
            snvtElementProperty.getProperty().setValue( Integer.toString( propertyNumber ) );

            String defaultValue = getDefaultValue().getDisplayedField().getValue();
            // The default must parse as an int. For example, "12" is kept, while "12.5" or an
            // empty string makes Integer.valueOf throw, and "0" is stored instead.
            try {
                Integer.valueOf( defaultValue );
            } catch ( NumberFormatException e2 ){
                defaultValue = "0";
            }
            snvtElementProperty.getValue().setValue( defaultValue );

            // shouldSave is already true inside this branch, so reallySave depends on the element
            // being assigned and the property lookup having succeeded; save still runs with the
            // flag either way.
            boolean reallySave = shouldSave && snvtElementProperty.isAssigned() && propertyNumber > -1;
            snvtElementProperty.save(reallySave);
            // The isMapped check keeps the same parent from being mapped into the container twice
            // when several rows share it.
            if ( reallySave && !snvtMetaMicroblockContainer.isMapped( snvtMetaPropertiesEditor ) )
                snvtMetaMicroblockContainer.mapSnvt( snvtMetaPropertiesEditor );
        }
    }

    public void clear() {
        // Drops this element's mapping from the container before a fresh parent replaces the old
        // one.
        snvtMetaMicroblockContainer.clearElementMapping( snvtElementProperty, true );
        createNewEmptyParentEditor();
    }

    private void createNewEmptyParentEditor() {
        // The container supplies a new, empty parent. The observer is registered again, and the
        // type field is reinitialised over the new parent.
        snvtMetaPropertiesEditor = snvtMetaMicroblockContainer.createSnvtMetaProperty();
        snvtElementProperty.setParentSnvtEditor( snvtMetaPropertiesEditor );
        snvtElementProperty.addParentChangedObserver( this );
        snvtTypeDisplayedField.init( snvtMetaMicroblockContainer, snvtMetaPropertiesEditor );
        // Resets the element component to the SnvtType.Select type, matching the empty parent.
        elementUIComponent.snvtValueChanged( SnvtType.Select );
        setEnabled( false );
        setNameDisplayedFieldErrorCorrectly(false);
    }

    public void setEnabled( boolean enabled )
    {
        // Enabled is stored as "1" or "0", the same strings EnabledFieldListener tests for.
        enableComponent.getDisplayedField().setValue( enabled ? "1" :"0" );
        enableComponent.update();
    }

    private void setNameDisplayedFieldErrorCorrectly( boolean enabled )
    {
        DisplayedField displayedField = networkVariableNameComponent.getDisplayedField();
        String nameValue = displayedField.getValue();
        // Only an enabled row has its name trimmed; in both cases the component is redrawn.
        if ( enabled ) {
            displayedField.setValue( nameValue.trim() );
        }
        networkVariableNameComponent.update();
    }

    public DisplayedFieldUIComponent getEnable()
    {
        return enableComponent;
    }

    public DisplayedFieldUIComponent getNetworkVariableName()
    {
        return networkVariableNameComponent;
    }

    public DisplayedFieldUIComponent getSnvtType()
    {
        return snvtTypeUIComponent;
    }

    public DisplayedFieldUIComponent getDirection()
    {
        return directionUIComponent;
    }

    public DisplayedFieldUIComponent getRefreshTime()
    {
        return refreshTimeComponent;
    }

    public DisplayedFieldUIComponent getAcknowledge()
    {
        return acknowledgeComponent;
    }

    public DisplayedFieldUIComponent getPriority()
    {
        return priorityComponent;
    }

    public DisplayedFieldUIComponent getSnvtElement()
    {
        return elementUIComponent;
    }

    public BACnetDisplayedFieldUIEditor getBaCnetDisplayedFieldUIEditor() {
        return baCnetDisplayedFieldUIEditor;
    }

    /**
     * Writes the new type's number and element count into the parent as decimal strings. It then
     * passes the type to the element component so that component's choices follow the type.
     */
    public void snvtTypeChanged( SnvtType snvtType )
    {
        snvtMetaPropertiesEditor.getSnvtType().setValue( Integer.toString( snvtType.getNumber() ) );
        snvtMetaPropertiesEditor.getElementCount().setValue( Integer.toString( snvtType.getElementCount() ) );
        ( (ElementUIComponent) getSnvtElement() ).snvtValueChanged( snvtType);
    }

    public SnvtMetaPropertiesEditor getSnvtMetaPropertiesEditor() {
        // Returns the element property's parent directly rather than the cached field, so it
        // reflects a parent change even before init() reruns.
        return snvtElementProperty.getParentSnvtEditor();
    }

    /**
     * Rebuilds every parent-bound component, so edits go to the new parent's fields.
     */
    public void parentChanged() {
        init();
    }

    /**
     * Refreshes only the LonWorks-side components; the BACnet columns belong to the wrapped
     * editor.
     */
    public void refreshAll()
    {
        snvtTypeUIComponent.update();
        elementUIComponent.update();
        networkVariableNameComponent.update();
        enableComponent.update();
        directionUIComponent.update();
        refreshTimeComponent.update();
        acknowledgeComponent.update();
        priorityComponent.update();
    }

    /**
     * Watches the enable field. A value of "1" counts as enabled; any other value, null included,
     * counts as disabled.
     */
    private class EnabledFieldListener implements UndoableDisplayedField.ChangeListener
    {
        public void fieldChanged( String value )
        {
            boolean enabled = "1".equals( value );
            setNameDisplayedFieldErrorCorrectly( enabled );
        }
    }
}
