/*
 * Shows a file chooser preview that is extracted from the chosen file by CJVSerializer rather than
 * loaded as a plain image.
 */
package com.callazo.green.builder.userinterface.graphical.utilities;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

public class ViewPreviewForFileChooser extends ImagePreviewForFileChooser {

  public ViewPreviewForFileChooser(JFileChooser fc) {
    super(fc);
  }

  /**
   * A missing preview clears the thumbnail, so no stale image from an earlier file is shown.
   */
  public void loadImage() {
    if (file == null)
      return;

    BufferedImage image;
    ImageIcon tmpIcon;

    image = CJVSerializer.extractPreview(file);

    if (image == null) {
      thumbnail = null;
      return;
    }

    tmpIcon = new ImageIcon(image);

    // A width of 90 with height -1 keeps the aspect ratio, so a 180x120 preview becomes 90x60.
    if (tmpIcon.getIconWidth() > 90) {
      thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(90, -1, Image.SCALE_DEFAULT));
    } else {
      thumbnail = tmpIcon;
    }
  }
}
