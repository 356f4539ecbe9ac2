/*
 * Models a BACview multi-state control that shows one of several value/description pairs, kept in
 * a table model that an edit table can change directly. The displayed text, textFormat, follows
 * the longest description. After each add, delete or list replacement, the model's
 * fireTableDataChanged override writes that text back into the enclosing control, and
 * setTextualValue adds a one-character fallback for an empty result. getPreviewText right-aligns
 * the text within maxCharacters, wraps it in brackets when editable and cuts it short while an
 * edit-dialog error length is set.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class BacviewMultiStateControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl {

	private static String CURRENT_VERSION = "3.5";
	private static String MINIMUM_VERSION_REQUIRED = "3.5";
    public static String DEFAULT_MULTI_STATE_DISPLAY_VALUE = "X";

	private String textFormat; 
	/**
	 * This inner-class instance is bound to this control, so its change events update this
	 * control's textFormat.
	 */
	private BacviewMultiStateModel valuesModel = new BacviewMultiStateModel();	

	private Integer maxCharacters;


	public BacviewMultiStateModel getValuesModel() {
		return valuesModel;
	}

	/**
	 * Firing after the swap recomputes textFormat from the new model's descriptions.
	 */
	public void setValuesModel(BacviewMultiStateModel model) {
		this.valuesModel = model;
		this.valuesModel.fireTableDataChanged();
	}

	/** GET IF MAX CHARS RENDERING ACTIVE **/
	public Integer getMaxCharacters() { 
		return this.maxCharacters; 
	}

	/** SET MAX CHARS RENDERING **/
	public void setMaxCharacters(Integer maxCharacters) { 
		// Zero is stored as null, and both mean no limit. A negative limit is kept, but
		// getPreviewText ignores anything below 1.
		if ((maxCharacters == null) || (maxCharacters == 0))
			this.maxCharacters = null;
		else
			this.maxCharacters = maxCharacters; 
	}


	private static final Traits allowableTraits = Traits.DEFAULT_EMPTY_TRAITS;

	public BacviewMultiStateControl() {
		initializeDefaults();
	}

	public BacviewMultiStateControl(String expression, boolean isEditable, BacviewMultiStateValue[] entries, Integer maxCharacters) {
		initialize(expression, isEditable, entries, maxCharacters);

	}

	private void initializeDefaults() {
		// The default states are value "0" shown as Off and value "1" shown as On, so textFormat
		// starts as "Off".
		initialize("", false, new BacviewMultiStateValue[] {new BacviewMultiStateValue("0","Off"),new BacviewMultiStateValue("1", "On")}, null);
	}

	private void initialize(String expression, boolean isEditable, BacviewMultiStateValue[] entries, Integer maxCharacters) {
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		this.expression = expression;
		// Each add fires a change event that already refreshes textFormat. setTextualValue
		// afterwards also applies the "X" fallback when every description is empty.
		for (BacviewMultiStateValue value : entries)
			valuesModel.add(value);
		setTextualValue();
		setEditable(isEditable);
		setMaxCharacters(maxCharacters);
	}


	@Override
	public String getName() {
		return "bacview-multi-state-control";
	}

	@Override
	public ImageIcon getIconForPalette() {
		return VbImage.TEXT_TOGGLE_CONTROL.getIcon();
	}

	@Override
	public String getTitleResourceKey() {
		return "controls.bacview-multi-state";
	}

	@Override
	public Traits getTraits() {
		return allowableTraits;
	}

	@Override
	public String getTextualValue() {
		return this.textFormat; 
	}

	/** AUTOMATICALLY CALCULATE THE TEXT BASED ON THE LONGEST VALUE'S DESCRIPTION **/
	public void setTextualValue() {
		this.textFormat = valuesModel.getLongestDescription(); 
        if (this.textFormat.length() < 1) 
        	this.textFormat = DEFAULT_MULTI_STATE_DISPLAY_VALUE; // default to show at least 1 character on the screen
	}

	@Override
	public Style getDefaultStyle(Style baseStyle) {
		return baseStyle;
	}

	@Override
	public String getPreviewText() {
		String finalPreviewText = "";
		//   default to longest description in valuesModel and override if max is set.
		String newPreviewText;
		int maxLength;
		// Example: textFormat "Off" with maxCharacters 5 keeps "Off" and pads it to 5 as "  Off",
		// while maxCharacters 2 gives "Of" with no padding. Without a limit the width is the
		// text's own length, so nothing is padded.
		if ((maxCharacters != null) && (maxCharacters >= 1)) {
			if (this.textFormat.length() >= maxCharacters)
				newPreviewText = this.textFormat.substring(0, maxCharacters);
			else
				newPreviewText = this.textFormat;
			maxLength = maxCharacters;
		} else {
			newPreviewText = this.textFormat;
			maxLength = this.textFormat.length();
		}
		// pad with leading spaces up to the maximum length
		for (int index = 0; index < (maxLength-newPreviewText.length()); index++) { 
			finalPreviewText = finalPreviewText + " "; 
		} 
		finalPreviewText = finalPreviewText + newPreviewText;     
		// The brackets are added after padding, so an editable control with limit 5 previews as "[
		// Off]", two characters wider than the limit.
		if (editable) // Make it kind of look like a box
			finalPreviewText = "[" + finalPreviewText + "]";
		// The error cut applies last, to the bracketed text: a length of 3 turns "[  Off]" into "[
		// ".
		if (inError() && (finalPreviewText.length() >= inErrorPreviewLength))
			finalPreviewText = finalPreviewText.substring(0, inErrorPreviewLength);
		return finalPreviewText;
	}

	@Override
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
	}

	@Override
	public void renderPreview(View view) {
		previewImage = ((BacviewView)view).renderControlPreview(this);
		boundary.width = previewImage.getWidth(null);
		boundary.height = previewImage.getHeight(null);
	}

	@Override
	public Control copy() {
		// The fresh control starts with the default Off/On states. setValues then replaces its
		// list with copies of this control's values, and textFormat is set afterwards so it
		// matches the source exactly.
		BacviewMultiStateControl copy = new BacviewMultiStateControl();
		copy.expression = expression;
		copy.editable = editable;
		copy.valuesModel.setValues(this.valuesModel.copy().getValuesArray());
		copy.textFormat = textFormat;
		copy.id = id;
		copy.boundary = new Rectangle(boundary);
		copy.maxCharacters = this.maxCharacters;
		copy.setInError(inErrorPreviewLength);
		return copy;
	}


	public class BacviewMultiStateModel extends AbstractTableModel {

		private ArrayList<BacviewMultiStateValue> values;				
		public static final int VALUE_COLUMN_INDEX = 0;
		public static final int DISPLAY_COLUMN_INDEX = 1;

		public BacviewMultiStateModel() {
			values = new ArrayList<BacviewMultiStateValue>(0);
		}

		public void setValues(ArrayList<BacviewMultiStateValue> values) {
			this.values = values;
			this.fireTableDataChanged();
		}

		public ArrayList<BacviewMultiStateValue> getValuesArray() {
			return values;
		}

		@Override
		public int getRowCount() {
			return values.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		public BacviewMultiStateValue getValueAt(int rowIndex) {
			// A negative row gives null; a row past the end throws from the list.
			if (rowIndex >= 0)
				return values.get(rowIndex);
			else 
				return null;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case BacviewMultiStateModel.VALUE_COLUMN_INDEX:
				return values.get(rowIndex).getValue();
			case BacviewMultiStateModel.DISPLAY_COLUMN_INDEX:
				return values.get(rowIndex).getDescription();
			}  			
			return null;
		}

		public void deleteRow(int rowIndex) {
			values.remove(rowIndex);
			fireTableDataChanged();
		}

		public void add(String value, String description) {
			values.add(new BacviewMultiStateValue(value, description));
			fireTableDataChanged();
		}

		public void add(BacviewMultiStateValue value) {
			values.add(value);
			fireTableDataChanged();
		}

		/**
		 * The strict comparison keeps the first of equally long descriptions, and an empty list
		 * gives an empty string.
		 */
		public String getLongestDescription() {
			String longestDescription = "";
			for (BacviewMultiStateValue value : values) {
				if (value.getDescription().length() > longestDescription.length())
					longestDescription = value.getDescription();
			}
			return longestDescription;
		}

		public int getLongestDescriptionRow() {
			// Returns 0 both for an empty list and when every description is empty, the same
			// result as when row 0 is the longest.
			int index = 0;
			String longestDescription = "";
			for (BacviewMultiStateValue value : values) {
				if (value.getDescription().length() > longestDescription.length()) {
					longestDescription = value.getDescription();
					index = values.indexOf(value);
				}
			}
			return index;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {  
			return true;  
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			switch (columnIndex) {
			// An empty value string is ignored and the old value is kept, while descriptions are
			// taken as given. Neither edit fires a change event, so textFormat only catches up on
			// the next one.
			case BacviewMultiStateModel.VALUE_COLUMN_INDEX: 
				if (aValue.toString().length() > 0)
					values.get(rowIndex).setValue((String)aValue);	
				break;
			case BacviewMultiStateModel.DISPLAY_COLUMN_INDEX:
				values.get(rowIndex).setDescription((String)aValue);	
				break;
			}
		}

		@Override
		public void fireTableDataChanged() {
			super.fireTableDataChanged();
			// Reads the enclosing control's current valuesModel and skips the "X" fallback, so an
			// all-empty list leaves textFormat empty here.
			textFormat = valuesModel.getLongestDescription();
		}

		public BacviewMultiStateModel copy() {
			BacviewMultiStateModel copy = new BacviewMultiStateModel();
			// Each entry is copied through BacviewMultiStateValue.copy, so edits to the copy's
			// entries don't reach this model.
			for (BacviewMultiStateValue value : this.values) {
				copy.values.add(value.copy());
			}
			return copy;
		}

	}

	@Override
	public boolean isFocusable(boolean editableOnly) {
		// Focus follows editability; editableOnly is not consulted.
		return this.isEditable();
	}
	
	// error validation in edit dialogs
    private int inErrorPreviewLength = -1;
    @Override
    public void setInError(int previewLength) { this.inErrorPreviewLength = previewLength; }
    @Override
    public boolean inError() { return this.inErrorPreviewLength > -1;}
    @Override
    public void resetError() { setInError(-1); }
    @Override
    public int getInError() { return this.inErrorPreviewLength; }
	
}
