/*
 * Imports a symbol, which is a serialized view, and merges its entities into a target view as one
 * undoable add. The stream path uses the view's own serializer. The file path goes through the
 * serialization director, which gets its file from the interaction's promptForFile. While reading,
 * SymbolSerializeInInteraction shifts each entity by the drop offset and answers the director's
 * questions without prompting the user. insertSymbol then merges the entities, groups them,
 * announces each creation and selects them between the before and after snapshots.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public
class AddSymbolActuator extends ActuatorAbstract{

  private ModificationObservable modificationObservable;
  private SerializationDirector serializerDirector;
  private GroupEntitiesActuator groupActuator;

  protected EntityModificationHint hint;// This is the hint that will sent around in a modification when rippling changes depends on it

  private String descriptorKey = "event-descriptor.add-symbol";


  public AddSymbolActuator(ModificationObservable modificationObservable,
                           SerializationDirector serializerDirector,
                           GroupEntitiesActuator groupActuator,
                           TokenActuator undoRedoTokenActuator)
  {
    this.modificationObservable = modificationObservable;
    this.serializerDirector = serializerDirector;
    this.groupActuator = groupActuator;
    this.undoRedoTokenActuator = undoRedoTokenActuator;
    // create the modification hints we want to pass along
    hint = new EntityModificationHint();
    hint.addHint(Hint.EntityAdded);
  }


  /**
   * Builds the default interaction with no file, since the data comes from the stream.
   */
  public
  void actuate(InputStream symbolInputStream, int x, int y, View view, ViewDirector viewDirector, LanguageInfo lookup, Object createdBy){

    SymbolSerializeInInteraction ssi = new SymbolSerializeInInteraction(lookup, null, x, y);
    actuate(symbolInputStream, x, y, view, viewDirector, lookup, createdBy, ssi);
  }


  /**
   * A null view or stream returns with the view unchanged.
   */
  public
  void actuate(InputStream symbolInputStream, int x, int y, View view, ViewDirector viewDirector, LanguageInfo lookup, Object createdBy, SerializationDirector.SerializeInInteraction symbolSerializeInInteraction){

    if ((view == null) ||
        (symbolInputStream == null))
    {
      return;
    }

    Serializer serializer = serializerDirector.getSerializer(view);
    View symbolsView = serializer.serializeIn(symbolInputStream, symbolSerializeInInteraction, null, lookup);
    insertSymbol(symbolsView,view);
  }


  public
  void actuate(File path, int x, int y, View view, ViewDirector viewDirector, LanguageInfo lookup, Object createdBy){

    // The interaction carries the path, because the director reads the file it returns from
    // promptForFile.
    SymbolSerializeInInteraction ssi = new SymbolSerializeInInteraction(lookup, path, x, y);
    actuate(path, x, y, view, viewDirector, lookup, createdBy, ssi);
  }


  /**
   * Returns without change for a null view or path, or a locked active layer. The file itself is
   * read through the interaction, so with a caller's own interaction the path argument only serves
   * this check.
   */
  public
  void actuate(File path, int x, int y, View view, ViewDirector viewDirector, LanguageInfo lookup, Object createdBy, SerializationDirector.SerializeInInteraction symbolSerializeInInteraction){

    if ((view == null) ||
        (path == null) ||
        (path.equals("")) ||
        (view.supportsLayering() && ((LayeredView)view).getActiveLayer().isLocked()))
    {
      return;
    }

    View symbolsView = null;

    symbolsView = serializerDirector.serializeIn(symbolSerializeInInteraction, null, viewDirector, lookup);

    // Null means no symbol view was read; nothing has been snapshotted yet.
    if (symbolsView == null){
      return;
    }
    insertSymbol(symbolsView,view);
  }



  private
  void insertSymbol(View symbolView, View view){
    beforeState = undoRedoTokenActuator.takeSnapshot(view);
    // The second argument is passed as true; the returned list holds the entities that were added
    // to this view.
    List addedEntities = view.merge(symbolView, true);
    if(addedEntities == null) return;
    // Grouping happens before the creation notices and before the after snapshot, so undo covers
    // the grouping as part of the same step.
    groupActuator.actuate(addedEntities, view, false);
    for (Iterator iterator = addedEntities.iterator(); iterator.hasNext();) {
      Entity entity = (Entity)iterator.next();
      modificationObservable.notifyCreation(entity, view, this);
    }

    view.selectControls(addedEntities, true);
    // Taken after merge, grouping and selection, so a single undo removes the whole inserted
    // symbol.
    afterState = undoRedoTokenActuator.takeSnapshot(view);
    undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, descriptorKey);
    resetToken();
  }


  /**
   * Non-interactive answers for importing a symbol: the file is fixed in advance, messages are not
   * shown, and entities are shifted as they are read.
   */
  private class SymbolSerializeInInteraction implements SerializationDirector.SerializeInInteraction {

    private LanguageInfo lookup;
    private File file;
    /**
     * Filled by entityAdded; getEntities hands out this same list.
     */
    private List entities = new Vector();

    int xOffset;
    int yOffset;

    public SymbolSerializeInInteraction(LanguageInfo lookup, File file, int xOffset, int yOffset){
      this.lookup = lookup;
      this.file = file;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
    }


    /**
     * Returns the file given at construction, which is null on the stream path.
     */
    public File promptForFile(){
      return file;
    }

    /**
     * The informUser callbacks are empty, so symbol imports never show these messages.
     */
    public void informUserOfLockedView(String viewDescription) { }

    public void informUserOfInvalidView(String viewDescription) { }


    public boolean nameViewFile() {
      return false;
    }


    public void informUserOfVersionMismatch(int importMode) {

    }


    /**
     * Example: an entity read at (10, 20) with offsets x = 100 and y = 50 ends up at (110, 70).
     * The offsets are the x and y given to actuate.
     */
    public void entityAdded(Entity entity) {
      entities.add(entity);
      Point oldLocation = entity.getLocation();
      entity.setLocation(oldLocation.x + xOffset, oldLocation.y + yOffset);
    }


    public boolean readAttachmentInfo(){
      return false;
    }


    public List getEntities(){
      return entities;
    }


    /**
     * True here lets a symbol be loaded even when copies of its view already exist.
     */
    public boolean allowMultipleCopiesOfViews() {
      return true;
    }


    public boolean isForInternalUse() {
      return true;
    }


    public boolean respectPermissionsOnFileOpen() {
      return true;
    }
  }
}
