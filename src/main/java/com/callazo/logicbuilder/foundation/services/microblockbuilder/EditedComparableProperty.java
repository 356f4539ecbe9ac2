/*
 * Editor-side model of one named comparable property: an ordered list of paths, each with an
 * optional display-name key, which createComparableProperty writes into ComparableProperties. Each
 * edit (adding, removing, changing a path or a key) changes the list, re-runs validate, marks the
 * editor modified and notifies MicroblockDefinitionEditorService with COMPARABLE_PROPERTY_CHANGE.
 * validate refills errorInfo with fatal errors for invalid paths, unresolved keys, and missing or
 * repeated keys when several paths exist. The inner Property reads the outer editor for path
 * validity and for language text.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayNameInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Editor-level model of a named comparable property: a list of property paths,
 * each with an optional display name key.
 */
public class EditedComparableProperty implements Validatable
{
  /**
   * Used as the key in ComparableProperties and, in hasDuplicatedValues, to detect two comparable
   * properties with the same name.
   */
  private String name;
  private List<Property> properties;
  private MicroblockDefinitionEditor editor;
  /**
   * Reset and refilled on each validate; getError returns this same object, so holders see later
   * results.
   */
  private ErrorInfo errorInfo;

  public EditedComparableProperty(MicroblockDefinitionEditor editor,
                                  String name,
                                  List<PathWithDisplayName> properties)
  {
    this.errorInfo = new ErrorInfo();
    this.properties = new ArrayList<Property>();
    this.name = name;
    // Assigned before the loop because each Property builds its display text from the outer editor
    // field.
    this.editor = editor;
    for (PathWithDisplayName pathWithDisplayName : properties)
    {
      Property property =
              new Property(pathWithDisplayName, pathWithDisplayName.getDisplayNameKey(), editor);
      this.properties.add(property);
    }
    // Validates at construction, which also makes the editor validate all comparable properties.
    validate();
  }

  public List<Property> getProperties()
  {
    return properties;
  }

  public
  @NotNull
  ErrorInfo getError()
  {
    return errorInfo;
  }

  void validate()
  {

    // Reset first so errors from earlier runs do not accumulate.
    errorInfo.reset();

    for (Property property : properties)
    {
      Path path = property.getPath();
      // An invalid path skips the key check, so that entry reports only the path error.
      if (!editor.isValidPath(path))
      {
        this.errorInfo.appendError(ErrorLevel.FATAL, "Path is not valid. (" + path + ").");
      }
      else
      {
        if (property.displayNameKey != null)
        {
          // validate display name key:

          // - the text itself is not needed, only whether the key resolves
          String name = editor.getLanguageInfo().getText(property.displayNameKey);
          if (name == null)
          {
            errorInfo.appendError(ErrorLevel.FATAL,
                                  "Display Name Key is not valid. (" + property.displayNameKey + ").");
          }
        }
      }
    }


    // A single path may omit its key; with two or more, every key must be present and distinct.
    // Keys "a", null, "a" give one missing-key and one duplicate error.
    if (properties.size() > 1)
    {
      // if there are multiple properties, then the display name key
      // must be unique for each

      HashMap<String, String> DNKeyMap = new HashMap<String, String>();
      for (Property property : properties)
      {
        if (property.displayNameKey == null)
        {
          errorInfo.appendError(ErrorLevel.FATAL,
                                "Display Name Key is required when multiple properties are specified.");
        }
        else
          if (DNKeyMap.containsKey(property.displayNameKey))
          {
            errorInfo.appendError(ErrorLevel.FATAL,
                                  "Display Name Key '" + property.displayNameKey +
                                  "' cannot be duplicated when multiple properties are specified.");
          }
        else
          {
            DNKeyMap.put(property.displayNameKey, null);
          }
      }
    }
    // Ends by asking the editor to re-check all comparable properties, so a change here re-checks
    // the whole set.
    editor.validateComparableProperties();
  }

  public String getDescription()
  {
    return "Defines properties that are common to multiple microblocks so " +
           "they can be edited in a tabular form.";
  }

  public class Property implements Pathable
  {
    private String displayText;
    private Path path;
    /**
     * Computed in the constructor and in setPath only; it is not recomputed if the editor's notion
     * of valid paths changes later.
     */
    private boolean isValidPath;
    private String displayNameKey;

    public Property(Path property, String displayNameKey, MicroblockDefinitionEditor editor)
    {
      this.path = property;
      this.displayNameKey = displayNameKey;
      this.isValidPath = editor.isValidPath(path);
      rebuildDisplayText();
    }

    public String toString()
    {
      return displayText;
    }

    public boolean isValidPath()
    {
      return isValidPath;
    }

    public String getDisplayNameKey()
    {
      return displayNameKey;
    }


