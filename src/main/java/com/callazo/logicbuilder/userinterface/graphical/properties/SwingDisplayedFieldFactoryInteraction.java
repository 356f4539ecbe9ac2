/*
 * Turns a tree of editor definition pieces into nested Swing components. The caller invokes one
 * create method per piece and passes in the components already built for that piece's children.
 * Each method returns a panel, label, spacer, scroll pane or field component, which is then nested
 * into its parent. When a selection listener was supplied, most created components are also
 * wrapped in an EditorDefinitionUIComponent, switched into definition mode with that listener, and
 * recorded in a shared list; displayed-field and radio-button components are recorded with or
 * without a listener. reset later calls finished on every recorded component and empties the main
 * panel. Client properties on returned panels carry row header labels and tab pieces from child
 * calls to parent calls, so children must be built before their parent.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.toolscommon.utility.swing.VisibilityHierarchyAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.GroupedDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImageFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImagePanelEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableCellEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.ImagePanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RadioButtonEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.BlankPanelEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.CheckBoxSpacerEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.ColumnEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.RowEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.StaticTextEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TabContentsEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TableCellEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TableEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.TitledBorderEditorDefinitionUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.wrappers.VerticalSpacerEditorDefinitionUIComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The selection listener fixes the mode for the whole instance: null gives a plain editor, and
 * non-null makes every build also register a definition wrapper per piece; it is set only at
 * construction.
 */
public class SwingDisplayedFieldFactoryInteraction implements DisplayedFieldEditorPanel.Interaction, InternationalizationObserver {
    /**
     * Built once in initialize from the choices filter, HTML viewer and correction interaction;
     * createDisplayedFieldComponent asks it for the concrete component of each displayed field.
     */
    private SwingDisplayedFieldUIComponentFactory swingDisplayedFieldUIComponentFactory;
    /**
     * Read at every create call for text, fonts and images; languageInfoChanged swaps it.
     */
    private LanguageInfo applicationLanguageInfo;

    /**
     * Null when built through the first constructor; the create methods test it to decide whether
     * to add a definition wrapper.
     */
    private SelectionListener selectionListener;
    /**
     * Every component recorded by associateEditorDefinitionPieceWithUIComponent, in creation
     * order; reset finishes and drops them all.
     */
    private List<EditorDefinitionUIComponent> displayedFieldUIComponents = new ArrayList<EditorDefinitionUIComponent>();

    /**
     * Starts as an empty panel and is replaced, not refilled, by setRootUIObjects.
     */
    private JPanel mainComponent = new JPanel();
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private ExternalPopupAssistant externalPopupAssistant;

    /**
     * Right-hand gap in pixels between a row's header label and its first child.
     */
    private static final int COLUMN_BORDER_WIDTH = 5;
    /**
     * Key under which createRow stores its header label on the row panel;
     * populateVerticalLayoutPanel reads it back from each child to align the headers.
     */
    public static final String ROW_HEADER_CLIENT_PROPERTY = "row-header-client-property";
    /**
     * Key under which createSingleTabbedPane stores its TabContentsPiece, so that
     * createTabbedPaneSet can recover each tab's title and scroll setting.
     */
    private static final String ORIGINAL_PIECE_CLIENT_PROPERTY = "original-piece-client-property";

    /**
     * Passes no selection listener and no correction interaction, so pieces built by this instance
     * get no definition-mode wrappers.
     */
    public SwingDisplayedFieldFactoryInteraction(LanguageInfo applicationLanguageInfo, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
        // Also kept in a field because createRadioButton hands the viewer to each radio button
        // component; initialize only gives it to the component factory.
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        initialize(applicationLanguageInfo, null, choicesFilterLord, frameParentHTMLViewer, null, externalPopupAssistant);
    }

    /**
     * A non-null selection listener here turns on definition mode for every piece built
     * afterwards, and the correction interaction is handed on to the component factory.
     */
    public SwingDisplayedFieldFactoryInteraction(LanguageInfo applicationLanguageInfo, SelectionListener selectionListener, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction correctionInteraction, ExternalPopupAssistant externalPopupAssistant) {
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        initialize(applicationLanguageInfo, selectionListener, choicesFilterLord, frameParentHTMLViewer, correctionInteraction, externalPopupAssistant);
    }

