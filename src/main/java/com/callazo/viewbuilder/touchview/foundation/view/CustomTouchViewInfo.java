/*
 * Describes custom touch view files. The save and open file filter depends on the linked view's
 * path type: BACnet gets the system touch view filter, and anything else gets the touch view
 * filter. That includes having no linked view yet. Both filters are built once at construction
 * from localized descriptions and file type extensions. Only the chosen filter is offered as
 * supported.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.common.ViewDescription;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilter;
import com.callazo.green.builder.foundation.view.filefilters.ViewFileFilterInstance;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CustomTouchViewInfo implements ViewInfo {
    private FormatVersion formatVersion;
    private ViewFileFilter lastFileFilter;
    private ViewFileFilter gqlPathTypeFileFilter;
    private ViewFileFilter bacnetPathTypeFileFilter;
    /**
     * Null until the CustomTouchView constructor links itself through setTouchView.
     */
    private TouchView touchView = null;

    @Autowired
    public CustomTouchViewInfo(LanguageInfo languageInfo, FormatVersion formatVersion) {
        this.formatVersion = formatVersion;
        gqlPathTypeFileFilter = new ViewFileFilterInstance (
                ViewDescription.TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo),
                FileType.TOUCHVIEW.extension()
        );
        bacnetPathTypeFileFilter = new ViewFileFilterInstance(
                ViewDescription.SYSTEM_TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo),
                FileType.SYSTEMTOUCHVIEW.extension()
        );
    }


    @Override
    public Collection<ViewFileFilter> getSupportedFileFilters() {
        List<ViewFileFilter> filters = new ArrayList<>();
        // Offers only the filter matching the current path type, never both.
        filters.add(getViewFileFilter());
        return filters;
    }

    @Override
    public ViewFileFilter getDefaultFileFilter() {
        return getViewFileFilter();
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
    public void setTouchView(TouchView touchView){
        this.touchView = touchView;
    }

    private ViewFileFilter getViewFileFilter() {
        // On a CustomTouchView, getPathType reads the target device attributes, so this throws if
        // a view is linked but those attributes are unset.
        if(touchView != null){
            Path.Type pathType = touchView.getPathType();
            if (pathType == Path.Type.BACnet){
                return bacnetPathTypeFileFilter;
            }
        }
        return gqlPathTypeFileFilter;
    }
}
