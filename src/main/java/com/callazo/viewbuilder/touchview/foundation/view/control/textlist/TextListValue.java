/*
 * Contract for one text-list entry, which is either static text found through a language key or a
 * value bound to a data path, as set by Type. The "@class" property that Jackson writes lets it
 * rebuild the concrete class when reading.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface TextListValue extends LanguageValueUser, PathUser
{
	public static enum Type
	{
		StaticText,
		Path
	}

	Type getType();

	void setType(Type type);

	@JsonIgnore
	boolean isActiveLanguageValueUser();

	int getPathIndex();

	boolean hasError();

	boolean hasPath();

	@JsonIgnore
	boolean isPathUser();

	TextListValue copy();
}
