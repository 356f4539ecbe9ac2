/*
 * Turns the variable text decorator pane into a static text pane only through its override hooks.
 * The constructor passes every argument through unchanged, displayFormat and isAttributeFieldShown
 * return false, and the path field name becomes "Text:".
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

public class StaticTextDecoratorInformationPane extends VariableTextDecoratorInformationPane
{
	public StaticTextDecoratorInformationPane(CurrentMicroblockDefinitionEditorObserverable stateObserverable, LanguageInfo languageInfo, boolean readOnly)
	{
		super(stateObserverable, languageInfo, readOnly);
	}

	@Override
	protected boolean displayFormat()
	{
		return false;
	}

	@Override
	protected String getPathFieldName()
	{
		return "Text:";
	}

	@Override
	protected boolean isAttributeFieldShown()
	{
		return false;
	}
}
