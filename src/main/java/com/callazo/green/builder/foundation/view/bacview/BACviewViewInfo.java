package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.common.ViewDescription;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilterInstance;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Information associated with a View. For BACview views, we have only one file filtertype (*.bacview). Additionally, this class
 * holds information about how the BACview view was last saved.
 *
 */
public class BACviewViewInfo implements ViewInfo
{
	
    /**
     * Built once in the constructor; the same instance is both the only supported filter and the
     * default.
     */
    private ViewFileFilter viewFileFilter;
    /**
     * Recorded by setLastSaveInformation but not read anywhere in this class.
     */
    private ViewFileFilter lastFileFilter;

    /**
     * Replaced by setFormatVersion, so it may differ from the value given to the constructor.
     */
    private FormatVersion formatVersion; // Format version of the view information (not compiled information).

    /**
     * Constructor for the BACview-specific ViewInfo.
     * @param languageInfo specifieds the language to render the description in.
     * @param formatVersion specifies the format version to use.
     */
    public BACviewViewInfo(LanguageInfo languageInfo, FormatVersion formatVersion)
    {
        this.formatVersion = formatVersion;
        // The description text is resolved once, in the language given here, and does not follow
        // later language changes.
        viewFileFilter = new ViewFileFilterInstance(ViewDescription.BACVIEW_FILE_DESCRIPTION.getText(languageInfo), "bacview");
    }

	@Override
    public Collection<ViewFileFilter> getSupportedFileFilters()
    {
        // A new list is built on each call, so callers may change it without touching this object.
        List<ViewFileFilter> filters = new ArrayList<ViewFileFilter>();
        filters.add(viewFileFilter);
        return filters;
    }

    @Override
    public ViewFileFilter getDefaultFileFilter()
    {
        return viewFileFilter;
    }

    @Override
    public void setLastSaveInformation(ViewFileFilter fileFilter)
    {
        lastFileFilter = fileFilter;
    }

    @Override
    public void setFormatVersion(FormatVersion formatVersion)
    {
        this.formatVersion = formatVersion;
    }

    @Override
    public FormatVersion getFormatVersion()
    {
        return formatVersion;
    }
}
