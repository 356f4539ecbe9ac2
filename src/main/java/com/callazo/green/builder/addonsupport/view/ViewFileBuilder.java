/*
 * Turns a data inputter over a view archive into a ViewFileInfo. populate reads the source.cjv
 * entry, parses it with the helper factory's SAX builder and wraps the result in a CJVReader. It
 * then reads controls, local variables, background color, target size, action category and display
 * name, in that order. A null inputter, a missing entry or unparsable XML gives null. Any failure
 * while reading the fields gives InvalidViewFileException.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.addonsupport.viewbuilder.view.InvalidViewFileException;
import com.callazo.green.addonsupport.viewbuilder.view.LocalVariable;
import com.callazo.green.addonsupport.viewbuilder.view.ViewFileInfo;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ViewFileBuilder {
    private DataInputter dataInputter;
    private ViewHelperFactory viewHelperFactory;

    public ViewFileBuilder(DataInputter dataInputter, ViewHelperFactory viewHelperFactory) {
        this.dataInputter = dataInputter;
        this.viewHelperFactory = viewHelperFactory;
    }

    public ViewFileInfo populate() throws InvalidViewFileException {
        if (dataInputter == null) {
            return null;
        }
        // getCJVDocument returns null for a missing entry or bad XML. createCjvReader then returns
        // null for a null document, and the check below catches that.
        CJVReader reader = viewHelperFactory.createCjvReader(getCJVDocument(), dataInputter);
        if (reader == null) {
            return null;
        }

        return readFields(reader);
    }

    private ViewFileInfo readFields(CJVReader reader) throws InvalidViewFileException {
        try {
            List<ControlInfo> controlInfo = reader.readControls();
            List<LocalVariable> localVariables = reader.readLocalVariables();
            Color backgroundColor = reader.readBackgroundColor();
            Dimension targetSize = reader.readTargetSize();
            String actionCategory = reader.readActionCategory();
            String displayName = reader.readDisplayName();

            return new ViewFileInfoImpl(controlInfo, localVariables, targetSize, backgroundColor, actionCategory, displayName);

        } catch (Exception e) {
            // We catch anything we get because we just want to indicate that we were unable to parse the file.
            throw new InvalidViewFileException();
        }
    }

    private Document getCJVDocument() {
        EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream("source.cjv");
        if (inputStreamInfo == null) {
            return null;
        }

        // The entry stream is closed even if parsing throws.
        try (InputStream inputStream = inputStreamInfo.inputStream) {
            SAXBuilder builder = viewHelperFactory.createSAXBuilder();
            return builder.build(inputStream);
        } catch (IOException | JDOMException e) {
            // Parse and read errors are folded into null, so populate returns null rather than
            // throwing.
            return null;
        }
    }


    /**
     * Equality compares the inputter and the helper factory by reflection.
     */
    @Override
    public boolean equals(final Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
