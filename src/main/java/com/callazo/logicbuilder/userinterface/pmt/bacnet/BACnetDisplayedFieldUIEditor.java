package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.components.BetterSizedComboBox;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.editors.BACnetMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.fields.ObjectInstanceDisplayedField;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.RowIdDecoratorComponent;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.actions.AbstractBACnetPmtAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.RemoveBACnetPropertyAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * BACnetDisplayedFieldUIEditor is the UI behaviour for a single row of the BACnet PMT.
 * This class handles the interactions between the low-level UI components and connects them
 * to the data they manage, eg: Pieces of a DisplayedField.
 */
public class BACnetDisplayedFieldUIEditor extends AbstractDisplayedFieldUIEditor
		implements BACnetMetaPropertiesEditor.UIInteraction {
	/**
	 * Columns that make up a single row of the BACnet PMT.
	 */
	public enum Column {
		ADD_REMOVE_PROPERTY("add_remove_points"),
		ROW_ID("row_id"),
		EXCEL_ID("excel_id"),
		DISPLAY_NAME("display_name"),
		NETWORK_VISIBLE("network_visible"),
		READ_ONLY("Read_Write_Title"),
		UNITS("units"),
		DEFAULT_VALUE("default_value"),
		OBJECT_NAME("object_name"),
		OBJECT_TYPE("object_type"),
		OBJECT_INSTANCE("object-id"),
		BACNET_PROPERTY("bacnet-property");

		private String key;

		Column(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}
	}

	protected BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor;
    private BACnetPropertyDisplayedFieldUIComponent baCnetPropertyDisplayedFieldUIComponent;
    private ViewEditor propertiesEditor;
    private AbstractBACnetPmtAction abstractPmtAction;
    private Microblock microblock;
    private RowIdDecoratorComponent rowIdComponent;
	private DisplayedFieldUIComponent excelIdComponent;
	private DisplayedFieldUIComponent displayNameComponent;
    private DisplayedFieldUIComponent networkVisibleComponent;
	private DisplayedFieldUIComponent readOnlyComponent;
    private DisplayedFieldUIComponent unitsComponent;
    private DisplayedFieldUIComponent defaultValueComponent;
    private DisplayedFieldUIComponent objectNameComponent;
    private DisplayedFieldUIComponent objectTypeComponent;
    private DisplayedFieldUIComponent objectInstanceComponent;

	/**
	 * Creates the UI row associated with a BACnet property.
	 * @param baCnetMetaPropertiesEditor the meta properties editor backing this row.
	 * @param factory the factory to use to create sub-components of the row.
	 * @param languageInfo the language resources available to this instance.
	 * @param viewEditor the editor that contains this view.
	 * @param abstractPmtAction the action to perform when a button is pressed.
	 * @param fieldEditor the field editor.
	 */
	public BACnetDisplayedFieldUIEditor(BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor,
			SwingDisplayedFieldUIComponentFactory factory, LanguageInfo languageInfo,
			ViewEditor viewEditor, AbstractBACnetPmtAction abstractPmtAction,
			MicroblockInstanceDisplayedFieldEditor fieldEditor) {

		super(baCnetMetaPropertiesEditor.getParent(), languageInfo, fieldEditor,
				factory,
				baCnetMetaPropertiesEditor.getUndoLord());
		this.baCnetMetaPropertiesEditor = baCnetMetaPropertiesEditor;
		this.propertiesEditor = viewEditor;
		this.abstractPmtAction = abstractPmtAction;
		this.baCnetPropertyDisplayedFieldUIComponent = new BACnetPropertyDisplayedFieldUIComponent();
		// The combo is populated here, before microblock is assigned, so populate must not depend
		// on fields set later in this constructor.
		this.baCnetPropertyDisplayedFieldUIComponent.initialize();
        // The combo is editable only when more than one property could be mapped; with a single
        // candidate there is nothing to choose.
        this.baCnetPropertyDisplayedFieldUIComponent.setEditable(baCnetMetaPropertiesEditor.hasMultipleMappableProperties());
		this.microblock = microblockWithLogicList.getMicroblock();
		// Meta data must be pushed to the source properties before init, because init builds
		// components from paths that read those properties.
		baCnetMetaPropertiesEditor.updateMetaProperty(); // first push meta data to source properties for
		// editing.
		init();

	}

	/**
	 * Creates the display components field for this UI row.
	 */
	private void init() {
		this.displayNameComponent = createDisplayFieldUI(fieldEditor,
                this.microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME));
		this.networkVisibleComponent =
                createDisplayFieldUI(fieldEditor, this.baCnetMetaPropertiesEditor.getBACnetObjectNetworkVisiblePath());
		this.unitsComponent = createDisplayFieldUI(fieldEditor, this.baCnetMetaPropertiesEditor.getPropertyUnitsPath());
		this.defaultValueComponent =
                createDisplayFieldUI(fieldEditor, this.baCnetMetaPropertiesEditor.getPropertyDefaultValuePath());
		createReadOnlyComponent();
		createRowIdComponent();
		createExcelIdComponent();
		createObjectNameComponent();
		createObjectTypeComponent();
		createObjectInstanceComponent();
	}

	/**
	 * Creates a read-only component to display the Row Index.
	 */
	private void createRowIdComponent() {
		this.rowIdComponent = new RowIdDecoratorComponent(this.languageInfo);
		this.rowIdComponent.setDisplayedField(this.baCnetMetaPropertiesEditor.getRowIndex());
		this.rowIdComponent.setEditable(false);
	}

	/**
	 * Creates a read-only component to display the Excel Row Index.
	 */
	private void createExcelIdComponent() {
        this.excelIdComponent = new DecoratorComponent(languageInfo);
		UndoableDisplayedField undoableDisplayedField = new UndoableDisplayedField(
				baCnetMetaPropertiesEditor.getExcelIndex(),
				excelIdComponent,
				undoList,
				languageInfo,
				"set-excel-row"
		);
		this.excelIdComponent.setDisplayedField(undoableDisplayedField);
		this.excelIdComponent.setEditable(false);
	}

	/**
	 * Creates a component for Read Only flag.
	 */
	private void createReadOnlyComponent() {
		// The component keeps its own field; updateReadOnly writes a localized label into it
		// rather than binding it to a property path.
		this.readOnlyComponent = new DecoratorComponent(languageInfo, 0);
		this.readOnlyComponent.setEditable(false);
		DisplayedField displayedField = readOnlyComponent.getDisplayedField();
		updateReadOnly(displayedField);
	}

	private void updateReadOnly(DisplayedField displayedField) {
		boolean isReadOnly = this.baCnetMetaPropertiesEditor.isSelectedPropertyReadOnly(microblock);
		// The label comes from the language resources, so the shown text depends on the active
		// language.
		String readOnlyValue = isReadOnly ? languageInfo.getText("Read_Only_Label") : languageInfo.getText("Read_Write_Label");
		displayedField.setValue(readOnlyValue);
	}

	/**
	 * Creates a component for the Object's Name
	 */
	private void createObjectNameComponent() {
		this.objectNameComponent = new DecoratorComponent(languageInfo);
		this.objectNameComponent.setDisplayedField(this.baCnetMetaPropertiesEditor.getObjectReferenceName());
		this.objectNameComponent.setEditable(false);
	}

	/**
	 * Creates a component for the bacnet object type.
	 */
	private void createObjectTypeComponent() {
        this.objectTypeComponent = new DecoratorComponent(languageInfo);
		this.objectTypeComponent.setEditable(false);
		// The object type is written once as text; refreshAll does not recompute it.
		DisplayedField displayedField = this.objectTypeComponent.getDisplayedField();
		displayedField.setValue(this.baCnetMetaPropertiesEditor.getObjectTypeAsString());

	}

	/**
	 * Creates a component for the object instance ID.  This component also augments the
	 * display-field with the AutoAssign capabilities.
	 */
	private void createObjectInstanceComponent() {
		this.objectInstanceComponent =
                createDisplayFieldUI(this.fieldEditor, this.baCnetMetaPropertiesEditor.getObjectInstancePath());
		// The auto-assign flag is the "is-value-user-preset" child of the same node that holds the
		// object instance value.
		Path autoAssignPath = new PathInstance(baCnetMetaPropertiesEditor.getObjectInstancePath().getPath(), "is-value-user-preset");
		PropertyDisplayedField autoAssignField = this.fieldEditor.getPropertyDisplayedField(autoAssignPath);

		// The plain instance field is wrapped so that the displayed instance also reflects the
		// auto-assign flag read above.
		ObjectInstanceDisplayedField objectInstanceField =
                new ObjectInstanceDisplayedField(this.objectInstanceComponent.getDisplayedField(), autoAssignField);
		this.objectInstanceComponent.setDisplayedField(objectInstanceField);
	}

	public MicroblockWithLogicList getParentMicroblock() {
		return microblockWithLogicList;
	}

	public DisplayedFieldUIComponent getRowID() {
		return this.rowIdComponent;
	}

	public DisplayedFieldUIComponent getExcelIdComponent() {
		return this.excelIdComponent;
	}

	public DisplayedFieldUIComponent getDisplayName() {
		return this.displayNameComponent;
	}

	public DisplayedFieldUIComponent getNetworkVisible() {
		// The component is refreshed on every read so that isNetworkVisible and the table see the
		// current stored value.
		this.networkVisibleComponent.update();
		return this.networkVisibleComponent;
	}

	public DisplayedFieldUIComponent getReadOnly() {
		return this.readOnlyComponent;
	}

	public DisplayedFieldUIComponent getUnits() {
		return this.unitsComponent;
	}

	public DisplayedFieldUIComponent getDefaultValue() {
		return this.defaultValueComponent;
	}

	public DisplayedFieldUIComponent getObjectName() {
		return this.objectNameComponent;
	}

	public DisplayedFieldUIComponent getObjectType() {
		return this.objectTypeComponent;
	}

	public DisplayedFieldUIComponent getObjectInstance() {
		return this.objectInstanceComponent;
	}

	public DisplayedFieldUIComponent getBACnetProperty() {
		return this.baCnetPropertyDisplayedFieldUIComponent;
	}

	/**
	 * A new component is built on each call, so callers must not expect the same instance twice.
	 */
	public DisplayedFieldUIComponent getAddRemoveProperty() {
		DisplayedFieldUIComponent uiComponent;

		// only offer a button when there's more than one suitable property
		// available for configuration.
		if (baCnetMetaPropertiesEditor.hasMultipleMappableProperties()) {
			ButtonUIComponent c = new ButtonUIComponent(this.languageInfo, this.abstractPmtAction);
			c.setEditable(true);
			uiComponent = c;
		} else {
			uiComponent = new DecoratorComponent(this.languageInfo);
		}
		return uiComponent;
	}

	public void setChosenBACnetPropertyChoice(BACnetObjectProperty baCnetPropertyChoice) {
		baCnetMetaPropertiesEditor.setChosenBACnetPropertyChoice(baCnetPropertyChoice);
	}

	public BACnetMetaPropertiesEditor getBaCnetMetaPropertiesEditor() {
		return baCnetMetaPropertiesEditor;
	}

	/**
	 * A row counts as assigned only when it is network visible and its object instance parses to a
	 * positive number; for example "0", "", "-3" or "abc" all leave it unassigned.
	 */
	public boolean isAssigned() {
		String objInstStr = this.objectInstanceComponent.getDisplayedField().getValue();
		int objInst = -1;
		try{
			objInst = Integer.parseInt(objInstStr);
		}catch (Exception ignore) {
			// failed to parse the string, the row is treated as unassigned
		}
		// Zero is excluded, which matches clear(), so a cleared row reports unassigned.
		return isNetworkVisible() && objInst > 0;
	}

	@Override
	public ComparableDisplayedFieldUIComponent getUIComponent(int visualColumn) {
		// work out what column id of the spreadsheet was requested.
		Column theColumn = Column.values()[visualColumn];

		DisplayedFieldUIComponent uiComponent;
		int realColumn;
		switch( theColumn ) {
			case ADD_REMOVE_PROPERTY:
				uiComponent = getAddRemoveProperty();
				realColumn = Column.ADD_REMOVE_PROPERTY.ordinal();
				break;

			case ROW_ID:
                uiComponent = getRowID();
				realColumn = Column.ROW_ID.ordinal();
				break;

			case EXCEL_ID:
                uiComponent = getExcelIdComponent();
				realColumn = Column.EXCEL_ID.ordinal();
				break;

			case DISPLAY_NAME:
                uiComponent = getDisplayName();
				realColumn = Column.DISPLAY_NAME.ordinal();
				break;

			case NETWORK_VISIBLE:
                uiComponent = getNetworkVisible();
				realColumn = Column.NETWORK_VISIBLE.ordinal();
				break;

			case READ_ONLY:
				uiComponent = getReadOnly();
				realColumn = Column.READ_ONLY.ordinal();
				break;

			case UNITS:
                uiComponent = getUnits();
				realColumn = Column.UNITS.ordinal();
				break;

			case DEFAULT_VALUE:
                uiComponent = getDefaultValue();
				realColumn = Column.DEFAULT_VALUE.ordinal();
				break;

			case OBJECT_NAME:
                uiComponent = getObjectName();
				realColumn = Column.OBJECT_NAME.ordinal();
				break;

			case OBJECT_TYPE:
                uiComponent = getObjectType();
				realColumn = Column.OBJECT_TYPE.ordinal();
				break;

			case OBJECT_INSTANCE:
                uiComponent = getObjectInstance();
				realColumn = Column.OBJECT_INSTANCE.ordinal();
				break;

			case BACNET_PROPERTY:
				uiComponent = getBACnetProperty();
				realColumn = Column.BACNET_PROPERTY.ordinal();
				break;

			default:
				return null;
		}
		
		return new ComparableDisplayedFieldUIComponent(uiComponent, realColumn);
	}

	/**
	 * Creates a new row for the next available property of the same object.
	 * @return the new row, or null when no property is available.
	 */
	public BACnetDisplayedFieldUIEditor createNextAvailableProperty() {
		// With no remaining available property no row is created and null is returned.
		if( baCnetMetaPropertiesEditor.getAvailableProperties().size() > 0 ) {
			RemoveBACnetPropertyAction action = new RemoveBACnetPropertyAction(this.languageInfo,
                    "pmt-remove-text",
                    "remove.png",
                    null,
                    "pmt-remove-tooltip",
                    null,
                    propertiesEditor);

			// The new row works on a copy of the meta properties editor, so choosing its property
			// does not change this row's selection.
			BACnetMetaPropertiesEditor copy = this.baCnetMetaPropertiesEditor.copy();

			BACnetDisplayedFieldUIEditor uiEditor =
					new BACnetDisplayedFieldUIEditor(copy,
							this.factory,
							this.languageInfo,
							this.propertiesEditor,
							action,
							this.fieldEditor);

			// The copy must know its UI row before a property is selected, since selecting may
			// call back into that row.
			copy.setUIInteraction(uiEditor);

			// The copy is fully configured before its property is selected.
			uiEditor.setSelectedPropertyAsNextAvailable();

			return uiEditor;
		}
		return null;
	}

	// Shared by the copy method.
	private void setSelectedPropertyAsNextAvailable() {
		this.baCnetMetaPropertiesEditor.setSelectedPropertyAsNextAvailable();
	}

	/**
	 * @return true when a default property is being displayed in this row.
	 */
	public boolean isDefault() {
		return this.baCnetMetaPropertiesEditor.isPropertyDefault();
	}

	/**
	 * Gets the object index that this row is bound to.
	 * @return the row's object index.
	 */
	public int getBACnetObjectIndex() {
		return this.baCnetMetaPropertiesEditor.getObjectIndex();
	}

	@Override
	public String toString() {
		return this.baCnetMetaPropertiesEditor.getPropertyDisplayNameKey();
	}

	public String getSelectedPropertyAsString() {
		return baCnetMetaPropertiesEditor.getSelectedPropertyAsString();
	}

	@Override
	public void postProcess( boolean shouldSave ) {
		this.baCnetMetaPropertiesEditor.save( shouldSave );
	}

	/**
	 * Clear the values in the row
	 */
	@Override
	public void clear() {
		// Clearing only resets the object instance to "0"; every other column keeps its value.
		DisplayedFieldUIComponent uiComponent = getObjectInstance();
		DisplayedField field = uiComponent.getDisplayedField();
		field.setValue("0");
	}

	/**
	 * Sets whether the row is network visible.
	 * @param enabled true when this row is enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		DisplayedFieldUIComponent uiComponent = getNetworkVisible();
		DisplayedField field = uiComponent.getDisplayedField();
		// The flag is stored as the text "true" or "false", the form isNetworkVisible reads back.
		field.setValue(Boolean.toString(enabled));
		uiComponent.update();
	}

	public boolean isNetworkVisible() {
		DisplayedFieldUIComponent uiComponent = getNetworkVisible();
		DisplayedField field = uiComponent.getDisplayedField();
		// The comparison ignores case, so "TRUE" and "True" count as visible; null or any other
		// text counts as not visible.
		return "true".equalsIgnoreCase(field.getValue());
	}

	/**
	 * Accessor for whether the current property is often referred to as Primary.
	 * @return true when the current property is primary.
	 */
	public boolean isPrimary() {
        return this.abstractPmtAction.isPrimary();
	}

	/**
	 * Updates user interface elements to show the current datum.
	 */
	@Override
	public void refreshAll() {
		this.rowIdComponent.update();
		this.excelIdComponent.update();
		this.displayNameComponent.update();
		this.networkVisibleComponent.update();
		this.readOnlyComponent.update();
		this.unitsComponent.update();
		this.defaultValueComponent.update();
		this.objectNameComponent.update();
		this.objectTypeComponent.update();
		this.objectInstanceComponent.update();
	}

	/**
	 * Updates the display components after a property change.
	 */
	@Override
	public void update() {

		// Rebuild the units and default value components for the current property.
		this.unitsComponent = createDisplayFieldUI(fieldEditor, this.baCnetMetaPropertiesEditor.getPropertyUnitsPath());

		this.defaultValueComponent =
                createDisplayFieldUI(fieldEditor, this.baCnetMetaPropertiesEditor.getPropertyDefaultValuePath());

		// The read-write label is recomputed because the newly selected property may differ in
		// writability.
		updateReadOnly(this.readOnlyComponent.getDisplayedField());
		baCnetPropertyDisplayedFieldUIComponent.update();
	}

	private void updateUIComponent(DisplayedFieldUIComponent uiComponent, String newValue) {
		DisplayedField displayedField = uiComponent.getDisplayedField();
		displayedField.setValue(newValue);
	}

	/**
	 * Combo box component for choosing the BACnet property of a row.
	 */
	public class BACnetPropertyDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
    implements ChoiceUIComponent {

		private BetterSizedComboBox bacnetPropertyCombo = new BetterSizedComboBox();
		private BACnetPropertyDisplayedField displayedField;

		private ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The selection is kept in a field so that populate can also set it when it
				// applies a default choice.
				selected = (BACnetPropertyRenderer) bacnetPropertyCombo.getSelectedItem();

				// when the user chooses a BACnet Property from the list, pass the choice
				// on to the meta properties editor.
				if( selected != null ) {
					setChosenBACnetPropertyChoice(selected.getBaCnetObjectProperty());
					displayedField.setValue(selected.getBaCnetObjectProperty().getDisplayNameKey());
				}
			}
		};

		private BACnetPropertyRenderer selected;

		public BACnetPropertyDisplayedFieldUIComponent() {
			super(BACnetDisplayedFieldUIEditor.this.languageInfo, null, null);
			displayedField = new BACnetPropertyDisplayedField();
		}

		/**
		 * Fills the combo box with the available properties.
		 */
		@Override
		protected void setupUI() {
            populate();
		}

		/**
		 * The field is owned by this component and is never swapped, so a supplied field is
		 * ignored.
		 */
		@Override
		public void setDisplayedField(DisplayedField displayedField) {
			// Not used!
		}

		@Override
		public DisplayedField getDisplayedField() {
			return this.displayedField;
		}

		@Override
		public JComponent getComponent() {
			return this.bacnetPropertyCombo;
		}

		@Override
		public void finished() {
		}

		@Override
		public void update() {
			populate();
		}

		// Run either during setupUI or for update.
		private void populate() {

			// The combo is only being reordered here, not chosen from, so the
			// listener is removed while the items are rebuilt.
			bacnetPropertyCombo.removeActionListener(actionListener);

			bacnetPropertyCombo.removeAllItems();

			BACnetObjectProperty selectedProperty =
                    BACnetDisplayedFieldUIEditor.this.baCnetMetaPropertiesEditor.getSelectedProperty();

			for( BACnetObjectProperty baCnetObjectProperty :
                    BACnetDisplayedFieldUIEditor.this.baCnetMetaPropertiesEditor.getAvailableProperties() ) {

				// The selected property is added at the top of the list below.
				if( baCnetObjectProperty.equals(selectedProperty) ) {
					continue;
				}

				BACnetPropertyRenderer renderer = new BACnetPropertyRenderer(baCnetObjectProperty);
				bacnetPropertyCombo.addItem(renderer);
				// Each pass overwrites the field's value, so after the loop it holds the last
				// unselected property's key until a selection below replaces it.
				displayedField.setValue(baCnetObjectProperty.getDisplayNameKey());
			}

			// The selected property is inserted at index 0 and selected, so it always heads the
			// list; when there is none, the first remaining item is applied as this row's choice.
			if( selectedProperty != null ) {
				BACnetPropertyRenderer renderer = new BACnetPropertyRenderer(selectedProperty);
				bacnetPropertyCombo.insertItemAt(renderer, 0);
				bacnetPropertyCombo.setSelectedItem(renderer);
				displayedField.setValue(selectedProperty.getDisplayNameKey());
			} else if( bacnetPropertyCombo.getItemCount() > 0 ) {
				// This row had no allocated BACnet property, so apply the first available one.
				bacnetPropertyCombo.setSelectedIndex(0);
				selected = (BACnetPropertyRenderer) bacnetPropertyCombo.getSelectedItem();
				setChosenBACnetPropertyChoice(selected.getBaCnetObjectProperty());
			}
			bacnetPropertyCombo.updatePopupSize();
			// The listener is re-added only after the list and selection are final, so only later
			// user picks reach setChosenBACnetPropertyChoice.
			bacnetPropertyCombo.addActionListener(actionListener);
		}

		@Override
		public void setFocus() {
		}

		@Override
		public void setEditable(boolean editable) {
			bacnetPropertyCombo.setEnabled(editable);
		}

		@Override
		public Object getActualUIObject() {
			return bacnetPropertyCombo;
		}

		// Never go directly to definition mode from this combo.
		@Override
		public void setDefinitionMode(SelectionListener selectionListener) {
		}

		@Override
		public void highlight(boolean isHighlighted, Color highlightColor) {
		}

		@Override
		public String getSelectedChoiceText() {
			Object object = bacnetPropertyCombo.getSelectedItem();
			if (object == null) {
				return null;
			} else {
				return object.toString();
			}
		}

		/**
		 * Matching uses the localized text each item shows, so the value must be in the current
		 * language; with no match or null the selection is left as is.
		 */
		@Override
		public void setSelectedChoiceIndex(String value) {
			if (value == null) {
				return;
			}

			// The first item whose text matches wins, so duplicate names select the earlier one.
			for( int index = 0; index < bacnetPropertyCombo.getItemCount(); index++ )
				if( value.equals(bacnetPropertyCombo.getItemAt(index).toString()) ) {
					bacnetPropertyCombo.setSelectedIndex(index);
					return;
				}
		}
	}

	/**
	 * Provides the correct text to render in the user editable combo.
	 */
	private class BACnetPropertyRenderer {

		private BACnetObjectProperty baCnetObjectProperty;

		private BACnetPropertyRenderer(BACnetObjectProperty baCnetObjectProperty) {
			this.baCnetObjectProperty = baCnetObjectProperty;
		}

		/**
		 * The combo shows the localized name for the property's display name key.
		 */
		@Override
		public String toString() {
            return BACnetDisplayedFieldUIEditor.this.languageInfo.getText(baCnetObjectProperty.getDisplayNameKey());
		}

		public BACnetObjectProperty getBaCnetObjectProperty() {
			return baCnetObjectProperty;
		}

		/**
		 * Equality follows the wrapped property, so two renderers of the same property are equal
		 * even as separate objects.
		 */
		@Override
		@SuppressWarnings("RedundantIfStatement")
		public boolean equals(Object o) {
			if( this == o ) return true;
			if( !(o instanceof BACnetPropertyRenderer) ) return false;

			BACnetPropertyRenderer that = (BACnetPropertyRenderer) o;

			if( baCnetObjectProperty != null ? !baCnetObjectProperty.equals(that.baCnetObjectProperty)
					: that.baCnetObjectProperty != null )
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return baCnetObjectProperty != null ? baCnetObjectProperty.hashCode() : 0;
		}
	}

	/**
	 * A stand-in displayed field holding the display name key of the chosen BACnet property.
	 */
	private class BACnetPropertyDisplayedField implements DisplayedField {

		/**
		 * The raw key is kept and translated on each read, so a language change shows up without
		 * resetting the value.
		 */
		private String value = "";

		@Override
		public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) {

		}

		@Override
		public EditorType getEditorType() {
			return null;
		}

		@Override
		public Object getEditorHint() {
			return null;
		}

		@Override
		public DisplayedFieldEditor getDisplayedFieldEditor() {
			return null;
		}

		@Override
		public String getValue() {
            return BACnetDisplayedFieldUIEditor.this.languageInfo.getText(value);
		}

		@Override
		public DisplayedFieldError setValue(String value) {
			this.value = value;
			return null;
		}

		@Override
		public boolean hasChoices() {
			return false;
		}

		@Override
		public Choices getChoices() {
			return null;
		}

		@Override
		public char validate(char character) {
			return character;
		}

		@Override
		public DisplayedFieldError validate(String potentialValue, EditorType errorFormatEditorType) {
			return null;
		}

		@Override
		public DisplayedFieldError validate() {
			return null;
		}

		@Override
		public LanguageInfo getControlProgramLanguageInfo() {
            return BACnetDisplayedFieldUIEditor.this.languageInfo;
		}

		@Override
		public boolean isDefaultValueSetValue() {
			return false;
		}

		@Override
		public boolean isDefaultValueSetOverridden() {
			return false;
		}

		@Override
		public void notificationOfDisplayedFieldChange() {
		}

		@Override
		public DisplayedFieldPiece getDisplayedFieldPiece() {
			return null;
		}

		@Override
		public boolean isValueSetOverridable() {
			return false;
		}

		@Override
		public DisplayedFieldError validateFieldStandAlone() {
			return null;
		}
	}
}
