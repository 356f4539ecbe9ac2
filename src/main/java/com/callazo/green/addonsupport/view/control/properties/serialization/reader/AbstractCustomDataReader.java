package com.callazo.green.addonsupport.view.control.properties.serialization.reader;

import com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder.StorageBuilder;

import java.util.List;

import org.jdom.Element;

import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_NAME_ATTRIBUTE;
import static com.callazo.green.addonsupport.view.control.properties.serialization.SerializerConstants.PROPERTY_VALUE_ATTRIBUTE;

/**
 * Reads in data pointed to by property element encoded as:
 * <property name='some name' value='xyz file name' type='resource' embedded-path='some/dir/for/file' />
 * Property elements encoded in this manner are always part of <properties/> XML tag in control page.
 *
 * Subclasses need to implement only a single {@link AbstractCustomDataReader#readData(String)} method to map the
 * 'embedded-path' to a data.
 */
public abstract class AbstractCustomDataReader implements CustomDataReader
{

  private PropertyElementFinder propertyElementFinder = new PropertyElementFinder(PropertyElementFinder.PropertyType.Resource);

  @Override
  public void readIn(Element propertiesRootElement, StorageBuilder serializedInStorageBuilder)
  {
    List<Element> propertyElements = propertyElementFinder.findPropertyElementsByType(propertiesRootElement);
    for (Element propertyElement : propertyElements)
    {
      readSingleResourceAsResource(propertyElement, serializedInStorageBuilder);
    }
  }

  private void readSingleResourceAsResource(Element propertyElement,
                                            StorageBuilder serializedInStorageBuilder)
  {
    // Resource elements without an embedded-path are skipped entirely, so no resource entry is
    // added for them.
    String embeddedPath = propertyElement.getAttributeValue("embedded-path");
    if (embeddedPath == null)
    {
      return;
    }

    String propertyName = propertyElement.getAttributeValue(PROPERTY_NAME_ATTRIBUTE);
    // readData is called once per matching element, in document order, before the builder receives
    // the resource.
    byte[] data = readData(embeddedPath);
    String dataName = propertyElement.getAttributeValue(PROPERTY_VALUE_ATTRIBUTE);
    serializedInStorageBuilder.addResource(propertyName, data, dataName);
  }

  /**
   * Returns the resource data found at the {@code embeddedPath}.
   */
  protected abstract byte[] readData(String embeddedPath);
}
