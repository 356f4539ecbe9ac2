/*
 * Declares the save metadata a view carries: the file filters it can be saved with, the default
 * filter, the last filter used, and its format version.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersionable;

import java.util.Collection;

public interface ViewInfo extends FormatVersionable
{
	public Collection<ViewFileFilter> getSupportedFileFilters();
	public ViewFileFilter getDefaultFileFilter();
	public void setFormatVersion(FormatVersion formatVersion);
	public FormatVersion getFormatVersion();
	public void setLastSaveInformation(ViewFileFilter fileFilter);
}
