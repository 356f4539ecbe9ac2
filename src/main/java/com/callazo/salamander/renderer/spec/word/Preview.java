/*
 * Renders a project's spec to HTML in memory with SpecAssembler and returns it after
 * StringUtility.stringToNumericEntity; bullets is passed straight to the assembler.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.ByteArrayOutputStream;

/**
 * Render a preview of the spec in HTML
 *
 */
public class Preview implements PDDConstants{

    public static String getPreviewHtml(Project proj, boolean bullets) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SpecAssembler s = new SpecAssembler();
        s.getSpecAsHTMLStream(proj, os, bullets);
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return StringUtility.stringToNumericEntity(os.toString());
    }

}