    private void initialize(LanguageInfo applicationLanguageInfo, SelectionListener selectionListener, ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer, UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction correctionInteraction, ExternalPopupAssistant externalPopupAssistant) {

        this.applicationLanguageInfo = applicationLanguageInfo;
        this.selectionListener = selectionListener;
        this.externalPopupAssistant = externalPopupAssistant;
        swingDisplayedFieldUIComponentFactory = new SwingDisplayedFieldUIComponentFactory(choicesFilterLord, frameParentHTMLViewer, correctionInteraction);
    }

    /**
     * Each recorded component is told it is finished and is removed through the iterator in the
     * same pass, so the list ends empty and the next build starts a fresh record.
     */
    public void reset() {
        Iterator<EditorDefinitionUIComponent> iterator = displayedFieldUIComponents.iterator();
        while (iterator.hasNext()) {
            EditorDefinitionUIComponent editorDefinitionUIComponent = iterator.next();
            editorDefinitionUIComponent.finished();
            iterator.remove();
        }

        // Clearing the panel and then validating its parent, when it is attached, lets the
        // surrounding layout adjust to the now empty panel; an unattached panel is only
        // invalidated.
        mainComponent.removeAll();
        mainComponent.invalidate();
        if (mainComponent.getParent() != null) {
            mainComponent.getParent().validate();
        }
    }

    public JComponent getMainComponent() {
        return mainComponent;
    }

    /**
     * Called only where selectionListener is non-null; it switches the wrapper into definition
     * mode before recording it for reset.
     */
    private void initializeEditorDefinitionUIComponent(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent editorDefinitionUIComponent) {
        editorDefinitionUIComponent.setDefinitionMode(selectionListener);
        associateEditorDefinitionPieceWithUIComponent(editorDefinitionPiece, editorDefinitionUIComponent);
    }

    /**
     * Stores the uiComponent so it can be finished when this interaction is reset.
     *
     * @param editorDefinitionPiece
     * @param uiComponent
     */
    protected void associateEditorDefinitionPieceWithUIComponent(EditorDefinitionPiece editorDefinitionPiece, EditorDefinitionUIComponent uiComponent) {

        displayedFieldUIComponents.add(uiComponent);

    }

    /**
     * Builds a new BorderLayout panel instead of filling the old one, so a reference obtained from
     * an earlier getMainComponent call keeps its previous content. Callers must fetch the panel
     * again afterwards. Every element must be an AWT Component, or the cast fails.
     */
    public void setRootUIObjects(List uiObjects) {
        mainComponent = new JPanel(new BorderLayout());

        Iterator iterator = uiObjects.iterator();
        while (iterator.hasNext()) {
            Component component = (Component) iterator.next();
            mainComponent.add(component);
        }
        mainComponent.invalidate();
    }

