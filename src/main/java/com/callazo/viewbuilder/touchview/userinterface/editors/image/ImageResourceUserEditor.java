/*
 * Lets the user pick an image for a control that shows one, either a new file from disk or an
 * image the active touch view already holds, through one modal two-tab dialog that is built on
 * first use and then reused. Each public entry point calls showEditor, which sets the file filter
 * from the kind of active view, refreshes both tabs and waits until OK or Cancel closes the
 * dialog. The selected tab then decides which child editor supplies the image. createImageResource
 * registers that image with the active touch view and returns the stored resource, and the caller
 * writes its key, and usually a size, onto the ImageResourceUser. Both child editors report
 * selection events back through itemSelected and itemDoubleClicked, which enable the OK button or
 * confirm the dialog.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ImageFileChooserLikeItem;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditor;
import com.callazo.green.common.SwingUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageResourceUserActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageResourceUserEditor implements CreationEditor, ImageEditor.ImageSelectionListener
{
    /**
     * Guards init so the two child editors and the dialog are built once; later calls reuse the
     * same dialog, including whichever tab was left selected.
     */
    private boolean hasInitialized = false;
    private JFrame parentFrame;
    private ViewDirector viewDirector;
    private final LanguageInfo languageInfo;
    private final PreferencesContainer preferences;

    private ImageChooserDialog initImageControlDialog;
    private ImageFileChooserEditor imageFileChooserEditor;
    private ActiveImageSelectionEditor activeImageSelectionEditor;

    public ImageResourceUserEditor(JFrame parentFrame,
                                   ViewDirector viewDirector,
                                   LanguageInfo languageInfo,
                                   PreferencesContainer preferences)
    {
        this.parentFrame = parentFrame;
        this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;
        this.preferences = preferences;
    }

    /**
     * Ok is set only by the OK button or a double-click on an image; the close button and Escape
     * both give Cancel.
     */
    private enum EditConclusion {Ok, Cancel}

    /**
     * This object is registered as selection listener on both child editors before the dialog is
     * built, so OK-button enabling is wired before the first display.
     */
    private void init()
    {
        if (hasInitialized) return;

        hasInitialized = true;

        imageFileChooserEditor = new ImageFileChooserEditor(languageInfo, preferences);
        imageFileChooserEditor.addImageSelectionListener(this);

        activeImageSelectionEditor = new ActiveImageSelectionEditor(languageInfo);
        activeImageSelectionEditor.addImageSelectionListener(this);

        initImageControlDialog = new ImageChooserDialog(parentFrame, imageFileChooserEditor, activeImageSelectionEditor, languageInfo);

    }

    /**
     * Shows no dialog and always reports CUSTOM_CHOSEN; the user's choice is made later in
     * applyEdits, once the control exists.
     */
    @Override
    public CreationEditor.CreationResponse edit()
    {
        return CreationResponse.CUSTOM_CHOSEN;
    }

    /**
     * The casts are unchecked: control must be a TouchViewControlAdapter whose touch view control
     * is an ImageResourceUser, or a ClassCastException is thrown before the dialog opens.
     * CUSTOM_CHOSEN comes back only when OK was pressed and a resource was created; a cancelled
     * dialog, a rejected translucent image or an unreadable file all give CANCELED.
     */
    @Override
    public CreationEditor.CreationResponse applyEdits(Control control)
    {
        TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) control;
        ImageResourceUser imageResourceUser = (ImageResourceUser) controlAdapter.getTouchViewControl();

        EditConclusion editConclusion = showEditor();

        if (editConclusion != ImageResourceUserEditor.EditConclusion.Cancel)
        {
            ImageEditor afterEditsImageEditor = getSelectedImageEditor();
            if (assignImageToImageResourceUser(afterEditsImageEditor, imageResourceUser)) return CreationEditor.CreationResponse.CUSTOM_CHOSEN;
        }
        return CreationEditor.CreationResponse.CANCELED;
    }

    /**
     * Same as the full overload with sizeOnImage set to true.
     */
    public ImageResource editExistingImageResourceUser(TouchViewControlAdapter touchViewControlAdapter,
                                                       ImageResourceUser imageResourceUser,
                                                       ImageResourceUserActuator imageListControlActuator,
                                                       TouchViewAdapter touchViewAdapter,
                                                       BasicEditor changedByEditor)
    {
        return editExistingImageResourceUser(touchViewControlAdapter, imageResourceUser, true,
                imageListControlActuator, touchViewAdapter, changedByEditor);
    }

    /**
     * Unlike applyEdits, the key and size are applied by the actuator, which gets sizeOnImage as
     * given. Returns the new resource, or null when cancelled or when no resource could be
     * created, in which case the actuator is not called.
     */
    public ImageResource editExistingImageResourceUser(TouchViewControlAdapter touchViewControlAdapter,
                                                       ImageResourceUser imageResourceUser,
                                                       boolean sizeOnImage,
                                                       ImageResourceUserActuator imageListControlActuator,
                                                       TouchViewAdapter touchViewAdapter,
                                                       BasicEditor changedByEditor)
    {
        EditConclusion editConclusion = showEditor();

        if (editConclusion != ImageResourceUserEditor.EditConclusion.Cancel)
        {
            ImageEditor afterEditsImageEditor = getSelectedImageEditor();

            ImageResource imageResource = createImageResource(afterEditsImageEditor, imageResourceUser);


            if (imageResource != null)
            {

                imageListControlActuator.setImageResourceUser(imageResource,
                        imageResourceUser, sizeOnImage, touchViewControlAdapter, changedByEditor, touchViewAdapter);
                return imageResource;
            }
        }
        return null;
    }

    /**
     * Same as the full overload with sizeOnImage set to true.
     */
    public ImageResource editNewImageResourceUser(ImageResourceUser imageResourceUser)
    {
        return editNewImageResourceUser(imageResourceUser, true);
    }

    /**
     * The size set here is the image's raw pixel size, with no fitting to the authoring area as in
     * assignImageToImageResourceUser. Returns null and leaves imageResourceUser unchanged on
     * cancel or failure.
     */
    public ImageResource editNewImageResourceUser(ImageResourceUser imageResourceUser, boolean sizeOnImage)
    {
        EditConclusion editConclusion = showEditor();

        if (editConclusion != ImageResourceUserEditor.EditConclusion.Cancel)
        {
            ImageEditor afterEditsImageEditor = getSelectedImageEditor();

            ImageResource imageResource = createImageResource(afterEditsImageEditor, imageResourceUser);

            if (imageResource != null)
            {
                imageResourceUser.setImageResourceKey(imageResource.getImageResourceKey());
                if (sizeOnImage)
                {
                    imageResourceUser.setSize(new Size(imageResource.getImage().getWidth(), imageResource.getImage().getHeight()));
                }
                return imageResource;
            }
        }
        return null;
    }

    /**
     * Starts from the image's pixel size, for example 800 by 600, and when the active view is a
     * TouchViewAdapter replaces it with what determineImageSize derives from that size and the
     * authoring area size; for any other view the raw pixel size is kept. Returns false without
     * changing imageResourceUser when no resource was created.
     */
    private boolean assignImageToImageResourceUser(ImageEditor imageEditor,
                                                   ImageResourceUser imageResourceUser)
    {
        ImageResource imageResource = createImageResource(imageEditor, imageResourceUser);

        if (imageResource != null)
        {
            Size suggestedSize = new Size(imageResource.getImage().getWidth(), imageResource.getImage().getHeight());
            View view = viewDirector.getActiveView();
            if (view instanceof TouchViewAdapter)
            {
                TouchView touchView = ((TouchViewAdapter) view).getTouchView();
                Size authoringAreaSize = touchView.getAuthoringAreaSize();

                suggestedSize = new Size(ImageManipulationUtility.determineImageSize(suggestedSize.dimension(), authoringAreaSize.dimension()));
            }

            imageResourceUser.setImageResourceKey(imageResource.getImageResourceKey());
            imageResourceUser.setSize(suggestedSize);

            return true;
        }

        return false;
    }

    /**
     * Requires no prior call: init runs here on first use. Returns only after the modal dialog has
     * been hidden by ok or cancel.
     */
    public EditConclusion showEditor()
    {
        init();

        // Centred on every call, not only when the dialog is built.
        SwingUtility.centerOnParent(parentFrame, initImageControlDialog);

        ImageEditor imageEditor = getSelectedImageEditor();
        // Measured on the selected tab before the panels are refreshed below.
        boolean imageSelected = (imageEditor.getImage() != null);

        // Only custom touch views get the filter that also admits SVG files.
        if (viewDirector.getActiveView() instanceof CustomTouchViewAdapter)
        {
            imageFileChooserEditor.setFilter(ImageFileChooserLikeItem.IMAGE_FILE_FILTER_WITH_SVG);
        }
        else
        {
            imageFileChooserEditor.setFilter(ImageFileChooserLikeItem.DEFAULT_IMAGE_FILE_FILTER);
        }

        activeImageSelectionEditor.initImagePanel(viewDirector.getActiveView());
        initImageControlDialog.updateImageChooserPanel();
        initImageControlDialog.enableOkButton(imageSelected);

        initImageControlDialog.setVisible(true);

        // Every way of closing the dialog sets the conclusion first, so this reflects the current
        // edit.
        return initImageControlDialog.getConclusion();
    }

    /**
     * Identity check against the Active Images tab's component; any other selection falls back to
     * the file chooser editor. Needs init to have run, since the dialog is dereferenced.
     */
    private ImageEditor getSelectedImageEditor()
    {
        Component component = initImageControlDialog.tabbedPane.getSelectedComponent();
        if (component == activeImageSelectionEditor.getEditor())
        {
            return activeImageSelectionEditor;
        }

        return imageFileChooserEditor;
    }

    /**
     * Returns null when the chosen editor has no image or the active view is not a
     * TouchViewAdapter. Otherwise it adds an image to the active touch view and looks the stored
     * resource up again by the key that adding returned.
     */
    private ImageResource createImageResource(ImageEditor imageEditor, ImageResourceUser imageResourceUser)
    {
        ImageResource imageResource;

        BufferedImage image = imageEditor.getImage();
        if (image != null)
        {
            View activeView = viewDirector.getActiveView();
            if (activeView != null && activeView instanceof TouchViewAdapter)
            {
                TouchView activeTouchView = ((TouchViewAdapter) activeView).getTouchView();

                ImageResourceKey imageResourceKey = null;

                // For a new file, the bytes stored are the file's own bytes, not the editor's
                // BufferedImage; the bytes are decoded again into tempImage only to test for alpha
                // blending.
                if (imageEditor == imageFileChooserEditor)
                {
                    try
                    {
                        File imageFile = imageFileChooserEditor.getImageFile();

                        byte[] imageBytes = ImageManipulationUtility.createByteArrayFromImageFile(imageFile);
                        BufferedImage tempImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
                        boolean isTypeIMPRESS = activeTouchView.getType() == TouchViewType.IMPRESS;
                        boolean isTypeSYSTEM_TOUCH = activeTouchView.getType() == TouchViewType.SYSTEM_TOUCH;
                        boolean viewTypeRestrictsAlphaBlendedImages = isTypeIMPRESS || isTypeSYSTEM_TOUCH;
                        boolean imageUsesAlphaBlending = ImageManipulationUtility.imageUsesAlphaBlending(tempImage);

                        // Only IMPRESS and SYSTEM_TOUCH views refuse translucent images; here the
                        // user is told and the key stays null, so nothing is added.
                        if (viewTypeRestrictsAlphaBlendedImages && imageUsesAlphaBlending)
                        {
                            JOptionPane.showMessageDialog(parentFrame,
                                    "Touchview does not support translucent images.  "
                                            + "You will need to remove translucency from this image to use it within Touchview.");
                        }
                        else
                        {
                            imageResourceKey = activeTouchView.addImage(imageFile.getName(), imageBytes);
                        }
                    }
                    catch (IOException e2)
                    {
                        // Reading or decoding failed; the key stays null.
                        JOptionPane.showMessageDialog(parentFrame, "Unable to load image from file specified.");
                    }
                }
                else if (imageEditor == activeImageSelectionEditor)
                {
                    ImageResource imageResource2 = activeImageSelectionEditor.getImageResource();
                    // Adds a copy of the existing resource rather than reusing its key.
                    imageResourceKey = activeTouchView.addCopiedImage(imageResource2);
                }

                // When the key is still null, because the image was refused or unreadable,
                // findImage is called with null, and its result is what every caller tests for
                // null.
                imageResource = activeTouchView.findImage(imageResourceKey);
                return imageResource;
            }

        }
        return null;
    }

    @Override
    public void itemSelected(ImageEditor imageEditor, boolean isImage)
    {
        // Follows the reporting editor's flag whichever tab is selected.
        initImageControlDialog.enableOkButton(isImage);
    }

    @Override
    public void itemDoubleClicked(ImageEditor imageEditor, boolean isImage)
    {
        // A double-click on an image acts as pressing OK, closing the dialog and letting
        // showEditor return Ok.
        if (isImage) initImageControlDialog.ok();
    }

    /**
     * Modal dialog holding the two editor tabs and OK/Cancel buttons; the outer class reads
     * tabbedPane directly.
     */
    private class ImageChooserDialog extends JDialog
    {
        private JButton okButton;
        private JButton cancelButton;

        public ImageChooserDialog(Frame parent,
                                  ImageFileChooserEditor imageFileChooserEditor,
                                  ActiveImageSelectionEditor activeImageSelectionEditor,
                                  LanguageInfo languageInfo)
        {
            // The modal flag is what makes setVisible(true) in showEditor wait for the user.
            super(parent, "Select An Image", true);

            initUserInterface(imageFileChooserEditor, activeImageSelectionEditor);
            equateEscapeWithClose();
        }

        private void equateEscapeWithClose()
        {
            JRootPane rootPane = this.getRootPane();

            // WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever child component has focus.
            rootPane.registerKeyboardAction(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent actionEvent)
                {
                    cancel();
                }
            },
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /**
         * Starts as Cancel, and ok or cancel overwrites it on each close.
         */
        private EditConclusion editConclusion = EditConclusion.Cancel;
        private JTabbedPane tabbedPane;
        private ImageFileChooserEditor imageFileChooserEditor;

        private void initUserInterface(ImageFileChooserEditor imageFileChooserEditor,
                                       ActiveImageSelectionEditor activeImageSelectionEditor)
        {
            this.imageFileChooserEditor = imageFileChooserEditor;
            Container container = getContentPane();

            container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));

            tabbedPane = new JTabbedPane();

            container.add(tabbedPane);
            // The file chooser is added first, so a new dialog opens on the New Image tab.
            tabbedPane.add("New Image", imageFileChooserEditor.getEditor());
            tabbedPane.add("Active Images", activeImageSelectionEditor.getEditor());

            container.add(createOkCancelPanel());

            setSize(new Dimension(400, 500));

            // The window close button is routed to cancel so closing this way records Cancel.
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    cancel();
                }
            });

            // Stops Swing's default hide on close, leaving cancel as the code that hides the
            // dialog.
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Each tab keeps its own selection, so the OK state is recomputed on every switch; the
            // listener is added after the tabs, so adding them does not trigger it.
            tabbedPane.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    tabChanged();
                }
            });

        }

        private Component createOkCancelPanel()
        {
            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new BoxLayout(okCancelPanel, BoxLayout.X_AXIS));
            okCancelPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    ok();
                }
            });


            cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancel();
                }
            });

            okCancelPanel.add(Box.createHorizontalGlue());
            okCancelPanel.add(okButton);
            // A fixed 10-pixel gap between the buttons, with glue on both sides to centre the
            // pair.
            okCancelPanel.add(Box.createRigidArea(new Dimension(10, 0)));
            okCancelPanel.add(cancelButton);
            okCancelPanel.add(Box.createHorizontalGlue());

            return okCancelPanel;

        }

        private void cancel()
        {
            editConclusion = EditConclusion.Cancel;

            // Hiding the modal dialog lets the blocked setVisible call in showEditor return.
            setVisible(false);
        }

        private void ok()
        {
            editConclusion = EditConclusion.Ok;

            setVisible(false);
        }

        private void tabChanged()
        {
            ImageEditor imageEditor = getSelectedImageEditor();
            // Uses the outer getSelectedImageEditor, so the OK button follows the tab just shown.
            enableOkButton(imageEditor.getImage() != null);
        }

        private void enableOkButton(boolean enable)
        {
            okButton.setEnabled(enable);
        }

        private EditConclusion getConclusion()
        {
            return editConclusion;
        }

        public void updateImageChooserPanel()
        {
            // Refreshes only the file chooser tab; the Active Images tab is refreshed by
            // initImagePanel in showEditor.
            imageFileChooserEditor.updateImageChooserPanel();
        }
    }

}
