/*
 * Shows each conditional image of an image list control as a stacked preview panel inside a scroll
 * pane and keeps that stack in step with the control. The package-private load binds the panel to
 * a control, moves the change-listener registration off any earlier control onto it, and rebuilds
 * every preview. After that, add, remove, move and selection events from that control patch the
 * stack in place, using the control's image indexes directly as component indexes, so the two
 * lists must stay in the same order. Mouse clicks on previews and up/down arrow keys anywhere in
 * the focused window are forwarded to the image list actuator instead of changing the control
 * here.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.image;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ConditionalImage;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.image.ImageResourceUserEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class ConditionalImageListPanel extends JPanel implements ImageListControlBase.ConditionalImagesChangeListener {
    private CustomConditionalFactory customConditionalFactory;
    private JPanel conditionalImagesPanel;
    private JScrollPane scrollPane;
    /**
     * The control currently shown; null until the first load, and listener events from any other
     * control are ignored by comparing against it.
     */
    private ImageListControlBase imageListControl;
    private TouchViewControlAdapter touchViewControlAdapter;
    private TouchViewAdapter touchViewAdapter;
    private String imageLabelName;
    private ImageListControlActuator imageListControlActuator;
    private ImageResourceUserEditor imageResourceUserEditor;
    /**
     * The root editor from load, passed on every actuator call and to every preview panel.
     */
    private BasicEditor changedByEditor;
    private TouchViewConditionalEditorDialog conditionalDialog;
    private ConditionalActuator conditionalActuator;
    /**
     * Action map keys that tie the arrow keystrokes in the input map to the two key actions.
     */
    private static final String UpActionName = "up_action";
    private static final String DownActionName = "down_action";

    /**
     * The collaborators stored here are handed to every preview panel. load must be called before
     * any key press or event arrives, because the actuator, adapters and control stay null until
     * then.
     */
    ConditionalImageListPanel(ConditionalActuator conditionalActuator,
                              TouchViewConditionalEditorDialog conditionalDialog,
                              CustomConditionalFactory customConditionalFactory) {
        this.conditionalActuator = conditionalActuator;
        this.conditionalDialog = conditionalDialog;
        this.customConditionalFactory = customConditionalFactory;
        init();
    }

    private void init() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        conditionalImagesPanel = new JPanel();
        conditionalImagesPanel.setLayout(new BoxLayout(conditionalImagesPanel, BoxLayout.Y_AXIS));
        conditionalImagesPanel.setBackground(Color.white);
        scrollPane = new JScrollPane(conditionalImagesPanel);
        // Do not capture the up/down arrow key action listeners for the scrollpane
        scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(null);
        add(scrollPane);

        // Set up up/down arrow key handling
        setupUpDownArrowNavigation();
    }

    /**
     * Set ups up/down arrow navigation.<br>
     * The {@link UpKeyAction} and {@link DownKeyAction} is mapped for the key 'ArrowUp' and 'ArrowDown' of the
     * {@link ConditionalImageListPanel}.
     */
    private void setupUpDownArrowNavigation() {
        ActionMap actionMap = getActionMap();
        // upKeyAction and downKeyAction are field initializers, which run before the constructor
        // body calls init, so they are already non-null when registered here.
        actionMap.put(ConditionalImageListPanel.UpActionName, upKeyAction);
        actionMap.put(ConditionalImageListPanel.DownActionName, downKeyAction);
        // WHEN_IN_FOCUSED_WINDOW makes the arrows change the selection whenever any component in
        // the same window has focus, not only this panel; the main and keypad arrow keys map to
        // the same action.
        InputMap focusedWindowInputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke upArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke upArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0);
        KeyStroke downArrowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        KeyStroke downArrowKeyPadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0);
        focusedWindowInputMap.put(upArrowKeyStroke, ConditionalImageListPanel.UpActionName);
        focusedWindowInputMap.put(upArrowKeyPadKeyStroke, ConditionalImageListPanel.UpActionName);
        focusedWindowInputMap.put(downArrowKeyStroke, ConditionalImageListPanel.DownActionName);
        focusedWindowInputMap.put(downArrowKeyPadKeyStroke, ConditionalImageListPanel.DownActionName);
    }

    /**
     * Moves the selection one step up through the actuator; DownKeyAction below does the same in
     * the other direction.
     */
    private class UpKeyAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            selectImageListControlsNextImage(ImageListControlBase.SelectNextDirection.Up);
        }
    }

    private UpKeyAction upKeyAction = new UpKeyAction();

    private class DownKeyAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            selectImageListControlsNextImage(ImageListControlBase.SelectNextDirection.Down);
        }
    }

    private DownKeyAction downKeyAction = new DownKeyAction();

    /**
     * Binds the panel to the control inside the adapter and rebuilds the previews. The listener is
     * removed from the previous control first, so reloading with another control leaves no
     * registration on the old one. The cast requires the adapter's control to be an
     * ImageListControlBase.
     */
    void load(TouchViewControlAdapter touchViewControlAdapter, TouchViewAdapter touchViewAdapter,
              String imageLabelName, ImageListControlActuator imageListControlActuator,
              ImageResourceUserEditor imageResourceUserEditor, BasicEditor rootEditor) {
        this.touchViewControlAdapter = touchViewControlAdapter;
        this.touchViewAdapter = touchViewAdapter;
        this.imageLabelName = imageLabelName;
        this.imageListControlActuator = imageListControlActuator;
        changedByEditor = rootEditor;
        this.imageResourceUserEditor = imageResourceUserEditor;

        if (imageListControl != null) {
            imageListControl.removeConditionalImagesChangeListener(this);
        }
        imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        imageListControl.addConditionalImagesChangeListener(this);
        load();
    }

    /**
     * Discards all previews and creates one per conditional image in list order, so component
     * index i matches the control's image i, which every index-based handler below relies on.
     */
    private void load() {
        conditionalImagesPanel.removeAll();
        List<ConditionalImage> conditionalImages = imageListControl.getConditionalImages();
        ConditionalImage selectedConditionalImage = imageListControl.getSelectedConditionalImage();

        for (ConditionalImage conditionalImage : conditionalImages) {
            ConditionalImagePreviewPanel conditionalImagePreviewPanel;
            conditionalImagePreviewPanel = new ConditionalImagePreviewPanel(touchViewControlAdapter,
                                                                            conditionalImage, touchViewAdapter,
                                                                            imageLabelName,
                                                                            imageListControlActuator,
                                                                            imageResourceUserEditor,
                                                                            changedByEditor,
                                                                            conditionalActuator,
                                                                            conditionalDialog,
                                                                            customConditionalFactory);
            // Identity comparison: only the exact selected instance is highlighted, not an equal
            // but distinct image.
            if (selectedConditionalImage == conditionalImage) {
                conditionalImagePreviewPanel.setSelected(true);
            }
            conditionalImagePreviewPanel.setMouseListener(myMouseListener);
            conditionalImagesPanel.add(conditionalImagePreviewPanel);
        }
        // Layout is validated before the visibility check because that check reads component
        // bounds, which are only current after layout.
        validate();
        repaint();
        makeSureSelectedPanelIsVisible();
    }

    /**
     * Adds a preview panel for the conditional image that was added to the {@link ImageListControlBase}.
     *
     * @param currentIndex the new index of the conditional image that is part of the {@link ImageListControlBase}
     */
    private void conditionalImageAdded(int currentIndex) {
        // currentIndex is used only to fetch the image from the control; the new preview is
        // appended at the end of the stack and is not marked selected here.
        ConditionalImage conditionalImage = imageListControl.getConditionalImage(currentIndex);
        ConditionalImagePreviewPanel conditionalImagePreviewPanel;
        conditionalImagePreviewPanel = new ConditionalImagePreviewPanel(touchViewControlAdapter, conditionalImage,
                                                                        touchViewAdapter, imageLabelName,
                                                                        imageListControlActuator,
                                                                        imageResourceUserEditor, changedByEditor,
                                                                        conditionalActuator, conditionalDialog,
                                                                        this.customConditionalFactory);
        conditionalImagesPanel.add(conditionalImagePreviewPanel);
        conditionalImagePreviewPanel.setMouseListener(myMouseListener);

        validate();
        repaint();
    }

    /**
     * Updates the content of the conditional combo boxes in all {@link ConditionalImagePreviewPanel}s.
     */
    void updateConditionalValues(){
        // The cast holds because load and conditionalImageAdded add nothing but
        // ConditionalImagePreviewPanel instances to this panel.
        for (Component imageComponent : conditionalImagesPanel.getComponents() )
        {
            ConditionalImagePreviewPanel previewPanel = (ConditionalImagePreviewPanel)imageComponent;
            //update each conditional image preview panel with the new conditional
            previewPanel.updateConditionalComboBoxContent();
        }
    }

    /**
     * originalIndex is the image's position before removal and equals the preview's component
     * index because the stack mirrors the control's order; the preview's mouse listener is
     * detached before it is dropped.
     */
    private void conditionalImageRemoved(int originalIndex) {
        ConditionalImagePreviewPanel conditionalImagePreviewPanel;
        conditionalImagePreviewPanel = (ConditionalImagePreviewPanel) conditionalImagesPanel.getComponent(originalIndex);
        conditionalImagePreviewPanel.removeMouseListener();
        conditionalImagesPanel.remove(originalIndex);

        validate();
        repaint();
    }

    /**
     * Removing and reinserting at newIndex reorders the stack; for example, moving index 2 to 1
     * takes out the third preview and inserts it as the second. The actuator then selects the
     * image at newIndex, and the view scrolls so the moved preview stays visible.
     */
    private void conditionalImageMoved(int originalIndex, int newIndex) {
        ConditionalImagePreviewPanel conditionalImagePreviewPanel;
        conditionalImagePreviewPanel = (ConditionalImagePreviewPanel) conditionalImagesPanel.getComponent(originalIndex);
        conditionalImagesPanel.remove(conditionalImagePreviewPanel);
        conditionalImagesPanel.add(conditionalImagePreviewPanel, newIndex);
        imageListControlActuator.setSelectedConditionalImageIndex(newIndex, touchViewControlAdapter, changedByEditor,
                                                                  touchViewAdapter);
        validate();
        repaint();
        makeSureSelectedPanelIsVisible();
    }

    /**
     * Scrolls by the least amount that brings the selected preview fully into view, and does
     * nothing when no image is selected (-1) or the preview already fits. Both rectangles are in
     * the coordinates of conditionalImagesPanel, the viewport's view, so they compare directly.
     * Example: view at y=100 with height 200 (bottom 300) and a preview at y=280 with height 60
     * (bottom 340) give exceedsBy 40, so the view moves to y=140.
     */
    private void makeSureSelectedPanelIsVisible() {
        int selectedIndex = imageListControl.getSelectedConditionalImageIndex();
        if (selectedIndex > -1) {
            ConditionalImagePreviewPanel selectedConditionalImagePreviewPanel;
            selectedConditionalImagePreviewPanel = (ConditionalImagePreviewPanel) conditionalImagesPanel.getComponent(
                    selectedIndex);
            Rectangle viewPortsCurrentBounds = scrollPane.getViewport().getViewRect();
            Rectangle selectedConditionalImagePanelsBounds = selectedConditionalImagePreviewPanel.getBounds();

            if (!viewPortsCurrentBounds.contains(selectedConditionalImagePanelsBounds)) {
                Point viewPortsTop = viewPortsCurrentBounds.getLocation();
                Point viewPortsBottom = new Point(viewPortsTop.x, viewPortsTop.y + viewPortsCurrentBounds.height);
                Point selectedPanelsTop = selectedConditionalImagePanelsBounds.getLocation();
                Point selectedPanelsBottom = new Point(selectedPanelsTop.x,
                                                       selectedPanelsTop.y + selectedConditionalImagePanelsBounds.height);

                if (selectedPanelsTop.y < viewPortsTop.y) {
                    // selected Panel is above the current view
                    scrollPane.getViewport().setViewPosition(selectedPanelsTop);
                } else if (selectedPanelsBottom.y > viewPortsBottom.y) {
                    // selected Panel is after the current view
                    int exceedsBy = selectedPanelsBottom.y - viewPortsBottom.y;
                    scrollPane.getViewport().setViewPosition(new Point(viewPortsTop.x, viewPortsTop.y + exceedsBy));
                }
            }
        }
    }

    /**
     * Clears the highlight on the previously selected preview and sets it on the new one, then
     * scrolls to it. -1 on either side means no panel; an out-of-range unselectedIndex is ignored,
     * while selectedIndex is only checked against -1.
     */
    void setSelectedPanel(int selectedIndex, int unselectedIndex) {
        ConditionalImagePreviewPanel selectConditionalImagePreviewPanel;
        ConditionalImagePreviewPanel unselectConditionalImagePreviewPanel;
        int componentCount = conditionalImagesPanel.getComponentCount();
        if (unselectedIndex > -1 && unselectedIndex < componentCount) {
            unselectConditionalImagePreviewPanel = (ConditionalImagePreviewPanel) conditionalImagesPanel.getComponent(
                    unselectedIndex);
            unselectConditionalImagePreviewPanel.setSelected(false);
        }

        if (selectedIndex > -1) {
            selectConditionalImagePreviewPanel = (ConditionalImagePreviewPanel) conditionalImagesPanel.getComponent(
                    selectedIndex);
            selectConditionalImagePreviewPanel.setSelected(true);
        }
        makeSureSelectedPanelIsVisible();
    }

    /**
     * Read from the control rather than from the previews' highlight state.
     */
    ConditionalImage getSelection() {
        return imageListControl.getSelectedConditionalImage();
    }

    /**
     * Each listener callback below acts only when the event comes from the bound control, so
     * events from any other control are ignored.
     */
    @Override
    public void conditionalImageAdded(ImageListControlBase imageListControl, int currentIndex) {
        if (this.imageListControl == imageListControl) {
            conditionalImageAdded(currentIndex);
        }
    }

    @Override
    public void conditionalImageRemoved(ImageListControlBase imageListControl, int originalIndex) {
        if (this.imageListControl == imageListControl) {
            conditionalImageRemoved(originalIndex);
        }
    }

    @Override
    public void conditionalImageMovedUp(ImageListControlBase imageListControl, int originalIndex, int newIndex) {
        if (this.imageListControl == imageListControl) {
            conditionalImageMoved(originalIndex, newIndex);
        }
    }

    /**
     * Moves up and down are handled alike because conditionalImageMoved works from the two indexes
     * alone.
     */
    @Override
    public void conditionalImageMovedDown(ImageListControlBase imageListControl, int originalIndex, int newIndex) {
        if (this.imageListControl == imageListControl) {
            conditionalImageMoved(originalIndex, newIndex);
        }
    }

    @Override
    public void conditionalImageSelectionChanged(ImageListControlBase imageListControl,
                                                 int selectedIndex,
                                                 int unselectedIndex) {
        if (this.imageListControl == imageListControl) {
            setSelectedPanel(selectedIndex, unselectedIndex);
        }
    }

    /**
     * A click asks the actuator to select the clicked image; the highlight is changed only through
     * conditionalImageSelectionChanged, not here. The cast requires each preview to report its
     * ConditionalImage as the event source.
     */
    private class MyMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            imageListControlActuator.selectConditionalImage((ConditionalImage) e.getSource(),
                                                            touchViewControlAdapter, changedByEditor,
                                                            touchViewAdapter);
        }
    }

    /**
     * One instance is shared by all previews, set on each as it is created.
     */
    protected MyMouseListener myMouseListener = new MyMouseListener();

    /**
     * Shared by both key actions; the actuator chooses the next image in the given direction.
     */
    private void selectImageListControlsNextImage(ImageListControlBase.SelectNextDirection direction) {
        imageListControlActuator.selectNextConditionalImage(direction, touchViewControlAdapter, changedByEditor,
                                                            touchViewAdapter);
    }

    /**
     * Gets the preferredSize attribute of the JComponent object<br>
     * Modifies the {@link #getPreferredSize()} method of {@link JPanel} to set the preferredHeight to the two times the preferredSize.height of a {@link ConditionalImagePreviewPanel}.<br>
     * If there is not at least one {@link ConditionalImagePreviewPanel},
     * a preferredHeight of 200 is used instead.
     *
     * @return The preferredSize of a JComponent
     */
    @Override
    public Dimension getPreferredSize() {
        // Keeps the width from super but sets the height to twice the first preview's preferred
        // height, so about two previews show before scrolling. Example: a first preview 90 pixels
        // tall gives a height of 180.
        int preferredHeight = 0;
        Dimension preferredSize = super.getPreferredSize();
        if (conditionalImagesPanel.getComponentCount() > 0) {
            ConditionalImagePreviewPanel conditionalImagePreviewPanel =
                    (ConditionalImagePreviewPanel)conditionalImagesPanel.getComponent(0);
            if (conditionalImagePreviewPanel != null) {
                Dimension conditionalPreviewPanelPreferedSize = conditionalImagePreviewPanel.getPreferredSize();
                preferredHeight += (2 * conditionalPreviewPanelPreferedSize.height);
            }
        }
        // Also covers a first preview whose preferred height is 0, which would otherwise collapse
        // the panel.
        if (preferredHeight == 0) {
            // No image preview object set a default height
            preferredHeight = 200;
        }
        preferredSize.height = preferredHeight;
        return preferredSize;
    }
}
