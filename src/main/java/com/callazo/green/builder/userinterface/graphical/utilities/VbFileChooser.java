/*
 * Extends the standard file chooser so that its dialog gains a left column of three location
 * buttons. A click creates the button's directory if needed and navigates there. A
 * directory-change listener then redraws the borders so that any button whose path equals the
 * current directory looks pressed. The buttons and their group exist only after createDialog has
 * run.
 */
package com.callazo.green.builder.userinterface.graphical.utilities;

import com.callazo.green.builder.common.VbImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * An implementation of JFileChooser with a set of predefined save locations added.
 */

public class VbFileChooser extends JFileChooser {

  /**
   * Lets the anonymous listeners below reach this chooser without a qualified this.
   */
  private VbFileChooser outer = this;
  /**
   * Replaced by every setupButtonPanel call, so it holds the current dialog's buttons; here it
   * serves only as a list for formatLocationButtons to walk.
   */
  private ButtonGroup locationGroup;

  private JPanel setupButtonPanel() {
    locationGroup = new ButtonGroup();
    JPanel buttonPanel = new JPanel();

    buttonPanel.setBorder(BorderFactory.createEmptyBorder());
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    // The first two buttons share the same path, so both highlight together; the third points to
    // its webroot subfolder.
    buttonPanel.add(createLocationButton("User Home", System.getProperty("user.dir"), VbImage.IMAGE_HOME));
    buttonPanel.add(Box.createVerticalStrut(1));
    buttonPanel.add(createLocationButton("Templates", System.getProperty("user.dir"), VbImage.IMAGE_TEMPLATE));
    buttonPanel.add(Box.createVerticalStrut(1));
    buttonPanel.add(createLocationButton("System Root", System.getProperty("user.dir") + "/webroot", VbImage.IMAGE_VIEW));

    return buttonPanel;
  }

  /**
   * The content pane switches to a horizontal BoxLayout, and both inserts go to index 0. The strut
   * added last therefore ends up first, giving the order strut, location column, then the
   * chooser's own content.
   */
  protected JDialog createDialog(Component parent) throws HeadlessException {
    JDialog dialog = super.createDialog(parent);

    dialog.setSize(600, 500);

    JLabel locations = new JLabel("Locations:");

    Container applicationPane = dialog.getContentPane();
    applicationPane.setLayout(new BoxLayout(applicationPane, BoxLayout.X_AXIS));

    JPanel selectorPanel = new JPanel();
    selectorPanel.setLayout(new BoxLayout(selectorPanel, BoxLayout.Y_AXIS));
    selectorPanel.add(Box.createVerticalStrut(17));
    selectorPanel.add(locations);
    selectorPanel.add(Box.createVerticalStrut(17));
    selectorPanel.add(setupButtonPanel());
    selectorPanel.add(Box.createVerticalGlue());

    applicationPane.add(selectorPanel, 0);
    applicationPane.add(Box.createHorizontalStrut(10), 0);

    addListeners();

    // Sets the initial highlight for the directory in effect when the dialog opens.
    formatLocationButtons(getCurrentDirectory());

    return dialog;
  }

  /**
   * The button's name stores its target path; formatLocationButtons reads it back to compare it
   * with the current directory.
   */
  private AbstractButton createLocationButton(String label, final String targetLocation, VbImage image) {
    Dimension buttonSize = new Dimension(80, 80);
    AbstractButton locationButton;

    locationButton = new JButton();

    locationButton.setMaximumSize(buttonSize);
    locationButton.setMinimumSize(buttonSize);
    locationButton.setPreferredSize(buttonSize);
    locationButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    locationButton.setHorizontalTextPosition(SwingConstants.CENTER);
    locationButton.setText(label);
    locationButton.setIcon(image.getIcon());
    locationButton.setName(targetLocation);
    locationButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        setStandardDirectoyAction(new File(targetLocation));
      }
    });

    locationGroup.add(locationButton);

    return locationButton;
  }

  private void setStandardDirectoyAction(File targetLocation) {

    // mkdirs also creates any missing parent folders, and its result is not checked.
    if (!targetLocation.exists()) {
      targetLocation.mkdirs();
    }

    outer.setCurrentDirectory(targetLocation);
  }

  private void addListeners() {
    this.addPropertyChangeListener(new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // Other chooser property changes are ignored; only navigation re-highlights.
        if (prop.equals(DIRECTORY_CHANGED_PROPERTY)) {
          formatLocationButtons(outer.getCurrentDirectory());
        }
      }

    });
  }

  private void formatLocationButtons(File selectedFile) {
    Enumeration buttonEnum = locationGroup.getElements();
    AbstractButton next;

    while (buttonEnum.hasMoreElements()) {
      next = (AbstractButton) buttonEnum.nextElement();
      // File.equals compares path strings, not canonical files, so a current directory given as
      // "/home/u/." does not match a button named "/home/u".
      if (selectedFile.equals(new File(next.getName()))) {
        next.setBorder(BorderFactory.createLoweredBevelBorder());
      } else {
        next.setBorder(BorderFactory.createEtchedBorder());
      }
    }
  }
}
