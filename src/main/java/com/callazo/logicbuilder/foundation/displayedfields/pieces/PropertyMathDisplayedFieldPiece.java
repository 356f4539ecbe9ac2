package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyMathDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * Represents a property but the value is a derivative of the plotted values;
 * the new value is the old value as of the last save multiplied or divided by a user entered amount.
 * <p>NOTE: Each special property piece should have unique string constant for the editor type in {@link com.callazo.logicbuilder.foundation.displayedfields.EditorType}. This constant
 * should identify the special property type, and have a corresponding {@link DisplayedField}.
 * Certain pieces of logic naively check for this, and fail to work properly when this constraint is violated.</p>
 */
public class PropertyMathDisplayedFieldPiece extends PropertyDisplayedFieldPiece {
    /**
     * Each function takes the stored value and the amount. The amount is unboxed, so a null amount
     * throws NullPointerException. A stored value of 0 gives Infinity or NaN under float division
     * rather than an exception.
     */
    public enum MathFunction{
        /**
         * Save and read use the same formula, so applying it twice restores the number. For amount
         * 10 and value 4, the result is 2.5, and 10 / 2.5 gives 4 again.
         */
        DivideAmountByValue{
            @Override
            public float performSave(float value, Float amount){
                return amount/value;
            }
            @Override
            public float performRead(float value, Float amount){
                return amount/value;
            }
        },
        Multiply{
            @Override
            public float performSave(float value, Float amount){
                return amount/value;// divide by tool value to change the function to a divide amount by value, then multiply as normal
            }
            @Override
            public float performRead(float value, Float amount){
                // Reading multiplies. For amount 10 and a stored value of 2, the field shows 20.
                return amount*value;
            }
        };
        public abstract float performSave(float value, Float amount);
        public abstract float performRead(float value, Float amount);
    }

    private MathFunction function;
    private Float amount;

	/**
	 * Create a new field to display the given property.
	 *
	 * @param propertyPath the path to the property
	 * @param editorType   the kind of editor to use to expose the property to the user
	 * @param editorHint   the thing that customizes the editor. For numbers, this is
	 *                     typically a NumericDataRange.  Can be null.
	 */
	public PropertyMathDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint, String helpID, boolean isDesignTimeEditableOnly,
	                                       boolean isValueSetOverridable, boolean isReadOnlyMarkable, DisplayedFieldRule overriddenRule,
	                                       EditorType overrideRuleEditorType, String propertyName)
	{
		// A math piece never uses a custom displayed-field class. The trailing propertyName
		// argument becomes the externalName.
		super(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, null, propertyName);
        // Only MULTIPLY and DIVIDE_AMOUNT_BY_VALUE are accepted. Any other editor type throws, so
        // the piece cannot be constructed.
        function = getMathFunction(editorType);
        // editorHint must be a Float or null, otherwise this throws ClassCastException. The amount
        // is captured once here, so a later setEditorHint does not change getAmount().
        amount = (Float)editorHint;
    }

    private MathFunction getMathFunction(EditorType editorType) {
        if (editorType == EditorType.MULTIPLY){
            return MathFunction.Multiply;
        }
        else if (editorType == EditorType.DIVIDE_AMOUNT_BY_VALUE){
            return MathFunction.DivideAmountByValue;
        }
        throw new RuntimeException("Failed to specify valid editor type! Must have an equivalent MathFunction!");
    }

    public MathFunction getFunction(){
        return function;
    }

    public Float getAmount()
    {
        return amount;
    }

    public EditorDefinitionPiece copy(boolean deepCopy)
	{
		// externalName goes into the propertyName slot, so it survives the copy. The function and
		// amount are re-derived from editorType and editorHint.
		return new PropertyMathDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, externalName);
	}

	protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo)
	{
		// This ignores any custom class, so unlike the base version it never returns null.
		return new PropertyMathDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, this, determineRule(propertyInfo));
	}
}
