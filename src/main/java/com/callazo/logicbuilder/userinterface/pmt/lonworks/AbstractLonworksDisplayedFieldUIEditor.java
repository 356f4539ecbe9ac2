/*
 * Base class for LonWorks property editors in the PMT table. It passes every constructor argument
 * unchanged to AbstractDisplayedFieldUIEditor and adds one requirement: each subclass must expose
 * its enable component, whose displayed value the LonWorks view editor compares with "1" when it
 * filters to enabled rows.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLonworksDisplayedFieldUIEditor extends AbstractDisplayedFieldUIEditor
{
	/**
	 * microblockWithLogic may be null, as marked; the other arguments go to the superclass as
	 * given.
	 */
	public AbstractLonworksDisplayedFieldUIEditor(	@Nullable MicroblockWithLogicList microblockWithLogic,
													LanguageInfo languageInfo,
													MicroblockInstanceDisplayedFieldEditor displayedFieldEditor,
													SwingDisplayedFieldUIComponentFactory componentFactory,
													UndoList localUndoList)
	{
		super(microblockWithLogic, languageInfo, displayedFieldEditor, componentFactory,localUndoList);
	}

	/**
	 * When the view filters to enabled rows, showOnlyEnabled reads this component's displayed
	 * field directly, so it must return a component there.
	 */
	public abstract DisplayedFieldUIComponent getEnable();
}
