/*
 * Describes the single file type an equipment touch view is saved as and holds its format version.
 * The constructor builds one file filter from the touch view description, localized through the
 * injected LanguageInfo, and the TOUCHVIEW file extension. That one filter is both the default and
 * the only supported filter.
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
public class EquipmentTouchViewInfo implements ViewInfo {

    /**
     * Starts as the injected FormatVersion and is replaced by each setFormatVersion call.
     */
    private FormatVersion formatVersion;
    private ViewFileFilter viewFileFilter;
    private ViewFileFilter lastFileFilter;

    @Autowired
    public EquipmentTouchViewInfo(LanguageInfo languageInfo, FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
        // Create an EquipmentTouch View file filter based on currently supported language
        viewFileFilter = new ViewFileFilterInstance(ViewDescription.TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo), FileType.TOUCHVIEW.extension());
    }

    @Override
    public Collection<ViewFileFilter> getSupportedFileFilters() {
        // A new list on every call, so a caller that adds to or clears it does not change this
        // object; it always holds exactly one filter.
        List<ViewFileFilter> filters = new ArrayList<>();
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
    public FormatVersion getFormatVersion() { return formatVersion; }
}
