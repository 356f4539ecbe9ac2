/*
 * Counts how often each external name is used for each property across every microblock the
 * librarian returns. Each editor definition piece tree is walked depth first. Every named piece
 * with a property path records one use of its name under a key built from the path's last node
 * reference name and attribute. Counts build up in the supplied map, which is returned and then
 * read by ExternalNameSuggestion.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.externalname;

import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.interfaces.ExternalNamedPiece;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class ExternalNameUsageBuilder {
  private Librarian librarian;
  /**
   * Property key maps to one counter per distinct name; each list is created together with its
   * first counter, so no list is empty.
   */
  private HashMap<String, List<ExternalNameUsageCounter>> usages;

  public ExternalNameUsageBuilder(Librarian librarian, HashMap<String, List<ExternalNameUsageCounter>> usages) {
    this.librarian = librarian;
    this.usages = usages;
  }

  /**
   * The map is not cleared here, so a second call adds onto the existing counts.
   */
  public HashMap<String, List<ExternalNameUsageCounter>> buildMapOfAllUsages() {
    for (MicroblockDefinition microblockDefinition : librarian.getAllMicroblocks()) {
      for (EditorDefinitionPiece editorDefinitionPiece : microblockDefinition.getEditorDefinitionPieces()) {
        buildMapOfAllUsagesRecursively(editorDefinitionPiece);
      }
    }

    return usages;
  }

  private void buildMapOfAllUsagesRecursively(EditorDefinitionPiece editorDefinitionPiece) {
    // Children are visited whether or not the piece itself is named.
    if(editorDefinitionPiece instanceof ExternalNamedPiece) {
      recordExternalNameUsageFromPiece((ExternalNamedPiece) editorDefinitionPiece);
    }

    for (EditorDefinitionPiece childPiece : editorDefinitionPiece.getChildPieces()) {
      buildMapOfAllUsagesRecursively(childPiece);
    }
  }

  private void recordExternalNameUsageFromPiece(ExternalNamedPiece editorDefinitionPiece) {
    Path propertyPath = editorDefinitionPiece.getPropertyPath();
    // Named pieces without a property path are not counted.
    if(propertyPath == null)
      return;

    String key = getKeyForProperty(propertyPath);
    // The name is recorded as it stands, including null or blank values.
    String externalName = editorDefinitionPiece.getExternalName();
    recordSingleExternalNameUsage(key, externalName);
  }


  private void recordSingleExternalNameUsage(String propertyKey, String externalName) {
    List<ExternalNameUsageCounter> usagesForProperty = usages.get(propertyKey);

    if(usagesForProperty == null) {
      usagesForProperty = new ArrayList<>();
      usages.put(propertyKey, usagesForProperty);
    }

    incrementNameUsage(externalName, usagesForProperty);
  }

  private void incrementNameUsage(String name, List<ExternalNameUsageCounter> usages) {
    // Linear search for the first counter that matches this name.
    Optional<ExternalNameUsageCounter> first =
      usages.stream()
            .filter(externalNameUsageCounter -> externalNameUsageCounter.isForName(name))
            .findFirst();

    ExternalNameUsageCounter counter = null;
    if(!first.isPresent()) {
      counter = new ExternalNameUsageCounter(name);
      usages.add(counter);
    } else {
      counter = first.get();
    }

    // New and existing counters are each incremented once here.
    counter.incrementUsage();
  }

  /**
   * Example: last node reference name "customer" with attribute "id" gives "customer.id". Paths
   * that differ only in earlier nodes share a key. The method is package-private so
   * ExternalNameSuggestion can build identical keys.
   */
  static String getKeyForProperty(Path path) {
    String referenceName = PathInstance.getLastNodeReferenceName(path);
    return referenceName + "." + path.getAttribute();
  }
}
