/*
 * File-chooser entry for view symbol files that keeps only files whose names end in .viewsymbol
 * and hides that suffix in the names it shows. Previews are read from the file through
 * CJVSerializer; folders get none, and the reason is left for getPreviewError.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.filechooserlike.AbstractFileChooserLikeItem;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;

import java.awt.image.BufferedImage;
import java.io.File;

public class SymbolFileChooserLikeItem extends AbstractFileChooserLikeItem {
    public static final String EXTENSION = ".viewsymbol";

    /**
     * Set only by getPreview, when it yields no image.
     */
    private String errorMessage;

    public SymbolFileChooserLikeItem(File file) {
        super(file);
    }

    public BufferedImage getPreview() {
        BufferedImage preview = null;
        if (!isContainer()) {
            preview = CJVSerializer.extractPreview(getFile());
            if (preview == null) {
                errorMessage = "Failed get preview";
            }
        } else {
            errorMessage = "No Preview Available";
        }
        return preview;
    }

    public String getPreviewError() {
        return errorMessage;
    }

    protected boolean keepFile(File file) {
        // The match ignores case, so Sign.VIEWSYMBOL is kept.
        return file.getName().toLowerCase().endsWith(EXTENSION);
    }

    protected AbstractFileChooserLikeItem createNewItem(File file) {
        return new SymbolFileChooserLikeItem(file);
    }

    protected String generateName(File file) {
        if (isContainer()) {
            return super.generateName(file);
        } else {
            String name = getFile().getName();
            // This strip is case-sensitive: sign.viewsymbol becomes sign, while Sign.VIEWSYMBOL
            // keeps its full name.
            if (name.endsWith(EXTENSION)) {
                name = name.substring(0, name.length() - EXTENSION.length());
            }
            return name;
        }
    }

    /**
     * Children are sorted only for items inside the webroot or systems directory.
     */
    protected boolean shouldSortChildren() {
        return CJFileUtils.isDescendantOfFile(CJProductDirectories.getWebrootDir(), getFile()) || CJFileUtils.isDescendantOfFile(CJProductDirectories.getSystemsDir(), getFile());
    }
}
