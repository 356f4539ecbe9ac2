package com.callazo.green.builder.userinterface.graphical.utilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A file chooser accessory showing a thumbnail (at most 90 pixels wide) of the selected image
 * file. Subclasses may read the thumbnail from other kinds of files by overriding loadImage.
 */
public class ImagePreviewForFileChooser extends JComponent implements PropertyChangeListener {
  protected ImageIcon thumbnail = null;
  protected File file = null;

  public ImagePreviewForFileChooser(JFileChooser fc) {
    // A width of 100 leaves room for a 90 pixel thumbnail with a 5 pixel margin on each side.
    setPreferredSize(new Dimension(100, 50));
    fc.addPropertyChangeListener(this);
  }

  /**
   * Loads the selected file into thumbnail; an unreadable file leaves no thumbnail.
   */
  public void loadImage() {
    if (file == null) {
      thumbnail = null;
      return;
    }
    ImageIcon tmpIcon = new ImageIcon(file.getPath());
    // ImageIcon reports a width of -1 when the file cannot be decoded as an image, so such files
    // get no thumbnail.
    if (tmpIcon.getIconWidth() <= 0) {
      thumbnail = null;
    } else if (tmpIcon.getIconWidth() > 90) {
      // A height of -1 keeps the aspect ratio. For example, 180 by 120 becomes 90 by 60.
      thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(90, -1, Image.SCALE_DEFAULT));
    } else {
      thumbnail = tmpIcon;
    }
  }

  public void propertyChange(PropertyChangeEvent e) {
    boolean update = false;
    String prop = e.getPropertyName();
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
      // Entering another directory drops the old selection and clears the preview.
      file = null;
      update = true;
    } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
      file = (File) e.getNewValue();
      update = true;
    }
    if (update) {
      thumbnail = null;
      // When hidden, loading waits for paintComponent, which loads whenever thumbnail is null.
      if (isShowing()) {
        loadImage();
        repaint();
      }
    }
  }

  protected void paintComponent(Graphics g) {
    // When the file gives no image, a load is tried again on every paint.
    if (thumbnail == null) {
      loadImage();
    }
    if (thumbnail != null) {
      // centred in the accessory, but never above or left of a 5 pixel margin
      int x = Math.max(5, getWidth() / 2 - thumbnail.getIconWidth() / 2);
      int y = Math.max(5, getHeight() / 2 - thumbnail.getIconHeight() / 2);
      thumbnail.paintIcon(this, g, x, y);
    }
  }
}
