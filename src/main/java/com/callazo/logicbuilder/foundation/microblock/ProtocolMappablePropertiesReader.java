/*
 * Builds the list of BACnetObject definitions from a logic builder directory element. The single
 * static method walks each bacnet-object child and turns its attributes into an ExtendedPath for
 * the object name. It converts each property child into a BACnetObjectProperty with its read-only
 * rule and optional units and default-value paths. It then attaches optional network-visible and
 * object-instance-number paths to the object. Nothing is cached, so each call parses the XML again
 * and returns new objects.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.commbase.api.BACnetObjectType;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.BoolReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ConditionalReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ProtocolMappablePropertiesReader {

     /**
      * Returns null, not an empty list, both when the protocol-mappable-properties directory is
      * missing and when it has no bacnet-object children, so callers have to test for null before
      * iterating. When any object throws while being read, no partial list is returned.
      */
     public static List<BACnetObject> readProtocolMappableProperties(Element logicBuilderDir){
        List<BACnetObject> bacnetObjects = new ArrayList();
        Element protocolMappablePropertiesElement = JDomUtility.getChild(logicBuilderDir, "DIR", "reference-name", "protocol-mappable-properties");
        if (protocolMappablePropertiesElement == null){
            return null;
        }
        List protocolMappablePropertiesElements = protocolMappablePropertiesElement.getChildren("bacnet-object");
        if (protocolMappablePropertiesElements.size() == 0) {
            return null;
        }
         for (Object protocolObj : protocolMappablePropertiesElements){
             Element bacnetObjectElement = (Element) protocolObj;
            String referenceName = bacnetObjectElement.getAttributeValue("reference-name");
            String objectIndex = bacnetObjectElement.getAttributeValue("object-index");
            String objectType = bacnetObjectElement.getAttributeValue("object-type");
            String objectNamePathStr = bacnetObjectElement.getAttributeValue("target-path");
            String objectNameGQL = bacnetObjectElement.getAttributeValue("gql-expression");
            String objectNameKey = bacnetObjectElement.getAttributeValue("display-name-key");
            // The object-name path is optional: without a target-path attribute objectNamePath
            // stays null and BACnetObject receives null. When present it reads the value attribute
            // of that path and carries the display-name-key and gql-expression along.
            ExtendedPath objectNamePath = null;
             if (objectNamePathStr != null) {
                 objectNamePath = new ExtendedPath(objectNamePathStr, "value", objectNameKey, objectNameGQL);
             }
            List<BACnetObjectProperty> bacnetObjectProperties = new ArrayList();
            for (Object child : bacnetObjectElement.getChildren("property")) {
                Element propertyElement = (Element) child;

                String targetPath = propertyElement.getAttributeValue("target-path");
                String gqlExpression = propertyElement.getAttributeValue("gql-expression");
                String targetAttribute = propertyElement.getAttributeValue("target-attribute");
                String displayNameKey = propertyElement.getAttributeValue("display-name-key");
                String isDefault = propertyElement.getAttributeValue("is-default");
                String isReadOnly = propertyElement.getAttributeValue("is-read-only");

                ReadOnly readOnly = null;
                // Only the literal value conditional builds a ConditionalReadOnly from the nested
                // element. Any other value goes through Boolean.parseBoolean, so true in any
                // letter case gives BoolReadOnly(true), while false, a misspelling or a missing
                // attribute all give BoolReadOnly(false).
                if ("conditional".equals(isReadOnly)) {
                    // A property marked conditional is expected to carry a conditional child
                    // element holding the type and the include entries.
                    Element conditionalElement = propertyElement.getChild("conditional");
                    String type = conditionalElement.getAttributeValue("type");
                    List<ConditionalReadOnly.Property> properties = new ArrayList();
                    for (Object obj : conditionalElement.getChildren("include")) {
                        Element includeElement = (Element) obj;
                        String includeAttribute = includeElement.getAttributeValue("target-attribute");
                        String includePath = includeElement.getAttributeValue("target-path");
                        String value = includeElement.getAttributeValue("conditional-value");
                        // Each include names one path and attribute and the value it is compared
                        // with; e.g. target-path P, target-attribute A and conditional-value 1 add
                        // Property(PathInstance(P, A), "1").
                        properties.add(new ConditionalReadOnly.Property(new PathInstance(includePath, includeAttribute), value));

                    }
                    readOnly = new ConditionalReadOnly(properties, ConditionalReadOnly.Type.getValue(type));
                }
                else {
                    readOnly = new BoolReadOnly(Boolean.parseBoolean(isReadOnly));
                }
                ExtendedPath extendedPath = new ExtendedPath(targetPath, targetAttribute, displayNameKey, gqlExpression);
                // is-default is parsed the same way, so an absent attribute means the property is
                // not the default.
                BACnetObjectProperty objectProperty = new BACnetObjectProperty(extendedPath, Boolean.parseBoolean(isDefault), readOnly);

                Element unitsElement = JDomUtility.getChild(propertyElement, "include", "name", "units");
                Element defaultValueElement = JDomUtility.getChild(propertyElement, "include", "name", "default-value");
                // The units and default-value includes are optional, but once one is present all
                // three of target-path, gql-expression and target-attribute must be set. JDOM's
                // getAttribute returns null for a missing attribute, and getValue is called on it
                // directly. These paths take no display-name key.
                if (unitsElement != null) {
                    String unitsPath = unitsElement.getAttribute("target-path").getValue();
                    String unitsGQL = unitsElement.getAttribute("gql-expression").getValue();
                    String unitsTargetAttribute = unitsElement.getAttribute("target-attribute").getValue();

                    objectProperty.setUnitsPath(new ExtendedPath(unitsPath, unitsTargetAttribute, null , unitsGQL));
                }
                if (defaultValueElement != null) {
                    String defaultValue = defaultValueElement.getAttribute("target-path").getValue();
                    String defaultGQL = defaultValueElement.getAttribute("gql-expression").getValue();
                    String defaultValueTargetAttribute = defaultValueElement.getAttribute("target-attribute").getValue();

                    objectProperty.setDefaultValuePath(new ExtendedPath(defaultValue, defaultValueTargetAttribute, null , defaultGQL));
                }
                bacnetObjectProperties.add(objectProperty);
            }

            Element networkVisibleElement = JDomUtility.getChild(bacnetObjectElement, "include", "name", "network-visible");
            Element objectInstanceElement = JDomUtility.getChild(bacnetObjectElement, "include", "name", "object-instance-number");

            // object-index must be present and a decimal integer, or Integer.parseInt throws
            // NumberFormatException and the whole read fails; object-type is resolved through
            // BACnetObjectType.get. The object is built before the optional include paths are set
            // on it.
            BACnetObject bacnetObject = new BACnetObject(referenceName, objectNamePath, BACnetObjectType.get(objectType), Integer.parseInt(objectIndex), bacnetObjectProperties);

            // network-visible and object-instance-number follow the same rule as units: they are
            // optional, but all three attributes are required once the include exists.
            if (networkVisibleElement !=null) {
                String defaultValue = networkVisibleElement.getAttribute("target-path").getValue();
                String defaultGQL = networkVisibleElement.getAttribute("gql-expression").getValue();
                String defaultValueTargetAttribute = networkVisibleElement.getAttribute("target-attribute").getValue();


                bacnetObject.setNetworkVisiblePath(new ExtendedPath(defaultValue, defaultValueTargetAttribute, null , defaultGQL));
            }
            if (objectInstanceElement != null) {
                String objectInstance = objectInstanceElement.getAttribute("target-path").getValue();
                String objectGQL = objectInstanceElement.getAttribute("gql-expression").getValue();
                String objectInstanceTargetAttribute = objectInstanceElement.getAttribute("target-attribute").getValue();

                bacnetObject.setObjectInstancePath(new ExtendedPath(objectInstance, objectInstanceTargetAttribute, null , objectGQL));
            }
            bacnetObjects.add(bacnetObject);
        }
        return bacnetObjects;
    }

}
