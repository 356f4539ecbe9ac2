/*
 * Turns an image file into an ImageControl and adds it to a view as one undoable step. The
 * inherited addControl does the placement, with a snapshot taken before and after. The class also
 * compares two files byte for byte and decides whether a file counts as linked automatically,
 * using the webroot's _common folder and the serializer's linked resource directories.
 * AddImageInteraction lets a caller choose what happens when a destination file already exists.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.CJFileUtils;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public
class AddImageActuator extends AddEntityAbstractActuator {

  private String descriptorKey = "event-descriptor.add-image";

  /**
   * Factory asked for a fresh ImageControl instance on each actuate call.
   */
  private ControlFactory librarian;

  public
  AddImageActuator(ModificationObservable modificationObservable, ControlFactory librarian,
                   TokenActuator undoRedoTokenActuator)
  {
    super(modificationObservable, undoRedoTokenActuator);
    this.librarian = librarian;
  }

  /**
   * Returns null for a null view or file, an image that fails to load, or a refused add. Only a
   * successful add records an undo step and marks the view as modified.
   */
  public
  ImageControl actuate(File imageFile, Point targetLocation, Point controlLocation, View view, ViewDirector viewDirector, CustomControlEditor newControlCreation,
                       AddImageInteraction interaction, Object createdBy) {

    if ((view == null) ||
        (imageFile == null) ||
        (imageFile.equals("")))
    {
      return null;
    }

    ImageControl control = null;

    if (view == null){
      return null;
    }

    control = (ImageControl)librarian.getControlInstance(ImageControl.class);

    // The image is loaded before any snapshot, so a load failure leaves no undo state behind.
    if(!control.setImage(view, imageFile.getAbsolutePath(), imageFile.getName()))
      return null;

    // Taken before the add so undo restores the view as it was; addToContainer may also record the
    // target container here.
    beforeState = undoRedoTokenActuator.takeSnapshot(view);

    // When the add is refused, no undo step is recorded and null is returned.
    if (!addControl(control,targetLocation,controlLocation,view)) {
      resetToken();
      return null;
    }

    afterState = undoRedoTokenActuator.takeSnapshot(view);
    undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, descriptorKey);
    // Freezes both snapshots and clears the fields, so the next call starts with no leftover
    // state.
    resetToken();
    modificationObservable.setModifiedFlagIfNecessary(view);
    return control;
  }

/**
 * Returns true if both files exist and have exactly the same size and content.
 */
private boolean areFilesExactlyTheSame(File file1, File file2){

  // An IOException from opening or reading either file ends in false; try-with-resources closes
  // both streams.
  try {
    try(FileInputStream file1InputStream = new FileInputStream(file1)) {
      try(FileInputStream file2InputStream = new FileInputStream(file2)) {
        byte[] buffer1 = new byte[4096];
        byte[] buffer2 = new byte[4096];
        int read1 = 0, read2 = 0;
        boolean areEqual = true;
        do{
          read1 = file1InputStream.read(buffer1);
          read2 = file2InputStream.read(buffer2);
          // Example: with files of 5000 and 4096 bytes, the first pass reads 4096 from each and
          // they match. On the second pass read1 is 904 and read2 is -1, so the files differ.
          if (read1 != read2) areEqual = false;
          // Arrays.equals compares whole buffers. Because both buffers are zero-filled after each
          // pass, bytes past a short read are zero in both.
          areEqual = areEqual && Arrays.equals(buffer1, buffer2);
          Arrays.fill(buffer1, (byte) 0);//clearing buffers is probably unneeded
          Arrays.fill(buffer2, (byte) 0);
        } while (areEqual && (read1 > 0));
        return areEqual;
      }
    }
  } catch(IOException e){
    e.printStackTrace();
    return false;
  }
}


  /**
   * Returns true if the given image file should be automatically linked into
   * a view.  This always works for files under _common.  For other files, they
   * have to lie in a system directory of linked resources.
   */
  public boolean isAutomaticallyLinked(File file, View view){
    if (view == null) return false;
    // Any file under the _common folder of the webroot is linked automatically.
    File commonDirectory = new File(PropertyHelper.getWebroot(), "_common");
    if(CJFileUtils.isDescendantOfFile(commonDirectory, file)) return true;
    // Any other file is linked only if the serializer finds a system directory of linked resources
    // for it.
    File directory = CJVSerializer.getSystemDirectoryOfLinkedResource(file);
    return directory != null;
  }
  /**
   * Asked when a destination file already exists; the answer is one of the three constants below.
   */
  public interface AddImageInteraction {

    public static final int CANCEL = 0;
    public static final int USE_DESTINATION_FILE = 1;
    public static final int COPY_OVER_DESTINATION_FILE = 2;

    public int fileAlreadyExist(File source, File destination);
  }


}
