/*
 * Holds a text-list control's content: one default TextListValue plus an ordered list of
 * conditional values, with a selection index into that list and the style, language, conditional
 * and layout settings the control carries. The add, remove, move and select methods change the
 * list or the index and then call every registered ConditionalValuesChangeListener with the
 * indexes involved. Path, language and error queries combine the default value with each
 * conditional value, default first. Many methods read defaultValue, which starts null, so it must
 * be set before they run. Copying fills an instance supplied by the subclass.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionUserChildren;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUsersParent;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.TextListControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Jackson applies the filter registered under this id when writing the control, so which
 * properties appear is decided by the filter provider given to the writer.
 */
@JsonFilter("textListControlFilter")
public abstract class TextListControlBase extends ControlBase implements LanguageValueUser, StyleUser, StyleUsersParent, PathUser, ConditionalUser, BaseLineUser, MinimumSize, FixedWidthMode, ConditionUserChildren
{
	/**
	 * The same type name is returned by getType for every subclass.
	 */
	private final static String TYPE = "TextListControl";

	/**
	 * Direction for selectNextConditionalValue. Up moves toward index 0 and then past it to no
	 * selection. Down moves toward the last entry.
	 */
	public static enum SelectNextDirection
	{
		Up,
		Down
	}

	/**
	 * Callbacks fired after each list or selection change. originalIndex is the position before
	 * the change and newIndex the position after it.
	 */
	public interface ConditionalValuesChangeListener
	{
		void conditionalValueAdded(TextListControlBase control, int index);

		void conditionalValueRemoved(TextListControlBase control, int originalIndex);

		void conditionalValueMovedUp(TextListControlBase control, int originalIndex, int newIndex);

		void conditionalValueMovedDown(TextListControlBase control, int originalIndex, int newIndex);

		void conditionalValueSelectionChanged(TextListControlBase control, int selectedIndex, int unselectedIndex);
	}

	/**
	 * Listeners are kept in registration order, and each notify method calls them in that order on
	 * the calling thread.
	 */
	private List<ConditionalValuesChangeListener> conditionalTextChangeListeners = new ArrayList<>();
	private List<ConditionalTextListValue> conditionalValues = new ArrayList<>();
	/**
	 * Index into conditionalValues of the selected entry, or -1 when nothing is selected; the add,
	 * remove and select methods keep it within -1..size-1.
	 */
	private int selectedConditionalValueIndex = -1;
	private TextListValue defaultValue = null;
	/**
	 * Jackson flattens the key's properties into this object under the "lvk." prefix instead of
	 * nesting them; the "sk." and "ck." fields below are flattened the same way.
	 */
	@JsonUnwrapped(prefix = "lvk.")
	private LanguageValueKey languageValueKey;
	@JsonUnwrapped(prefix = "sk.")
	private StyleKey styleKey;
	@JsonUnwrapped(prefix = "ck.")
	private ConditionalKey conditionalKey;
	private int baseLineFromTop = 0;
	private Dimension minimumSize;
	/**
	 * Boxed, so a null passed to either setter is stored and returned by getInFixedWidth as is.
	 */
	Boolean inFixedWidth = false;

	public TextListControlBase()
	{
	}

	public TextListControlBase(String controlId, Location location, Size size)
	{
		this.id = controlId;
		this.location = location;
		this.size = size;
	}

	/**
	 * Read-only view of the live list: it shows later changes but rejects changes made through it.
	 */
	@Override
	@JsonIgnore
	public Collection<ConditionalUser> getConditionalUserChildren()
	{
		return Collections.unmodifiableList(conditionalValues);
	}

	@Override
	public Sizable.Type getSizableType()
	{
		return Sizable.Type.Horizontal;
	}

	@Override
	public void setInFixedWidth(Boolean inFixedWidth)
	{
		this.inFixedWidth = inFixedWidth;
	}

	public void setInFixedWidthMode(Boolean inFixedWidthMode)
	{
		this.inFixedWidth = inFixedWidthMode;
	}

