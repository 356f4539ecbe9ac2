/*
 * Builds and runs a Swing editor for an image map, where regions and labels on a preview image are
 * tied to nodes from a database tree. The constructor creates the overlord, the modification
 * observable, the three shared editors, the side panes and the action layer, then lays out the UI
 * and installs listeners; this order matters because later steps use objects from earlier ones.
 * Mouse and key events on the image panel are turned from panel coordinates into image
 * coordinates. Each event either pans the view (space held) or goes to the Editable found by
 * hit-testing at that point. aboutToShow loads the preview and report properties into the UI, and
 * closing writes them back and persists layout preferences. lastClickedPoint, the button and
 * spacebar flags, and the possibleEditors list are state shared across these handlers.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ProgressUpdate;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.ViewBuilderTheme;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationDisplay;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.ZoneDetectionType;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactory;
import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.foundation.association.node.ImageAssociationNodeFactory;
import com.callazo.green.builder.foundation.association.node.ImageAssociationNodeFactoryFactory;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPart;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.PreviewImageGenerator;
import com.callazo.green.builder.foundation.view.ThemeableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesDirector;
import com.callazo.green.builder.userinterface.graphical.association.editors.Editable;
import com.callazo.green.builder.userinterface.graphical.association.editors.LabelEditor;
import com.callazo.green.builder.userinterface.graphical.association.editors.NavigationRegionEditor;
import com.callazo.green.builder.userinterface.graphical.association.editors.OvalEditor;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTreeNode;
import com.callazo.green.builder.userinterface.graphical.association.ui.AssociationsToolbar;
import com.callazo.green.builder.userinterface.graphical.association.ui.ImagePopup;
import com.callazo.green.builder.userinterface.graphical.association.ui.MainMenu;
import com.callazo.green.builder.userinterface.graphical.association.ui.ReportPropertiesWindow;
import com.callazo.green.builder.userinterface.graphical.association.ui.TreePopup;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.common.ui.WaitCursorAssistant;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdom.Element;

public class NodeImageAssociationControl implements ProgressUpdate, NodeImageAssociationUI, ImageAssociationDisplay, KeyListener
{
    private JPanel mainPanel;
    private ActionOverlord actionOverlord;
    private AssociationsToolbar associationsToolbar;
    private ImagePopup imagePopup;
    private TreePopup treePopup;
    private MainMenu mainMenu;

    private LanguageInfo lookup;
    private ImageAssociationControlInteraction interaction;

    private DatabasePane databasePane;
    private PropertiesPane propertiesPane;
    private JScrollPane imagePanelScroll;
    private ImagePanel imagePanel = null;
    private ImageAssociationOverlord overlord;
    private ImageAssociationModificationObservable modificationObservable;
    /**
     * Remembers the viewport position for each image entity, so reopening the same control
     * restores its scroll; entries are added in saveScrolledPosition and read in scrollView.
     */
    private HashMap scrolledPositionPreferences = new HashMap();
    private ViewDirector viewDirector;
    private PreferencesDirector preferencesDirector;
    private WaitCursorAssistant waitCursor;

    /**
     * In image coordinates; it is the anchor for panning, the start point handed to editors, and
     * the centre used when the scale changes.
     */
    private Point lastClickedPoint = new Point(0, 0);
    private Font nonBoldFont;
    private JLabel cursorPositionLabel = new JLabel();
    private JLabel editorPositionLabel = new JLabel();

    /**
     * Set on press and cleared on release by the mouse handlers; setCursor and mouseDragged read
     * them.
     */
    private boolean isRightButtonDown = false;
    private boolean isLeftButtonDown = false;
    private boolean isSpacebarDown = false;

    private Cursor grabHandCursor = null;

    /**
     * The same list object is handed to ImagePanel, so editors added or removed here are the ones
     * the panel sees; getEditorAt tests them in insertion order.
     */
    private List possibleEditors = new Vector();
    private LabelEditor labelEditor;
    private NavigationRegionEditor navigationEditor;
    private OvalEditor ovalEditor;

    private JSplitPane leftRightSplitter = null;
    private JSplitPane sideTopBottomSplitter = null;

    public NodeImageAssociationControl(JDialog parentDialog, ImageAssociationControlInteraction interaction, LanguageInfo lookup, Element root, ViewDirector viewDirector, SerializationDirector serializerDirector, PreferencesDirector preferencesDirector, FileChooserAssistant fileChooserAssistant, LanguageFontRelations languageFontRelations)
    {
        this.lookup = lookup;
        this.interaction = interaction;
        this.viewDirector = viewDirector;
        this.preferencesDirector = preferencesDirector;

        // A plain variant of the label's default font, used for the fixed-size position labels in
        // the status bar.
        nonBoldFont = cursorPositionLabel.getFont().deriveFont(Font.PLAIN);

        View sourceView = viewDirector.getActiveView();
        // Falls back to the ViewBuilderTheme from the library unless the active view carries its
        // own theme.
        Theme viewTheme = ThemeLibrarian.getTheme(ViewBuilderTheme.class);
        if (sourceView instanceof ThemeableView)
        {
            viewTheme = ((ThemeableView) sourceView).getTheme();
        }

        overlord = new ImageAssociationOverlord(new ImageAssociationNodeFactoryFactory().createFactory(sourceView), viewTheme, lookup);

        Preferences prefs = Preferences.userNodeForPackage(ImageAssociationOverlord.class);
        // With no stored preference the value 0 yields new Color(0), which is opaque black,
        // because the int constructor ignores alpha bits.
        int color = prefs.getInt("default-label-color", 0);
        overlord.setDefaultLabelColor(new Color(color));

        modificationObservable = new ImageAssociationModificationObservable();

        waitCursor = new WaitCursorAssistant(parentDialog.getGlassPane(), parentDialog);

        labelEditor = new LabelEditor(this, null, overlord.getSelectionOverlord(), modificationObservable);
        navigationEditor = new NavigationRegionEditor(this);
        ovalEditor = new OvalEditor(this, overlord.getSelectionOverlord(), modificationObservable);

        // Resolved against the JVM working directory (user.dir), so the texture is found only when
        // the program starts from the expected folder.
        File backgroundImageFile = getFileUnderneathViewBuilder("webroot", "_common/lvl5/includes/images/greytexture2.gif");
        imagePanel = new ImagePanel(backgroundImageFile, overlord, overlord.getSelectionOverlord(), possibleEditors);

        // Must run before ActionOverlord is built, because databasePane is passed into its
        // constructor.
        initilizeUI();

        actionOverlord = new ActionOverlord(this, parentDialog, interaction, root, modificationObservable, databasePane, serializerDirector, fileChooserAssistant, overlord, languageFontRelations);
        associationsToolbar = new AssociationsToolbar(actionOverlord, lookup);
        imagePopup = new ImagePopup(actionOverlord, lookup);
        treePopup = new TreePopup(actionOverlord, lookup);
        mainMenu = new MainMenu(actionOverlord, lookup);

        // Runs before setupUI; it stops any editing, pushes the locale to both panes and the image
        // panel, recomputes label rectangles and repaints.
        setLocale(lookup.getLocale());

        // Needs actionOverlord and the toolbar, popups and menu created above, since it
        // initializes them and places their components.
        setupUI();

        setupListeners();

        initializeCursors();
    }

    private File getFileUnderneathViewBuilder(String subdirectory, String fileName)
    {
        File currentDirectory = new File(System.getProperty("user.dir"));
        File directory = new File(currentDirectory, subdirectory);

        return new File(directory, fileName);
    }

    private void initilizeUI()
    {
        databasePane = new DatabasePane(overlord, lookup);
        propertiesPane = new PropertiesPane(overlord.getSelectionOverlord(), lookup, databasePane);
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public JComponent asComponent()
    {
        return mainPanel;
    }

    public LanguageInfo getTextLookup()
    {
        return lookup;
    }

    public ImageAssociationModificationObservable getModificationObserverable()
    {
        return modificationObservable;
    }

    /**
     * Prepares the editor each time it is shown: features for the view go to every UI part first,
     * then the modified flag, preview background, a default selection and report settings are
     * loaded, and the actions are enabled last so they see that state.
     */
    public void aboutToShow(GraphicView view)
    {
        fireAboutToShow(view);

        actionOverlord.setCurrentDocumentModified(interaction.isDocumentModified());

        ImageMap imageMap = overlord.getImageMap();

        // Painting of the image entity is suppressed only while the preview is rendered and is
        // turned back on right after.
        imageMap.getImageEntity().ignorePainting(true);

        Point offset = new Point();
        PreviewImageGenerator previewImageGenerator = new PreviewImageGenerator();
        // The preview is drawn with a source-over composite at alpha 0.5, so the background
        // appears half transparent behind the associations; offset is filled in by the generator
        // and passed on to the panel.
        BufferedImage image = previewImageGenerator.generatePreviewImage(viewDirector.getActiveView(), offset, AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.5));
        imagePanel.setBackgroundImage(image, offset);

        imageMap.getImageEntity().ignorePainting(false);

        //make sure an association is selected
        ImageAssociation assoc = null;
        // Picks the first association in z-order; with no associations nothing is selected.
        if (!overlord.getAssociatedObjectsInZOrder().isEmpty())
        {
            assoc = overlord.getAssociatedObjectsInZOrder().get(0);
        }
        if (assoc != null)
        {
            overlord.getSelectionOverlord().selectAllAssociations(assoc, this);
        }

        ReportPropertiesWindow reportPropertiesWindow = actionOverlord.getToggleReportPropertiesWindowAction().getReportPropertiesWindow();
        reportPropertiesWindow.setTableName(imageMap.getTableReferenceName());
        reportPropertiesWindow.setColumnName(imageMap.getDefaultColumn());
        // The combo of column local variables is filled from the REPORTCOLUMN variables currently
        // defined on the active view.
        reportPropertiesWindow.setColumnLocalVariable(imageMap.getColumnLocalVariable(), getLocalVariableNames());
        reportPropertiesWindow.setVariables(imageMap.getVariables());

        actionOverlord.enableAppropriatly();
    }

    private List<String> getLocalVariableNames()
    {
        // Casts the active view to GraphicView, so this works only while a graphic view is active.
        List<LocalVariable> localVariables = ((GraphicView) viewDirector.getActiveView()).getLocalVariables(LocalVariable.Type.REPORTCOLUMN);
        return localVariables.stream().map(LocalVariable::getName).collect(Collectors.toList());
    }

    private void fireAboutToShow(GraphicView view)
    {
        // One feature set is built per view and handed to every component, so all of them agree on
        // which colour-map features are available.
        ColorMapFeatures colorMapFeatures = new ColorMapFeaturesFactory().create(view);

        propertiesPane.aboutToShow(colorMapFeatures);
        actionOverlord.aboutToShow(colorMapFeatures);
        associationsToolbar.aboutToShow(colorMapFeatures);
        imagePopup.aboutToShow(colorMapFeatures);
        treePopup.aboutToShow(colorMapFeatures);
        mainMenu.aboutToShow(colorMapFeatures);
    }

    /**
     * Order matters: a typed column variable is added to the view first, editing is ended and the
     * selection cleared, then the report settings and preferences are written and the ignored
     * colours saved.
     */
    public void closing()
    {
        addNewColumnLocalVariableIfRequired();

        setCurrentEditor(null);

        overlord.getSelectionOverlord().clear(this);

        saveSettings();

        overlord.getIgnoredColors().save();
    }

    /**
     * Adds a REPORTCOLUMN local variable only when the name typed in the report window is
     * non-null, non-empty and not yet defined on the view; a name that already exists is left
     * alone.
     */
    private void addNewColumnLocalVariableIfRequired()
    {
        String columnLocalVariableName = actionOverlord.getToggleReportPropertiesWindowAction().getReportPropertiesWindow().getColumnLocalVariable();

        if (columnLocalVariableName != null &&
            !columnLocalVariableName.isEmpty() &&
            !getLocalVariableNames().contains(columnLocalVariableName))
        {
            ((GraphicView) viewDirector.getActiveView()).addLocalVariable(new LocalVariable(LocalVariable.Type.REPORTCOLUMN, columnLocalVariableName));
        }
    }

    /**
     * Writes the report window values back into the image map and stores border colours and both
     * splitter positions in user preferences.
     */
    private void saveSettings()
    {
        ImageMap imageMap = overlord.getImageMap();

        imageMap.getImageEntity().postEditingInitialization(lookup, viewDirector.getActiveView());

        saveScrolledPosition();

        ReportPropertiesWindow reportPropertiesWindow = actionOverlord.getToggleReportPropertiesWindowAction().getReportPropertiesWindow();

        imageMap.setTableReferenceName(reportPropertiesWindow.getReportName());
        imageMap.setDefaultColumn(reportPropertiesWindow.getColumnName());
        imageMap.setColumnLocalVariable(reportPropertiesWindow.getColumnLocalVariable());
        imageMap.setVariables(reportPropertiesWindow.getVariables());

        // The package node of this class is the same node setupUI reads, so the stored keys
        // round-trip between sessions.
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // Border colours go in a child node named border-colors; parent() then returns to the
        // package node for the splitter keys.
        prefs = prefs.node("border-colors");
        overlord.getBorderColors().save(prefs);

        prefs = prefs.parent();
        int position = leftRightSplitter.getDividerLocation();
        prefs.putInt("left-right-splitter-location", position);

        position = sideTopBottomSplitter.getDividerLocation();
        prefs.putInt("top-bottom-splitter-location", position);
    }

    /**
     * Builds the layout: menu and toolbar on top, a horizontal splitter with the
     * database/properties panes on the left and the scrolled image on the right, and the status
     * bar at the bottom.
     */
    private void setupUI()
    {
        mainPanel = new JPanel(new BorderLayout());

        Container imageDisplayPanel = getImagePanel();

        // The action layer is initialized before the toolbar, popups and menu that are built from
        // its actions.
        actionOverlord.initialize();
        associationsToolbar.initialize();
        imagePopup.initialize();
        treePopup.initialize();
        mainMenu.initialize();

        leftRightSplitter = new JSplitPane();
        sideTopBottomSplitter = getLeftPanel();

        leftRightSplitter.setRightComponent(imageDisplayPanel);
        leftRightSplitter.setLeftComponent(sideTopBottomSplitter);

        mainPanel.add(getTopPanel(), BorderLayout.NORTH);
        mainPanel.add(leftRightSplitter, BorderLayout.CENTER);
        mainPanel.add(getStatusPanel(), BorderLayout.SOUTH);

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Defaults of 275 and 300 pixels apply the first time, before saveSettings has written any
        // value.
        int position = prefs.getInt("left-right-splitter-location", 275);
        leftRightSplitter.setDividerLocation(position);

        // Zone detection type and border colours are restored here and saved again in
        // saveSettings.
        overlord.setZoneDetectionType(ZoneDetectionType.restore());

        prefs = prefs.node("border-colors");
        overlord.getBorderColors().restore(prefs);

        prefs = prefs.parent();
        position = prefs.getInt("top-bottom-splitter-location", 300);
        sideTopBottomSplitter.setDividerLocation(position);

        setupTreeListeners();
    }

    private JPanel getTopPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(mainMenu.getMenuPanel());
        panel.add(associationsToolbar.getToolbar());

        return panel;
    }

    private JSplitPane getLeftPanel()
    {
        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitter.setTopComponent(databasePane.getMainComponent());
        splitter.setBottomComponent(propertiesPane.getMainComponent());

        return splitter;
    }

    /**
     * The current editable may take the right-click itself; only when it returns false does the
     * general image popup appear at the event position.
     */
    private void showImagePopup(Point pointOnScreen, Point pointOnImage)
    {
        if (imagePanel.getCurrentEditable() != null && imagePanel.getCurrentEditable().displayPopup(imagePanel, pointOnScreen, pointOnImage))
        {
            imagePanel.repaint();
            return;
        }
        imagePopup.getPopup().show(imagePanel, pointOnScreen.x, pointOnScreen.y);
    }

    /**
     * Connects all observers and the mouse, motion and key handlers; every pane, editor and the
     * action layer must already exist.
     */
    private void setupListeners()
    {
        setupGlobalKeyboardMappings();

        propertiesPane.setModificationObservable(modificationObservable);
        databasePane.setModificationObservable(modificationObservable);
        overlord.setModifiedObservable(modificationObservable);

        // Changes from the modification observable reach the overlord, panes, editors and actions;
        // overlord changes reach the database pane.
        overlord.addObserver(databasePane, true);
        modificationObservable.addObserver(overlord);
        modificationObservable.addObserver(propertiesPane);
        modificationObservable.addObserver(databasePane);
        modificationObservable.addObserver(labelEditor);
        modificationObservable.addObserver(overlord);
        modificationObservable.addObserver(navigationEditor);
        modificationObservable.addObserver(actionOverlord);

        databasePane.addAssociationalObjectSelectionObserver(actionOverlord);

        // Press records the click and, unless space is held, starts hit-testing; release clears
        // the button flag and shows the popup for the right button.
        imagePanel.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                Point relativePoint = translateScreenPointToImagePoint(e.getPoint());
                // The anchor is updated even while space is held, because panning in mouseDragged
                // measures from it.
                lastClickedPoint = relativePoint;

                if (!isSpacebarDown)
                {
                    // A fresh point is translated here because translateScreenPointToImagePoint
                    // changes the Point it is given.
                    handleClick(e, translateScreenPointToImagePoint(e.getPoint()));
                }
                setCursor();
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    isRightButtonDown = false;

                    showImagePopup(e.getPoint(), translateScreenPointToImagePoint(e.getPoint()));
                }
                else
                {
                    isLeftButtonDown = false;
                }

                setCursor();
                displayEditorLocation();
            }
        });

        // Drag pans while space is held; otherwise it updates the cursor readout and moves the
        // current editable, except during a right-button drag.
        imagePanel.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent e)
            {
                if (isSpacebarDown)
                {
                    scroll(translateScreenPointToImagePoint(e.getPoint()));
                    return;
                }

                Point scaledPoint = translateScreenPointToImagePoint(e.getPoint());
                displayCursorPosition(scaledPoint);

                if (isRightButtonDown)
                {
                    return;
                }

                if (imagePanel.getCurrentEditable() != null)
                {
                    // The true flag tells the editable that this move is a drag; mouseMoved passes
                    // false.
                    imagePanel.getCurrentEditable().mouseMove(scaledPoint, true);

                    // A Graphics from the panel is lent to setLocation and disposed right after,
                    // since getGraphics returns a new context.
                    Graphics g = imagePanel.getGraphics();

                    imagePanel.getCurrentEditable().setLocation(translateScreenPointToImagePoint(e.getPoint()), g);

                    g.dispose();

                    imagePanel.repaint();
                }
                displayEditorLocation();
            }

            public void mouseMoved(MouseEvent e)
            {
                Point scaledPoint = translateScreenPointToImagePoint(e.getPoint());
                displayCursorPosition(scaledPoint);

                if (imagePanel.getCurrentEditable() != null)
                {
                    imagePanel.getCurrentEditable().mouseMove(scaledPoint, false);
                }
                displayEditorLocation();
            }
        });

        imagePanel.addKeyListener(this);
    }

    public void update(LengthyOperationProgressUpdate progress)
    {

    }

    /**
     * Central click routing: records the button, refreshes action state for the point, picks and
     * starts the editor under the click, then selects the association when no editor took the
     * click.
     */
    private void handleClick(MouseEvent event, Point pointOnImage)
    {
        lastClickedPoint = pointOnImage;

        if (event.getButton() == MouseEvent.BUTTON3)
        {
            isRightButtonDown = true;
        }
        else
        {
            isLeftButtonDown = true;
        }

        // Actions stay disabled while the click is processed and are enabled again at the end.
        actionOverlord.temporarilyDisable(true);

        determineIgnoredColorState(pointOnImage);

        // Whether labels are shown changes what counts as under the point, so the same flag is
        // used here and in getEditorAt.
        ImageAssociation association = overlord.getAssociationFromUsersPerspectiveAt(lastClickedPoint, imagePanel.showLabels());
        boolean existsAtPoint = determineIfAssociationExistsAtCurrentPoint(association, pointOnImage);
        actionOverlord.setAssociationExistsAtCurrentPoint(existsAtPoint);

        Editable currentEditable = getEditorAt(lastClickedPoint);
        // When the current editor refuses to stop, setNewEditor returns it and the click goes to
        // it instead of the one found.
        currentEditable = setNewEditor(currentEditable, lastClickedPoint);

        if (currentEditable != null)
        {
            currentEditable.handleClick(pointOnImage, event.getClickCount(), isRightButtonDown, GlobalKeyManager.getInstance().isShiftKeyPressed());

            if (currentEditable instanceof LabelEditor)
            {
                //In case this click segregated the label, otherwise no selection needed since it is the same association
                association = ((LabelEditor) currentEditable).getAssociation();
            }
        }

        // Without an editor, a left click always sets the selection (possibly to null on empty
        // space), while a right click does so only where an association really matches the pixel
        // colour, so a right-click elsewhere leaves the selection for the popup.
        if (currentEditable == null && (existsAtPoint || !isRightButtonDown))
        {
            overlord.getSelectionOverlord().selectAllAssociations(association, this);
        }

        actionOverlord.temporarilyDisable(false);
        imagePanel.requestFocus();
        imagePanel.repaint();
    }

    /**
     * True only when an association is found, it has a mask, and its original colour equals the
     * pixel colour at the point; any failed check gives false.
     */
    private boolean determineIfAssociationExistsAtCurrentPoint(ImageAssociation associationAtPoint, Point currentPoint)
    {
        if (associationAtPoint == null)
        {
            return false;
        }

        if (associationAtPoint.getMask() == null)
        {
            return false;
        }

        if (associationAtPoint.getOriginalColor() == overlord.getColorAt(currentPoint))
        {
            return true;
        }

        return false;
    }

    /**
     * Tells the action layer whether the pixel colour under the click is in the ignored-colour
     * list, so the ignore toggle reflects it.
     */
    private void determineIgnoredColorState(Point point)
    {
        int color = overlord.getColorAt(point);
        boolean isIgnored = overlord.getIgnoredColors().isIgnored(color);

        actionOverlord.ignoreCurrentColor(isIgnored);
    }

    /**
     * Switches editors: the same editor is kept without restart; a previous editor whose
     * stopEditing returns false stays current and the new one is not started; otherwise the new
     * one (if any) is started at the point and becomes current, and null clears editing.
     */
    private Editable setNewEditor(Editable newEditable, Point point)
    {
        Editable previousEditable = imagePanel.getCurrentEditable();

        if (previousEditable == newEditable)
        {
            return previousEditable;
        }

        if (previousEditable != null && !previousEditable.stopEditing())
        {
            return previousEditable;
        }

        if (newEditable != null)
        {
            newEditable.startEditing(point);
        }

        imagePanel.setCurrentEditable(newEditable);

        return newEditable;
    }

    public void stopEditing()
    {
        // A null point is passed, which is fine because no new editor is started for null.
        setNewEditor(null, null);
    }

    /**
     * Search order is the current editable if it contains the point, then the first possible
     * editor that contains it, then the part of the association under the point.
     */
    private Editable getEditorAt(Point point)
    {
        Editable newEditable = null;

        if (imagePanel.getCurrentEditable() != null)
        {
            if (imagePanel.getCurrentEditable().contains(point))
            {
                newEditable = imagePanel.getCurrentEditable();
            }
        }

        if (newEditable == null)
        {
            Iterator iterator = possibleEditors.iterator();

            while (iterator.hasNext() && newEditable == null)
            {
                newEditable = (Editable) iterator.next();

                if (!newEditable.contains(point))
                {
                    newEditable = null;
                }
            }
        }

        if (newEditable == null)
        {
            ImageAssociation association = overlord.getAssociationFromUsersPerspectiveAt(point, imagePanel.showLabels());

            if (association == null)
            {
                return null;
            }

            // For example, clicking the navigation region of an association that is not the
            // focused one finds no part there, so that region edits only the focused association.
            EnumSet<PartType> partsToExclude = getPartsToExclude(association);

            AssociationPart part = association.getPartAt(point, partsToExclude);

            if (part != null)
            {
                newEditable = getEditableAndInitialize(association, part);
            }
        }

        return newEditable;
    }

    /**
     * Excludes the navigation region unless the association is the focused one.
     */
    private EnumSet<PartType> getPartsToExclude(ImageAssociation association)
    {
        if (overlord.getFocusedAssociation() == association)
        {
            return EnumSet.noneOf(PartType.class);
        }
        else
        {
            return EnumSet.of(PartType.NavigationRegion);
        }
    }

    /**
     * The three editors are single shared instances, re-targeted at the given association and part
     * on each call, so only one part per kind is edited at a time.
     */
    private Editable getEditableAndInitialize(ImageAssociation association, AssociationPart part)
    {
        if (part == null)
        {
            return null;
        }

        switch (part.getType())
        {
            case Oval:
                // The cast relies on parts of type Oval being OvalAssociationPart, and likewise
                // for labels below.
                ovalEditor.setAssociation(association, (OvalAssociationPart) part);
                return ovalEditor;
            case Label:
                labelEditor.setAssociation(association, (LabelAssociationPart) part);
                return labelEditor;
            case NavigationRegion:
                navigationEditor.setAssociation(association);
                return navigationEditor;
            default:
                return null;
        }
    }

    public Component getImageComponent()
    {
        return imagePanel;
    }

    /**
     * Wraps the image panel in the scroll pane and subscribes it to overlord, modification and
     * selection changes.
     */
    private Container getImagePanel()
    {
        imagePanelScroll = new JScrollPane(imagePanel);

        overlord.addObserver(imagePanel, true);
        modificationObservable.addObserver(imagePanel);
        overlord.getSelectionOverlord().addSelectionObserver(imagePanel, true);

        // Removing the look-and-feel input maps of the scroll pane for all three focus conditions
        // drops its built-in key bindings, so keys such as arrows and space reach the image
        // panel's KeyListener instead of scrolling.
        SwingUtilities.replaceUIInputMap(imagePanelScroll, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        SwingUtilities.replaceUIInputMap(imagePanelScroll, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        SwingUtilities.replaceUIInputMap(imagePanelScroll, JComponent.WHEN_FOCUSED, null);

        return imagePanelScroll;
    }

    /**
     * The readout is shown in view coordinates, not image coordinates.
     */
    private void displayCursorPosition(Point point)
    {
        Point p = translateImagePointToViewPoint(point);
        cursorPositionLabel.setText("(" + p.x + "," + p.y + ")");
    }

    private void displayEditorLocation()
    {
        // Stays empty when there is no current editor or it reports no location, which clears the
        // label.
        String text = "";

        if (imagePanel.getCurrentEditable() != null)
        {
            Point point = imagePanel.getCurrentEditable().getUserLocation();

            if (point != null)
            {
                Point newPoint = translateImagePointToViewPoint(point);
                text = "(" + newPoint.x + "," + newPoint.y + ")";
            }
        }

        editorPositionLabel.setText(text);
    }

    /**
     * Adds the source-image offset and the image control's location; for example offset (10,5),
     * location (100,200) and image point (3,4) give (113,209).
     */
    private Point translateImagePointToViewPoint(Point point)
    {
        ImageControl control = overlord.getImageMap().getImageEntity();

        int x = control.getImageMap().getSourceImageOffset().width + control.getLocation().x + point.x;
        int y = control.getImageMap().getSourceImageOffset().height + control.getLocation().y + point.y;

        return new Point(x, y);
    }

    private JPanel getStatusPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createHorizontalGlue());
        panel.add(getCursorPositionPanel());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(getEditorPositionPanel());

        // The cursor label starts blank and is filled on the first mouse move.
        cursorPositionLabel.setText("");

        return panel;
    }

    private JPanel getCursorPositionPanel()
    {
        return getPositionPanel(cursorPositionLabel);
    }

    private JPanel getEditorPositionPanel()
    {
        return getPositionPanel(editorPositionLabel);
    }

    /**
     * Each label gets an 80x20 size as preferred, minimum and maximum, so the box layout cannot
     * stretch or shrink it.
     */
    private JPanel getPositionPanel(JLabel thing)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(thing);

        thing.setBorder(BorderFactory.createLoweredBevelBorder());

        Dimension dim = new Dimension(80, 20);

        thing.setPreferredSize(dim);
        thing.setMinimumSize(dim);
        thing.setMaximumSize(dim);

        thing.setHorizontalAlignment(SwingConstants.CENTER);

        thing.setFont(nonBoldFont);

        return panel;
    }

    public void repaintAllComponents()
    {
        databasePane.repaint();
        propertiesPane.repaint();
        imagePanel.repaint();
    }

    public ImageAssociationOverlord getOverlord()
    {
        return overlord;
    }

    public int getFirstSelectedAssociationRowIndex()
    {
        return databasePane.getFirstSelectedAssociationRowIndex();
    }

    public void selectAssociationAvailableRowIndex(int index)
    {
        databasePane.selectAssociationAvailableRowIndex(index);
    }

    /**
     * With nothing selected in the tree this returns true; otherwise the selected node decides.
     */
    public boolean canCurrentAssociationHaveColor()
    {
        AssociationTreeNode node = databasePane.getFirstSelectedNode();

        if (node == null)
        {
            return true;
        }

        return node.canHaveVariableColor();
    }

    /**
     * Returns null with no selection; the phantom root yields a newly generated fake key on each
     * call rather than a node value.
     */
    public String getCurrentAssociationKey()
    {
        AssociationTreeNode node = databasePane.getFirstSelectedNode();

        if (node == null)
        {
            return null;
        }

        if (databasePane.isPhantomTreeRootNode(node))
        {
            return databasePane.generateUniqueFakeKey();
        }
        else
        {
            return node.getValue();
        }
    }

    /**
     * Uses the tree node text when the key is in the tree; otherwise the text after the last
     * slash, so a/b/c gives c, abc gives abc and a/ gives an empty string.
     */
    public String getLabelText(String key)
    {
        AssociationTreeNode node = databasePane.getTreeNode(key);

        if (node != null)
        {
            return node.toString();
        }

        int index = key.lastIndexOf('/');

        if (index == -1)
        {
            return key;
        }

        return key.substring(index + 1);
    }

    public void addPossibleEditor(Editable editable)
    {
        possibleEditors.add(editable);
        imagePanel.repaint();
    }

    /**
     * If the removed editor was current, editing is ended first so the panel does not keep an
     * editor that is no longer listed.
     */
    public void removePossibleEditor(Editable editable)
    {
        possibleEditors.remove(editable);
        if (imagePanel.getCurrentEditable() == editable)
        {
            setCurrentEditor(null);
        }
        imagePanel.repaint();
    }

    public List getPossibleEditors()
    {
        return possibleEditors;
    }

    public Editable getCurrentEditor()
    {
        return imagePanel.getCurrentEditable();
    }

    /**
     * The editor is started at the last clicked point, since this call has no point of its own.
     */
    public void setCurrentEditor(Editable editable)
    {
        setNewEditor(editable, lastClickedPoint);
    }

    public Point getLastClickedPoint()
    {
        return lastClickedPoint;
    }

    public void updatePreviewImage()
    {
        imagePanel.update();
    }

    public ImageMap getImageMap()
    {
        return overlord.getImageMap();
    }

    /**
     * Releasing the mouse on the tree ends any editing in the image; the right button also opens
     * the tree popup.
     */
    private void setupTreeListeners()
    {
        databasePane.addMouseListener(new MouseAdapter()
        {
        	public void mouseReleased(MouseEvent e)
            {
                if (imagePanel.getCurrentEditable() != null)
                {
                    setCurrentEditor(null);
                    imagePanel.repaint();
                }

                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    Point p = new Point(e.getPoint());

                    // Assumes the tree sits inside a viewport; subtracting the view position gives
                    // the visible offset, so with view position (0,450) a click at (40,500) shows
                    // the popup at (40,50).
                    JViewport viewport = (JViewport) e.getComponent().getParent();
                    p.translate(-viewport.getViewPosition().x, -viewport.getViewPosition().y);
                    treePopup.getPopup().show(databasePane.getMainComponent(), p.x, p.y);
                }

            }
        });
    }

    /**
     * Changes the given Point in place and also returns it. Coordinates are first divided by the
     * scale (truncated to int), then the view origin and scaled image offsets are subtracted; for
     * example scale 2.0, point (300,200), origin (20,10) and zero image offset give (130,90).
     */
    public Point translateScreenPointToImagePoint(Point point)
    {
        if (imagePanel.getScaleFactor() != 1.0)
        {
            point.x = (int) (point.x / imagePanel.getScaleFactor());
            point.y = (int) (point.y / imagePanel.getScaleFactor());
        }

        point.x -= (imagePanel.getView().getOriginOffset().x + imagePanel.getScaledImageOffset().width);
        point.y -= (imagePanel.getView().getOriginOffset().y + imagePanel.getScaledImageOffset().height);

        return point;
    }

    /**
     * After rescaling, a 200x200 rectangle centred on the last clicked point in scaled coordinates
     * is scrolled into view; for (100,50) at scale 2 the rectangle is (100,0,200,200).
     */
    public void setDisplayScale(double scaleFactor)
    {
        imagePanel.setScaleFactor(scaleFactor);

        int x = (int) (lastClickedPoint.x * imagePanel.getScaleFactor());
        int y = (int) (lastClickedPoint.y * imagePanel.getScaleFactor());

        Rectangle rectangle = new Rectangle(x - 100, y - 100, 200, 200);
        imagePanel.scrollRectToVisible(rectangle);
    }

    public double getDisplayScale()
    {
        return imagePanel.getScaleFactor();
    }

    public ImageAssociationDisplay getImageAssociationDisplay()
    {
        return this;
    }

    public LengthyOperationProgressUpdate addProgress()
    {
        // Progress is tracked by the interaction's progress overlord, not by this class.
        return interaction.getProgressOverlord().addProgress();
    }

    public void beginWaitCursor()
    {
        waitCursor.beginWaitCursor();
    }

    public void endWaitCursor()
    {
        waitCursor.endWaitCursor();
    }

    public Locale getLocale()
    {
        return lookup.getLocale();
    }

    public void setLocale(Locale locale)
    {
        // Editing is ended before the text changes, so no editor keeps geometry that the new
        // language's text would invalidate.
        stopEditing();

        propertiesPane.setLocale(locale);
        databasePane.setLocale(locale);

        // Label rectangles are recomputed before the image panel takes the locale, so painting
        // uses the new sizes.
        overlord.updateLabelRectangles();
        imagePanel.setLocale(locale);

        repaintAllComponents();
    }

    /**
     * Every key event is also passed to the current editor, and the editor position readout is
     * refreshed afterwards in case the key moved it.
     */
    public void keyTyped(KeyEvent e)
    {
        if (imagePanel.getCurrentEditable() != null)
        {
            imagePanel.getCurrentEditable().keyTyped(e);
        }
        displayEditorLocation();
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_SPACE)
        {
            // Auto-repeat sends many presses while space is held; the flag check changes the
            // cursor only on the first one.
            if (!isSpacebarDown)
            {
                isSpacebarDown = true;
                setCursor();
            }
        }

        if (imagePanel.getCurrentEditable() != null)
        {
            imagePanel.getCurrentEditable().keyPressed(e);
        }

        displayEditorLocation();
    }

    public void keyReleased(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_SPACE)
        {
            // Only a real transition from held to released resets the cursor.
            if (isSpacebarDown)
            {
                isSpacebarDown = false;
                setCursor();
            }

        }

        if (imagePanel.getCurrentEditable() != null)
        {
            imagePanel.getCurrentEditable().keyReleased(e);
        }

        displayEditorLocation();
    }

    private void initializeCursors()
    {
        Toolkit tk = Toolkit.getDefaultToolkit();

        // The hotspot (16,16) places the grab point at the centre of a 32-pixel cursor image.
        grabHandCursor = tk.createCustomCursor(VbImage.HAND.getImage(), new Point(16, 16), "grabHand");
    }

    /**
     * While an editor is active the cursor is left as it is; otherwise space with the left button
     * shows a move cursor, space alone the grab hand, and anything else the default.
     */
    private void setCursor()
    {
        if (getCurrentEditor() != null)
        {
            return;
        }

        if (isSpacebarDown)
        {
            if (isLeftButtonDown)
            {
                imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
            else
            {
                imagePanel.setCursor(grabHandCursor);
            }
        }
        else
        {
            imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Pans by the distance between the anchor and the dragged point, both in image coordinates;
     * for example anchor (100,100), drag to (90,95) and view position (0,0) give a new position
     * (10,5).
     */
    private void scroll(Point point)
    {
        JViewport viewPort = imagePanelScroll.getViewport();
        Point currentPosition = viewPort.getViewPosition();
        Dimension dim = viewPort.getExtentSize();

        int width = dim.width;
        int height = dim.height;

        int xDifference = lastClickedPoint.x - point.x;
        int yDifference = lastClickedPoint.y - point.y;

        int newX = currentPosition.x + xDifference;
        int newY = currentPosition.y + yDifference;

        // Each coordinate is clamped to the range from 0 to the viewport's extent width or height.
        if (newX > width)
        {
            newX = width;
        }
        if (newX < 0)
        {
            newX = 0;
        }

        if (newY > height)
        {
            newY = height;
        }
        if (newY < 0)
        {
            newY = 0;
        }

        lastClickedPoint.x = point.x + xDifference;
        lastClickedPoint.y = point.y + yDifference;

        viewPort.setViewPosition(new Point(newX, newY));
    }

    public ViewDirector getViewDirector()
    {
        return viewDirector;
    }

    /**
     * Prepares the editor for one image control: the panel gets the view and workspace setting,
     * the old image is cleared before the new map and theme are set, a node factory for this view
     * replaces the old one, and the database and fonts are loaded before the scroll is restored.
     */
    public void initialize(ImageControl control, GraphicView view, SystemSession systemSession, Font font)
    {
        imagePanel.initialize(view, preferencesDirector.showWorkspace);

        overlord.clearImage();
        overlord.setTheme(view.getTheme());
        overlord.setImageMap(control.getImageMap());

        ImageAssociationNodeFactory factory = new ImageAssociationNodeFactoryFactory().createFactory(view);
        overlord.setImageAssociationFactory(factory);

        databasePane.setDatabase(systemSession);

        propertiesPane.setFont(font);
        databasePane.setFont(font);

        scrollView(control, view);
    }

    /**
     * A position saved for this entity wins; otherwise the view opens at the view's origin offset.
     */
    private void scrollView(Entity entity, GraphicView view)
    {
        Point point = (Point) scrolledPositionPreferences.get(entity);

        if (point == null)
        {
            point = new Point(view.getOriginOffset().x, view.getOriginOffset().y);
        }

        JViewport viewPort = imagePanelScroll.getViewport();
        viewPort.setViewPosition(point);
    }

    private void saveScrolledPosition()
    {
        JViewport viewPort = imagePanelScroll.getViewport();
        scrolledPositionPreferences.put(overlord.getImageMap().getImageEntity(), viewPort.getViewPosition());
    }

    /**
     * The dispatcher sees Ctrl presses and releases anywhere under the current keyboard focus
     * manager and toggles auto-select on the click-to-create action; returning false lets every
     * key event continue its normal dispatch.
     */
    private void setupGlobalKeyboardMappings()
    {
        GlobalKeyManager.install();

        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        keyboardFocusManager.addKeyEventDispatcher(new KeyEventDispatcher()
        {
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                switch (event.getKeyCode())
                {
                    case KeyEvent.VK_CONTROL:
                    {
                        if (event.getID() == KeyEvent.KEY_PRESSED)
                        {
                            actionOverlord.getClickToCreateAssociationAction().enableAutoSelect(true);
                        }
                        else if (event.getID() == KeyEvent.KEY_RELEASED)
                        {
                            actionOverlord.getClickToCreateAssociationAction().enableAutoSelect(false);
                        }
                        break;
                    }
                }

                return false;
            }
        });
    }

    public void selectPreviousAssociation()
    {
        // Both navigation methods delegate to the overlord, which owns the association order.
        overlord.selectPreviousAssociation();
    }

    public void selectNextAssociation()
    {
        overlord.selectNextAssociation();
    }

}
