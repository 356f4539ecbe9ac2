/*
 * Runs one JSP file through a GraphicsConversionManager set to English, answering its questions
 * with fixed values: a graphic view, not locked, created and last edited by this class's name.
 * With debug on, the view is copied next to the source and the copy is returned in place of the
 * manager's file.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.pageconversions.graphics.GraphicsConversionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Converts single FrontPage JSP pages for the investigation tools. With debug on, the view files are
 * kept (not deleted at exit) so they can be inspected.
 */
public class JspToCjvConverter {

    /**
     * Public and on by default; clearing it returns the manager's own view file.
     */
    public boolean debug = true;

    private final GraphicsConversionManager manager = new GraphicsConversionManager(Locale.ENGLISH);

    public File convert(File jspFile) throws Exception {
        File view = manager.convertFile(jspFile, new GraphicsConversionManager.GraphicsConversionInteraction() {
            public SerializedViewInfo.ViewType getInternalViewType() {
                return SerializedViewInfo.ViewType.GRAPHIC;
            }

            public boolean isLockedFromUser() {
                return false;
            }

            public String getCreatedBy() {
                return JspToCjvConverter.class.getName();
            }

            public String getLastEditedBy() {
                return JspToCjvConverter.class.getName();
            }
        });
        if (debug) {
            // For page.jsp this gives page.jsp.view in the same directory, and an existing copy is
            // overwritten.
            File kept = new File(jspFile.getParentFile(), jspFile.getName() + ".view");
            Files.copy(view.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return kept;
        }
        return view;
    }
}