    /**
     * The factory picks the concrete component for the field. The field is then set on it, and
     * definition mode is added only when a listener exists. It is recorded in both modes so that
     * reset can finish it.
     */
    public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier valueSetIdentifier) {
        DisplayedFieldUIComponent displayedFieldUIComponent = swingDisplayedFieldUIComponentFactory.create(applicationLanguageInfo, displayedField, externalPopupAssistant);
        displayedFieldUIComponent.setDisplayedField(displayedField);
        if (selectionListener != null) {
            displayedFieldUIComponent.setDefinitionMode(selectionListener);
        }
        associateEditorDefinitionPieceWithUIComponent(displayedFieldPiece, displayedFieldUIComponent);
        return displayedFieldUIComponent;
    }


    /**
     * Creates a panel with a horizontal box layout.  The display name of the RowPiece is used for the label for the row.
     *
     * @param rowPiece       The RowPiece that generate the panel.
     * @param childObjects The list of components that are inside the panel.
     */
    public Object createRow(RowPiece rowPiece, List childObjects) {
        String displayNameKey = rowPiece.getDisplayNameKey();
        JPanel rowPanel = new JPanel();

        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        JLabel label = null;
        // A null, empty or all-whitespace key gives a row with no header: the label stays null,
        // nothing is stored for alignment, and the definition wrapper receives a null label.
        if (displayNameKey != null && !"".equals(displayNameKey.trim())) {
            label = new JLabel(applicationLanguageInfo.getText(displayNameKey));
            label.setFont(applicationLanguageInfo.getFont());
            label.setHorizontalAlignment(SwingConstants.LEFT);
            // Two pixels on the left and COLUMN_BORDER_WIDTH (5) on the right separate the header
            // from the row's children.
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, COLUMN_BORDER_WIDTH));
            rowPanel.add(label);
            // Storing the label lets the enclosing vertical panel find it and widen it to match
            // the other rows' headers.
            rowPanel.putClientProperty(ROW_HEADER_CLIENT_PROPERTY, label);
        }

        rowPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        Iterator iterator = childObjects.iterator();
        while (iterator.hasNext()) {
            Component component = (Component) iterator.next();
            rowPanel.add(component);
        }
        // Trailing glue takes the extra width, so the header and children stay packed to the left;
        // a row with no children gets no glue.
        if (!childObjects.isEmpty()) {
            rowPanel.add(Box.createHorizontalGlue());
        }

        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(rowPiece, new RowEditorDefinitionUIComponent(rowPiece, rowPanel, label));
        }
        return rowPanel;
    }

    /**
     * This returns a JComponent.
     *
     * @param childUIObjects The list of JComponents.  This can be a tabbedPane since tabs can be nested.
     */
    public Object createTabbedPaneSet(List childUIObjects, List<EditorDefinitionPiece> childTabEditorPieces) {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setFont(applicationLanguageInfo.getFont()); //for tabs

        // Each child must be a JComponent made by createSingleTabbedPane, because its title and
        // scroll setting come from the TabContentsPiece stored on it under
        // ORIGINAL_PIECE_CLIENT_PROPERTY. A panel without that property yields a null piece, and
        // the getDisplayNameKey call then throws.
        Iterator iterator = childUIObjects.iterator();
        while (iterator.hasNext()) {
            JComponent tabPanel = (JComponent) iterator.next();
            TabContentsPiece tabContentsPiece = (TabContentsPiece) tabPanel.getClientProperty(ORIGINAL_PIECE_CLIENT_PROPERTY);
            String displayName = null;
            // Any failure looking up the title propagates unchanged and stops building the whole
            // tab set.
            try {
                displayName = applicationLanguageInfo.getText(tabContentsPiece.getDisplayNameKey());
            } catch (RuntimeException e) {
                throw e;
            }

            // Holds whichever component was really added to the tabbed pane, the panel itself or
            // its scroll pane, and that one is given to the definition wrapper.
            JComponent actualTabComonent = null;
            if (tabContentsPiece.hideScrollPane()) {
                tabbedPane.add(tabPanel, displayName);
                actualTabComonent = tabPanel;
            } else {
                JScrollPane scrollPane = new JScrollPane(tabPanel);
                tabbedPane.add(scrollPane, displayName);
                actualTabComonent = scrollPane;
            }

            if (selectionListener != null) {
                initializeEditorDefinitionUIComponent(tabContentsPiece, new TabContentsEditorDefinitionUIComponent(tabContentsPiece, actualTabComonent, tabbedPane));
            }
        }
        return tabbedPane;
    }


    /**
     * This creates a JPanel with a box layout
     *
     * @param tabContentsPiece The object that will be used to generate the piece.
     */
    public Object createSingleTabbedPane(TabContentsPiece tabContentsPiece, List tabUIChildObjects) {
        // The panel is not inserted anywhere here and gets no definition wrapper. It only carries
        // its piece, so that createTabbedPaneSet, called later with it as a child, can title the
        // tab and register the tab's wrapper.
        JPanel tabPanel = createVerticalLayoutPanel(tabUIChildObjects);
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.putClientProperty(ORIGINAL_PIECE_CLIENT_PROPERTY, tabContentsPiece);
        return tabPanel;
    }

    public JPanel createVerticalLayoutPanel(List childUIObjects) {
        return populateVerticalLayoutPanel(new JPanel(), childUIObjects);
    }

    /**
     * Shared by tabs, titled borders, blank panels, columns and radio-button children. It stacks
     * the children top to bottom and sets a 10-pixel empty border, replacing any border the panel
     * had, so callers wanting another border set it afterwards. Only direct children carrying
     * ROW_HEADER_CLIENT_PROPERTY take part in header alignment; rows nested deeper are aligned
     * within their own panel.
     */
    public JPanel populateVerticalLayoutPanel(JPanel panel, List childUIObjects) {

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        int widestHeaderWidth = 0;
        List<Component> rowHeaders = new ArrayList<Component>();
        Iterator iterator = childUIObjects.iterator();

        while (iterator.hasNext()) {
            JComponent component = (JComponent) iterator.next();

            panel.add(component);
            JComponent rowHeaderLabel = (JComponent) component.getClientProperty(ROW_HEADER_CLIENT_PROPERTY);
            if (rowHeaderLabel != null) {
                widestHeaderWidth = Math.max(rowHeaderLabel.getPreferredSize().width, widestHeaderWidth);
                rowHeaders.add(rowHeaderLabel);
            }
        }

        // align the row headers to the widest one
        if (widestHeaderWidth > 0 && rowHeaders.size() > 1) {
            // With headers of preferred widths 60 and 85, both are fixed at 85, so the children of
            // each row start at the same x position; a lone header is left untouched.
            setWidth(widestHeaderWidth, rowHeaders);
        }

        return panel;
    }

    /**
     * Returns the greatest preferred width among the components, or 0 for an empty list.
     */
    public int getLargestWidth(List<JComponent> components) {
        int widestComponent = 0;
        for (JComponent component : components) {
            int width = component.getPreferredSize().width;
            widestComponent = Math.max(width, widestComponent);
        }
        return widestComponent;
    }

    /**
     * Setting preferred, minimum and maximum to the same size stops BoxLayout from stretching or
     * squeezing the header. Each component keeps its own preferred height, so only the width
     * changes.
     */
    private void setWidth(int width, List components) {
        for (Object componentObject : components) {
            JComponent component = (JComponent) componentObject;
            Dimension preferredSize = component.getPreferredSize();
            Dimension rowHeaderSize = new Dimension(width, preferredSize.height);

            component.setPreferredSize(rowHeaderSize);
            component.setMaximumSize(rowHeaderSize);
            component.setMinimumSize(rowHeaderSize);
        }

    }

    /**
     * Creates a titled border that surrounds a panel with a vertical layout that contains all the content.
     *
     * @param childObjects The list of components that are added to the panel.
     */
    public Object createTitledBorder(TitledBorderEditorPiece titledBorderEditorPiece, List childObjects) {
        // The 10-pixel empty border set by createVerticalLayoutPanel is replaced below by an
        // etched titled border wrapped around an inner empty border with 0 at the top and 10
        // pixels on the other sides.
        JPanel panel = createVerticalLayoutPanel(childObjects);
        String title = applicationLanguageInfo.getText(titledBorderEditorPiece.getDisplayNameKey());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, applicationLanguageInfo.getFont()),
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(titledBorderEditorPiece, new TitledBorderEditorDefinitionUIComponent(titledBorderEditorPiece, panel, applicationLanguageInfo));
        }
        return panel;
    }

    public Object createImagePanel(DisplayedFieldEditor displayedFieldEditor, ImagePanelEditorPiece imagePanelEditorPiece, ValueSetIdentifier valueSetIdentifier, DisplayedFieldFactory.Interaction interaction, List<DisplayedField> allDisplayedFields, LockedFromUser lockedFromUser, DesignTimeEnabled designTimeEnabled) {

        // The display name key serves as the image key. A missing image throws a RuntimeException
        // naming that key, which stops the editor build instead of showing an empty panel.
        final ImageIcon imageIcon = applicationLanguageInfo.getImageIcon(imagePanelEditorPiece.getDisplayNameKey());

        if (imageIcon == null) {
            throw new RuntimeException("No image found for key: " + imagePanelEditorPiece.getDisplayNameKey());
        }
        JPanel panel = new JPanel();

        final LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);

        // Opaque so that the piece's background colour is actually painted around the image.
        panel.setBackground(imagePanelEditorPiece.getBackgroundColor());
        panel.setOpaque(true);

        ImagePanel imagePanel = new ImagePanel(imageIcon);
        // child fields are placed at absolute offsets on the image
        imagePanel.setLayout(null);

        imagePanel.setSize();

        panel.add(Box.createHorizontalGlue());
        panel.add(imagePanel);
        panel.add(Box.createHorizontalGlue());


        // Every child of an image panel piece must be an ImageFieldPiece, or the cast fails. Each
        // child builds its own component through buildUIObject with the same editor context passed
        // in here.
        final List<EditorDefinitionPiece> childPieces = imagePanelEditorPiece.getChildPieces();
        for (EditorDefinitionPiece editorDefinitionPiece : childPieces) {
            ImageFieldPiece piece = (ImageFieldPiece) editorDefinitionPiece;

            final JComponent imageFieldComponent = (JComponent) piece.buildUIObject(displayedFieldEditor, valueSetIdentifier, interaction, allDisplayedFields, lockedFromUser, designTimeEnabled, null);
            final ImageFieldPiece.FieldInfo fieldInfo = piece.getFieldInfo();

            // With the null layout these bounds are final. For example, a field with offsets 10
            // and 20 and a size of 100 by 18 occupies exactly that rectangle measured from the
            // image's top-left corner, and nothing moves it when the panel resizes.
            imageFieldComponent.setBounds(fieldInfo.getXOffSet(), fieldInfo.getYOffSet(), fieldInfo.getWidth(), fieldInfo.getHeight());

            imageFieldComponent.setForeground(fieldInfo.getColor());

            imagePanel.add(imageFieldComponent);

            imageFieldComponent.invalidate();
        }
        // Invalidated and validated once, after all fields are added, so the image panel is laid
        // out with its complete set of children.
        imagePanel.invalidate();
        imagePanel.validate();

        // The outer panel with its background colour and glue, holding the image panel, is returned.
        return panel;
    }

    /**
     * Unlike most pieces, radio buttons are recorded in both modes, with definition mode added
     * only when a listener exists, so that reset always finishes them.
     */
    public DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece radioButtonPiece, GroupedDisplayedField displayedField, List childUIObjects, boolean isValidDisplayedField) {

        RadioButtonEditorDefinitionUIComponent radioButtonEditorDefinitionUIComponent = new RadioButtonEditorDefinitionUIComponent(radioButtonPiece, applicationLanguageInfo, frameParentHTMLViewer, isValidDisplayedField, externalPopupAssistant);
        radioButtonEditorDefinitionUIComponent.initialize();
        radioButtonEditorDefinitionUIComponent.setDisplayedField(displayedField);
        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(radioButtonPiece, radioButtonEditorDefinitionUIComponent);
        } else {
            associateEditorDefinitionPieceWithUIComponent(radioButtonPiece, radioButtonEditorDefinitionUIComponent);
        }

        // Child pieces go into the radio component's own child panel, stacked vertically and
        // indented 30 pixels from the left. With no children, that panel is left as the component
        // made it.
        if (!childUIObjects.isEmpty()) {
            final JPanel panelForChildComponents = radioButtonEditorDefinitionUIComponent.getPanelForChildComponents();
            populateVerticalLayoutPanel(panelForChildComponents, childUIObjects);
            panelForChildComponents.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
        }

        return radioButtonEditorDefinitionUIComponent;
    }


    /**
     * The definition wrapper is given the inner panel, not the scroll pane. The caller receives
     * the scroll pane unless the piece hides it.
     */
    public Object createBlankPanel(BlankPanelPiece blankPanelPiece, List childObjects) {
        JPanel blankPanel = createVerticalLayoutPanel(childObjects);
        blankPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(blankPanelPiece, new BlankPanelEditorDefinitionUIComponent(blankPanelPiece, blankPanel));
        }
        if (blankPanelPiece.hideScrollPane()) {
            return blankPanel;
        } else {
            JScrollPane scrollPane = new JScrollPane(blankPanel);
            return scrollPane;
        }
    }

    /**
     * A normal editor gets a 21-by-21 pixel empty area. In definition mode, the wrapper is built
     * with the same size of 21 and its component is returned instead.
     */
    public Object createCheckBoxSpacer(CheckBoxSpacerEditorPiece checkBoxSpacerEditorPiece) {
        if (selectionListener == null) {
            return Box.createRigidArea(new Dimension(21, 21));
        } else {
            CheckBoxSpacerEditorDefinitionUIComponent checkBoxSpacerEditorDefinitionUIComponent = new CheckBoxSpacerEditorDefinitionUIComponent(checkBoxSpacerEditorPiece, 21);
            Component box = checkBoxSpacerEditorDefinitionUIComponent.getComponent();
            initializeEditorDefinitionUIComponent(checkBoxSpacerEditorPiece, checkBoxSpacerEditorDefinitionUIComponent);
            return box;
        }
    }

    public Object createStaticText(StaticTextEditorPiece staticTextEditorPiece) {
        String text;
        // Decides whether the display name key is looked up as translated text or shown literally
        // as the label's text.
        if (staticTextEditorPiece.isResourceKey()) {
            text = applicationLanguageInfo.getText(staticTextEditorPiece.getDisplayNameKey());
        } else {
            text = staticTextEditorPiece.getDisplayNameKey();
        }
        JLabel label = new JLabel(text);
        if (staticTextEditorPiece.isBold()) {
            // Bold is derived from the application font, so size and family match the other
            // labels.
            label.setFont(applicationLanguageInfo.getFont().deriveFont(Font.BOLD));
        } else {
            label.setFont(applicationLanguageInfo.getFont());
        }

        // A null colour leaves the look-and-feel's default foreground.
        if (staticTextEditorPiece.getColor() != null) {
            label.setForeground(staticTextEditorPiece.getColor());
        }

        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(staticTextEditorPiece, new StaticTextEditorDefinitionUIComponent(staticTextEditorPiece, label));
        }
        return label;
    }

    public Object createVerticalSpacer(VerticalSpacerEditorPiece verticalSpacerEditorPiece) {

        // Half the application font size, using integer division: a 13-point font and a 12-point
        // font both give a 6-pixel strut, so spacing scales with the text.
        int height = applicationLanguageInfo.getFont().getSize() / 2;
        if (selectionListener == null) {
            return Box.createVerticalStrut(height);
        } else {
            VerticalSpacerEditorDefinitionUIComponent verticalSpacerEditorDefinitionUIComponent = new VerticalSpacerEditorDefinitionUIComponent(verticalSpacerEditorPiece, height);
            Component verticalStrut = verticalSpacerEditorDefinitionUIComponent.getComponent();
            initializeEditorDefinitionUIComponent(verticalSpacerEditorPiece, verticalSpacerEditorDefinitionUIComponent);
            return verticalStrut;
        }
    }

    /**
     * Children must be ResizableColumnPanel instances as made by createColumn. They are laid side
     * by side inside a scroll pane, which is returned; an empty list gives a scroll pane around an
     * empty panel. The set itself gets no definition wrapper.
     */
    public Object createColumnSet(ColumnSetEditorPiece columnSetEditorPiece, List childUIObjects) {

        JComponent columnParentPanel = new JPanel();
        columnParentPanel.setLayout(new BoxLayout(columnParentPanel, BoxLayout.X_AXIS));

        JScrollPane scrollPane = new JScrollPane(columnParentPanel);
        if (!childUIObjects.isEmpty()) {
            Iterator iterator = childUIObjects.iterator();

            ResizableColumnPanel firstColumn = (ResizableColumnPanel) iterator.next();
            // The first column is given a width of 400 before it is added; later columns keep the
            // width that createColumn set.
            firstColumn.setSpecificWidth(400);
            columnParentPanel.add(firstColumn);

            while (iterator.hasNext()) {
                ResizableColumnPanel column = (ResizableColumnPanel) iterator.next();
                columnParentPanel.add(column);
            }
        }

        return scrollPane;
    }

    public Object createColumn(ColumnPiece columnPiece, List childObjects) {

        int maximumWidth = 400;

        ResizableColumnPanel columnPanel = new ResizableColumnPanel(maximumWidth, 200, columnPiece.isResizable());
        columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.Y_AXIS));
        columnPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Stacks the children and aligns the row headers among them.
        populateVerticalLayoutPanel(columnPanel, childObjects);

        columnPanel.setSpecificWidth(maximumWidth);

        // Added after populating, so the glue comes below the last child.
        columnPanel.add(Box.createVerticalGlue());   //push components to top

        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(columnPiece, new ColumnEditorDefinitionUIComponent(columnPiece, columnPanel));
        }
        return columnPanel;
    }

    

    public Object createTable(TableEditorPiece tableEditorPiece, List<TableEditorPiece.TableCellInfo> tableCells) {

        // The grid takes the piece's row and column counts. Each cell is wrapped by
        // createTableCell and placed by its own row and column constraint. In definition mode, a
        // wrapper is registered for each cell, in input order, before the one for the whole table.
        JPanel panel = new JPanel(new TableLayout(tableEditorPiece.getNumberOfRows(), tableEditorPiece.getNumberOfColumns(),  0, 5));

        Iterator<TableEditorPiece.TableCellInfo> iterator = tableCells.iterator();
        while (iterator.hasNext()) {
            TableEditorPiece.TableCellInfo cellInfo = iterator.next();
            JComponent cellComponent = createTableCell(cellInfo);
            panel.add(cellComponent, new TableLayout.Constraints(cellInfo.getRow(), cellInfo.getColumn()));
            if (selectionListener != null) {
                initializeEditorDefinitionUIComponent(cellInfo.tableCellEditorPiece, new TableCellEditorDefinitionUIComponent(cellInfo.tableCellEditorPiece, cellComponent));
            }
        }

        // Outer horizontal panel whose trailing glue takes any extra width to the right of the
        // table; this outer panel, not the grid, is returned and handed to the table's wrapper.
        JPanel outterPanel = new JPanel();
		outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.X_AXIS));
		outterPanel.add(panel);
		outterPanel.add(Box.createHorizontalGlue());

        if (selectionListener != null) {
            initializeEditorDefinitionUIComponent(tableEditorPiece, new TableEditorDefinitionUIComponent(tableEditorPiece, outterPanel));
        }

		return outterPanel;
        
        
    }

    public JComponent createTableCell(final TableEditorPiece.TableCellInfo cellInfo) {
        final JPanel cellPanel = new JPanel();
        cellPanel.setLayout(new BoxLayout(cellPanel, BoxLayout.X_AXIS));

        // Justification decides where glue goes: center puts glue on both sides, left puts it
        // after the content, and right puts it before, so the content sits at that part of the
        // cell. Any other value only prints a message, and the cell is returned without its
        // content.
        if(cellInfo.tableCellEditorPiece.getJustification()  == TableCellEditorPiece.Justification.center) {
            cellPanel.add(Box.createHorizontalGlue());
            cellPanel.add((Component) cellInfo.uiObject);
            cellPanel.add(Box.createHorizontalGlue());
        } else if(cellInfo.tableCellEditorPiece.getJustification()  == TableCellEditorPiece.Justification.left) {
            cellPanel.add((JComponent) cellInfo.uiObject);
            cellPanel.add(Box.createHorizontalGlue());
        } else if(cellInfo.tableCellEditorPiece.getJustification()  == TableCellEditorPiece.Justification.right) {
            cellPanel.add(Box.createHorizontalGlue());
            cellPanel.add((JComponent) cellInfo.uiObject);
        } else {
            System.out.println("Unknown justification: " + cellInfo.tableCellEditorPiece.getJustification());
        }

        // apply a fixed cell width once the cell is first shown
        if(cellInfo.tableCellEditorPiece.getWidth() != -1) {
            // A width of -1 means no fixed width. The listener removes itself on the first show,
            // so the width is applied once, and the height comes from the preferred size at that
            // moment: a width of 120 with a preferred size of 80 by 22 becomes 120 by 22.
            final JComponent ui = cellPanel;
            ui.addHierarchyListener(new VisibilityHierarchyAdapter() {
                public void componentShown() {
                    ui.removeHierarchyListener(this);
                    final Dimension preferredSize = ui.getPreferredSize();
                    ui.setPreferredSize(new Dimension(cellInfo.tableCellEditorPiece.getWidth(), preferredSize.height));
                }
            });
        }

        return cellPanel;
    }

    /**
     * Only replaces the stored info. Components already built keep their text and fonts; later
     * create calls, including those passed on to the component factory, use the new language.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        applicationLanguageInfo = languageInfo;
    }

}