    /**
     * Builds text such as "'Speed'    path" or "[missing key: 'k']    path", with "[Invalid Path]
     * " before the path when it is invalid.
     */
    private void rebuildDisplayText()
    {
      displayText = "";

      if (displayNameKey != null)
      {
        String displayedName;
        displayedName = editor.getLanguageInfo().getText(displayNameKey);
        if (displayedName == null)
        {
          displayedName = "[missing key: '" + displayNameKey + "']";
        }
        else
        {
          displayedName =
                  "'" + displayedName + "'";
        }
        displayText += displayedName + "    ";
      }

      if (isValidPath)
      {
        displayText += path.toString();
      }
      else
      {
        displayText += "[Invalid Path] " + path.toString();
      }
    }

    public void remove()
    {
      // Removing the last path also removes this whole comparable property from the editor.
      removeEditorPath(this);
    }

    public Path getPath()
    {
      return path;
    }

    public void setPath(Path path)
    {
      this.path = path;
      this.isValidPath = editor.isValidPath(path);
      // Validation runs with the new path in place; the display text is rebuilt after it.
      validate();
      rebuildDisplayText();
      editor.setIsModified();
      editor.validateComparableProperties();
      editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
    }

    public boolean hasError()
    {
      // Reflects only path validity; key problems are reported through the outer errorInfo
      // instead.
      return !isValidPath;
    }

    public String getErrorMessage()
    {
      if (!this.isValidPath)
      {
        return "Invalid property path";
      }
      else
      {
        return null;
      }
    }


    public void editDisplayNameKey(RenameInteraction renameInteraction)
    {
      String message = "Rename Comparable Property:";
      if (path != null)
      {
        // The prompt names the path's last node so the user can tell which entry is being renamed.
        String refName = PathInstance.getLastNodeReferenceName(path);
        message = message + " '" + refName + "'";
      }
      String newName = renameInteraction.promptForNewDisplayNameKey(message,
                                                                    displayNameKey,
                                                                    editor.getResourceEditor());

      // null means the user canceled; an empty string clears the key
      if (newName == null)
        return;
      if (newName.equals(""))
        newName = null;

      this.displayNameKey = newName;
      validate();
      rebuildDisplayText();
      editor.setIsModified();
      editor.validateComparableProperties();

      editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
    }
  }

  public boolean hasDuplicatedValues(Validatable validatable)
  {
    EditedComparableProperty pathEditor = (EditedComparableProperty)validatable;
    return MicroblockDefinitionEditor.areEqual(name, pathEditor.name);
  }


  public void createComparableProperty(ComparableProperties comparableProperties)
  {
    List<PathWithDisplayName> properties = new ArrayList<PathWithDisplayName>();
    for (Property property : this.properties)
    {
      // Copies path, attribute and key into new PathWithDisplayNameInstance objects for the output
      // map.
      PathWithDisplayName pathWithDisplayName = new PathWithDisplayNameInstance(property.getPath().getPath(),
                                                                                property.getPath().getAttribute(),
                                                                                property.getDisplayNameKey());
      properties.add(pathWithDisplayName);
    }
    // A comparable property with no paths is not written at all.
    if (!properties.isEmpty())
    {
      comparableProperties.put(name, properties);
    }
  }

  public void addComparableProperty(ImmutableProperty immutablePath,
                                    SelectAttributeInteraction selectAttributeInteraction)
  {
    String attribute = editor.promptForAttribute(selectAttributeInteraction,
                                                 "value",
                                                 immutablePath);
    // A null attribute means the user cancelled, so nothing is added.
    if (attribute == null)
    {
      return;   // user canceled
    }
    Path path = new PathInstance(editor.getXPath(immutablePath), attribute);

    // Added without a key; if this makes two or more paths, validate reports the missing key.
    this.addComparableProperty(path, null);
  }

  public void addComparableProperty(Path path, String displayNameKey)
  {
    Property property = new Property(path, displayNameKey, editor);
    if (properties.contains(property))
    {
      return;
    }

    properties.add(property);
    editor.setIsModified();
    validate();
    editor.validateCompiledProperties();
    editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
  }

  private void removeEditorPath(Property property)
  {
    // A property not in the list changes nothing and sends no notification.
    if (!properties.remove(property))
    {
      return;
    }

    // The editor drops this comparable property once it has no paths, but the change notification
    // below still fires.
    if (properties.isEmpty())
    {
      editor.removeComparableProperty(this);
    }

    editor.setIsModified();
    validate();

    editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.COMPARABLE_PROPERTY_CHANGE);
  }

  public String getDetails()
  {
    // The name goes on the first line, followed by each property's display text joined without
    // separators.
    StringBuffer temp = new StringBuffer();
    temp.append(name).append("\n");
    for (Property property : properties)
    {
      temp.append(property.toString());
    }
    return temp.toString();
  }

  public String toString()
  {
    return name;
  }

  public String getName()
  {
    return name;
  }
}