	@Override
	public Boolean getInFixedWidth() { return inFixedWidth; }


	@Override
	@JsonIgnore
	public Dimension getMinimumSize()
	{
		return minimumSize;
	}

	@Override
	public void setMinimumSize(Dimension minimumSize)
	{
		this.minimumSize = minimumSize;
	}

	public TextListValue getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(TextListValue defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * Delegates to the default value, so it throws NullPointerException until setDefaultValue has
	 * run; the path accessors below behave the same.
	 */
	@JsonIgnore
	public TextListValue.Type getValueType()
	{
		return defaultValue.getType();
	}

	public void setValueType(TextListValue.Type type)
	{
		defaultValue.setType(type);
	}

	@Override
	@JsonIgnore
	public Path getPath()
	{
		return defaultValue.getPath();
	}

	@Override
	public void setPath(Path gqlPath)
	{
		defaultValue.setPath(gqlPath);
	}

	/**
	 * Adds the default value's path first, then each conditional value's path in list order,
	 * skipping values whose hasPath is false; an empty result means no value is bound.
	 */
	@Override
	public List<Path> collectPaths()
	{
		final List<Path> paths = new ArrayList<>();
		if (defaultValue.hasPath())
		{
			paths.add(getPath());
		}
		for (ConditionalTextListValue conditionalValue : conditionalValues)
		{
			if (conditionalValue.hasPath())
			{
				paths.add(conditionalValue.getPath());
			}
		}
		return paths;
	}

	/**
	 * Always GQL for this control, whatever type the values themselves use.
	 */
	@Override
	public Path.Type getPathType()
	{
		return Path.Type.GQL;
	}

	public List<ConditionalTextListValue> getConditionalValues()
	{
		return conditionalValues;
	}

	public void setConditionalValues(List<ConditionalTextListValue> conditionalTextListValues)
	{
		this.conditionalValues = conditionalTextListValues;
	}

	/**
	 * Collects the values whose isActiveLanguageValueUser is true, which TextListValueBase bases
	 * on the StaticText type. The default value comes first, then the conditional values in list
	 * order.
	 */
	public List<LanguageValueUser> collectActiveLanguageValueUsers()
	{
		List<LanguageValueUser> activeLanguageValueUsers = new ArrayList<>();
		if (getDefaultValue().isActiveLanguageValueUser())
		{
			activeLanguageValueUsers.add(getDefaultValue());
		}
		for (ConditionalTextListValue conditionalValue : conditionalValues)
		{
			if (conditionalValue.isActiveLanguageValueUser())
			{
				activeLanguageValueUsers.add(conditionalValue);
			}
		}
		return activeLanguageValueUsers;
	}

	/**
	 * Only conditional values are examined here; the default value is not added even when it has a
	 * path.
	 */
	public List<PathUser> collectActivePathUsers()
	{
		List<PathUser> activePathUsers = new ArrayList<>();
		for (ConditionalTextListValue conditionalValue : conditionalValues)
		{
			if (conditionalValue.hasPath())
			{
				activePathUsers.add(conditionalValue);
			}
		}
		return activePathUsers;
	}

	/**
	 * Returns true at the first value, default first, whose type marks it as a path user, even if
	 * its path is still empty; hasPath would also need a stored path.
	 */
	public boolean hasPathUsers()
	{
		new ArrayList<>();
		if (defaultValue.isPathUser())
		{
			return true;
		}
		for (ConditionalTextListValue conditionalValue : conditionalValues)
		{
			if (conditionalValue.isPathUser())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the value, reports it as added, then selects it and reports the selection change
	 * with the previous index. indexOf finds the first equal element, so adding an equal value a
	 * second time reports and selects the earlier position.
	 */
	public void addConditionalValue(ConditionalTextListValue conditionalTextListValue)
	{
		conditionalValues.add(conditionalTextListValue);
		notifyConditionalValueAddedListeners(conditionalValues.indexOf(conditionalTextListValue));
		int oldSelectedConditionalValueIndex = selectedConditionalValueIndex;
		selectedConditionalValueIndex = conditionalValues.indexOf(conditionalTextListValue);
		notifyConditionalValueSelectionChangedListeners(selectedConditionalValueIndex, oldSelectedConditionalValueIndex);
	}

	/**
	 * The value must be in the list, or remove(-1) throws IndexOutOfBoundsException. The entry
	 * that slides into the removed slot becomes selected; if the last entry was removed the new
	 * last one is selected, and if the list is now empty the index becomes -1. Example: with 3
	 * entries, removing index 2 leaves count 2, which equals currentIndex, so index 1 is selected.
	 * The unselected index reported is the removed position, not the old selection.
	 */
	public void removeConditionalValue(ConditionalTextListValue conditionalTextListValue)
	{
		int currentIndex = conditionalValues.indexOf(conditionalTextListValue);
		conditionalValues.remove(currentIndex);
		notifyConditionalValueRemovedListeners(currentIndex);
		int conditionalValuesCount = conditionalValues.size();
		selectedConditionalValueIndex = -1;
		if (conditionalValuesCount > 0)
		{
			selectedConditionalValueIndex = currentIndex;
			if (currentIndex == conditionalValuesCount)
			{
				selectedConditionalValueIndex = conditionalValuesCount - 1;
			}
		}
		notifyConditionalValueSelectionChangedListeners(selectedConditionalValueIndex, currentIndex);
	}

	/**
	 * Moves the entry one place toward the front by removing it and inserting it at the earlier
	 * index. At index 0, or when the value is absent (indexOf gives -1, so upIndex is -2), nothing
	 * changes and false is returned. The selection index is not updated.
	 */
	public boolean moveUpConditionalValue(ConditionalTextListValue conditionalTextListValue)
	{
		int currentIndex = conditionalValues.indexOf(conditionalTextListValue);
		int upIndex = currentIndex - 1;
		if (upIndex > -1)
		{
			conditionalValues.remove(currentIndex);
			conditionalValues.add(upIndex, conditionalTextListValue);
			notifyConditionalValueMovedUpListeners(currentIndex, upIndex);
			return true;
		}
		return false;
	}

	/**
	 * downIndex > 0 rules out an absent value (indexOf -1 gives 0), and the size check rules out
	 * the last entry. Example: with 3 entries at index 1, downIndex 2 < 3; after the remove,
	 * add(2) appends the entry to the two that are left, so it ends at index 2.
	 */
	public boolean moveDownConditionalValue(ConditionalTextListValue conditionalTextListValue)
	{
		int currentIndex = conditionalValues.indexOf(conditionalTextListValue);
		int downIndex = currentIndex + 1;
		if (downIndex > 0 && conditionalValues.size() > downIndex)
		{
			conditionalValues.remove(currentIndex);
			conditionalValues.add(downIndex, conditionalTextListValue);
			notifyConditionalValueMovedDownListeners(currentIndex, downIndex);
			return true;
		}
		return false;
	}

	/**
	 * Up from 0 gives -1 and clears the selection, and Up at -1 stays put. Down from -1 selects 0
	 * when the list has entries and stops at the last index. Example: 3 entries with 2 selected,
	 * Down: 2 < 2 is false, so the method returns false and notifies nobody.
	 */
	public boolean selectNextConditionalValue(SelectNextDirection direction)
	{
		int oldSelectedConditionalValueIndex = selectedConditionalValueIndex;
		int nextConditionalValueIndex = selectedConditionalValueIndex;
		if (direction == SelectNextDirection.Up)
		{
			if (selectedConditionalValueIndex > -1)
			{
				nextConditionalValueIndex = selectedConditionalValueIndex - 1;
			}
		}
		else
		{
			if (selectedConditionalValueIndex < conditionalValues.size() - 1)
			{
				nextConditionalValueIndex = selectedConditionalValueIndex + 1;
			}
		}
		if (nextConditionalValueIndex != selectedConditionalValueIndex)
		{
			selectedConditionalValueIndex = nextConditionalValueIndex;
			notifyConditionalValueSelectionChangedListeners(selectedConditionalValueIndex, oldSelectedConditionalValueIndex);
			return true;
		}
		return false;
	}

	/**
	 * A value not in the list gives index -1, which clears the selection instead of failing.
	 */
	public boolean selectConditionalValue(ConditionalTextListValue conditionalTextListValue)
	{
		int selectConditionalValueIndex = conditionalValues.indexOf(conditionalTextListValue);
		return setSelectedConditionalValueIndex(selectConditionalValueIndex);
	}

	/**
	 * Accepts -1, which clears the selection, through size-1; any other index returns false and
	 * changes nothing. Listeners are notified even when the new index equals the old one.
	 */
	public boolean setSelectedConditionalValueIndex(int selectConditionalValueIndex)
	{
		if (selectConditionalValueIndex > -2 && selectConditionalValueIndex < conditionalValues.size())
		{
			int oldSelectedConditionalValueIndex = selectedConditionalValueIndex;
			selectedConditionalValueIndex = selectConditionalValueIndex;
			notifyConditionalValueSelectionChangedListeners(selectedConditionalValueIndex, oldSelectedConditionalValueIndex);
			return true;
		}
		return false;
	}

	/**
	 * An index out of range gives null instead of throwing.
	 */
	public ConditionalTextListValue getConditionalValue(int index)
	{
		if (index > -1 && index < conditionalValues.size())
		{
			return conditionalValues.get(index);
		}
		return null;
	}

	/**
	 * Returns null when nothing is selected.
	 */
	@JsonIgnore
	public ConditionalTextListValue getSelectedConditionalValue()
	{
		if (selectedConditionalValueIndex > -1)
		{
			return conditionalValues.get(selectedConditionalValueIndex);
		}
		return null;
	}

	public int getSelectedConditionalValueIndex()
	{
		return selectedConditionalValueIndex;
	}

	@Override
	public LanguageValueKey getLanguageValueKey()
	{
		return this.languageValueKey;
	}

	@Override
	public void setLanguageValueKey(LanguageValueKey languageValueKey)
	{
		this.languageValueKey = languageValueKey;
	}

	@Override
	public boolean validateLanguageValue(String value)
	{
		return true;
	}

	@Override
	public String titleResourceKey()
	{
		return "touchview.controls.text-list";
	}

	@Override
	public ImageIcon iconForPalette()
	{
		return VbImage.TEXT_LIST_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	/**
	 * Fills the instance passed in and returns it. The default value and each conditional value
	 * are duplicated through their copy(), and the language key is rebuilt from its key string, so
	 * languageValueKey must not be null. Location, size and the style and conditional keys are
	 * passed over as the same references. Conditional copies are appended to the target's list, so
	 * the target should start with an empty list.
	 */
	public TouchViewControl copy(TextListControlBase copy)
	{
		copy.setLocation(this.location);
		copy.setSize(this.size);
		copy.selectedConditionalValueIndex = this.selectedConditionalValueIndex;
		copy.defaultValue = this.defaultValue.copy();
		copy.languageValueKey = new LanguageValueKey(this.languageValueKey.getKey());
		for (ConditionalTextListValue conditionalValue : conditionalValues)
		{
			copy.conditionalValues.add(conditionalValue.copy());
		}
		copy.setConditionalKey(this.conditionalKey);
		copy.setStyleKey(this.styleKey);
		copy.setMinimumSize(getMinimumSize());
		copy.setInFixedWidth(getInFixedWidth());
		return copy;
	}

	/**
	 * Bundles one copier for each kind of resource this control refers to: style, conditional,
	 * language value and its own text-list data.
	 */
	@Override
	public ResourceCopier fetchResourceCopier()
	{
		return new CompoundResourceCopier(
				new StyleUserCopier(this),
				new ConditionalUserCopier(this),
				new LanguageValueUserCopier(this),
				new TextListControlCopier(this));
	}

	public void addConditionalValuesChangeListener(ConditionalValuesChangeListener listener)
	{
		conditionalTextChangeListeners.add(listener);
	}

	public void removeConditionalValuesChangeListener(ConditionalValuesChangeListener listener)
	{
		conditionalTextChangeListeners.remove(listener);
	}

	private void notifyConditionalValueAddedListeners(int currentIndex)
	{
		for (ConditionalValuesChangeListener conditionalTextChangeListener : conditionalTextChangeListeners)
		{
			conditionalTextChangeListener.conditionalValueAdded(this, currentIndex);
		}
	}

	private void notifyConditionalValueRemovedListeners(int originalIndex)
	{
		for (ConditionalValuesChangeListener conditionalTextChangeListener : conditionalTextChangeListeners)
		{
			conditionalTextChangeListener.conditionalValueRemoved(this, originalIndex);
		}
	}

	private void notifyConditionalValueMovedUpListeners(int originalIndex, int newIndex)
	{
		for (ConditionalValuesChangeListener conditionalTextChangeListener : conditionalTextChangeListeners)
		{
			conditionalTextChangeListener.conditionalValueMovedUp(this, originalIndex, newIndex);
		}
	}

	private void notifyConditionalValueMovedDownListeners(int originalIndex, int newIndex)
	{
		for (ConditionalValuesChangeListener conditionalTextChangeListener : conditionalTextChangeListeners)
		{
			conditionalTextChangeListener.conditionalValueMovedDown(this, originalIndex, newIndex);
		}
	}

	/**
	 * Like the other notify methods, passes this control as the source so one listener can serve
	 * several controls.
	 */
	private void notifyConditionalValueSelectionChangedListeners(int selectedIndex, int unselectedIndex)
	{
		for (ConditionalValuesChangeListener conditionalTextChangeListener : conditionalTextChangeListeners)
		{
			conditionalTextChangeListener.conditionalValueSelectionChanged(this, selectedIndex, unselectedIndex);
		}
	}

	@Override
	public StyleKey getStyleKey()
	{
		return styleKey;
	}

	@Override
	public void setStyleKey(StyleKey styleKey)
	{
		this.styleKey = styleKey;
	}

	/**
	 * A key that ConditionalLibrarian treats as none is stored as null, so fetchUsingConditional
	 * then reports false.
	 */
	@Override
	public void setConditionalKey(ConditionalKey conditionalKey)
	{
		if (ConditionalLibrarian.isNoneConditional(conditionalKey))
		{
			this.conditionalKey = null;
		}
		else
		{
			this.conditionalKey = conditionalKey;
		}
	}

	@Override
	public ConditionalKey getConditionalKey()
	{
		return this.conditionalKey;
	}

	@Override
	public boolean fetchUsingConditional()
	{
		return conditionalKey != null;
	}

	@Override
	public int fetchBaseLineFromTop()
	{
		return this.baseLineFromTop;
	}

	@Override
	public void placeBaseLineFromTop(int baseLineFromTop)
	{
		this.baseLineFromTop = baseLineFromTop;
	}

	/**
	 * Fixed at 1 for this control, whatever its style.
	 */
	@Override
	public int fetchBorderWidth()
	{
		return 1;
	}

	/**
	 * Returns a new list of the conditional values only; changing it leaves the control's own list
	 * unchanged.
	 */
	@Override
	public List<StyleUser> fetchStyleUsers()
	{
		List<StyleUser> styleUsers = new ArrayList<>(conditionalValues);
		return styleUsers;
	}

	/**
	 * True if the default value or any conditional value reports an error; this throws
	 * NullPointerException when no default value is set.
	 */
	@Override
	public boolean hasErrors()
	{
		return defaultValue.hasError() || hasConditionalValueError();
	}

	private boolean hasConditionalValueError()
	{
		for (ConditionalTextListValue value : conditionalValues)
		{
			if (value.hasError())
			{
				return true;
			}
		}
		return false;
	}
}
