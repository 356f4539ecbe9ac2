/*
 * Checks that a BuilderFileList made with a creator that hands back the chosen file unchanged
 * holds no items before anything is added.
 */
package com.callazo.green.builder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The file list the image list and HTML control editors use to hold the files the user picks.
 */
class BuilderFileListTest
{
    @Test
    void freshListHoldsNoItems()
    {
        // The creator returns the selected file itself and copies nothing on replace, so it adds
        // nothing the list could show.
        BuilderFileList.ListContentObjectCreator<File> creator = new BuilderFileList.ListContentObjectCreator<File>()
        {
            public File createListContentObject(File selectedFile, View view) { return selectedFile; }
            public void copyPropertiesForReplace(File oldListObject, File newListObject) { }
        };
        BuilderFileList list = new BuilderFileList(creator, null, null, true, true, () -> null,
                new InternationalizationLord().getCurrentApplicationLanguageInfo());

        // List.equals compares elements only, so any empty List implementation passes.
        assertEquals(List.of(), list.getListItems());
    }
}
