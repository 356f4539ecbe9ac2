/*
 * Drives the Swing side of a scaled merge. It picks a view file and an image map, then shows a
 * non-modal dialog where the user scales, nudges and previews an image before its associations are
 * applied to the open view. setupMerge is the entry point: it builds the dialog once, allocates
 * the output buffer and calls updatePercentage, which lazily creates the ImageEditor that
 * setupMerge then registers as the current editor. The spinner, the display checkbox and the arrow
 * buttons all feed that editor, and doMerge reads its location and the spinner value and hands
 * them to ScaledMergeOverlord through a SwingWorker. OK, Cancel, the window's close box and the
 * editor's stopEditing callback all end in close and postCloseCleanup, which unregister the editor
 * and call complete on the overlord.
 */
package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.ScaledMergeOverlord;
import com.callazo.green.builder.foundation.association.interaction.ScaleMergeInteraction;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.association.ImagePreview;
import com.callazo.green.builder.userinterface.graphical.association.ManualOverrideVariableColorRegionPanel;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.builder.userinterface.graphical.association.editors.ImageEditor;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.WaitCursorAssistant;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingScaleMergeInteraction implements ScaleMergeInteraction
    {
    /**
     * Owner for the option panes and the merge dialog; its on-screen bounds also decide where the
     * dialog is placed.
     */
    private JDialog parent;
    private FileChooserAssistant fileChooserAssistant;
    private NodeImageAssociationUI ui;
    /**
     * Set by setupMerge and read by updatePercentage, doMerge and postCloseCleanup, so none of
     * those may run before setupMerge.
     */
    private ScaledMergeOverlord scaledMergeOverlord;


    public SwingScaleMergeInteraction(NodeImageAssociationUI ui, JDialog parent, FileChooserAssistant fileChooserAssistant)
       {
       this.ui = ui;
       this.parent = parent;
       this.fileChooserAssistant = fileChooserAssistant;
       }

    public File promptForFile()
        {
        // Reuses SwingOpenInteraction's view-file picker, with this dialog as owner and the UI's
        // text lookup, and returns whatever that picker returns.
        return SwingOpenInteraction.getViewFile(parent, fileChooserAssistant, ui.getTextLookup());
        }

    public void informUserFileHasNoAssociations(File file)
        {
        JOptionPane.showMessageDialog(parent,
                "The selected file '" + file.getName() + "' has no associations in it. Please choose another file.",
                "Choose Another File",
                JOptionPane.PLAIN_MESSAGE);
        }

    /**
     * The association argument is not read, so the answer is the same for every association and
     * depends only on the three checkboxes. For example, label plus navigation gives 4 | 2 = 6,
     * and the default state with only variable color checked gives 1. The checkboxes exist only
     * after setupUI has run.
     */
    public int getAssociationTypes(ImageAssociation association)
        {
        //Bit flags: 4 = label, 2 = navigation, 1 = variable color
        int associations = 0;
        if (labelCheckBox.isSelected())
            associations |= 4;
        if (navigationCheckBox.isSelected())
            associations |= 2;
        if (variableColorCheckBox.isSelected())
            associations |= 1;
        return associations;
        }


    public void setupMerge(ScaledMergeOverlord scaledMergeOverlord)
        {
        this.scaledMergeOverlord = scaledMergeOverlord;

        // setupUI returns at once if the dialog already exists. Because the dialog is non-modal,
        // setVisible returns immediately and the rest of this setup runs while the dialog is
        // showing.
        setupUI();
        dialog.setVisible(true);

        // Turns off selection in the main view while the merge preview is active, passing this
        // interaction along with the flag.
        this.ui.getOverlord().getSelectionOverlord().disableSelection(true, this);

        // The previous output buffer is flushed and replaced by a fresh ARGB image the size of the
        // image to merge; generateOutputImage draws into it when the display checkbox is on.
        if (outputImage != null)
            outputImage.flush();
        outputImage = new BufferedImage(scaledMergeOverlord.getImageToMerge().getWidth(),
                scaledMergeOverlord.getImageToMerge().getHeight(),
                BufferedImage.TYPE_INT_ARGB);


        // updatePercentage creates imageEditor when it is null, so it must run before the editor
        // is added and made current just below.
        updatePercentage();
        // The editor is registered and then made current, so the main view paints the scaled
        // preview and doMerge can find it through getCurrentEditor.
        ui.addPossibleEditor(imageEditor);

        ui.setCurrentEditor(imageEditor);
        ui.repaintAllComponents();
        }



    public Locale getLocale()
        {
        return ui.getLocale();
        }

    public void informUserAssociationWasNotAutomaticAndCannotBeScaledAutomatically(ImageAssociation association)
        {
        // The association is named by its label text in the text lookup's locale, followed by its
        // key in parentheses.
        String message = "'" + association.getLabelText(ui.getTextLookup().getLocale()) +
                "' (" + association.getKey() + ") could not be associated. " +
                "It was manually associated and therefore, must be manually associated again.";

        JOptionPane.showMessageDialog(parent,
                message,
                "Could Not Make Association",
                JOptionPane.ERROR_MESSAGE);
        }

    /**
     * @param file the original file that was selected
     * @param imageMapList the list of images to choose from
     * @return the ImageMap that should be associated
     */
    public ImageMap selectImageMap(File file, List imageMapList)
        {
        //Return no selection
        if (imageMapList.size() == 0)
            return null;
        //Return the only image since it is the only image
        if (imageMapList.size() == 1)
            return (ImageMap) imageMapList.get(0);



        // With two or more maps, each map is wrapped in a 100 by 100 preview. The model is filled
        // in list order, so a selected index maps straight back to imageMapList.
        DefaultListModel model = new DefaultListModel();
        Dimension dim = new Dimension(100, 100);
        for (int index = 0; index < imageMapList.size(); index++)
            {
            ImageMap map = (ImageMap) imageMapList.get(index);
            model.addElement(new MapImagePreview(map, dim));
            }

        JList list = new JList(model);
        JScrollPane scroll = new JScrollPane(list);
        // The renderer is built from this list so that its borders use the list's own selection
        // and background colors.
        list.setCellRenderer(new MapImagePreviewCellRenderer(list));
        // The first map is preselected, so pressing OK without clicking returns
        // imageMapList.get(0).
        list.setSelectedIndex(0);
        scroll.setPreferredSize(new Dimension(110, 240));

        String format = ui.getTextLookup().getText("image-association.open-interaction.select-image-title");
        // The localized title is a MessageFormat pattern, and the chosen file's name fills its {0}
        // placeholder.
        String title = MessageFormat.format(format, file.getName());

        int result = JOptionPane.showOptionDialog(parent,
                scroll,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.DEFAULT_OPTION,
                null,
                null,
                null);

        // Cancel, closing the pane, or an index outside the model all yield null, the same result
        // as an empty list.
        if (   (result != JOptionPane.OK_OPTION)
            || (list.getSelectedIndex() == -1)
            || (list.getSelectedIndex() > model.size() - 1))
            {
            //No selection was made
            return null;
            }
        else
            {
            //Make a selection
            return (ImageMap) imageMapList.get(list.getSelectedIndex());
            }
        }



    /**
     * List element that shows a map's source image as an ImagePreview of the given size and keeps
     * the map with it.
     */
    private static class MapImagePreview extends ImagePreview
        {
        ImageMap map;
        public MapImagePreview(ImageMap map, Dimension dim)
            {
            super(new ImageIcon(map.getSourceImage()), dim);
            this.map = map;
            }
        }

    /**
     * Renders every cell with one shared panel: each call empties the panel, adds that cell's
     * preview component, then recolors the panel and sets its border.
     */
    private static class MapImagePreviewCellRenderer implements ListCellRenderer
        {
        private JPanel panel;
        private Border focusedBorder;
        private Border notFocusedBorder;

        public MapImagePreviewCellRenderer(JList list)
            {
            panel = new JPanel();

            // Both borders are one pixel wide, so a cell keeps the same size with or without
            // focus; only the border color changes.
            focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);
            }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
            {
            panel.removeAll();
            // The cast assumes the model holds only MapImagePreview elements, which is how
            // selectImageMap builds it.
            panel.add((MapImagePreview) value);
            if (isSelected)
                panel.setBackground(list.getSelectionBackground());
            else
                panel.setBackground(list.getBackground());

            if (cellHasFocus)
                panel.setBorder(focusedBorder);
            else
                panel.setBorder(notFocusedBorder);
            return panel;
            }
        }


    /**
     * Dialog widgets built once by setupUI. imageEditor is instead created by updatePercentage and
     * reset to null by postCloseCleanup.
     */
    private JDialog dialog = null;
    private JButton okButton;
    private JCheckBox showOutputCheckBox;
    private JSpinner percentage;
    private ImageEditor imageEditor = null;

    private void setupUI()
        {
        // Later calls reuse the dialog already built, so the spinner and checkbox states carry
        // over.
        if (dialog != null)
            return;

        // Passing false makes the dialog non-modal, so the main window stays usable while the
        // image is positioned.
        dialog = new JDialog(parent, false);
        dialog.setSize(500, 500);
        dialog.setTitle(ui.getTextLookup().getText("image-association.scale-merge-interaction.title"));
        dialog.getContentPane().add(getMainPanel());
        // pack replaces the 500 by 500 size with the panels' preferred size. It must run before
        // setDialogPosition, which reads the packed bounds.
        dialog.pack();
        setDialogPosition();
        // The close box does nothing by itself; the listener routes it through close, so the
        // editor is unregistered and the overlord is completed.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
            {
            public void windowClosing(WindowEvent e)
                {
                close();
                }
            public void windowClosed(WindowEvent e)
                {
                postCloseCleanup();
                }
            });
        }

    /**
     * Example: a parent at x 100, y 50, sized 800 by 600, with a dialog 300 wide. Then newX = 100
     * + 800 - 150 = 750 and newY = 50 + 600 * 0.15 = 140. On a 1024-wide screen, 750 + 300 + 10 >
     * 1024, so newX becomes 1024 - 300 = 724.
     */
    private void setDialogPosition()
        {
        //Place all coords and sizes in convenient variables
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle parentBounds = parent.getBounds();
        // getLocationOnScreen requires the parent to be showing on screen when the dialog is first
        // built.
        Point parentLocation = parent.getLocationOnScreen();
        Rectangle dialogBounds = dialog.getBounds();

        //Half the width of the dialog so that know where it should center
        int halfWidthOfDialog = (dialogBounds.width  / 2);

        //Center the dialog horizontally on the right edge of the main window
        int newX = (parentLocation.x + parentBounds.width) - halfWidthOfDialog;

        //Place it 15% down to give room to see the points that are being translated
        int newY = (int) (parentLocation.y + (parentBounds.height * .15));

        //Make sure the dialog fits on the screen
        //If you know the screen size and the x and y is not far enough in for the
        //  width and height of the screen, then place at appropiate coordinates
        if (newX + dialogBounds.width + 10 > screenSize.width)
            {
            newX = screenSize.width - dialogBounds.width;
            }
        if (newY + dialogBounds.height + 10 > screenSize.height)
            {
            newY = screenSize.height - dialogBounds.height;
            }

        //Finally set the location of the dialog.
        dialog.setLocation(newX, newY);
        }






    /**
     * Stacks the sections top to bottom with fixed gaps. The checkboxes are built before
     * getOKCancelPanel creates okButton; their shared action refers to okButton, which exists by
     * the time a user can click.
     */
    private JPanel getMainPanel()
        {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(getInstructionsPanel());
        panel.add(Box.createRigidArea(new Dimension(0, 10)));

        panel.add(getPercentagePanel());
        panel.add(Box.createRigidArea(new Dimension(0, 10)));

        panel.add(getDirectionAssociationPanel());
        panel.add(Box.createRigidArea(new Dimension(0,10)));

        panel.add(getDisplayCheckbox());
        panel.add(Box.createRigidArea(new Dimension(0, 20)));

        panel.add(getOKCancelPanel());
        panel.add(Box.createRigidArea(new Dimension(0, 10)));

        // Vertical glue takes up any extra height, so the sections stay packed at the top.
        panel.add(Box.createVerticalGlue());
        return panel;
        }


    private JPanel getInstructionsPanel()
        {
        JPanel instructionsPanel = new JPanel();
        instructionsPanel.setLayout(new BoxLayout(instructionsPanel, BoxLayout.X_AXIS));
        String instructions = ui.getTextLookup().getText("image-association.scale-merge-interaction.instructions");
        // Wrapping the text in HTML lets the label wrap the localized instructions within its 300
        // by 40 preferred size.
        JLabel instructionsLabel = new JLabel("<HTML>" + instructions + "</HTML>");
        instructionsLabel.setPreferredSize(new Dimension(300, 40));
        instructionsPanel.add(instructionsLabel);

        return instructionsPanel;
        }

    private JPanel getPercentagePanel()
        {
        // Range 5 to 300 percent in steps of 1, starting at 50.
        percentage = new JSpinner(new SpinnerNumberModel(50, 5, 300, 1));
        // Equal minimum and maximum sizes stop BoxLayout from stretching the spinner across the
        // row.
        percentage.setMaximumSize(new Dimension(40, 22));
        percentage.setMinimumSize(new Dimension(40, 22));
        // Every spinner change rescales the preview immediately.
        percentage.addChangeListener(new ChangeListener()
            {
            public void stateChanged(ChangeEvent e)
                {
                updatePercentage();
                }
            });


        JPanel percentagePanel = new JPanel();
        percentagePanel.setLayout(new BoxLayout(percentagePanel, BoxLayout.X_AXIS));
        // Unbounded width with a fixed 22-pixel height keeps this row from taking extra vertical
        // space in the parent BoxLayout.
        percentagePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        percentagePanel.setMinimumSize(new Dimension(300, 22));
        percentagePanel.add(new JLabel(ui.getTextLookup().getText("image-association.scale-merge-interaction.scale-by")));
        percentagePanel.add(Box.createRigidArea(new Dimension(10, 0)));
        percentagePanel.add(percentage);
        percentagePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        percentagePanel.add(new JLabel(ui.getTextLookup().getText("image-association.scale-merge-interaction.percent")));
        percentagePanel.add(Box.createHorizontalGlue());

        return percentagePanel;
        }

    /**
     * Places the arrow-button panel and the merge-type checkboxes side by side, each boxed to 150
     * by 150, with a 25-pixel gap between them.
     */
    private JPanel getDirectionAssociationPanel()
        {
        JPanel directionPanel = new JPanel();
        directionPanel.setMaximumSize(new Dimension(150, 150));
        directionPanel.setMinimumSize(new Dimension(150, 150));
        directionPanel.add(getDirectionPanel());

        JPanel associationPanel = new JPanel();
        associationPanel.setMaximumSize(new Dimension(150, 150));
        associationPanel.setMinimumSize(new Dimension(150, 150));
        associationPanel.add(getAssociationTypesPanel());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        panel.setMinimumSize(new Dimension(300, 150));
        panel.add(directionPanel);
        panel.add(Box.createRigidArea(new Dimension(25, 0)));
        panel.add(associationPanel);

        return panel;
        }


    private JPanel getDirectionPanel()
        {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The boolean sets the direction: true means left or up, false means right or down. Each
        // click moves the image one pixel.
        Action moveLeftAction = new MoveHorizontallyAction(true);
        Action moveRightAction = new MoveHorizontallyAction(false);
        Action moveUpAction = new MoveVerticallyAction(true);
        Action moveDownAction = new MoveVerticallyAction(false);

        panel.setBorder(BorderFactory.createTitledBorder(ui.getTextLookup().getText("image-association.scale-merge-interaction.position-image")));
        // Arguments go in the order up, down, left, right, as getDirectionalButtonPanel takes
        // them.
        panel.add(ManualOverrideVariableColorRegionPanel.getDirectionalButtonPanel(moveUpAction,
                moveDownAction,
                moveLeftAction,
                moveRightAction));

        return panel;
        }

    private JPanel getAssociationTypesPanel()
        {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // The checkboxes are recreated here, so the fields always point at the boxes shown in the
        // current panel.
        setupCheckboxes();

        panel.add(variableColorCheckBox);

        panel.add(navigationCheckBox);

        panel.add(labelCheckBox);

        panel.setBorder(BorderFactory.createTitledBorder(ui.getTextLookup().getText("image-association.scale-merge-interaction.what-to-merge")));

        return panel;
        }


    private JPanel getDisplayCheckbox()
        {
        JPanel associationCheckBoxPanel = new JPanel();
        associationCheckBoxPanel.setLayout(new BoxLayout(associationCheckBoxPanel, BoxLayout.X_AXIS));
        // Starts checked, so the first preview shows the generated output image rather than the
        // raw image to merge.
        showOutputCheckBox = new JCheckBox(ui.getTextLookup().getText("image-association.scale-merge-interaction.display-assignments"), true);

        // A ChangeListener fires on any change to the checkbox's button model, not only on
        // toggling, and each firing rebuilds the preview.
        showOutputCheckBox.addChangeListener(new ChangeListener()
            {
            public void stateChanged(ChangeEvent e)
                {
                updatePercentage();
                }        
            });
        associationCheckBoxPanel.add(showOutputCheckBox);

        associationCheckBoxPanel.add(Box.createHorizontalGlue());
        return associationCheckBoxPanel;
        }


    private JCheckBox labelCheckBox;
    private JCheckBox navigationCheckBox;
    private JCheckBox variableColorCheckBox;

    private void setupCheckboxes()
        {
        labelCheckBox = new JCheckBox(ui.getTextLookup().getText("image-association.label"), false);
        navigationCheckBox = new JCheckBox(ui.getTextLookup().getText("image-association.navigation"), false);
        // Only variable color starts checked, so getAssociationTypes first returns 1 and OK starts
        // enabled.
        variableColorCheckBox = new JCheckBox(ui.getTextLookup().getText("image-association.variable-color"), true);

        AbstractAction checkBoxAction = new AbstractAction()
            {
            public void actionPerformed(ActionEvent e)
                {
                // OK is disabled while all three boxes are unchecked, so doMerge cannot be
                // triggered with no association type selected.
                okButton.setEnabled(getAssociationTypes(null) != 0);
                }
            };

        labelCheckBox.addActionListener(checkBoxAction);
        navigationCheckBox.addActionListener(checkBoxAction);
        variableColorCheckBox.addActionListener(checkBoxAction);
        }

    private JPanel getOKCancelPanel()
        {
        JButton cancelButton = new JButton(new AbstractAction(ui.getTextLookup().getText("general.cancel"))
            {
            public void actionPerformed(ActionEvent e)
                {
                close();
                }
            });

        okButton = new JButton(new AbstractAction(ui.getTextLookup().getText("general.ok"))
            {
            public void actionPerformed(ActionEvent e)
                {
                doMerge();
                }
            });

        JPanel panel = new JPanel();
        panel.add(okButton);
        panel.add(cancelButton);
        return panel;
        }


    /**
     * outputImage is passed back to generateOutputImage on each update and replaced by setupMerge.
     * shrunkImage is flushed and rebuilt on every rescale and is the image handed to the editor.
     */
    private BufferedImage outputImage = null;
    private BufferedImage shrunkImage = null;

    private void updatePercentage()
        {
        // Needs the spinner and checkbox from setupUI and the overlord from setupMerge.
        int shrinkByPercentage = ((Integer) percentage.getValue()).intValue();


        BufferedImage sourceImage;
        // With display unchecked, the raw image to merge is scaled. Otherwise the overlord
        // regenerates the output image into outputImage, using the single-highlight color's RGB,
        // and that image is scaled instead.
        if (showOutputCheckBox.isSelected() == false)
            sourceImage = scaledMergeOverlord.getImageToMerge();
        else
            {
            outputImage = scaledMergeOverlord.getOverlord().generateOutputImage(outputImage, Painter.highlightColorSingle.getRGB());
            sourceImage = outputImage;
            }

        BufferedImage newImage = shrinkImage(sourceImage, shrinkByPercentage);
        // Created lazily here; its stopEditing callback closes the dialog the same way Cancel
        // does.
        if (imageEditor == null)
            {
            imageEditor = new ImageEditor(true, new ImageEditor.Interaction()
            {
            public void stopEditing()
                {
                close();
                }
            });
            }
        imageEditor.setImage(newImage);
        ui.repaintAllComponents();
        }

    /**
     * Scales with truncating float math: a 333 by 200 image at 50 percent gives (int) 166.5 = 166
     * by 100. The previous shrunkImage is flushed first, so only the latest scaled image is kept.
     */
    private BufferedImage shrinkImage(BufferedImage image, int shrinkByPercentage)
        {
        int width = image.getWidth();
        int height = image.getHeight();

        int newWidth = (int) (width * (shrinkByPercentage / 100f));
        int newHeight = (int) (height * (shrinkByPercentage / 100f));

        if (shrunkImage != null)
            shrunkImage.flush();
        shrunkImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) shrunkImage.getGraphics();

        g.drawImage(image, 0, 0, newWidth, newHeight, null);

        g.dispose();
        return shrunkImage;
        }


    private void doMerge()
        {
        // Merging needs the editor that holds the placed image. If another editor is current, the
        // click does nothing and the dialog stays open.
        Object o = ui.getCurrentEditor();
        if (!(o instanceof ImageEditor))
            return;
        
        ImageEditor i = (ImageEditor) o;
        // The editor's current location, moved by the arrow buttons, goes to
        // applyScaledAssociations as x and y, together with the spinner's percentage.
        Point location = i.getLocation();
        final int shrinkByPercentage = ((Integer) percentage.getValue()).intValue();
        // Wait cursors are started on both the main UI and this dialog, and both are ended
        // together in finished.
        final WaitCursorAssistant waitCursor = new WaitCursorAssistant(dialog.getGlassPane(), dialog);
        ui.beginWaitCursor();
        waitCursor.beginWaitCursor();
        final SwingWorker worker = new SwingWorker()
            {
            LengthyOperationProgressUpdate progress;

            public Object construct()
                {
                // progress is assigned here and read in finished, so finished relies on construct
                // having run. Prompts raised during the merge are owned by the dialog.
                progress = ui.addProgress();
                scaledMergeOverlord.applyScaledAssociations(ui.getOverlord(), shrinkByPercentage, location.x, location.y,
                        new SwingAssociationInteractionPrompt(dialog, ui.getTextLookup()), progress);
                return null;
                }

            public void finished()
                {
                // After the merge returns, the progress entry is completed, the dialog closes
                // through close, and then both wait cursors end.
                progress.operationComplete();
                close();
                ui.endWaitCursor();
                waitCursor.endWaitCursor();
                }
            };
        worker.start();
        }


    /**
     * Shared exit path: the dialog is disposed first, then the editor and overlord are cleaned up.
     */
    private void close()
        {
        dialog.dispose();
        postCloseCleanup();
        }

    /**
     * setCanStopEditing is called before the editor is removed. imageEditor is then nulled, so the
     * next updatePercentage builds a new editor, and complete is called on the overlord last.
     */
    private void postCloseCleanup()
        {
        if (imageEditor != null)
            {
            imageEditor.setCanStopEditing();
            ui.removePossibleEditor(imageEditor);
            }
        imageEditor = null;
        ui.repaintAllComponents();
        scaledMergeOverlord.complete();
        }




    /**
     * Arrow-button action; isLeft is fixed at construction and passed to moveHorizontally on every
     * click.
     */
    private class MoveHorizontallyAction extends AbstractAction
        {
        private boolean isLeft;

        public MoveHorizontallyAction(boolean isLeft)
            {
            this.isLeft = isLeft;
            }

        public void actionPerformed(ActionEvent e)
            {
            moveHorizontally(isLeft);
            }
        }

    private class MoveVerticallyAction extends AbstractAction
        {
        private boolean isUp;

        public MoveVerticallyAction(boolean isUp)
            {
            this.isUp = isUp;
            }

        public void actionPerformed(ActionEvent e)
            {
            moveVertically(isUp);
            }
        }


    /**
     * Moves the image to the left or right
     * @param isLeft if true the image is moved to the left otherwise to the right
     */
    private void moveHorizontally(boolean isLeft)
        {
        //Update the amount that the image has been moved.  This is used to adjust the translate
        //when the image is finally merged.
        Point location = imageEditor.getLocation();
        // x changes by exactly one pixel per click: for example, 40 becomes 39 for left and 41 for
        // right.
        int value = location.x;
        if (isLeft)
            value -= 1;
        else
            value += 1;
        location.setLocation(value, location.y);

        imageEditor.clearOffset();

        // setLocation is given a Graphics from the view's original buffered image. That Graphics
        // is disposed right after, since each getGraphics call creates a new one.
        Graphics g = ui.getOverlord().getOriginalBufferedImage().getGraphics();
        imageEditor.setLocation(location, g);
        g.dispose();
        ui.repaintAllComponents();
        }

    private void moveVertically(boolean isUp)
        {
        Point location = imageEditor.getLocation();
        int value = location.y;
        // Screen y grows downward, so up subtracts one: for example, 20 becomes 19.
        if (isUp)
            value -= 1;
        else
            value += 1;
        location.setLocation(location.x, value);

        imageEditor.clearOffset();

        Graphics g = ui.getOverlord().getOriginalBufferedImage().getGraphics();
        imageEditor.setLocation(location, g);
        g.dispose();
        ui.repaintAllComponents();
        }

    public void informUserOfInvalidView(String message)
        {
        // The message argument is not read; the pane always shows this fixed text.
        MultilineLabel label = new MultilineLabel("The selected file is not a valid view file" +
                "\n\n" +
                "Please choose another file.");
        JOptionPane.showMessageDialog(parent, label, "Choose Another File", JOptionPane.PLAIN_MESSAGE);
        }

    public void informUserOfLockedView(String message)
        {
        }

    /**
     * Only type 1 shows a pane; any other value returns without informing the user.
     */
    public void informUserOfVersionMismatch(int versionMismatchType)
        {
        //1 marks a view made by a newer version
        if (versionMismatchType == 1)
            {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new MultilineLabel("This view was created with a newer version of ViewBuilder " +
                    "and contains major features that are not supported in this release.  " +
                    "These features keep ViewBuilder from properly " +
                    "interpreting and displaying this view." +
                    "\n\n" +
                    "Please choose another file."), BorderLayout.NORTH);
            // Setting both the preferred and current size gives the option pane a 350 by 150
            // panel, with the label at its top.
            Dimension dim = new Dimension(350, 150);
            panel.setPreferredSize(dim);
            panel.setSize(dim);

            JOptionPane.showMessageDialog(parent, panel, "Choose Another File", JOptionPane.PLAIN_MESSAGE);
            }
        }

    /**
     * This method and those below it answer the interaction's yes-or-no questions with constants,
     * independent of the dialog's state.
     */
    public boolean nameViewFile()
        {
        return true;
        }

    public void entityAdded(Entity entity)
        {
        }

    public boolean readAttachmentInfo() 
        {
        return false;
        }

    public boolean allowMultipleCopiesOfViews()
        {
        return true;
        }

    public boolean isForInternalUse()
        {
        return true;
        }

    public boolean respectPermissionsOnFileOpen()
        {
        return true;
        }

    }
