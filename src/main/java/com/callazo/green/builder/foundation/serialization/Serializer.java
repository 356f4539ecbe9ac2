/*
 * Defines what each view-type serializer provides to SerializationDirector: deciding whether it
 * can read a file, loading a view from a file or stream, filling a view from a CJV element, and
 * saving a view to a file or building its JDOM document.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public interface Serializer
{
	/**
	 * SerializationDirector asks each registered serializer in turn and keeps the first that
	 * returns true. Throwing InvalidViewException ends the search and its message is shown.
	 */
	public boolean canSerializeIn(File file) throws InvalidViewException;

	public View serializeIn(File file, SerializationDirector.SerializeInInteraction serializeInInteraction,
                            View parentView, LanguageInfo languageInfo);

	public View serializeIn(InputStream stream, SerializationDirector.SerializeInInteraction serializeInInteraction,
                            View parentView, LanguageInfo languageInfo);

	public void initializeView(DataInputter inputter, View view, Element cjvElement,
                               SerializationDirector.SerializeInInteraction interaction, boolean isMergeableView);

	public boolean serializeOut(File file, SerializationDirector.SerializeOutInteraction serializeInteraction);

	public Document generateCJV(View view, SerializationDirector.SerializeOutInteraction serializeInteraction, boolean isUpgradeChannel);

}
