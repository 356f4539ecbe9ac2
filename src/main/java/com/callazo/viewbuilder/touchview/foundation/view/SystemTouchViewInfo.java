/*
 * Describes how system touch views are saved, as a prototype bean. Construction builds one file
 * filter from a localized description and the system touch file extension. That filter is offered
 * both as the only supported filter and as the default. The object also holds the format version,
 * which can be replaced later, and the last filter used for saving.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.common.ViewDescription;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilterInstance;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SystemTouchViewInfo implements ViewInfo {
    /**
     * Built once, so the default getter and every supported list hand out this same instance.
     */
    private ViewFileFilter viewFileFilter;
    private ViewFileFilter lastFileFilter;
    private FormatVersion formatVersion;

    @Autowired
    public SystemTouchViewInfo(LanguageInfo languageInfo, FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
        // The description is resolved with languageInfo only here, and languageInfo is not kept,
        // so a later language change leaves the text as it was.
        viewFileFilter = new ViewFileFilterInstance(ViewDescription.SYSTEM_TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo), FileType.SYSTEMTOUCHVIEW.extension());
    }

    @Override
    public Collection<ViewFileFilter> getSupportedFileFilters() {
        // Each call returns a new one-element list, so a caller that changes it does not alter
        // this object.
        List<ViewFileFilter> filters = new ArrayList<ViewFileFilter>();
        filters.add(viewFileFilter);
        return filters;
    }

    @Override
    public ViewFileFilter getDefaultFileFilter() {
        return viewFileFilter;
    }

    @Override
    public void setLastSaveInformation(ViewFileFilter fileFilter) {
        lastFileFilter = fileFilter;
    }

    @Override
    public void setFormatVersion(FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
    }

    @Override
    public FormatVersion getFormatVersion() {
        return formatVersion;
    }
}
