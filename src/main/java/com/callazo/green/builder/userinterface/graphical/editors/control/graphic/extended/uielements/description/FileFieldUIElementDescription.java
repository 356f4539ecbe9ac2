/*
 * Describes a file-picking property editor and builds a FileFieldUIElement for a given control
 * instance. The description holds a listener, a descriptive text for the file type and the
 * accepted extensions. It does not pass these to the element one by one. Instead it hands the
 * element the description object itself, and the element reads the values back through the three
 * getters. Equality, hash code and text form come from reflection over all four fields.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.addonsupport.viewbuilder.control.editor.FileFieldListener;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.FileFieldUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.SwingFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * File field description.
 */
public class FileFieldUIElementDescription implements PropertyEditorUIElementDescription
{
    @NotNull private final BasicUIElementDescriptionInfo descriptionInfo;
    @NotNull private final FileFieldListener fileFieldListener;
    /**
     * Text shown for the accepted file type. Kept next to fileExtensions, which lists the matching
     * extensions.
     */
    @NotNull private final String fileDescription;
    @NotNull private final String[] fileExtensions;

    public FileFieldUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                         @NotNull FileFieldListener fileFieldListener,
                                         @NotNull String fileDescription,
                                         @NotNull String[] fileExtensions)
    {
        this.descriptionInfo = descriptionInfo;
        this.fileFieldListener = fileFieldListener;
        this.fileDescription = fileDescription;
        this.fileExtensions = fileExtensions;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // Passing this rather than the individual values ties the element to the getters below.
        // SwingFactory.INSTANCE is the same shared factory for every element built here, and
        // languageInfo is ignored.
        return new FileFieldUIElement(descriptionInfo, controlInstance, SwingFactory.INSTANCE, this);
    }

    @NotNull
    public FileFieldListener getFileFieldListener()
    {
        return fileFieldListener;
    }

    @NotNull
    public String getFileDescription()
    {
        return fileDescription;
    }

    @NotNull
    public String[] getFileExtensions()
    {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes
        // this description and its equals and hashCode results.
        return fileExtensions;
    }

    @Override
    public boolean equals(Object that)
    {
        // Commons-lang reflection equality compares the fileExtensions array element by element
        // rather than by reference. For example, two descriptions built with separate arrays
        // holding the same extensions in the same order are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
