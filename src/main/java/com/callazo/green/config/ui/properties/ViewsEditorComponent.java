/*
 * Provides a Swing editor for attaching views to a node: a split pane shows the unattached views
 * on the left, with a button column and the attached views on the right. Button clicks, selection
 * changes and double-clicks are forwarded to a ViewFieldEditor. That editor calls back through the
 * Interaction methods to refill the lists, switch the attached-list renderer or ask about other
 * equipment. The constructor only builds widgets, and initialize must be called before any user
 * interaction, because every handler reads the viewFieldEditor field that initialize sets.
 */
package com.callazo.green.config.ui.properties;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.services.graphics.EquipmentViewInfo;
import com.callazo.green.config.foundation.services.graphics.ViewFieldEditor;
import com.callazo.green.config.foundation.services.graphics.ViewNameField;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.EquipmentViewUsagesDialog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows editing of a list of views associated with an equipment. This is
 * mediated by the ViewFieldEditor interface.
 */
public class ViewsEditorComponent implements ViewFieldEditor.Interaction {
    /**
     * Created with no layout manager; setupUI replaces it with a BorderLayout before any child is
     * added.
     */
    private JPanel mainPanel = new JPanel(null);

    /**
     * Shows the editor's unattached views in the order returned, so a selected index here is the
     * index that attach receives.
     */
    private JList availableViewsList;
    private DefaultListModel availableViewsModel;

    /**
     * Elements here are cast to EditableViewInfo by the renderers and by editViewProperties, so
     * this model must only hold that type.
     */
    private JList attachedViewsList;
    private DefaultListModel attachedViewsModel;

    /**
     * Null until initialize runs.
     */
    private ViewFieldEditor viewFieldEditor;

    private BuilderButton attachButton;
    private BuilderButton detachButton;
    private BuilderButton editViewPropertiesButton;
    private BuilderButton addPhantomViewButton;
    private BuilderButton refreshViewsButton;

    private ViewInfoRenderer availableViewInfoRenderer = new ViewInfoRenderer();
    private EditableViewInfoRenderer editableViewInfoRenderer = new EditableViewInfoRenderer();
    /**
     * Stays null until configureListForDownloadableViews finds marked views; a new instance is
     * built on each such call, which is why setFont checks for null.
     */
    private DownloadStatusViewInfoRenderer downloadStatusRenderer;


    private LanguageInfo languageInfo;
    private JLabel availableViewsHeaderLabel;
    private JLabel attachedViewsLabel;
    private TitledBorder titledBorder;
    /**
     * Must exist before createAttachedViewsComponent runs, because that method adds it to the
     * attached panel's south edge.
     */
    private Component downloadLegend;

    public static Icon markedForDownloadImage = ConfigIconContainer.getIcon("VIEW_DOWNLOAD", false);
    /**
     * A fresh ABGR image is fully transparent and has the marker's size, so unmarked rows keep the
     * same indent as marked ones.
     */
    public static Icon spacerImage = new ImageIcon(
            new BufferedImage(markedForDownloadImage.getIconWidth(), markedForDownloadImage.getIconHeight(),
                    BufferedImage.TYPE_4BYTE_ABGR));

    public ViewsEditorComponent(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        setupUI();
    }

    public JComponent getEditorComponent() {
        return mainPanel;
    }

    /**
     * Registers this object as the editor's callback, picks the attached-list renderer and fills
     * both lists. Only then are the buttons enabled, since canAttach depends on the freshly filled
     * selection state.
     */
    public void initialize(ViewFieldEditor viewFieldEditor) {
        this.viewFieldEditor = viewFieldEditor;
        viewFieldEditor.setInteraction(this);
        configureListForDownloadableViews();
        viewInfoHasChanged();
        enableButtonsAppropriately();
    }

