/*
 * Keeps the privacy notice text in a UTF-8 file named privacy_notice.txt in the system directory,
 * not in a core node. setValue overwrites the file with the given text, and getValue reads it
 * back, returning an empty string when the file is missing or cannot be read. Every association is
 * marked writable during setup.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.main.Core;
import com.callazo.green.web.coreaccess.Association;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * This is a ValueBinder for the Privacy Notice content
 */

public class PrivacyPolicyTextValueBinder extends ValueBinder implements NoCoreNodeValueBinder {

    // this can only write strings with charset = UTF-8
    public void setValue(Association assoc, String value) throws CJException {
        File custPrivacyFileText= new File(Core.getSystemDirectory(),"privacy_notice.txt");
        try {
            // With default options, writeString creates the file or truncates an existing one
            // before writing. An I/O failure is rethrown as CJException with its message.
            Files.writeString(custPrivacyFileText.toPath(),
                    value, StandardCharsets.UTF_8 );
        } catch (IOException e) {
            throw new CJException("Cannot write 'privacy_notice.txt' : " + e.getMessage());
        }
    }

    // This can only read string values with charset = UTF-8
    public String getValue(Association assoc) throws CoreExpressionException {
        File custPrivacyFileText= new File(Core.getSystemDirectory(),"privacy_notice.txt");
        // A missing file and a failed read both give "", so the caller cannot tell them apart from
        // an empty notice.
        if( custPrivacyFileText.exists() ){
            try {
                return Files.readString(custPrivacyFileText.toPath(), StandardCharsets.UTF_8 );
            } catch( IOException io ) { return ""; }
        }
        else
            return "";
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // never reported as changed
        return false;
    }

    public void setupAssociation(Association assoc) {
        assoc.setWritable();
    }
}
