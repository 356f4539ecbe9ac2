/*
 * Shared state and rules for text-list values, where Type decides whether the language key or the
 * path is in use. Switching to StaticText drops the path, setPath stores only a non-empty path,
 * and a Path-type value without a valid path counts as an error.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

public abstract class TextListValueBase implements TextListValue
{
	protected Type type = Type.StaticText;
	protected Path path = null;
	@JsonUnwrapped(prefix = "lvk.")
	protected LanguageValueKey languageValueKey;

	@Override
	public Type getType()
	{
		return type;
	}

	@Override
	public void setType(Type type)
	{
		this.type = type;
		// Clearing here means a later switch back to Path starts with no path, which hasError then
		// reports.
		if (type == Type.StaticText)
		{
			path = null;
		}
	}

	@Override
	@JsonIgnore
	public boolean isActiveLanguageValueUser()
	{
		return getType() == Type.StaticText;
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
	public LanguageValueKey getLanguageValueKey()
	{
		return this.languageValueKey;
	}

	@Override
	public void setPath(Path path)
	{
		// Null or empty paths are stored as null, so the field is either null or holds a path with
		// content.
		this.path = null;
		if (path != null && path.hasPath())
		{
			this.path = path;
		}
	}

	@Override
	public List<Path> collectPaths()
	{
		final List<Path> gqlPaths = new ArrayList<>();
		if (hasPath())
		{
			gqlPaths.add(path);
		}
		return gqlPaths;
	}

	@Override
	public boolean hasPath()
	{
		if (isPathUser() && path != null)
		{
			return path.hasPath();
		}
		return false;
	}

	@Override
	public boolean isPathUser()
	{
		return getType() == Type.Path;
	}

	@Override
	public boolean hasError()
	{
		// Example: a Path-type value with a null path gives true; a StaticText value always gives
		// false, whatever path it holds.
		return isPathUser() && (path == null || !path.hasPath() || !path.isValidPath());
	}

	@Override
	public ResourceCopier fetchResourceCopier()
	{
		return new LanguageValueUserCopier(this);
	}
}
