/*
 * Builds a sorted list of text resources for one language and keeps reference-name-to-key
 * associations that are saved in an XML file. initialize, run by the constructor and by reload,
 * clears both lists, collects the String values for the language's locale, reads the saved
 * associations, and sorts the texts. Lookups search that list in several ways: exact then prefix
 * text, an association's stored key, a reference name with underscores turned to spaces, or a key.
 * addResourceAssociation changes only memory; saveResourceAssociations writes the whole list back.
 */
package com.callazo.logicbuilder.foundation.resources;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.properties.ResourceAssociation;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ResourceDefinitionEditor 
{
  private List<TextResource> resourceList = new ArrayList<TextResource>();
  private List<ResourceAssociation> resourceAssociations = new ArrayList<ResourceAssociation>();
  /**
   * Static, so every instance reads and writes the same file.
   */
  public static File resourceAssociationFile = new File(Foundation.RESOURCES_DIRECTORY, "resource-associations.xml");

  public ResourceDefinitionEditor(LanguageInfo languageInfo)
  {
    initialize(languageInfo);
  }

  public void reload(LanguageInfo languageInfo)
  {
    initialize(languageInfo);
  }

  private void initialize(LanguageInfo languageInfo)
  {
    resourceList.clear();
    resourceAssociations.clear();

    ResourceLookup resourceLookup = languageInfo.getResourceLookup();
    // Only String values become text resources; values of any other type are skipped.
    resourceLookup.visitResources(new ResourceLookup.ResourceVisitor()
    {
      public void visitResource(String key, Object value)
      {
        if (value instanceof String)
        {
          resourceList.add(new TextResourceInstance(key, (String) value));
        }
      }
    }, languageInfo.getLocale());

    loadResourceAssociations();

    // Lookups return the first hit in list order, so after this sort a prefix search yields the
    // alphabetically first matching text.
    sort(resourceList);
  }

  private void loadResourceAssociations()
  {
    Document resourceDoc = null;
    try
    {
      resourceDoc = XMLUtility.loadDocument(resourceAssociationFile);
    }
    catch (Exception e)
    {
      // this is not a problem, just means we haven't saved the file yet
    }

    if (resourceDoc != null)
    {
      Element root = resourceDoc.getRootElement();

      for (Object o : root.getChildren())
      {
        Element next = (Element) o;
        String key = next.getAttributeValue("key");
        String referenceName = next.getAttributeValue("reference-name");
        
        // A missing attribute defaults to true. Otherwise Boolean.valueOf gives true only for
        // "true" in any case, and false for anything else.
        String isResourceKeyString = next.getAttributeValue("is-resource-key");
        boolean isResourceKey = true;
        if (isResourceKeyString != null)
          isResourceKey = Boolean.valueOf(isResourceKeyString);
        
        // Elements without a key or a reference-name are dropped silently.
        if (key != null && referenceName != null)
          resourceAssociations.add(new ResourceAssociation(key, referenceName, isResourceKey));
      }
    }
  }

  public void addResourceAssociation(String resourceKey, String referenceName, boolean isResourceKey)
  {
    ResourceAssociation association = new ResourceAssociation(resourceKey, referenceName, isResourceKey);
    // An association equal to an existing one under ResourceAssociation.equals is not added again.
    if (!contains(association))
    {
      resourceAssociations.add(association);
    }
  }

  private boolean contains(ResourceAssociation otherAssociation)
  {
    for (ResourceAssociation resourceAssociation : resourceAssociations)
    {
      if (resourceAssociation.equals(otherAssociation))
      {
        return true;
      }
    }

    return false;
  }

  public ResourceAssociation getResourceAssociation(String reference)
  {
    for (ResourceAssociation resourceAssociation : resourceAssociations)
    {
      // Reference names match ignoring case, and the first match in list order wins: loaded
      // entries first, then added ones.
      if (resourceAssociation.getReferenceName().equalsIgnoreCase(reference))
      {
        return resourceAssociation;
      }
    }

    return null;
  }

  public void saveResourceAssociations()
  {
    Element root = new Element("associations");
    for (ResourceAssociation resourceAssociation : resourceAssociations)
    {
      Element element = new Element("association");
      element.setAttribute("reference-name", resourceAssociation.getReferenceName());
      // getDisplayName is written as the key attribute. Loading passes that attribute back as the
      // constructor's first argument, and getLastResourceUsed compares resource keys against it.
      element.setAttribute("key", resourceAssociation.getDisplayName());
      element.setAttribute("is-resource-key", resourceAssociation.isResourceKey() ? "true" : "false");
      root.addContent(element);
    }

    Document doc = new Document(root);

    try
    {
      // A write failure is only printed; the in-memory associations stay as they are.
      XMLUtility.write(resourceAssociationFile, doc);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

  }

  public TextResource getFirstMatch(String startsWith)
  {
    // Null, empty or whitespace-only input returns null without searching.
    if (startsWith == null || startsWith.trim().length() < 1)
      return null;

    Iterator<TextResource> iterator = resourceList.iterator();
    while (iterator.hasNext())
    {
      TextResource textResource = iterator.next();
      String text = textResource.getText();
      // The first pass needs the whole text to match exactly, case included. The second pass
      // accepts a case-insensitive prefix, so "op" can match "Open File".
      if (text != null && text.equals(startsWith))
      {
        return textResource;
      }
    }

    // Lowercased only after the exact pass, so that pass stays case-sensitive.
    startsWith = startsWith.toLowerCase();

    iterator = resourceList.iterator();
    while (iterator.hasNext())
    {
      TextResource textResource = iterator.next();
      String text = textResource.getText();
      if (text != null && text.toLowerCase().startsWith(startsWith))
      {
        return textResource;
      }
    }

    return null;
  }

  public TextResource getLastResourceUsed(String reference)
  {
    if (reference == null || reference.trim().length() < 1)
      return null;

    ResourceAssociation association = getResourceAssociation(reference);

    if (association != null)
    {
      Iterator<TextResource> iterator = resourceList.iterator();
      while (iterator.hasNext())
      {
        TextResource textResource = iterator.next();
        String key = textResource.getKey();

        // Tries an exact key match over the whole list before the case-insensitive pass, so an
        // exact match wins even if a case variant sorts earlier.
        if (key.equals(association.getDisplayName()))
        {
          return textResource;
        }
      }

      iterator = resourceList.iterator();
      while (iterator.hasNext())
      {
        TextResource textResource = iterator.next();
        String key = textResource.getKey();

        if (key.equalsIgnoreCase(association.getDisplayName()))
        {
          return textResource;
        }
      }
    }

    return null;
  }

  public TextResource getClosestMatch(String reference)
  {
    if (reference == null || reference.trim().length() < 1)
    {
      return null;
    }

    Iterator<TextResource> iterator = resourceList.iterator();
    while (iterator.hasNext())
    {
      TextResource textResource = iterator.next();
      String text = textResource.getText();

      // Underscores become spaces: "save_as" becomes "save as". This pass compares against the
      // lowercased form, so text "Save As" fails here but matches in the case-insensitive prefix
      // pass below.
      String displayName = convertReferenceNameToDisplayName(reference);
      if (text != null && text.equals(displayName.toLowerCase()))
      {
        return textResource;
      }
    }

    iterator = resourceList.iterator();
    while (iterator.hasNext())
    {
      TextResource textResource = iterator.next();
      String text = textResource.getText();

      String displayName = convertReferenceNameToDisplayName(reference);
      if (text != null && text.toLowerCase().startsWith(displayName.toLowerCase()))
      {
        return textResource;
      }
    }

    return null;
  }

  private String convertReferenceNameToDisplayName(String referenceName)
  {
    return referenceName != null ? referenceName.replace('_', ' ') : null;
  }

  /**
   * Returns the internal list itself, not a copy. Caller changes affect later lookups, and the
   * next reload clears them.
   */
  public List list()
  {
    return resourceList;
  }

  private void sort(List listToSort)
  {
    Collections.sort(listToSort, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        TextResource resource = (TextResource) o1;
        TextResource otherResource = (TextResource) o2;
        // A null text on the left side is compared as an empty string.
        String text = resource.getText() == null ? "" : resource.getText();
        return text.compareToIgnoreCase(otherResource.getText());
      }
    });
  }
  
  /**
   * A linear search that stops at the first exact, case-sensitive key match, or returns null. The
   * cast holds because initialize creates every element as a TextResourceInstance.
   */
  public TextResource getResourceFromKey(String key)
  {
    TextResourceInstance textResourceInstance = null;
    
    Iterator iterator = resourceList.iterator();
    
    while(iterator.hasNext() && textResourceInstance == null)
    {
      textResourceInstance = (TextResourceInstance)iterator.next();
      
      if(textResourceInstance.getKey().equals(key) == false)
        textResourceInstance = null;
    }
    
    return textResourceInstance;
  }

  /**
   * One key and text pair. toString returns the text, so a list showing these objects displays the
   * text.
   */
  private class TextResourceInstance implements TextResource
  {
    private String value;
    private String key;

    public TextResourceInstance(String key, String value)
    {
      this.key = key;
      this.value = value;
    }

    public String getKey()
    {
      return key;
    }

    public String getText()
    {
      return value;
    }

    public String toString()
    {
      return value;
    }

  }
}
