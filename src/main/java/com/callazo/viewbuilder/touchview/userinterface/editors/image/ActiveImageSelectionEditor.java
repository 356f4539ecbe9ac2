/*
 * Shows the image resources of the bound touch view adapter as a scrollable grid of square toggle
 * buttons, at most one of them selected. initImagePanel binds to a view, subscribes to its
 * resource-change events and rebuilds the grid, and each change event runs it again, so the grid
 * follows the adapter's resources. In Selector mode, clicks on a button go to
 * ImageSelectionListeners as selection or double-click events. In Viewer mode, selecting a button
 * instead fills a read-only row below the grid with the resource's file name and pixel size.
 * getImage and getImageResource read the selection back by scanning the grid.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapterImageResourcesChangedListener;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ActiveImageSelectionEditor extends ImageEditorAbstract implements TouchViewAdapterImageResourcesChangedListener {

    private LanguageInfo languageInfo;

    public ActiveImageSelectionEditor(LanguageInfo languageInfo) {
        this(languageInfo, Type.Selector);
    }

    public ActiveImageSelectionEditor(LanguageInfo languageInfo, Type type) {
        super();
        this.languageInfo = languageInfo;
        // Assigned before init() so createImageIdPanel sees the requested mode; the field
        // initializer has already run by now, so it does not overwrite this value.
        this.type = type;
        init();
    }

    public enum Type { Selector, Viewer };

    private Type type = Type.Selector;

    private JPanel panel;
    private JPanel imagesPanel;
    private JScrollPane scrollPane;
    private TouchViewAdapter currentTouchViewAdapter;
    private ButtonGroup imageSelectionButtonGroup;

    private Component imageIdLabelSpacer = Box.createRigidArea(new Dimension(0, 5));
    private JPanel imageIdPanel = null;
    private JLabel imageIdLabel;
    private ViewBuilderTextField imageIdField;
    private JLabel dimensionValueLabel;

    private Border imageSelectionButtonBorder = BorderFactory.createLineBorder(new Color(70, 152, 226), 3);

    private static final String IMAGE_ID_LABEL_KEY = "touchview.active-image.id.title";
    private static final String DIMENSION_ABBR_LABEL_KEY = "touchview.dimension-abbr.title";

    /**
     * Shown as the size value while nothing is selected, so the label holds blank text instead of
     * being empty.
     */
    private static final String DIMENSION_VALUE_PLACEHOLDER_SPACER = "                ";
    private static final String DIMENSION_SEPARATOR = "x";

    private void init() {
        panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        imagesPanel = new JPanel();
        imagesPanel.setLayout(new GridBagLayout());
        createImageIdPanel();
    }

    @Override
    public Component getEditor() {
        return panel;
    }

    public void initImagePanel(View view) {
        // Unsubscribe from the previously bound adapter first, so events from an old view stop
        // reaching this editor.
        if (currentTouchViewAdapter != null) {
            currentTouchViewAdapter.removeImageResourcesChangedListener(this);
            currentTouchViewAdapter = null;
        }

        // scrollPane is null only before the first build with a TouchViewAdapter. Afterwards the
        // old scroll pane, and in Viewer mode the spacer and id row, are detached here so they can
        // be added again below a fresh scroll pane.
        if (scrollPane != null) {
            scrollPane.remove(imagesPanel);
            panel.remove(scrollPane);

            if (type == Type.Viewer) {
                panel.remove(imageIdLabelSpacer);
                panel.remove(imageIdPanel);
            }
        }

        // Old buttons are dropped here, so any previous selection is lost; for a view that is not
        // a TouchViewAdapter the panel then shows no image grid.
        imagesPanel.removeAll();

        if (view instanceof TouchViewAdapter) {

            // Must be set before any ImageSelectionButton is built, because the button constructor
            // reads the touch view through this field.
            currentTouchViewAdapter = (TouchViewAdapter) view;
            currentTouchViewAdapter.addImageResourcesChangedListener(this);

            TouchView touchView = currentTouchViewAdapter.getTouchView();
            // A fresh group for each build keeps at most one of the new buttons selected; none
            // starts selected.
            imageSelectionButtonGroup = new ButtonGroup();
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            Collection<ImageResource> imageResources = touchView.getImageResources();

            // Lay the buttons out three per row
            for (ImageResource imageResource : imageResources) {
                ImageSelectionButton imageSelectionButton = new ImageSelectionButton(imageResource);
                imageSelectionButtonGroup.add(imageSelectionButton);
                imagesPanel.add(imageSelectionButton, gridBagConstraints);
                // gridx cycles 0, 1, 2 and then wraps to the next row; for five resources the
                // cells are (0,0), (1,0), (2,0), (0,1) and (1,1).
                if (gridBagConstraints.gridx == 2) {
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy++;
                } else {
                    gridBagConstraints.gridx++;
                }
            }

            scrollPane = new JScrollPane(imagesPanel);
            panel.add(scrollPane);

            // On the first build the id row is already in panel from createImageIdPanel; adding it
            // again moves it below the new scroll pane and spacer, because Swing removes a
            // component from its current parent before adding it. updateImageId then shows the
            // placeholder, since the new buttons start unselected.
            if (type == Type.Viewer) {
                panel.add(imageIdLabelSpacer);
                panel.add(imageIdPanel);
                updateImageId();
            }
        }
    }

    /**
     * In Selector mode imageIdPanel, imageIdField and dimensionValueLabel stay null; their uses in
     * initImagePanel sit behind Viewer checks, and updateImageId is reached only from Viewer
     * paths.
     */
    private void createImageIdPanel() {
        if (type == Type.Viewer) {
            imageIdPanel = new JPanel();
            imageIdPanel.setLayout(new BoxLayout(imageIdPanel, BoxLayout.X_AXIS));
            imageIdLabel = new JLabel();
            imageIdLabel.setText(languageInfo.getText(IMAGE_ID_LABEL_KEY));
            imageIdField = new ViewBuilderTextField();
            imageIdField.setEditable(false);
            imageIdField.setForeground(Color.BLUE);
            BasicEditorAbstract.sizeField(imageIdField);
            JLabel dimensionLabel = new JLabel();
            dimensionLabel.setText(languageInfo.getText(DIMENSION_ABBR_LABEL_KEY));
            dimensionValueLabel = new JLabel();
            dimensionValueLabel.setText(languageInfo.getText(IMAGE_ID_LABEL_KEY));
            dimensionValueLabel.setForeground(Color.BLUE);
            imageIdPanel.add(imageIdLabel);
            imageIdPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            imageIdPanel.add(imageIdField);
            imageIdPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            imageIdPanel.add(dimensionLabel);
            imageIdPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            imageIdPanel.add(dimensionValueLabel);
            panel.add(imageIdPanel);
        }
    }

    /**
     * With a selection, shows the file name and the size as width, DIMENSION_SEPARATOR, height,
     * for example 640x480; with none, clears the field and shows the blank placeholder.
     */
    private void updateImageId() {
        ImageResource selectedImageResource = getImageResource();
        if (selectedImageResource != null) {
            imageIdField.setText(selectedImageResource.fetchFileName());
            BufferedImage bufferedImage = selectedImageResource.getImage();
            dimensionValueLabel.setText(bufferedImage.getWidth() + DIMENSION_SEPARATOR + bufferedImage.getHeight());
        } else {
            imageIdField.setText(null);
            dimensionValueLabel.setText(DIMENSION_VALUE_PLACEHOLDER_SPACER);
        }
    }

    private static final Dimension FixedButtonDimension     = new Dimension(100, 100);
    private static final Dimension FixedImageDimension      = new Dimension(80, 80);

    @Override
    public void imageResourcesChanged(TouchViewAdapter touchViewAdapter) {
        initImagePanel(touchViewAdapter);
    }

    @Override
    public BufferedImage getImage() {
        ImageSelectionButton imageSelectionButton = getSelectedButton();
        if (imageSelectionButton != null) {
            return imageSelectionButton.getImageResource().getImage();
        }
        return null;
    }

    public ImageResource getImageResource() {
        ImageSelectionButton imageSelectionButton = getSelectedButton();
        if (imageSelectionButton != null && imageSelectionButton.isSelected()) {
            return imageSelectionButton.getImageResource();
        }
        return null;
    }

    /**
     * Finds the selection by scanning the grid's children; the ButtonGroup allows at most one
     * selected button, so the first match is the only one.
     */
    private ImageSelectionButton getSelectedButton() {
        Component[] components = imagesPanel.getComponents();
        for (Component component : components) {
            if (component instanceof ImageSelectionButton) {
                ImageSelectionButton imageSelectionButton = (ImageSelectionButton)component;
                if (imageSelectionButton.isSelected()) {
                    return imageSelectionButton;
                }
            }
        }
        return null;
    }
    /**
     * Fixed 100 by 100 radio button whose icon is the resource's theme image scaled to fit 80 by
     * 80.
     */
    private class ImageSelectionButton extends JRadioButton {
        private ImageResource imageResource;

        private ImageSelectionButton(ImageResource imageResource) {
            this.imageResource = imageResource;
            TouchView touchView = currentTouchViewAdapter.getTouchView();
            BufferedImage themeBufferedImage = touchView.findThemeImage(imageResource.fetchFileName(), imageResource.getImage());
            BufferedImage scaledImage = ImageManipulationUtility.scaleImageToFit(themeBufferedImage, FixedImageDimension);
            ImageIcon imageIcon = new ImageIcon(scaledImage);
            this.setIcon(imageIcon);
            init();

            if (type == Type.Selector) {
                addMouseListener(imageSelectionButtonListener);
            } else if (type == Type.Viewer) {
                addActionListener(imageSelectionActionListener);
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            // Installed after the listeners; AbstractButton keeps its own listener lists and moves
            // its model handlers over on setModel, so the action listener added above still fires.
            setModel(new ImageSelectionButtonModel());
        }

        private ImageResource getImageResource() {
            return imageResource;
        }

        private void init() {
            setMaximumSize(FixedButtonDimension);
            setMinimumSize(FixedButtonDimension);
            setPreferredSize(FixedButtonDimension);
        }

        /**
         * Ties the border to the selection state: each change, including the deselection
         * ButtonGroup makes when another button is chosen, paints or removes the blue border.
         */
        private class ImageSelectionButtonModel extends JToggleButton.ToggleButtonModel {
            @Override
            public void setSelected(boolean b) {
                super.setSelected(b);
                boolean isSelected = isSelected();
                setBorderPainted(isSelected);
                if (isSelected) {
                    setBorder(imageSelectionButtonBorder);
                } else {
                    setBorder(null);
                }
            }
        }
    }

    /**
     * AWT reports a double click as a click with count 1 followed by one with count 2, so
     * listeners get itemSelected before itemDoubleClicked; isImage is passed as true because each
     * button stands for an image resource.
     */
    private class ImageSelectionButtonListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                notifyScreensChangeListenersOfDoubleClick(true);
            } else {
                notifyScreensChangeListenersOfItemSelection(true);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {

        }

        @Override
        public void mousePressed(MouseEvent e) {

        }

        @Override
        public void mouseReleased(MouseEvent e) {

        }

        @Override
        public void mouseExited(MouseEvent e) {

        }
    }

    private ImageSelectionButtonListener imageSelectionButtonListener = new ImageSelectionButtonListener();

    private class ImageSelectionActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            updateImageId();
        }
    }

    private ImageSelectionActionListener imageSelectionActionListener = new ImageSelectionActionListener();
}
