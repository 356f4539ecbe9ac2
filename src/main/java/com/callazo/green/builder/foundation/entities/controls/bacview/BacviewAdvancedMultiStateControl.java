/*
 * A multi-state control for Bacview screens whose entries (value, description, function key) live
 * in an inner table model. The control's display text is the longest description that does not
 * belong to a "NOP" entry, and it is refreshed whenever the model fires a data change or a cell is
 * edited. getPreviewText left-pads that text to the maximum character width, wraps it in brackets
 * when the control is editable, and cuts it to the error length when the control is in error. The
 * model is an inner class, so its change callbacks write back into the enclosing control's
 * textFormat.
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
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class BacviewAdvancedMultiStateControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl {

    /**
     * Both version strings are passed to VersionHelper in initialize.
     */
    private static String CURRENT_VERSION = "3.5";
    private static String MINIMUM_VERSION_REQUIRED = "3.5";

    /**
     * The data model holding the values and descriptions to be displayed.
     */
    private BacviewAdvancedMultiStateModel valuesModel = new BacviewAdvancedMultiStateModel();

    /**
     * The text shown for this control: the longest description available, ignoring the "NOP" entry.
     */
    private String textFormat;

    /**
     * The max characters that will be displayed in the preview.  When null, the length of the text format is used
     * as is.
     */
    private Integer maxCharacters;

    // Empty traits instance
    private static final Traits allowableTraits = Traits.DEFAULT_EMPTY_TRAITS;

    public BacviewAdvancedMultiStateControl() {
        this.initializeDefaults();
    }

    @SuppressWarnings("SameParameterValue")
    public BacviewAdvancedMultiStateControl(String expression, boolean editable, BacviewMultiStateValue[] entries, Integer maxCharacters) {
        this.initialize(expression, editable, entries, maxCharacters);
    }

    private void initializeDefaults() {
        // The defaults give three states plus a "NOP" Cancel entry. Because "NOP" is skipped, the
        // text becomes "Auto", the longest of "Off", "On" and "Auto".
        this.initialize("", true, new BacviewMultiStateValue[] {new BacviewMultiStateValue("0", "Off", BacviewConstants.FUNCTION_KEY.KEY_1),
                new BacviewMultiStateValue("1", "On", BacviewConstants.FUNCTION_KEY.KEY_2), new BacviewMultiStateValue("2", "Auto", BacviewConstants.FUNCTION_KEY.KEY_3),
                new BacviewMultiStateValue("NOP", "Cancel", BacviewConstants.FUNCTION_KEY.KEY_4)}, null);
    }

    private void initialize(String expression, boolean editable, BacviewMultiStateValue[] entries, Integer maxCharacters) {

        // The version, expression and editable fields are inherited from ControlAbstract.
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        this.expression = expression;
        this.editable = editable;

        // Set the model and its associated values
        this.valuesModel.setValues(new ArrayList(Arrays.asList(entries)));
        // setValues has already refreshed textFormat through fireTableDataChanged. This call also
        // swaps an empty result for the default multi-state display value.
        setTextualValue();

        // Create the maximum number of text control characters
        this.maxCharacters = maxCharacters;

    }

    public String getName() {
        return "bacview-advanced-multi-state-control";
    }

    public ImageIcon getIconForPalette() {
        return VbImage.TEXT_TOGGLE_CONTROL.getIcon();
    }

    public String getTitleResourceKey() {
        return "controls.bacview-advanced-multi-state";
    }
     
    public Traits getTraits() {
        return allowableTraits;
    }

    public void setTextualValue() {
    	// The result is empty when there are no entries, when only "NOP" entries exist, or when
    	// every description is empty.
    	this.textFormat = this.valuesModel.getLongestDescription();
        if (this.textFormat.length() < 1) {
            this.textFormat = BacviewMultiStateControl.DEFAULT_MULTI_STATE_DISPLAY_VALUE;
        }
    }

    public String getTextualValue() {
        return this.textFormat;
    }

    public Style getDefaultStyle(Style baseStyle) {
        return baseStyle;
    }

    /**
     * Example: textFormat "Auto" with maxCharacters 6 on an editable control gives two spaces of
     * padding, so the result is "[  Auto]". With maxCharacters 3 the text is cut to "Aut" with no
     * padding, giving "[Aut]".
     */
    public String getPreviewText() {

        String finalPreviewText = "";
        String newPreviewText;
        int maxLength;

        // A null or non-positive limit shows the full text with no padding.
        if (this.maxCharacters == null || this.maxCharacters < 1) {
            newPreviewText = this.textFormat;
            maxLength = this.textFormat.length();
        } else {
            if (this.textFormat.length() >= this.maxCharacters) {
                newPreviewText = this.textFormat.substring(0, this.maxCharacters);
            } else {
                newPreviewText = this.textFormat;
            }

            maxLength = this.maxCharacters;
        }

        // Add padding to textbox if needed
        for (int index = 0; index < maxLength - newPreviewText.length(); index++) {
            finalPreviewText += " ";
        }

        // Append the textbox text after the padding
        finalPreviewText += newPreviewText;

        // Wrap editable controls in brackets
        if (this.editable) {
            finalPreviewText = CONTROL_START_BRACKET + finalPreviewText + CONTROL_END_BRACKET;
        }

        // Change to inError length if needed
        if (this.inError() && finalPreviewText.length() >= this.inErrorPreviewLength) {
            // Truncation applies only when the preview reaches the error length. An error length
            // of 4 turns "[  Auto]" into "[  A", and a length of 0 yields an empty string.
            finalPreviewText = finalPreviewText.substring(0, this.inErrorPreviewLength);
        }

        return finalPreviewText;

    }

    public BacviewAdvancedMultiStateModel getValuesModel() {
        return this.valuesModel;
    }

    public void setValuesModel(BacviewAdvancedMultiStateModel model) {
        this.valuesModel = model;
        // The model is assigned before the event fires, because the model's fireTableDataChanged
        // reads the control's valuesModel to recompute the text.
        this.valuesModel.fireTableDataChanged();
    }

    public Integer getMaxCharacters() {
        return this.maxCharacters;
    }

    public void setMaxCharacters(Integer maxCharacters) {
        // Zero is stored as null. A negative value is kept, but getPreviewText treats it the same
        // as null.
        if (maxCharacters == null || maxCharacters == 0) {
            this.maxCharacters = null;
        } else {
            this.maxCharacters = maxCharacters;
        }
    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
    }

    public void renderPreview(View view) {
        // The view must be a BacviewView, or the cast throws. The boundary is then sized to the
        // rendered image.
        this.previewImage = ((BacviewView) view).renderControlPreview(this);
        this.boundary.width = this.previewImage.getWidth(null);
        this.boundary.height = this.previewImage.getHeight(null);
    }

    @Override
    public Control copy() {

    	// The no-argument constructor first loads the defaults, and the initialize call below then
    	// replaces them.
    	BacviewAdvancedMultiStateControl copy = new BacviewAdvancedMultiStateControl();
        // The entries are copied one by one, so editing the copy's entries does not change this
        // control's entries.
        copy.initialize(String.valueOf(this.expression), this.editable, this.valuesModel.copy().getBacviewMultiStateValueArray(), this.maxCharacters);

        copy.id = String.valueOf(this.id);
        copy.boundary = new Rectangle(this.boundary);
        // The error state and its preview length carry over to the copy.
        copy.setInError(this.inErrorPreviewLength);

        return copy;
    }

    /**
     * Each row is one entry, with columns for the value, the description and the function key.
     */
    public class BacviewAdvancedMultiStateModel extends AbstractTableModel {

        // This is the holder of value-and-description items
        private ArrayList<BacviewMultiStateValue> values = new ArrayList<BacviewMultiStateValue>(0);

        // Column indexes (for the table)
        @SuppressWarnings("WeakerAccess")
        public static final int VALUE_COLUMN_INDEX = 0;
        @SuppressWarnings("WeakerAccess")
        public static final int DISPLAY_COLUMN_INDEX = 1;
        @SuppressWarnings("WeakerAccess")
        public static final int F_KEY_COLUMN_INDEX = 2;

        public void setValues(ArrayList<BacviewMultiStateValue> values) {
            this.values = values;
            fireTableDataChanged();
        }

        public ArrayList<BacviewMultiStateValue> getValuesArray() {
            return this.values;
        }

        /**
         * Returns an array snapshot, so later changes to the list are not reflected in it.
         */
        public BacviewMultiStateValue[] getBacviewMultiStateValueArray() {
            BacviewMultiStateValue[] valueArray = new BacviewMultiStateValue[this.values.size()];
            this.values.toArray(valueArray);
            return valueArray;
        }

        public int getRowCount() {
            return this.values.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public BacviewMultiStateValue getValueAt(int rowIndex) {

            // A negative row returns null, while a row past the end throws from the list.
            if (rowIndex >= 0) {
                return this.values.get(rowIndex);
            }

            return null;

        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex >= 0) {
                switch (columnIndex) {

                    case VALUE_COLUMN_INDEX:
                        return this.values.get(rowIndex).getValue();

                    case DISPLAY_COLUMN_INDEX:
                        return this.values.get(rowIndex).getDescription();

                    case F_KEY_COLUMN_INDEX:
                        return this.values.get(rowIndex).getFunctionKey();

                }
            }

            // Reached for a negative row or a column other than the three defined ones.
            return null;
        }

        public void deleteRow(int rowIndex) {
            this.values.remove(rowIndex);
            this.fireTableDataChanged();
        }

        public void add(String value, String description, BacviewConstants.FUNCTION_KEY functionKey) {
            this.values.add(new BacviewMultiStateValue(value, description, functionKey));
            this.fireTableDataChanged();
        }

        public void add(BacviewMultiStateValue value) {
            this.values.add(value);
            this.fireTableDataChanged();
        }

        public String getLongestDescription() {
            String longestDescription = "";

            for (BacviewMultiStateValue value : this.values) {
                // "NOP" is matched ignoring case. Because the comparison is strictly greater, the
                // earlier entry wins a tie in length.
                if (!"NOP".equalsIgnoreCase(value.getValue()) && value.getDescription().length() > longestDescription.length()) {
                    longestDescription = value.getDescription();
                }
            }

            return longestDescription;
        }

        public int getLongestDescriptionRow() {

            int index = 0;
            String longestDescription = "";

            for (BacviewMultiStateValue value : this.values) {
                if (!"NOP".equalsIgnoreCase(value.getValue()) && value.getDescription().length() > longestDescription.length()) {
                    longestDescription = value.getDescription();
                    index = this.values.indexOf(value);
                }
            }

            // Returns 0 both when row 0 is the longest and when no row qualifies.
            return index;

        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the value cell of a "NOP" row is locked, and every other cell is editable. The
            // lookup goes through the enclosing control's valuesModel.
            return (columnIndex != VALUE_COLUMN_INDEX || !BacviewAdvancedMultiStateControl.this.valuesModel.getValueAt(rowIndex, VALUE_COLUMN_INDEX).toString().equalsIgnoreCase("NOP"));
        }

        @SuppressWarnings("RedundantCast")
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // A negative row is ignored completely and fires no event.
            if (rowIndex >= 0) {
                switch (columnIndex) {

                    case VALUE_COLUMN_INDEX:

                        // Empty values are ignored
                        if (aValue.toString().length() > 0) {
                            this.values.get(rowIndex).setValue(aValue.toString());
                        }

                        break;

                    case DISPLAY_COLUMN_INDEX:
                        this.values.get(rowIndex).setDescription(aValue.toString());
                        break;

                    case F_KEY_COLUMN_INDEX:
                        // The new value must be a FUNCTION_KEY, or the cast throws.
                        this.values.get(rowIndex).setFunctionKey((BacviewConstants.FUNCTION_KEY) aValue);
                        break;

                }
                this.fireTableRowsUpdated(rowIndex, rowIndex);
                // Recomputes the control text with the default fallback after every cell edit.
                BacviewAdvancedMultiStateControl.this.setTextualValue();
            }
        }

        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            // Keeps textFormat in step with row additions, deletions and replacements. Unlike
            // setTextualValue, it applies no default fallback, so an empty result stays empty.
            BacviewAdvancedMultiStateControl.this.textFormat = BacviewAdvancedMultiStateControl.this.valuesModel.getLongestDescription();
        }

        /**
         * Offers the keys not taken by other rows. NONE is always kept, and so is keepKey. For
         * example, with rows using KEY_1 and KEY_2 and keepKey KEY_1, only KEY_2 is removed. A
         * null keepKey returns every key without filtering.
         */
        public BacviewConstants.FUNCTION_KEY[] getAvailableFunctionKeys(BacviewConstants.FUNCTION_KEY keepKey) {

            if (keepKey == null) {
                return BacviewConstants.FUNCTION_KEY.values();
            }

            ArrayList<BacviewConstants.FUNCTION_KEY> availableKeysList = new ArrayList<BacviewConstants.FUNCTION_KEY>(Arrays.asList(BacviewConstants.FUNCTION_KEY.values()));

            for (BacviewMultiStateValue multiStateValue : this.values) {
                if (multiStateValue.getFunctionKey() != BacviewConstants.FUNCTION_KEY.NONE && multiStateValue.getFunctionKey() != keepKey) {
                    availableKeysList.remove(multiStateValue.getFunctionKey());
                }
            }

            BacviewConstants.FUNCTION_KEY[] availableKeys = new BacviewConstants.FUNCTION_KEY[availableKeysList.size()];
            availableKeysList.toArray(availableKeys);

            return availableKeys;

        }

        public BacviewAdvancedMultiStateModel copy() {
            // The new model is bound to the same enclosing control, so copy() at the control level
            // uses only its entry array.
            BacviewAdvancedMultiStateModel copy = new BacviewAdvancedMultiStateModel();

            for (BacviewMultiStateValue value : this.values) {
                copy.values.add(value.copy());
            }

            return copy;
        }

    }

    //  ERROR METHODS
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isFocusable(boolean editableOnly) {

        // editableOnly is not consulted: the control takes focus exactly when it is editable.
        if (this.isEditable()) {
            return true;
        }

        return false;
    }

    /**
     * -1 matches NOT_IN_ERROR. Any value of 0 or more marks an error and sets the preview length
     * to truncate to.
     */
    private int inErrorPreviewLength = -1;

    public void setInError(int previewLength) {
        this.inErrorPreviewLength = previewLength;
    }

    public boolean inError() {
        return (this.inErrorPreviewLength > -1);
    }

    public void resetError() {
        this.setInError(-1);
    }

    public int getInError()    {
        return this.inErrorPreviewLength;
    }

}
