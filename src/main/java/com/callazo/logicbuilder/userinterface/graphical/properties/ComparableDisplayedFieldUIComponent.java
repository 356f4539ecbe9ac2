package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A generic component used for a DisplayedFieldUIComponent table cell.
 */
public class ComparableDisplayedFieldUIComponent implements DisplayedFieldUIComponent,
                                                            Comparable<DisplayedFieldUIComponent>
{
	DisplayedFieldUIComponent componentDelegate;
	/**
	 * Kept apart from the view column so the cell still knows its model column after the table's
	 * columns are moved or sorted.
	 */
	int realColumn;

	/**
	 * Constructor
	 *
	 * @param componentDelegate the real component this is delegating to
	 * @param realColumn        the actual column for this component
	 */
	public ComparableDisplayedFieldUIComponent(DisplayedFieldUIComponent componentDelegate, int realColumn)
	{
		this.componentDelegate = componentDelegate;
		this.realColumn = realColumn;
	}

	/**
	 * Perform any additional initialization (after components are all set up)
	 */
	@Override
	public void initialize()
	{
		componentDelegate.initialize();
	}

	/**
	 * Set the displayed field for this component
	 *
	 * @param displayedField the DisplayedField
	 */
	@Override
	public void setDisplayedField(DisplayedField displayedField)
	{
		componentDelegate.setDisplayedField(displayedField);
	}

	/**
	 * Get the displayed field for this component
	 *
	 * @return the DisplayedField
	 */
	@Override
	public DisplayedField getDisplayedField()
	{
		return componentDelegate.getDisplayedField();
	}

	/**
	 * Get the underlying component
	 *
	 * @return the JComponent
	 */
	@Override
	public JComponent getComponent()
	{
		return componentDelegate.getComponent();
	}

	/**
	 * Called when the component is deselected
	 * This can be used to release resources
	 */
	@Override
	public void finished()
	{
		componentDelegate.finished();
	}

	/**
	 * Update the contents
	 */
	@Override
	public void update()
	{
		componentDelegate.update();
	}

	/**
	 * Make this component the focus component
	 */
	@Override
	public void setFocus()
	{
		componentDelegate.setFocus();
	}

	/**
	 * Makes the component editable (or not)
	 *
	 * @param isEditable Should the component be editable?
	 */
	@Override
	public void setEditable(boolean isEditable)
	{
		componentDelegate.setEditable(isEditable);
	}

	/**
	 * Get the object used in the UI
	 *
	 * @return the actual UI object
	 */
	@Override
	public Object getActualUIObject()
	{
		return componentDelegate.getActualUIObject();
	}

	/**
	 * Put this component into definition mode. The SelectionListener is used to communicate back when something has been selected
	 *
	 * @param selectionListener something which should be listening to the definition mode
	 */
	@Override
	public void setDefinitionMode(SelectionListener selectionListener)
	{
		componentDelegate.setDefinitionMode(selectionListener);
	}

	/**
	 * Highlight (or remove highlight) the contents of this component
	 *
	 * @param isHighlighted should this component be highlighted, or not?
	 * @param color         the color to use for the highlight
	 */
	@Override
	public void highlight(boolean isHighlighted, Color color)
	{
		componentDelegate.highlight(isHighlighted, color);
	}

	/**
	 * Compares this object with the specified object for order.
	 * The comparison is based on the value of the DisplayedFieldUIComponent fields,
	 *
	 * @param displayedFieldUIComponent the DisplayedField/DisplayedFieldUIComponent to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 *         is less than, equal to, or greater than the specified object.
	 */
	@Override
	public int compareTo(DisplayedFieldUIComponent displayedFieldUIComponent)
	{
		// Only the delegate's displayed field is consulted; the other side is read through the
		// DisplayedFieldUIComponent interface, so it may be another wrapper or a bare component.
		final DisplayedField dfUIC1 = componentDelegate.getDisplayedField();
		final DisplayedField dfUIC2 = displayedFieldUIComponent.getDisplayedField();
		// A missing field sorts before any present field; two missing fields are equal.
		if (dfUIC1 == null || dfUIC2 == null)
		{
			return (dfUIC1 == null ? 0 : 1) - (dfUIC2 == null ? 0 : 1);
		}
		final String thisValue = dfUIC1.getValue();
		final String otherValue = dfUIC2.getValue();


		// Null values sort before any present value; two null values are equal.
		if (thisValue == null || otherValue == null)
		{
			return (thisValue == null ? 0 : 1) - (otherValue == null ? 0 : 1);
		}

		// try to compare numerically
		try
		{
			Integer i1 = Integer.valueOf(thisValue);
			Integer i2 = Integer.valueOf(otherValue);
			return i1.compareTo(i2);
		}
		catch (NumberFormatException nfe)
		{
			// Use string compare instead
		}
		// Lexicographic and case-sensitive, so "10" comes before "9" whenever the other side is
		// not numeric.
		return thisValue.compareTo(otherValue);
	}

	/**
	 * Indicate whether this component contains an error
	 *
	 * @param isError true if the error is present
	 */
	public void hasError(boolean isError)
	{
		// The error state is shown only through the border of the delegate's Swing component; it
		// is not stored here.
		if (isError)
		{
			componentDelegate.getComponent().setBorder(BorderFactory.createLineBorder(Color.RED));
		}
		else
		{
			// A zero-inset empty border replaces the red line so the cell keeps the same layout
			// size as before the error.
			componentDelegate.getComponent().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}
	}

	/**
	 * Get the actual component class this is comparing with
	 *
	 * @return the delegate component class
	 */
	public DisplayedFieldUIComponent getRealDisplayedFieldUIComponent()
	{
		return componentDelegate;
	}

	/**
	 * Get the actual column for this cell
	 *
	 * @return the actual column
	 */
	public int getRealColumn()
	{
		return realColumn;
	}
}
