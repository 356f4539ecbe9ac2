/*
 * Each constant wraps a resource key for a file-type description. getText resolves that key
 * through the LanguageInfo it is passed, so the language is chosen on each call.
 */
package com.callazo.green.builder.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Different descriptions for the different file types created by ViewBuilder.
 */
public enum ViewDescription {
    ALL_VIEW_FILES_DESCRIPTION("file.all-view-file-type"),
    VIEW_FILE_DESCRIPTION("view-file-description"),
    VIEW_SYMBOL_FILE_DESCRIPTION("view-symbol-file-description"),
    BACVIEW_FILE_DESCRIPTION("bacview-file-description"),
    TOUCH_VIEW_FILE_DESCRIPTION("touchview-file-description"),
    SYSTEM_TOUCH_VIEW_FILE_DESCRIPTION("systemtouchview-file-description");

    private String description;

    ViewDescription(String description) {
        this.description = description;
    }

    /**
     * A null languageInfo throws NullPointerException. The key is fixed per constant.
     */
    public String getText(LanguageInfo languageInfo) {
        return languageInfo.getText(description);
    }


}
