package com.callazo.green.addonsupport.view.control.properties.serialization.reader.web;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.AbstractCustomDataReader;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.PropertyElementFinder;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.StorageBuilder;
import com.callazo.green.common.CJIO;

import org.jdom.Element;

/**
 * <p>
 *     A reader that reads the resource elements of a generated control tag and adds each resource to the
 *     {@link StorageBuilder} as a property whose value is the resource's URL path.
 * </p>
 * <p>
 *    An example of supported generated control xml tag is:
 *    <pre>
 *      {@code
 *          <properties type="controlled" name="layout">
 *              <resource embedded-path="audit.html" name="galileo.control.layout"/>
 *          </properties>
 *      }
 *    </pre>
 * </p>
 */
public class ResourceReader extends AbstractCustomDataReader {
    private PropertyElementFinder propertyElementFinder;
    private final String pathToGeneratedView;

    ResourceReader(String pathToGeneratedView) {
        propertyElementFinder = new PropertyElementFinder(PropertyElementFinder.PropertyType.Resource);
        this.pathToGeneratedView = pathToGeneratedView;
    }

    @Override
    public void readIn(Element propertiesRootElement, StorageBuilder serializedInStorageBuilder) {
        // Elements are handled in the order the finder returns them; a later property with the
        // same name goes to the builder after an earlier one.
        for (Element propertyElement : propertyElementFinder.findPropertyElementsByType(propertiesRootElement)) {
            readSingleResourceAsProperty(propertyElement, serializedInStorageBuilder);
        }
    }

    @Override
    protected byte[] readData(String embeddedPath) {
        return new byte[0];
    }

    private void readSingleResourceAsProperty(Element propertyElement, StorageBuilder serializedInStorageBuilder) {
        String embeddedPath = propertyElement.getAttributeValue("embedded-path");
        // Without an embedded path no URL can be formed, so nothing is added for this element.
        if (embeddedPath == null) {
            // a resource without an 'embedded-path' attribute is skipped
            return;
        }
        String propertyName = propertyElement.getAttributeValue("name");
        String type = propertyElement.getAttributeValue("type");
        String escapedUrl = embeddedPath;
        // A leading slash marks a path already rooted at the server and it is used as is.
        // Otherwise, for example, a view path "/views/a/" and "audit.html" give "/views/a/" plus
        // the URL-path form of "audit.html"; no separator is inserted, so pathToGeneratedView must
        // end in one.
        if (!embeddedPath.startsWith("/")) {
            //if not fully qualified, build the URL relative to the generated view path
            escapedUrl = pathToGeneratedView + CJIO.urlPath(embeddedPath);
        }
        serializedInStorageBuilder.addProperty(propertyName, type, escapedUrl);
    }
}
