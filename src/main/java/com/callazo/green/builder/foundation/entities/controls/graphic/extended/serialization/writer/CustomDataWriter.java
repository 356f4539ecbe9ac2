package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Stores binary property data as a hidden resource and records a reference to it in the XML.
 */
public class CustomDataWriter {
    @NotNull
    private ResourceDirector resourceDirector;
    @NotNull
    private XmlUtility xmlUtility;

    public CustomDataWriter(@NotNull ResourceDirector resourceDirector, @NotNull XmlUtility xmlUtility) {
        this.resourceDirector = resourceDirector;
        this.xmlUtility = xmlUtility;
    }

    /**
     * Adds one "property" element of type "resource" whose "embedded-path" attribute lets readers
     * find the bytes again.
     */
    public void writeOut(Element propertyRootElement, String propertyID, String dataName, byte[] data) {
        // Null data writes nothing at all, not even an empty property element.
        if (data == null) {
            return;
        }
        Element propertyElement = xmlUtility.createElement("property", CJVSerializer.XMLNS);

        // A named resource goes under "resources/"; for example "logo.png" becomes
        // "resources/logo.png". A null name is passed on as an empty string.
        if (dataName == null) {
            dataName = "";
        } else {
            dataName = "resources/" + dataName;
        }
        // The director picks the embedded path, which can differ from the requested name.
        String embeddedPath = resourceDirector.addHiddenByteResource(dataName, data);
        String originalPath = resourceDirector.getOriginalFileName(embeddedPath);
        // When the director returns no path, the property is left out and the element is
        // discarded.
        if (embeddedPath != null) {
            propertyElement.setAttribute("name", propertyID);
            propertyElement.setAttribute("value", originalPath);
            propertyElement.setAttribute("type", "resource");
            propertyElement.setAttribute("embedded-path", embeddedPath);
            propertyRootElement.addContent(propertyElement);
        }
    }

    /**
     * Compares the specified object with this object. Returns true if the specified object is the same type as
     * this object and the two objects have the same values. Returns false otherwise.
     *
     * @param that the object to compare to this
     * @return true if both objects have the same value
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    /**
     * Returns a hash code value for this class.
     *
     * @return a hash number
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns a string representation of this class instance for debugging purposes.
     *
     * @return the class instance as a String
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