    private void setupUI() {
        titledBorder = BorderFactory.createTitledBorder("Views");
        mainPanel.setBorder(titledBorder);
        mainPanel.setLayout(new BorderLayout());

        final JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainPanel.add(splitter, BorderLayout.CENTER);

        // Built before the right-hand component on the next lines, which embeds it.
        downloadLegend = createLegendComponent();

        splitter.setLeftComponent(createAvailableViewsComponent());
        splitter.setRightComponent(createAttachedViewsComponent());
        // A weight of 0.5 gives each side half of any extra width when the pane is resized.
        splitter.setResizeWeight(0.5);

        // This hierarchy listener is going to try to reset the divider location to fifty percent,
        // once the component's showing state changes.
        // It gives up after one try.
        splitter.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Tests only the SHOWING_CHANGED bit of the flag mask. A proportional divider
                // location needs the pane to have a real size, which it has only once shown. The
                // listener removes itself first so later show/hide changes do not move a divider
                // the user has dragged.
                if (HierarchyEvent.SHOWING_CHANGED == (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)) {
                    splitter.removeHierarchyListener(this);
                    splitter.setDividerLocation(0.5);
                }
            }
        });
    }

    /**
     * Stacks the five icon buttons vertically, with glue above and below to centre them. The
     * struts between them group attach/detach, add, edit and refresh.
     */
    private Component getButtonPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        attachButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png")) {
            public void actionPerformed(ActionEvent e) {
                attachSelectedViews();
            }
        });
        attachButton.setToolTipText("Attach the views that are selected on the left, to this node.");

        detachButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png")) {
            public void actionPerformed(ActionEvent e) {
                detachSelectedViews();
            }
        });
        detachButton.setToolTipText("Detach the views that are selected on the right, from this node.");

        addPhantomViewButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("add.png")) {
            public void actionPerformed(ActionEvent e) {
                addPhantomView();
            }
        });
        addPhantomViewButton.setToolTipText("Specify a view to attach by name.");

        refreshViewsButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("refresh.png")) {
            public void actionPerformed(ActionEvent e) {
                refreshViews();
            }
        });
        refreshViewsButton.setToolTipText("Refresh the list of available views.");

        editViewPropertiesButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("edit.png")) {
            public void actionPerformed(ActionEvent e) {
                editViewProperties();
            }
        });
        editViewPropertiesButton.setToolTipText("Edit the selected attached view's properties.");

        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        panel.add(Box.createVerticalGlue());
        panel.add(attachButton);
        panel.add(PropertiesUtility.createShrinkingVerticalStrut(10));
        panel.add(detachButton);

        panel.add(PropertiesUtility.createShrinkingVerticalStrut(20));
        panel.add(addPhantomViewButton);

        panel.add(PropertiesUtility.createShrinkingVerticalStrut(20));
        panel.add(editViewPropertiesButton);

        panel.add(PropertiesUtility.createShrinkingVerticalStrut(30));
        panel.add(refreshViewsButton);

        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Passes positions in the available model to the editor. The renderer is re-chosen afterwards
     * because newly attached views may be marked for download. The lists themselves are refilled
     * only through viewInfoHasChanged.
     */
    private void attachSelectedViews() {
        viewFieldEditor.attach(availableViewsList.getSelectedIndices());
        configureListForDownloadableViews();
    }

    private void detachSelectedViews() {
        viewFieldEditor.detach(attachedViewsList.getSelectedIndices());
        configureListForDownloadableViews();
    }

    /**
     * The editor drives the dialog through this callback, so it decides what to do with the
     * entered name.
     */
    private void addPhantomView() {
        SwingAddPhantomViewInteraction swingAddPhantomViewInteraction = new SwingAddPhantomViewInteraction();
        viewFieldEditor.addPhantomView(swingAddPhantomViewInteraction);
    }

    private class SwingAddPhantomViewInteraction implements ViewFieldEditor.AddPhantomViewInteraction {
        /**
         * Binds the editor's name field to a text widget and shows it in a modal OK/Cancel dialog.
         * It returns true only for OK; Cancel or closing the window returns false.
         */
        public boolean edit(ViewNameField viewNameField) {
            final TextSwingEditorField textSwingEditorField = new TextSwingEditorField("View Name:");
            textSwingEditorField.setTextEditorField(viewNameField);

            Component parent = SwingUtilities.getWindowAncestor(mainPanel);
            // Queued before the modal dialog blocks. The dialog keeps dispatching events, so the
            // focus request runs once the field is on screen.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    textSwingEditorField.requestFocus();
                }
            });
            
            int result = JOptionPane.showOptionDialog(parent, textSwingEditorField.getComponent(),
                    "New View", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

            return result == JOptionPane.OK_OPTION;
        }
    }

    private void editViewProperties() {
        // Returns the first selected element, or null when nothing is selected.
        ViewFieldEditor.EditableViewInfo selectedViewInfo = (ViewFieldEditor.EditableViewInfo) attachedViewsList.getSelectedValue();
        viewFieldEditor.editViewProperties(selectedViewInfo, new ViewFieldEditor.EditViewPropertiesInteraction() {

            // Refreshes the renderer after the dialog closes whether or not settings are saved,
            // since the download marking may have changed. The dialog's result is returned to the
            // editor.
            public boolean editViewProperties(ViewFieldEditor.ViewPropertiesEditor viewPropertiesEditor) {
                Window window = SwingUtilities.getWindowAncestor(mainPanel);
                ViewPropertiesDialog viewPropertiesDialog = new ViewPropertiesDialog(window, languageInfo);
                boolean saveSettings = viewPropertiesDialog.show(viewPropertiesEditor);

                configureListForDownloadableViews();
                return saveSettings;
            }

            public void refreshUi() {
                configureListForDownloadableViews();
            }
        });
    }

    private void refreshViews() {
        viewFieldEditor.refreshViews();
        // Revalidates so the lists relayout against whatever contents the editor's refresh
        // produced.
        availableViewsList.revalidate();
        attachedViewsList.revalidate();
    }

    private Component createAvailableViewsComponent() {
        JPanel panel = new JPanel(new BorderLayout());

        availableViewsModel = new DefaultListModel();
        availableViewsList = new JList(availableViewsModel);

        availableViewsHeaderLabel = new JLabel("Available Views");
        availableViewsHeaderLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.add(availableViewsHeaderLabel, BorderLayout.NORTH);
        panel.add(new JScrollPane(availableViewsList), BorderLayout.CENTER);

        availableViewsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a selection is still being dragged, so button
                // states are computed once per final selection.
                if (!e.getValueIsAdjusting()) {
                    enableButtonsAppropriately();
                }
            }
        });
        availableViewsList.setCellRenderer(availableViewInfoRenderer);
        return panel;
    }

    /**
     * Renders a ValidatedViewInfo by letting the default renderer display its inner view info.
     * Backslashes become forward slashes, so "a\b" shows as "a/b". Default views are bold. A row
     * with an error gets its level's colour and the error message as tooltip; otherwise the normal
     * or selection colour and no tooltip are used.
     */
    private class ViewInfoRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ViewFieldEditor.ValidatedViewInfo viewInfo = getValidatedViewInfo(value);
            // The default renderer resets the font from the list on each call, so the bold set
            // below applies only to default rows and does not carry over to later rows.
            Component listCellRendererComponent = super.getListCellRendererComponent(list, viewInfo.getViewInfo(), index, isSelected, cellHasFocus);
            if (viewInfo.getViewInfo().isDefault()) {
                makeFontBold(listCellRendererComponent);
            }
            String viewInfoString = getText();
            viewInfoString = viewInfoString.replace("\\", "/");
            setText(viewInfoString);

            EditorFieldError error = viewInfo.getError();
            if (error == null) {
                Color foreground = list.getForeground();
                if (isSelected) {
                    foreground = list.getSelectionForeground();
                }
                setForeground(foreground);
                setToolTipText(null);
            } else {
                setForeground(error.getErrorLevel().getColorOverLightBackground());
                setToolTipText(error.getMessage());
            }

            return this;
        }

        private void makeFontBold(Component listCellRendererComponent) {
            Font font = listCellRendererComponent.getFont();
            listCellRendererComponent.setFont(font.deriveFont(Font.BOLD));
        }

        /**
         * Hook that lets subclasses unwrap other element types before rendering.
         */
        protected ViewFieldEditor.ValidatedViewInfo getValidatedViewInfo(Object value) {
            return (ViewFieldEditor.ValidatedViewInfo) value;
        }
    }

    /**
     * Used for the attached list, whose elements wrap a ValidatedViewInfo.
     */
    private class EditableViewInfoRenderer extends ViewInfoRenderer {
        @Override
        protected ViewFieldEditor.ValidatedViewInfo getValidatedViewInfo(Object value) {
            return ((ViewFieldEditor.EditableViewInfo) value).getValidatedViewInfo();
        }
    }

    /**
     * Places a marker-or-spacer icon to the left of a plain ViewInfoRenderer inside one
     * transparent horizontal panel. The same panel is reused for every row.
     */
    private class DownloadStatusViewInfoRenderer implements ListCellRenderer {

        private JLabel imageLabel;
        private ViewInfoRenderer viewInfoRenderer;
        private JPanel panel = new JPanel();

        private DownloadStatusViewInfoRenderer() {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setOpaque(false);
            imageLabel = new JLabel();
            imageLabel.setOpaque(false);
            viewInfoRenderer = new ViewInfoRenderer();

            panel.add(Box.createHorizontalStrut(1));
            panel.add(imageLabel);
            panel.add(viewInfoRenderer);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ViewFieldEditor.EditableViewInfo viewInfo = (ViewFieldEditor.EditableViewInfo) value;
            // The inner renderer is handed the unwrapped ValidatedViewInfo because it is a base
            // ViewInfoRenderer, not the editable one.
            viewInfoRenderer.getListCellRendererComponent(list, viewInfo.getValidatedViewInfo(), index, isSelected, cellHasFocus);
            if (viewInfo.isMarkedForDownload()) {
                imageLabel.setIcon(markedForDownloadImage);
            } else {
                imageLabel.setIcon(spacerImage);
            }
            return panel;
        }

        public void setFont(Font font) {
            imageLabel.setFont(font);
            viewInfoRenderer.setFont(font);
        }

        /**
         * Compares x, in the row panel's coordinates, against the icon label's bounds, inclusive
         * at both ends. For example, a label at x=1 and 16 wide matches 1 through 17.
         */
        public boolean isOnImage(int x) {
            return (x >= imageLabel.getBounds().x) && x <= imageLabel.getBounds().getMaxX();
        }
    }

    /**
     * Puts the button column between the split divider and the attached list, so the right half
     * holds both.
     */
    private Component createAttachedViewsComponent() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        JPanel panel = new JPanel(new BorderLayout());

        attachedViewsModel = new DefaultListModel();
        attachedViewsList = new JList(attachedViewsModel);

        attachedViewsLabel = new JLabel("Attached Views");
        attachedViewsLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.add(attachedViewsLabel, BorderLayout.NORTH);
        panel.add(new JScrollPane(attachedViewsList), BorderLayout.CENTER);
        panel.add(downloadLegend, BorderLayout.SOUTH);

        attachedViewsList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    enableButtonsAppropriately();
                }
            }
        });
        attachedViewsList.setCellRenderer(editableViewInfoRenderer);

        attachedViewsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the property editor just as the edit button does, whatever
                // the button's enabled state.
                if (e.getClickCount() == 2) {
                    editViewProperties();
                }
            }
        });
        topPanel.add(getButtonPanel(languageInfo));
        topPanel.add(panel);
        return topPanel;
    }

    /**
     * Edit is allowed only when exactly one attached row is selected. For example, a selection of
     * {2} gives min=max=2 and enables edit; {2,5} or no selection (-1) does not. The edit state is
     * set before the editor's enabled check, so it applies even when the editor is disabled. The
     * other buttons depend on the editor being enabled.
     */
    private void enableButtonsAppropriately() {
        int minimumSelectionIndex = attachedViewsList.getSelectionModel().getMinSelectionIndex();
        int maximumSelectionIndex = attachedViewsList.getSelectionModel().getMaxSelectionIndex();
        boolean canEdit = minimumSelectionIndex != -1 && minimumSelectionIndex == maximumSelectionIndex;
        editViewPropertiesButton.setEnabled(canEdit);

        if (viewFieldEditor.isEnabled()) {
            int[] availableSelection = availableViewsList.getSelectedIndices();
            boolean canAttach = viewFieldEditor.canAttach(availableSelection);

            attachButton.setEnabled(canAttach);
            detachButton.setEnabled(minimumSelectionIndex != -1);
            addPhantomViewButton.setEnabled(true);
            refreshViewsButton.setEnabled(true);
        } else {
            attachButton.setEnabled(false);
            detachButton.setEnabled(false);
            addPhantomViewButton.setEnabled(false);
            refreshViewsButton.setEnabled(false);
        }
    }

    /**
     * Records the selected positions, refills the model in the given order and reselects by
     * position, not by element. After a removal, the selection therefore lands on whatever now
     * occupies those indices. JList skips indices that are past the new end.
     */
    private void populateListView(JList list, DefaultListModel model, List<ViewFieldEditor.ViewInfoContainer> listContents) {
        int[] previouslySelectedIndices = list.getSelectedIndices();
        model.clear();
        for (Iterator<ViewFieldEditor.ViewInfoContainer> iterator = listContents.iterator(); iterator.hasNext();) {
            ViewFieldEditor.ViewInfoContainer viewInfo = iterator.next();
            model.addElement(viewInfo);
        }

        if (previouslySelectedIndices != null && previouslySelectedIndices.length > 0) {
            list.setSelectedIndices(previouslySelectedIndices);
        }
    }

    /**
     * Refills both lists from the editor; the raw List casts let the editor's typed lists fill the
     * container-typed parameter.
     */
    public void viewInfoHasChanged() {
        populateListView(availableViewsList, availableViewsModel, (List) viewFieldEditor.getUnattachedViews());
        populateListView(attachedViewsList, attachedViewsModel, (List) viewFieldEditor.getAttachedViews());
    }

    /**
     * Uses the icon-column renderer and shows the legend only when the editor supports download
     * marking and at least one attached view is marked. Otherwise the plain editable renderer is
     * used and the legend is hidden.
     */
    public void configureListForDownloadableViews() {
        if (viewFieldEditor.supportsMarkingForDownload() && viewFieldEditor.areAttachedViewMarkedForDownloadPresent()) {
            downloadStatusRenderer = new DownloadStatusViewInfoRenderer();
            attachedViewsList.setCellRenderer(downloadStatusRenderer);
            downloadLegend.setVisible(true);
        } else {
            attachedViewsList.setCellRenderer(editableViewInfoRenderer);
            downloadLegend.setVisible(false);
        }
    }

    /**
     * Shows a modal usages dialog owned by this panel's window and returns the dialog's answer to
     * the editor.
     */
    public boolean synchronizeWithOtherEquipment(CoreNode originallyEditedEquipment, String definition, java.util.List<EquipmentViewInfo> usages) {
        Window parent = SwingUtilities.getWindowAncestor(mainPanel);
        EquipmentViewUsagesDialog dialog = new EquipmentViewUsagesDialog(parent);
        return dialog.show(originallyEditedEquipment, definition, usages);
    }

    /**
     * Applies the font to the labels, lists, border title and each existing renderer. A download
     * renderer is included only if one has been built; repaint makes the rows redraw with the new
     * font.
     */
    public void setFont(Font font) {
        availableViewInfoRenderer.setFont(font);
        editableViewInfoRenderer.setFont(font);
        availableViewsList.setFont(font);
        attachedViewsList.setFont(font);
        availableViewsHeaderLabel.setFont(font);
        attachedViewsLabel.setFont(font);
        titledBorder.setTitleFont(font);
        if (downloadStatusRenderer != null) {
            downloadStatusRenderer.setFont(font);
        }
        availableViewsList.repaint();
        attachedViewsList.repaint();
    }

    /**
     * Static so it can be built without an instance; it shows the same marker icon used in
     * attached-list rows, followed by glue that keeps the label left-aligned.
     */
    public static Component createLegendComponent() {
        JPanel downloadLegendPanel = new JPanel();
        downloadLegendPanel.setLayout(new BoxLayout(downloadLegendPanel, BoxLayout.X_AXIS));
        JLabel downloadLegendLabel = new JLabel("View is included in download");
        downloadLegendLabel.setIcon(markedForDownloadImage);
        downloadLegendPanel.add(downloadLegendLabel);
        downloadLegendPanel.add(Box.createHorizontalGlue());
        downloadLegendPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        return downloadLegendPanel;
    }
}
