/*
 * Carries a list of language value maps together with a list of files; both getters hand back the
 * stored lists themselves, not copies, so callers can change them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LanguageImportResponse {

    private List<LanguageValueMap> languageValueMaps = new ArrayList<>();
    private List<File> unimportedFileList = new ArrayList<>();

    public List<LanguageValueMap> getLanguageValueMaps() {
        return languageValueMaps;
    }

    public List<File> getUnimportedFileList() {
        return unimportedFileList;
    }

    /**
     * Replaces the empty default lists with the given references, so a null argument makes its
     * getter return null.
     */
    public LanguageImportResponse(List<LanguageValueMap> languageValueMaps, List<File> unimportedFileList){
        this.languageValueMaps = languageValueMaps;
        this.unimportedFileList = unimportedFileList;
    }

    public LanguageImportResponse(){}
}
