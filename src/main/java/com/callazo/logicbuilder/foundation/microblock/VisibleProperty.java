/*
 * Describes one property shown to the user in a microblock editor. It holds the display-name key,
 * an optional path with attribute, whether the property is common, its editor type, an optional
 * overriding GQL expression and a view builder control string. Values are set only in the
 * constructor and have getters but no setters. equals compares instances by value.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

/**
 * Define a property to appear to the end user on the editor
 *
 */
public class VisibleProperty {
   private String overriddenGqlExpression;
   private Path path;
   private boolean isCommon;
   private String displayNameResourceKey;
   private EditorType editorType;
   private String viewBuilderControl;

   /**
    * A null property XPath leaves the path null.
    */
   public VisibleProperty(String displayNameResourceKey, String propertyXPath, String attribute, boolean isCommon,
         EditorType editorType, String overriddenGqlExpression, String viewBuilderControl) {
      this.viewBuilderControl = viewBuilderControl;
      this.overriddenGqlExpression = overriddenGqlExpression;
      this.editorType = editorType;
      this.isCommon = isCommon;
      this.displayNameResourceKey = displayNameResourceKey;
      // A PathInstance is created only for a non-null XPath, with the attribute passed through
      // unchanged, so getPath may return null.
      if (propertyXPath != null) {
         path = new PathInstance(propertyXPath, attribute);
      }
   }

   public boolean isCommon() {
      return isCommon;
   }

   public String getDisplayNameResourceKey() {
      return displayNameResourceKey;
   }

   public Path getPath() {
      return path;
   }

   public EditorType getEditorType() {
      return editorType;
   }

   public String getOverriddenGqlExpression() {
      return overriddenGqlExpression;
   }

   public String getViewBuilderControl() {
      return viewBuilderControl;
   }

   @Override
   public String toString() {
      return displayNameResourceKey + ", " + "Type: " + editorType + " " + (isCommon ? "common" : "uncommon") +
            " [" + path + "]";
   }

   /**
    * Instances match when the overridden expressions are both null or equal, isCommon agrees, the
    * display-name keys match ignoring case, the paths are both null or agree in path and attribute
    * ignoring case, and the editor types are equal. viewBuilderControl plays no part. For example,
    * keys "Temp" and "temp" with all other fields equal compare as equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof VisibleProperty)) {
         return false;
      }
      VisibleProperty otherVisibleProperty = (VisibleProperty) obj;
      if (overriddenGqlExpression == null) {
         if (overriddenGqlExpression != otherVisibleProperty.overriddenGqlExpression) {
            return false;
         }
      } else if (!overriddenGqlExpression.equals(otherVisibleProperty.overriddenGqlExpression)) {
         return false;
      }
      return otherVisibleProperty.isCommon == isCommon &&
            otherVisibleProperty.displayNameResourceKey.equalsIgnoreCase(displayNameResourceKey)
            && (path == null ? otherVisibleProperty.path == null : otherVisibleProperty.path != null
                  && otherVisibleProperty.path.getPath().equalsIgnoreCase(path.getPath())
                  && otherVisibleProperty.path.getAttribute().equalsIgnoreCase(path.getAttribute()))
            && otherVisibleProperty.editorType.equals(editorType);
   }
}
