/*
 * Builds the set of editable UI components for one LonWorks network variable, wrapping a SNVT meta
 * properties editor and its element editor. getUIComponent turns a column index into a
 * NetworkVarLonValues constant and returns the matching component tagged with that column, with
 * the BACnet columns delegated to an NvBACnetPropertiesUIEditor. Choosing a SNVT type maps or
 * unmaps the variable in the shared container, rewrites the element count, updates the element
 * component and notifies ElementsChangedObserver listeners. postProcess copies the selected BACnet
 * property's object index, property number and default value into the element editor and saves it.
 * The constructor registers the instance with its group and runs init only after the fields init
 * reads are set.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.NetworkVarLonValues;
import com.callazo.logicbuilder.foundation.pmt.editors.NetworkVariableSnvtGroup;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.fields.NetworkVariableNameDisplayedField;
import com.callazo.logicbuilder.foundation.pmt.fields.SnvtTypeDisplayedField;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.RowIdDecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.AbstractLonworksDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.DirectionUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ElementUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.SnvtTypeUIComponent;

public class NetworkVariableDisplayedFieldUIEditor
        extends AbstractLonworksDisplayedFieldUIEditor
        implements SnvtTypeUIComponent.SnvtTypeChangeObserver {
    /**
     * Shared container queried by isMapped and changed by mapSnvt/unmapSnvt, always keyed by this
     * editor's snvtMetaPropertiesEditor.
     */
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;
    /**
     * Taken from the group in the constructor; every undoable column component is bound to a
     * property path of its editor.
     */
    private SnvtMetaPropertiesEditor snvtMetaPropertiesEditor;
    private NetworkVariableSnvtGroup networkVariableSnvtGroup;
    /**
     * Element editor filled and saved by postProcess; copy() hands the same instance to the new
     * editor.
     */
    private SnvtElementPropertiesEditor snvtElementProperty;
    private SnvtTypeUIComponent snvtTypeUIComponent;
    private ElementUIComponent elementUIComponent;
    private NvBACnetPropertiesUIEditor nvBACnetPropertiesUIEditor;
    /**
     * Holds ElementsChangedObserver registrations, fired from snvtTypeChanged.
     */
    private ObservableOverlord observableOverlord;
    /**
     * Stored only so copy() can pass it on; the BACnet sub-editor receives it directly in the
     * constructor.
     */
    private DisplayedFieldUIComponentChangeListener listener;
    private ChoiceLord choiceLord;

    /**
     * Column components built by init(); refreshAll updates these plus enableComponent.
     */
    protected RowIdDecoratorComponent rowIDComponent;
    protected DisplayedFieldUIComponent enableComponent;
    protected DisplayedFieldUIComponent networkVariableNameComponent;
    protected DirectionUIComponent directionUIComponent;
    protected DisplayedFieldUIComponent refreshTimeComponent;
    protected DisplayedFieldUIComponent acknowledgeComponent;
    protected DisplayedFieldUIComponent priorityComponent;

    public NetworkVariableDisplayedFieldUIEditor(final SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
                                                 final LanguageInfo languageInfo,
                                                 final MicroblockInstanceDisplayedFieldEditor editor,
                                                 final SwingDisplayedFieldUIComponentFactory factory,
                                                 final UndoList undoList,
                                                 final NetworkVariableSnvtGroup networkVariableSnvtGroup,
                                                 final SnvtElementPropertiesEditor snvtElementProperty,
                                                 final DisplayedFieldUIComponentChangeListener listener,
                                                 MappableBACnetProperties mappableBACnetProperties,
                                                 final ChoiceLord choiceLord) {
        super(null, languageInfo, editor, factory, undoList);

        this.listener = listener;
        this.choiceLord = choiceLord;

        observableOverlord = new ObservableOverlord();
        this.networkVariableSnvtGroup = networkVariableSnvtGroup;
        // The group must already hold its meta properties editor, since all later setup reads it.
        this.snvtMetaPropertiesEditor = networkVariableSnvtGroup.getSnvtMetaPropertiesEditor();
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.snvtElementProperty = snvtElementProperty;

        nvBACnetPropertiesUIEditor = new NvBACnetPropertiesUIEditor(mappableBACnetProperties, listener, languageInfo, choiceLord);

        // The type component starts from the editor's stored SNVT type, and the element component
        // is seeded from that same current type.
        snvtTypeUIComponent = new SnvtTypeUIComponent(languageInfo, snvtMetaPropertiesEditor.getSnvtType(), undoList);
        elementUIComponent = new ElementUIComponent(languageInfo,
                snvtElementProperty.getSnvtElementIndex(), snvtTypeUIComponent.getCurrentType());
        // Read-only; its content changes only through snvtValueChanged when the SNVT type changes.
        elementUIComponent.setEditable(false);

        // Registration makes indexOf work for isFirstChild; each copy() adds another child through
        // this line.
        networkVariableSnvtGroup.addChild(this);

        snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);

        // Runs last because init reads snvtMetaPropertiesEditor and the already built
        // snvtTypeUIComponent.
        init();
    }

    private void init() {
        // Each undoable component binds to one property path of the meta editor and carries its
        // own undo label string.
        enableComponent = createUndoableDisplayFieldUI(snvtMetaPropertiesEditor.getEditor(),
                snvtMetaPropertiesEditor.getEnabled().getPropertyPath(),
                "pmt-set-enabled");
        directionUIComponent = new DirectionUIComponent(languageInfo, snvtMetaPropertiesEditor.getDirection0(),
                snvtMetaPropertiesEditor.getDirection1(), undoList);
        refreshTimeComponent = createUndoableDisplayFieldUI(snvtMetaPropertiesEditor.getEditor(),
                snvtMetaPropertiesEditor.getRefreshTime().getPropertyPath(),
                "pmt-set-refresh-time");
        acknowledgeComponent = createUndoableDisplayFieldUI(snvtMetaPropertiesEditor.getEditor(),
                snvtMetaPropertiesEditor.getAcknowledge().getPropertyPath(),
                "pmt-set-acknowledge");
        priorityComponent = createUndoableDisplayFieldUI(snvtMetaPropertiesEditor.getEditor(),
                snvtMetaPropertiesEditor.getPriority().getPropertyPath(),
                "pmt-set-priority");

        // These three need the meta editor; the SNVT type step also registers this as observer, so
        // type changes reach snvtTypeChanged.
        createRowIDComponent();
        createSnvtTypeComponent();
        createNetworkVariableNameComponent();
    }

    /**
     * The column is used as an ordinal into NetworkVarLonValues.values(), so an index outside that
     * range throws ArrayIndexOutOfBoundsException rather than reaching default. For each listed
     * case realColumn equals the constant's ordinal and hence equals column, e.g. the SNVT ordinal
     * returns snvtTypeUIComponent tagged with that same ordinal.
     */
    public ComparableDisplayedFieldUIComponent getUIComponent(int column) {
        DisplayedFieldUIComponent uiComponent = null;
        int realColumn;
        NetworkVarLonValues theColumn = NetworkVarLonValues.values()[column];
        switch (theColumn) {
            case NV_NUMBER:
                uiComponent = getNetworkVariableNumber();
                realColumn = NetworkVarLonValues.NV_NUMBER.ordinal();
                break;
            case SNVT:
                uiComponent = getSnvtType();
                realColumn = NetworkVarLonValues.SNVT.ordinal();
                break;
            case NETWORK_VARIABLE_NAME:
                uiComponent = getNetworkVariableName();
                realColumn = NetworkVarLonValues.NETWORK_VARIABLE_NAME.ordinal();
                break;
            case DIRECTION:
                uiComponent = getDirection();
                realColumn = NetworkVarLonValues.DIRECTION.ordinal();
                break;
            case ELEMENT_NAME:
                uiComponent = getSnvtElement();
                realColumn = NetworkVarLonValues.ELEMENT_NAME.ordinal();
                break;
            case REFRESH_TIME:
                uiComponent = getRefreshTime();
                realColumn = NetworkVarLonValues.REFRESH_TIME.ordinal();
                break;
            case ACKNOWLEDGE:
                uiComponent = getAcknowledge();
                realColumn = NetworkVarLonValues.ACKNOWLEDGE.ordinal();
                break;
            case PRIORITY:
                uiComponent = getPriority();
                realColumn = NetworkVarLonValues.PRIORITY.ordinal();
                break;
            case DISPLAY_NAME:
                uiComponent = getDisplayName();
                realColumn = NetworkVarLonValues.DISPLAY_NAME.ordinal();
                break;
            case OBJECT_NAME:
                uiComponent = getObjectName();
                realColumn = NetworkVarLonValues.OBJECT_NAME.ordinal();
                break;
            case OBJECT_TYPE:
                uiComponent = getObjectType();
                realColumn = NetworkVarLonValues.OBJECT_TYPE.ordinal();
                break;
            case BACNET_PROPERTY:
                uiComponent = getBACnetProperty();
                realColumn = NetworkVarLonValues.BACNET_PROPERTY.ordinal();
                break;
            case UNITS:
                uiComponent = getUnits();
                realColumn = NetworkVarLonValues.UNITS.ordinal();
                break;
            case DEFAULT_VALUE:
                uiComponent = getDefaultValue();
                realColumn = NetworkVarLonValues.DEFAULT_VALUE.ordinal();
                break;
            // Enum constants with no case here yield null instead of a wrapped component.
            default:
                return null;
        }
        return new ComparableDisplayedFieldUIComponent(uiComponent, realColumn);
    }

    /**
     * Passes false to save, detaches the element editor from the meta editor, then clears the
     * BACnet selection by selecting null.
     */
    public void clear() {
        snvtElementProperty.save(false);
        snvtMetaPropertiesEditor.removeElementEditor(snvtElementProperty);
        nvBACnetPropertiesUIEditor.selectBACnetProperty(null);
    }

    public void setEnabled(boolean enabled) {
        // The enabled flag is stored as the string "1" or "0"; update() then refreshes the
        // component from the field.
        enableComponent.getDisplayedField().setValue(enabled ? "1" : "0");
        enableComponent.update();
    }

    public DisplayedFieldUIComponent getEnable() {
        return enableComponent;
    }

    public DisplayedFieldUIComponent getNetworkVariableNumber() {
        return rowIDComponent;
    }

    /**
     * Row id shows the network variable number and is not editable.
     */
    private void createRowIDComponent() {
        rowIDComponent = new RowIdDecoratorComponent(languageInfo);
        rowIDComponent.setDisplayedField(snvtMetaPropertiesEditor.getNetworkVariableNumber());
        rowIDComponent.setEditable(false);
    }

    public DisplayedFieldUIComponent getSnvtType() {
        return snvtTypeUIComponent;
    }

    private void createSnvtTypeComponent() {
        DisplayedField displayedField = new SnvtTypeDisplayedField(snvtMetaMicroblockContainer, snvtMetaPropertiesEditor);
        snvtTypeUIComponent.setDisplayedField(displayedField);
        // The true argument is passed as isInEventQueue, as in this class's own addObserver.
        snvtTypeUIComponent.addObserver(this, true);
    }

    public DisplayedFieldUIComponent getNetworkVariableName() {
        return networkVariableNameComponent;
    }

    /**
     * The component is created from the property path first, then given a
     * NetworkVariableNameDisplayedField that itself takes the component, so this order is
     * required.
     */
    private void createNetworkVariableNameComponent() {
        networkVariableNameComponent = createDisplayFieldUI(snvtMetaPropertiesEditor.getEditor(),
                snvtMetaPropertiesEditor.getNetworkVariableName().getPropertyPath());
        DisplayedField displayedField = new NetworkVariableNameDisplayedField(snvtMetaMicroblockContainer, snvtMetaPropertiesEditor, snvtMetaPropertiesEditor.getNetworkVariableName(), networkVariableNameComponent, undoList, languageInfo, "pmt-set-network-variable-name");
        networkVariableNameComponent.setDisplayedField(displayedField);
    }

    public DisplayedFieldUIComponent getSnvtElement() {
        return elementUIComponent;
    }

    public DisplayedFieldUIComponent getDirection() {
        return directionUIComponent;
    }

    public DisplayedFieldUIComponent getRefreshTime() {
        return refreshTimeComponent;
    }

    public DisplayedFieldUIComponent getAcknowledge() {
        return acknowledgeComponent;
    }

    public DisplayedFieldUIComponent getPriority() {
        return priorityComponent;
    }

    /**
     * Display name, object type and name, BACnet property, units and default value all come from
     * the BACnet sub-editor.
     */
    public DisplayedFieldUIComponent getDisplayName() {
        return nvBACnetPropertiesUIEditor.getDisplayName();
    }

    public DisplayedFieldUIComponent getObjectType() {
        return nvBACnetPropertiesUIEditor.getObjectType();
    }

    public DisplayedFieldUIComponent getObjectName() {
        return nvBACnetPropertiesUIEditor.getObjectName();
    }

    public DisplayedFieldUIComponent getBACnetProperty() {
        return nvBACnetPropertiesUIEditor.getBACnetProperty();
    }

    public DisplayedFieldUIComponent getUnits() {
        return nvBACnetPropertiesUIEditor.getUnits();
    }

    public DisplayedFieldUIComponent getDefaultValue() {
        return  nvBACnetPropertiesUIEditor.getDefaultValue();
    }

    /**
     * Does nothing unless shouldSave is true, a BACnet property is selected and this variable is
     * mapped in the container.
     */
    public void postProcess(final boolean shouldSave) {
        if (shouldSave) {
            final BACnetDisplayedFieldUIEditor selectedBACnetProperty = nvBACnetPropertiesUIEditor.getSelectedBACnetEditor();

            if (selectedBACnetProperty != null &&
                    snvtMetaMicroblockContainer.isMapped(snvtMetaPropertiesEditor)) {
                snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);
                // Sets the inherited microblockWithLogicList, which both becomes the element's
                // parent and supplies the definition name for the lookup below.
                microblockWithLogicList = selectedBACnetProperty.getParentMicroblock();
                snvtElementProperty.setParent(microblockWithLogicList);

                final int objectIndex = selectedBACnetProperty.getBACnetObjectIndex();

                snvtElementProperty.getObjectNumber().setValue(Integer.toString(objectIndex));

                final String propertyName = selectedBACnetProperty.getSelectedPropertyAsString();

                // look up the property number for the property name
                final int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);

                snvtElementProperty.getProperty().setValue(Integer.toString(propertyNumber));

                // Only integer text is kept: "42" stays "42", while "12.5", empty text or null all
                // throw NumberFormatException and become "0".
                String defaultValue = selectedBACnetProperty.getDefaultValue().getDisplayedField().getValue();
                try {
                    Integer.valueOf(defaultValue);
                } catch (NumberFormatException e) {
                    defaultValue = "0";
                }
                snvtElementProperty.getValue().setValue(defaultValue);

                // shouldSave and the mapping were already checked above, so in practice the
                // argument depends on propertyNumber > -1.
                snvtElementProperty.save(shouldSave && (propertyNumber > -1) && snvtMetaMicroblockContainer.isMapped(snvtMetaPropertiesEditor));
            }
        }
    }

    /**
     * SnvtType.Select unmaps the variable and any other type maps it; both paths then rewrite the
     * element count and refresh the element component.
     */
    public void snvtTypeChanged(final SnvtType snvtType) {
        if (snvtType == SnvtType.Select) {
            snvtMetaMicroblockContainer.unmapSnvt(snvtMetaPropertiesEditor);
        } else {
            snvtMetaMicroblockContainer.mapSnvt(snvtMetaPropertiesEditor);
        }
        // The count is stored as text, e.g. a type with three elements writes "3".
        snvtMetaPropertiesEditor.getElementCount().setValue(Integer.toString(snvtType.getElementCount()));
        ((ElementUIComponent) getSnvtElement()).snvtValueChanged(snvtType);
        // Each registered observer is cast to ElementsChangedObserver, so observers added here
        // must implement it or notification throws ClassCastException.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ElementsChangedObserver) observer).elementsChanged(NetworkVariableDisplayedFieldUIEditor.this);
            }
        });
    }

    public boolean isMapped() {
        return snvtMetaMicroblockContainer.isMapped(snvtMetaPropertiesEditor);
    }

    public boolean isFirstChild() {
        // True only when this editor sits at index 0 of its group.
        return networkVariableSnvtGroup.indexOf(this) == 0;
    }

    public void setSelectedBACnetProperty(BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor) {
        nvBACnetPropertiesUIEditor.selectBACnetProperty(baCnetDisplayedFieldUIEditor);
    }

    public NetworkVariableSnvtGroup getNetworkVariableSnvtGroup() {
        return networkVariableSnvtGroup;
    }

    /**
     * Observers added here receive elementsChanged from snvtTypeChanged; the flag is forwarded
     * unchanged.
     */
    public void addObserver(Object observer, boolean isInEventQueue) {
        observableOverlord.addObserver(observer, isInEventQueue);
    }

    public void removeObserver(Object observer) {
        observableOverlord.removeObserver(observer);
    }

    public SnvtMetaPropertiesEditor getSnvtMetaPropertiesEditor() {
        return snvtMetaPropertiesEditor;
    }

    public SnvtElementPropertiesEditor getSnvtElementProperty() {
        return snvtElementProperty;
    }

    /**
     * Refreshes only the components built in init; the SNVT type, element and BACnet components
     * are not updated here.
     */
    public void refreshAll() {
        rowIDComponent.update();
        enableComponent.update();
        networkVariableNameComponent.update();
        directionUIComponent.update();
        refreshTimeComponent.update();
        acknowledgeComponent.update();
        priorityComponent.update();
    }

    /**
     * The copy shares the container, group, element editor, listener and mappable BACnet
     * properties, but builds its own components, BACnet sub-editor and empty observer list, and
     * adds itself to the group.
     */
    public NetworkVariableDisplayedFieldUIEditor copy() {
        return new NetworkVariableDisplayedFieldUIEditor(snvtMetaMicroblockContainer, languageInfo, fieldEditor, factory, undoList, networkVariableSnvtGroup, snvtElementProperty, listener, nvBACnetPropertiesUIEditor.getMappableBACnetProperties(), choiceLord);
    }

    /**
     * Implemented by observers of this editor; receives the editor whose SNVT type, and so element
     * count, changed.
     */
    public interface ElementsChangedObserver {
        void elementsChanged(NetworkVariableDisplayedFieldUIEditor editor);
    }
}
