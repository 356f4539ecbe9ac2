/*
 * Models a grid-based text display device for authoring and simulation. It keeps an ordered list
 * of screens with one active screen whose cells and controls are edited, plus alarms, shared
 * conditionals and hot-key settings. Painting stacks the device background images, draws the
 * active screen's grid and cell text inside the authoring area, and then draws the device buttons.
 * In portal view only a window of rows is visible: the header rows, then
 * effectedPortalViewLineCount scrolling rows starting at startingRowOfPortal, then the footer
 * rows, and the movePortal methods keep that window inside the scrolling rows. A non-null cursor
 * position with selections drives keyboard editing, block and drag selection, and control
 * drag-and-drop; otherwise the activate methods move control focus and follow screen links. Undo
 * recovery swaps whole screens from snapshots and then re-resolves screen links and shared
 * conditionals by name and equivalence.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.interaction.RemoveScreenInteraction;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.undoredo.bacview.BacviewViewSnapshot;
import com.callazo.green.builder.foundation.view.AbstractView;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ConditionalsDirector;
import com.callazo.green.builder.foundation.view.specialized.InitForAuthoring;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply device-specific button handling by overriding releaseButtonAction. The
 * protected activate and setHotKeysScreen methods give them the navigation steps to call from it.
 */
abstract public class BacviewView extends AbstractView implements View, InitForAuthoring {

    /**
     * Created in init from the language info and format version passed to the constructor, and
     * returned unchanged by getViewInfo.
     */
    protected ViewInfo bacviewViewInfo;
    /**
     * Passed to VersionHelper in init as the current version, together with the minimum version
     * below and the translation identifier from CJVSerializer.
     */
    private static String BACVIEW_VIEW_CURRENT_VERSION = "3.5.000";
    private static String BACVIEW_VIEW_MINIMUM_VERSION_REQUIRED = "3.5";

    /**
     * Each constant's value string is its ordinal, so None is "0", Exec6 is "1" and ExecB is "2".
     * Reordering the constants changes the strings that getValue produces and that
     * getAdvancedScreen accepts.
     */
    public enum AdvancedScreensSetting {
        None, Exec6, ExecB;

        /**
         * The constant's ordinal as a string, so each constant is written as its own int value.
         */
        public String getValue() {
            return String.valueOf(ordinal());
        }

        /**
         * The constant whose getValue equals the value; any other value, including null, yields
         * None.
         */
        public static AdvancedScreensSetting getAdvancedScreen(String value) {
            if (ExecB.getValue().equals(value)) {
                return ExecB;
            } else if (Exec6.getValue().equals(value)) {
                return Exec6;
            }
            return None;
        }
    }

    public static final String DEFAULT_UI_TARGET = "bacview";

    public static final Integer DEFAULT_PREDEFINED_SCREEN_SIZE = 0;

    /**
     * Chooses which extra system screens rebuildExecSpecificSystemScreens appends.
     * copyViewProperties assigns this field directly, which skips the rebuild that the setter
     * performs.
     */
    private AdvancedScreensSetting advancedScreensSetting = AdvancedScreensSetting.None;

    public AdvancedScreensSetting getAdvancedScreensSetting() {
        return advancedScreensSetting;
    }

    /**
     * Changing the setting rebuilds the extra system screens at once. Each screen that gets added
     * also becomes the active screen and triggers a listener notification, so after this call the
     * active screen can be the last appended system screen.
     */
    public void setAdvancedScreensSetting(AdvancedScreensSetting advancedScreensSetting) {
        this.advancedScreensSetting = advancedScreensSetting;
        rebuildExecSpecificSystemScreens();
    }

    public boolean isS37Needed = false;

    public boolean isS37Needed() {
        return isS37Needed;
    }

    public void setS37Needed(boolean isS37Needed) {
        this.isS37Needed = isS37Needed;
    }

    public boolean isKPDNeeded = false;

    public boolean isKPDNeeded() {
        return isKPDNeeded;
    }

    public void setKPDNeeded(boolean isKPDNeeded) {
        this.isKPDNeeded = isKPDNeeded;
    }

    /**
     * Each error is followed by a newline. getErrorsWarningsText returns the whole buffer when the
     * error entry is requested.
     */
    private StringBuffer importErrorsList = new StringBuffer();

    public void addImportError(String newError) {
        importErrorsList.append(newError).append('\n');
    }

    private StringBuffer importWarningsList = new StringBuffer();

    /**
     * Re-creates the buffer if it is null, then appends the warning and a newline.
     * getErrorsWarningsText returns the buffer's text for the warning entry.
     */
    public void addImportWarning(String newWarning) {
        if (importWarningsList == null) {
            importWarningsList = new StringBuffer();
        }
        importWarningsList.append(newWarning).append('\n');
    }

    /**
     * Set once in init from the constructor argument and never replaced. It supplies the
     * background images, page size, portal line count, buttons and authoring-area offset that most
     * methods here read without a null check.
     */
    private BacviewDisplayConstants bacview = null;

    public BacviewDisplayConstants getBacviewDisplayConstants() {
        return bacview;
    }

    public int getBacviewType() {
        return bacview.getType();
    }

    private ArrayList<BacviewViewScreensChangeListener> screenChangeListeners = new ArrayList<BacviewViewScreensChangeListener>();

    public void addScreensChangeListener(BacviewViewScreensChangeListener listener) {
        screenChangeListeners.add(listener);
    }

    public void removeScreensChangeListener(BacviewViewScreensChangeListener listener) {
        screenChangeListeners.remove(listener);
    }

    /**
     * Iterating a snapshot of the listener list lets a listener add or remove listeners from
     * inside screensChanged without disturbing the loop.
     */
    private void notifyScreensChangeListeners() {
        ArrayList<BacviewViewScreensChangeListener> copyScreenChangeListeners = new ArrayList<BacviewViewScreensChangeListener>(screenChangeListeners);
        for (BacviewViewScreensChangeListener listener : copyScreenChangeListeners) {
            listener.screensChanged(this);
        }
    }

    /**
     * Snapshots cover only the active screen, so screen-level edits are captured per screen.
     * Changes to view properties report the same single-element list.
     */
    @Override
    public List getSnapshotObjects() {
        List snapshotObjectOfInterest = new ArrayList(1);
        snapshotObjectOfInterest.add(getActiveScreen());
        return snapshotObjectOfInterest;
    }

    @Override
    public List getViewPropertiesEffectedSnapshotObjects() {
        return getSnapshotObjects();
    }

    /**
     * Starts from the active screen's selected cell block. If nothing is selected but the cursor
     * is set, the cursor cell becomes a 1x1 block, except when values are required and that cell
     * has none. Example: with no selection and the cursor on an empty cell, true gives a 0x0 array
     * and false gives the single cell. With no active screen the result is 0x0.
     */
    private GridCell[][] getSelectedCells(boolean cellHasToHaveValues) {
        GridCell[][] selectedCells = new GridCell[0][0];
        if (activeScreen != null) {
            selectedCells = activeScreen.getSelectedCellModel();
            if (selectedCells.length < 1 && isCursorPositioned()) {
                GridCell cursorsCell = activeScreen.getCell(cursor.getPosition());
                if (!cellHasToHaveValues || cursorsCell.hasValues()) {
                    selectedCells = new GridCell[1][1];
                    selectedCells[0][0] = activeScreen.getCell(cursor.getPosition());
                }
            }
        }
        return selectedCells;
    }

    /**
     * When any cell is selected, or the cursor cell qualifies, the result holds a single screen
     * copy limited to those cells. Otherwise the list is empty. The no-argument version, also used
     * for copying, requires the cursor cell to have values.
     */
    public List getSelectedObjects(boolean cellHasToHaveValues) {
        GridCell[][] selectedCells = getSelectedCells(cellHasToHaveValues);
        ArrayList selectedObjects = new ArrayList();
        if (selectedCells.length > 0 && selectedCells[0].length > 0) {
            BacviewScreen selectionsScreenCopy = activeScreen.copy(selectedCells);
            selectedObjects.add(selectionsScreenCopy);
        }
        return selectedObjects;
    }

    @Override
    public List getSelectedObjects() {
        return getSelectedObjects(true);
    }

    @Override
    public List getCopyableObjects() {
        return getSelectedObjects();
    }

    /**
     * Uses the cursor cell even when it is empty, so a conditional on a blank cell can still get
     * focus. Duplicates are dropped with List.contains, which compares with equals.
     */
    public List getConditionalsWithFocus() {
        GridCell[][] gridCells = getSelectedCells(false);
        ArrayList conditionalsWithFocus = new ArrayList();
        for (GridCell[] row : gridCells) {
            for (GridCell cell : row) {
                if (cell.isConditioned() && !conditionalsWithFocus.contains(cell.getConditional())) {
                    conditionalsWithFocus.add(cell.getConditional());
                }
            }
        }
        return conditionalsWithFocus;
    }

    /**
     * Adds the screen's own key back into the free keys so the screen's current choice stays
     * selectable. NONE is already in the free list and is never added twice. The array is sorted
     * in enum declaration order.
     */
    public BacviewConstants.HOT_KEY[] getAvailableHotKeysForScreen(BacviewScreen forThisScreen) {
        ArrayList<BacviewConstants.HOT_KEY> availableHotKeysList = getAvailableHotKeys();
        if (forThisScreen.getHotKey() != BacviewConstants.HOT_KEY.NONE) {
            availableHotKeysList.add(forThisScreen.getHotKey());
        }
        BacviewConstants.HOT_KEY availableHotKeys[] = new BacviewConstants.HOT_KEY[availableHotKeysList.size()];
        availableHotKeysList.toArray(availableHotKeys);
        Arrays.sort(availableHotKeys);
        return availableHotKeys;
    }

    /**
     * NONE comes first. Every other key is offered only when no screen uses it and it is not the
     * previous-screen key. The list is not sorted, and callers that need an order sort it
     * themselves.
     */
    public ArrayList<BacviewConstants.HOT_KEY> getAvailableHotKeys() {
        ArrayList<BacviewConstants.HOT_KEY> availableHotKeysList = new ArrayList<BacviewConstants.HOT_KEY>();
        availableHotKeysList.add(BacviewConstants.HOT_KEY.NONE);
        boolean keyFound;
        for (BacviewConstants.HOT_KEY hotKey : BacviewConstants.HOT_KEY.values()) {
            keyFound = getPreviousHotKey().equals(hotKey);
            for (BacviewScreen screen : screens) {
                keyFound |= screen.getHotKey().equals(hotKey);
            }
            if (!keyFound && hotKey != BacviewConstants.HOT_KEY.NONE) {
                availableHotKeysList.add(hotKey);
            }
        }
        return availableHotKeysList;
    }

    /**
     * Same as getAvailableHotKeysForScreen, but for choosing the previous-screen key: its current
     * value is added back so it stays selectable.
     */
    public BacviewConstants.HOT_KEY[] getAvailableHotKeysForPreviousHotKey() {
        ArrayList<BacviewConstants.HOT_KEY> availableHotKeysList = getAvailableHotKeys();
        if (getPreviousHotKey() != BacviewConstants.HOT_KEY.NONE) {
            availableHotKeysList.add(getPreviousHotKey());
        }
        BacviewConstants.HOT_KEY availableHotKeys[] = new BacviewConstants.HOT_KEY[availableHotKeysList.size()];
        availableHotKeysList.toArray(availableHotKeys);
        Arrays.sort(availableHotKeys);
        return availableHotKeys;
    }

    /**
     * A null keepKey returns every function key. Otherwise the result drops each key already
     * assigned to a Bacview2ScreenLinkControl in the controls list, which setActiveScreen fills
     * from the active screen only. NONE and keepKey itself are never dropped, so a link can keep
     * its own key.
     */
    public BacviewConstants.FUNCTION_KEY[] getAvailableFunctionKeysForScreenLink(BacviewConstants.FUNCTION_KEY keepKey) {
        if (keepKey == null) {
            return BacviewConstants.FUNCTION_KEY.values();
        }
        ArrayList<BacviewConstants.FUNCTION_KEY> availableKeysList = new ArrayList<BacviewConstants.FUNCTION_KEY>(Arrays.asList(BacviewConstants.FUNCTION_KEY.values()));
        for (Object control : controls) {
            if (control instanceof Bacview2ScreenLinkControl) {
                BacviewConstants.FUNCTION_KEY assignedControlKey = ((Bacview2ScreenLinkControl) control).getFunctionKey();
                if (assignedControlKey != BacviewConstants.FUNCTION_KEY.NONE && assignedControlKey != keepKey) {
                    availableKeysList.remove(assignedControlKey);
                }
            }
        }
        BacviewConstants.FUNCTION_KEY availableKeys[] = new BacviewConstants.FUNCTION_KEY[availableKeysList.size()];
        availableKeysList.toArray(availableKeys);
        return availableKeys;
    }

    /**
     * The key reserved for going back. getAvailableHotKeys never offers it for screens, and
     * setHotKeysScreen treats it as back navigation instead of a screen jump.
     */
    private BacviewConstants.HOT_KEY previousHotKey = BacviewConstants.HOT_KEY.NONE;

    public BacviewConstants.HOT_KEY getPreviousHotKey() {
        return previousHotKey;
    }

    public void setPreviousHotKey(BacviewConstants.HOT_KEY hotKey) {
        previousHotKey = hotKey;
    }

    private String adminPassword = "";

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    @Override
    public String getTitleResourceKey() {
        return bacview.getDisplayResources().getTitleResourceKey();
    }

    @Override
    public BufferedImage getImage() {
        return bacview.getDisplayResources().getVbImage().getImage();
    }

    @Override
    public String getToolTipResourceKey() {
        return bacview.getDisplayResources().getToolTipResourceKey();
    }

    /**
     * A null position means no cursor, which together with an empty cell selection puts the view
     * in simulation instead of authoring.
     */
    private GridBasedCursor cursor = new GridBasedCursor(null);
    /**
     * Drawn in the last column of portal rows to show that rows are hidden above, below, or in
     * both directions.
     */
    private static final String SCROLL_UP_SYMBOL = "\u2191";
    private static final String SCROLL_DOWN_SYMBOL = "\u2193";
    private static final String SCROLL_UP_DOWN_SYMBOL = "\u2195";

    public BacviewCellPosition getCursorPosition() {
        return cursor.getPosition();
    }

    /**
     * Gives the cursor cell's rectangle in active-screen coordinates, or null when there is no
     * cursor. The cell is looked up by full screen row, not by portal row.
     */
    public Rectangle getCursorLocationRectangle() {
        if (isCursorPositioned()) {
            return activeScreen.getCell(cursor.getPosition().row, cursor.getPosition().column).getRectangle();
        } else {
            return null;
        }
    }

    /**
     * Authoring means a cursor is placed or at least one cell is selected. An active screen must
     * be present, because its selection is read without a check.
     */
    public boolean isInAuthoringMode() {
        return (cursor.getPosition() != null || activeScreen.getSelectedCellModel().length > 0);
    }

    public boolean isCursorPositioned() {
        return cursor.getPosition() != null;
    }


    public static final Color BACVIEW_BACKGROUND_COLOR = new Color(97, 226, 40);
    public static final Color BACVIEW_SELECTED_COLOR = new Color(61, 179, 45);
    public static final Color BACVIEW_DROP_TARGET_COLOR = new Color(51, 98, 42);
    public static final Color PRIMARY_SELECTION_COLOR = new Color(255, 127, 1);
    public static final Color SECONDARY_SELECTION_COLOR = new Color(2, 115, 254);
    /**
     * Size of each of the four corner squares that drawSelectedControlHandles paints on a selected
     * control.
     */
    public static final Dimension SELECTION_HANDLE_SIZE = new Dimension(4, 4);
    public static final Color BACVIEW_GRID_COLOR = new Color(153, 241, 149);
    public static final Color BACVIEW_HEADER_FOOTER_MARKER_COLOR = new Color(28, 143, 19);
    /**
     * Caps addRow, and sets the workspace height in initSizes so that the tallest allowed screen
     * fits in the extended view.
     */
    public static final int MAX_SCREEN_LINE_COUNT = 100;

    /**
     * Margin added on every side of the workspace. It is also the view's initial location, so
     * getInitialFocalPoint starts out at (0,0).
     */
    private static final Dimension WORKSPACE_BORDER_SIZE = new Dimension(5, 5);

    private GridCell editedCell = null;

    // Alarm management
    private ArrayList<BacviewAlarm> alarms = new ArrayList<BacviewAlarm>();

    // screen management
    ArrayList<BacviewScreen> screens = new ArrayList<BacviewScreen>();

    // the screen in the working area.
    private BacviewScreen activeScreen;

    public int getScreenCount() {
        return screens.size();
    }

    public BacviewScreen[] getScreens() {
        BacviewScreen bacviewScreens[] = new BacviewScreen[screens.size()];
        return screens.toArray(bacviewScreens);
    }

    public List<BacviewScreen> getScreensList() {
        return new ArrayList<BacviewScreen>(screens);
    }

    public List<BacviewScreen> getNonSystemScreens() {
        ArrayList<BacviewScreen> nonSystemScreens = new ArrayList<BacviewScreen>();
        for (BacviewScreen screen : screens) {
            if (!screen.isSystemScreen()) {
                nonSystemScreens.add(screen);
            }
        }
        return nonSystemScreens;
    }

    /**
     * An unknown name gives null from getScreen, and indexOf then returns -1 as long as the list
     * holds no null entry.
     */
    public int getScreensIndex(String screenName) {
        return getScreensIndex(getScreen(screenName));
    }

    public int getScreensIndex(BacviewScreen screen) {
        return screens.indexOf(screen);
    }

    public BacviewScreen getActiveScreen() {
        return activeScreen;
    }

    public void setActiveScreen(BacviewScreen activeScreen, boolean initCursor) {
        setActiveScreen(activeScreen, initCursor, true);
    }

    public void setActiveScreen(BacviewScreen activeScreen) {
        setActiveScreen(activeScreen, true, true);
    }

    /**
     * Records the outgoing screen as the incoming screen's back link unless setPreviousScreenLink
     * is false, which back navigation uses so it does not overwrite the chain. The visible line
     * count is recomputed before any cursor or portal work, because movePortal depends on it. In
     * authoring the cursor goes to (0,0); otherwise the view enters simulation. A null screen
     * empties controls and removes the cursor.
     */
    public void setActiveScreen(BacviewScreen activeScreen, boolean initCursor, boolean setPreviousScreenLink) {
        if (activeScreen != null && setPreviousScreenLink) {
            activeScreen.setPreviousScreenLink(this.activeScreen);
        }
        this.activeScreen = activeScreen;
        effectPortalViewLineCount();
        if (this.activeScreen != null) {
            // The view's controls list is rebuilt from the new screen's controls, so code that
            // walks controls, such as the function-key filter, sees only this screen's controls.
            controls = new ReorderableList(activeScreen.controls);
            if (initCursor) {
                initCursorPosition();
                selectControls(activeScreen.getSelectedControls(), true);
            } else {
                initSimulation();
            }
        } else {
            controls = new ReorderableList();
            initCursorPosition(null);
        }
        moveButtons();
    }

    /**
     * Puts the view into simulation state: the portal start is clamped to the current screen and
     * both cell and control selections are dropped. The cursor is not changed here.
     */
    private void initSimulation() {
        validateStartingRowOfPortal();
        deselectCells();
        clearSelection();
    }

    /**
     * Fixed monospaced style. Its font sizes every new screen's cells in addScreen and is the font
     * used for painting cell text and previews.
     */
    private Style BACVIEW_STYLE = new Style(new StyleDefaultsDirector().getStyleDefinition("Courier New", 20, false, false, Color.BLACK));

    @Override
    public Style getViewsDefaultStyle() {
        return BACVIEW_STYLE;
    }


    @Override
    public Dimension getPageSize() {
        return bacview.getSize();
    }

    private Dimension workSpaceSize = new Dimension();

    @Override
    public Dimension getWorkspaceSize() {
        return workSpaceSize;
    }

    @Override
    public Point getInitialFocalPoint() {
        // Example: with the default location of (5,5) and a border of 5 by 5, the focal point is
        // (0,0), the workspace corner.
        return new Point(getLocation().x - WORKSPACE_BORDER_SIZE.width, getLocation().y - WORKSPACE_BORDER_SIZE.height);
    }

    @Override
    public Point getOriginOffset() {
        return getLocation();
    }

    /**
     * Converts the point into authoring-area coordinates and tests it against
     * getAuthoringAreaBounds. A null point is never inside. This needs an active screen.
     */
    public boolean isInAuthoringArea(Point point) {
        if (point != null) {
            Point relativePoint = makeLocationRelativeToActiveScreen(point);
            Rectangle authoringArea = getAuthoringAreaBounds();
            return (authoringArea.contains(relativePoint));
        } else return false;
    }

    /**
     * In portal view the bounds are the whole page size anchored at (0,0) instead of the active
     * screen's own bounds.
     */
    public Rectangle getAuthoringAreaBounds() {
        Rectangle authoringArea = activeScreen.getBounds();
        if (viewType == PORTAL_VIEW) {
            authoringArea = new Rectangle(new Point(0, 0), bacview.getSize());
        }
        return authoringArea;
    }

    public Point getScreenOffset() {
        return bacview.getAuthoringAreaLocation();
    }

    /**
     * Screen row index of the first scrolling row shown in portal view.
     * validateStartingRowOfPortal keeps it between the header line count and rowCount minus footer
     * lines minus the visible scrolling count.
     */
    private int startingRowOfPortal = 0;
    /**
     * Number of scrolling rows the portal shows: the device's portal line count minus the active
     * screen's header and footer lines. Example: 4 lines with 1 header and 1 footer gives 2.
     */
    private int effectedPortalViewLineCount;

    public static final int PORTAL_VIEW = 0;
    public static final int EXTENDED_VIEW = 1;
    private int viewType = PORTAL_VIEW;

    /**
     * Switching views changes the screen height on display, so the portal is realigned to the
     * cursor and the buttons are moved to match.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        if (getActiveScreen() != null) {
            movePortal(cursor.getPosition());
        }
        moveButtons();
    }

    /**
     * In the extended view every row beyond the portal line count pushes the buttons down by one
     * display-line image height. For example 10 rows on a 4-line device at 20 pixels a line adds
     * 120. The offset is added to each button's initial location, which getLocation returns, so
     * repeated calls do not add up.
     */
    public void moveButtons() {
        int increaseInHeight = 0;
        if (activeScreen != null && isInExtendedView()) {
            // This is zero or negative when the screen fits in the portal, and then the loop adds
            // no height.
            int linesBeyondPortalSize = activeScreen.rowCount() - bacview.getPortalViewLineCount();
            for (int i = 0; i < linesBeyondPortalSize; i++) {
                increaseInHeight += bacview.getBackgroundImageDisplayLine().getHeight(null);
            }
        }
        BacviewButton[] buttons = bacview.getButtons();
        for (BacviewButton button : buttons) {
            Point oldLocation = button.getLocation();
            button.setLocation(new Point(oldLocation.x, oldLocation.y + increaseInHeight));
        }
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isInPortalView() {
        return viewType == PORTAL_VIEW;
    }

    public boolean isInExtendedView() {
        return viewType == EXTENDED_VIEW;
    }

    // workspace info.
    private Point location = new Point();

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }


    private BacviewCellPosition startShiftBlockSelect = null;
    private DragSelectionHelper dragSelectionHelper = null;

    private BacviewDragHelper dragHelper = null;

    // Conditionals
    private ConditionalsDirector conditionalsDirector = new ConditionalsDirector();

    public ConditionalsDirector getConditionalsDirector() {
        return conditionalsDirector;
    }

    public Conditional addConditional(Conditional conditional) {
        if (!this.activeScreen.isSystemScreen()) {
            Conditional conditionalUsed = conditionalsDirector.addConditional(conditional);
            BacviewScreen activeScreen = getActiveScreen();
            activeScreen.addConditional(conditionalUsed, getSelectedCells(false));
            return conditionalUsed;
        }
        return null;
    }

    public void removeConditional() {
        if (!this.activeScreen.isSystemScreen()) {
            BacviewScreen activeScreen = getActiveScreen();
            activeScreen.removeConditional(getSelectedCells(true));
        }
    }

    public void removeConditionalGlobally(Conditional conditional) {
        for (BacviewScreen screen : screens) {
            if (!screen.isSystemScreen()) {
                screen.removeConditional(conditional);
            }
        }
        getConditionalsDirector().removedConditional(conditional);
    }

    /**
     * init must come first because it stores the display constants. With no active screen yet,
     * effectPortalViewLineCount uses the full portal line count, and initSizes then reads the
     * background images.
     */
    public BacviewView(ViewLibrarian viewLibrarian,
                       ViewDirector viewDirector,
                       ActuatorsDirector actuatorsDirector,
                       LanguageInfo languageInfo,
                       BacviewDisplayConstants bacviewDisplayConstants, FormatVersion formatVersion) {
        super(viewLibrarian, viewDirector, actuatorsDirector, languageInfo);
        init(bacviewDisplayConstants, formatVersion);
        effectPortalViewLineCount();
        initSizes();
    }

    /**
     * The version helper, default screen size, UI target and workspace location are set before the
     * display constants are stored.
     */
    private void init(BacviewDisplayConstants bacviewDisplayConstants, FormatVersion formatVersion) {
        version = new VersionHelper(BACVIEW_VIEW_CURRENT_VERSION, BACVIEW_VIEW_MINIMUM_VERSION_REQUIRED,
                new String[]{CJVSerializer.CJV20_TRANSLATION});

        setPredefinedScreenSize(DEFAULT_PREDEFINED_SCREEN_SIZE);
        setLanguageFontRelation(new LanguageFontRelations().getDefaultLanguageFontRelation());
        setUITarget(DEFAULT_UI_TARGET);
        setLocation(new Point(WORKSPACE_BORDER_SIZE.width, WORKSPACE_BORDER_SIZE.height));

        bacview = bacviewDisplayConstants;
        bacviewViewInfo = new BACviewViewInfo(languageInfo, formatVersion);
    }

    private void initSizes() {
        int height = bacview.getBackgroundImageTop().getHeight(null) + bacview.getBackgroundImageBottom().getHeight(null);
        height += bacview.getBackgroundImageDisplayLine().getHeight(null) * bacview.getPortalViewLineCount();
        int width = bacview.getBackgroundImageTop().getWidth(null);
        setSize(new Dimension(width, height));
        workSpaceSize.height = bacview.getBackgroundImageTop().getHeight(null) + bacview.getBackgroundImageBottom().getHeight(null) + 2 * WORKSPACE_BORDER_SIZE.height;
        workSpaceSize.height += bacview.getBackgroundImageDisplayLine().getHeight(null) * MAX_SCREEN_LINE_COUNT;
        workSpaceSize.width = bacview.getBackgroundImageTop().getWidth(null) + 2 * WORKSPACE_BORDER_SIZE.width;
    }

    /**
     * Each add inserts at index 0 and activates the new screen, so the resulting order is
     * untitled, standby, home, login, user password, alarms, clock set, keypad, followed by any
     * appended system screens. The untitled screen ends up active. Any content that returns null
     * content is skipped.
     */
    @Override
    public void initForAuthoring(ControlFactory controlFactory) {
        //create all the system screens.
        createSystemScreens();
        // create the home and standby screen.
        createHomeStandbyScreens();
        // create the untitled screen, which also becomes the active screen.
        createUntitledScreen();
    }

    public BacviewScreen createUntitledScreen() {
        return addScreen(new DefaultScreenContent(this));
    }

    public void createHomeStandbyScreens() {
        addScreen(new HomeScreenContent(this));
        addScreen(new StandbyScreenContent(this));
    }

    public void createSystemScreens() {
        addScreen(new KeypadScreenContent(this));
        addScreen(new ClocksetScreenContent(this));
        addScreen(new AlarmsScreenContent(this));
        addScreen(new UserPWScreenContent(this));
        addScreen(new LoginScreenContent(this));
        // exec system screens.
        rebuildExecSpecificSystemScreens();
    }

    /**
     * The six screens are first removed by these fixed names; getScreen returns null for an absent
     * name and removeScreen ignores null. The set for the current setting is then appended at the
     * end of the list. Exec6 adds the device and comm screens, and ExecB adds the device, router,
     * IP, time master and schedule screens. Removing the active screen hands activation to a
     * neighboring screen.
     */
    protected void rebuildExecSpecificSystemScreens() {
        removeScreen(getScreen("COMM"));
        removeScreen(getScreen("BACNET"));
        removeScreen(getScreen("ROUTER"));
        removeScreen(getScreen("IP"));
        removeScreen(getScreen("TIME MSTR"));
        removeScreen(getScreen("SCHED"));
        // add the exec specific screens
        if (getAdvancedScreensSetting() != AdvancedScreensSetting.None) {
            addScreen(new BacnetDeviceScreenContent(this), getScreenCount());
            if (getAdvancedScreensSetting() == AdvancedScreensSetting.ExecB) {
                addScreen(new BacnetRouterScreenContent(this), getScreenCount());
                addScreen(new BacnetIPScreenContent(this), getScreenCount());
                addScreen(new BacnetTimeMasterScreenContent(this), getScreenCount());
                addScreen(new LocalScheduleScreenContent(this), getScreenCount());
            } else if (getAdvancedScreensSetting() == AdvancedScreensSetting.Exec6) {
                addScreen(new CommScreenContent(this), getScreenCount());
            }
        }
    }

    @Override
    public void paint(Graphics graphics) {
        // draw the top background image.
        int drawnBackgroundImageWidth = bacview.getBackgroundImageTop().getWidth(null);
        int drawnBackgroundImageHeightSoFar = 0;
        graphics.drawImage(bacview.getBackgroundImageTop(), 0, drawnBackgroundImageHeightSoFar, null);
        // From here on, drawnBackgroundImageHeightSoFar is the y where the next background piece
        // starts.
        drawnBackgroundImageHeightSoFar = bacview.getBackgroundImageTop().getHeight(null);

        // draw the system screen message if applicable
        if (activeScreen != null && activeScreen.isSystemScreen()) {
            paintSystemScreenMessage(graphics, drawnBackgroundImageWidth);
        }

        // in the extended view draw as many dummy background display lines as required.
        if (activeScreen != null && viewType == EXTENDED_VIEW) {
            // The extended view repeats the display-line image once for each row beyond the portal
            // size, which matches the height that moveButtons adds below the display.
            int linesBeyondPortalSize = activeScreen.rowCount() - bacview.getPortalViewLineCount();
            for (int i = 0; i < linesBeyondPortalSize; i++) {
                graphics.drawImage(bacview.getBackgroundImageDisplayLine(), 0, drawnBackgroundImageHeightSoFar, null);
                drawnBackgroundImageHeightSoFar += bacview.getBackgroundImageDisplayLine().getHeight(null);
            }
        }

        // draw the bottom background image.
        graphics.drawImage(bacview.getBackgroundImageBottom(), 0, drawnBackgroundImageHeightSoFar, null);
        drawnBackgroundImageHeightSoFar += bacview.getBackgroundImageBottom().getHeight(null);

        // get the current graphics font.
        if (activeScreen != null) {
            Font oldFont = graphics.getFont();
            graphics.setFont(getViewsDefaultStyle().getFont());
            // Screen painting uses coordinates relative to the authoring area. The translation is
            // undone before the buttons are painted, because buttons use component coordinates.
            graphics.translate(bacview.getAuthoringAreaLocation().x, bacview.getAuthoringAreaLocation().y);

            // draw the background of the screen editing display, this will overwrite the background image if applicable.
            paintBackground(graphics);

            // draw the grid on the background of the display screen editing area.
            paintGrid(graphics);

            //draw the grid values on the background of the display screen editing area.
            drawViewableContents(graphics);

            graphics.translate(-bacview.getAuthoringAreaLocation().x, -bacview.getAuthoringAreaLocation().y);

            // restore old font to the graphics.
            graphics.setFont(oldFont);
        }
        // draw the buttons
        paintButtons(graphics);
    }

    /**
     * Centers the message horizontally. Example: a width of 300 and text 120 pixels wide place it
     * at x = 90. It is drawn in blue at half opacity at the y given by the display constants, and
     * the font, color, composite and translation are all restored afterwards.
     */
    public void paintSystemScreenMessage(Graphics graphics, int backgroundWidth) {
        Graphics2D graphics2D = (Graphics2D) graphics;
        String screenMessageText = languageInfo.getText("bacview.system-screen.message");
        Font oldFont = graphics2D.getFont();
        Color oldColor = graphics2D.getColor();
        Composite oldComposite = graphics2D.getComposite();
        graphics2D.setFont(systemMessageFont);
        int messageWidth = graphics2D.getFontMetrics().stringWidth(screenMessageText);
        int messageXAxisPosition = (backgroundWidth - messageWidth) / 2;
        graphics.translate(messageXAxisPosition, bacview.getSystemScreenMessageLocation().y);
        graphics2D.setColor(Color.BLUE);
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
        graphics2D.drawString(screenMessageText, 0, 0);
        graphics2D.setFont(oldFont);
        graphics2D.setColor(oldColor);
        graphics2D.setComposite(oldComposite);
        graphics2D.translate(-messageXAxisPosition, -bacview.getSystemScreenMessageLocation().y);
    }

    private static Font systemMessageFont = new Font("Bookman", Font.BOLD, 10);

    private void paintButtons(Graphics graphics) {
        BacviewButton[] buttons = bacview.getButtons();
        for (BacviewButton button : buttons) {
            button.paint(graphics);
        }
    }


    /**
     * Paints the viewable rows in display order. The running height gives each row's y instead of
     * the cell's own location, because portal rows can come from non-adjacent screen rows. A
     * single reusable cell-sized image holds the blended fill for selected cells.
     */
    public void drawViewableContents(Graphics graphics) {
        FontMetrics fontMetrics = graphics.getFontMetrics();
        GridCell[][] viewableRows = getViewableRows();
        BufferedImage selectedCellFillImage = new BufferedImage(activeScreen.cellSize.width, activeScreen.cellSize.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2DSelectionCellFill = (Graphics2D) selectedCellFillImage.getGraphics();
        int height = activeScreen.gridWidth;
        for (int row = 0; row < viewableRows.length; row++) {
            for (int column = 0; column < viewableRows[0].length; column++) {
                // fill in cells that are selected with the proper color, (cells that are both selected and controlled will
                // be drawn with a blend of the selected and the controlled colors).
                GridCell cell = viewableRows[row][column];
                // A drop-target fill takes precedence over a conditional's color. A selected cell
                // then draws the base color blended half-and-half with the selection color on top
                // of that fill. Example: a selected conditioned cell shows the conditional color
                // mixed with BACVIEW_SELECTED_COLOR.
                if (cell.isSelected() || cell.isConditioned() || cell.isDropTarget()) {
                    Color oldColor = graphics.getColor();
                    Color baseSelectionColor = BACVIEW_BACKGROUND_COLOR;
                    if (cell.isDropTarget()) {
                        graphics.setColor(BACVIEW_DROP_TARGET_COLOR);
                        baseSelectionColor = graphics.getColor();
                    } else if (cell.isConditioned()) {
                        graphics.setColor(cell.getConditional().getColor());
                        baseSelectionColor = graphics.getColor();
                    }
                    graphics.fillRect(cell.cellLocation.x, height, activeScreen.cellSize.width, activeScreen.cellSize.height);
                    graphics.setColor(oldColor);
                    if (cell.isSelected()) {
                        colorSelectedCellImage(g2DSelectionCellFill, baseSelectionColor, BACVIEW_SELECTED_COLOR);
                        graphics.drawImage(selectedCellFillImage, cell.cellLocation.x, height, null);
                    }
                }
                // in the portal view the last column shows scroll indicators for unseen rows
                String cellValue = cell.cellValue;
                // Indicators go only in the row's last column and change only the drawn text,
                // never the cell model. Example: a 4-line portal with no header or footer on a
                // 10-row screen, starting at row 3, shows an up arrow on row 0 (screen row 3) and
                // a down arrow on row 3 (screen row 6). A single row that hides rows both above
                // and below shows the combined arrow.
                if (getViewType() == PORTAL_VIEW && column == activeScreen.columnCount(row) - 1) {
                    boolean unseenRowsAbove = false;
                    boolean unseenRowsBelow = false;

                    if (row == 0 && (activeScreen.whichRowIsThis(viewableRows[row]) != row)) {
                        cellValue = BacviewView.SCROLL_UP_SYMBOL;
                        unseenRowsAbove = true;
                    } else if (activeScreen.getHeaderLineCount() > 0 && row == activeScreen.getHeaderLineCount() && isGapBetweenViewableHeaderRowsAndScrollingRows(viewableRows)) {
                        // unseen rows above the scrolling rows but after the header rows
                        cellValue = BacviewView.SCROLL_UP_SYMBOL;
                        unseenRowsAbove = true;
                    }
                    if (row == (viewableRows.length - 1) && activeScreen.whichRowIsThis(viewableRows[row]) != (activeScreen.rowCount() - 1)) {
                        cellValue = BacviewView.SCROLL_DOWN_SYMBOL;
                        unseenRowsBelow = true;
                    } else if (activeScreen.getFooterLineCount() > 0 && (row == viewableRows.length - activeScreen.getFooterLineCount() - 1) && isGapBetweenViewableScrollingRowsAndFooterRows(viewableRows)) {
                        // unseen rows below the scrolling rows but before the footer rows
                        cellValue = BacviewView.SCROLL_DOWN_SYMBOL;
                        unseenRowsBelow = true;
                    }
                    if (unseenRowsAbove && unseenRowsBelow) {
                        cellValue = BacviewView.SCROLL_UP_DOWN_SYMBOL;
                    }
                }

                // Text for a control flagged inError is drawn in red. The baseline is the row's
                // bottom minus the font descent.
                if (drawCellValue(cell, cellValue)) {
                    Color oldColor = graphics.getColor();
                    if (cell.isControlled() && ((BacviewControl) cell.getControl()).inError()) {
                        graphics.setColor(Color.RED);
                    }

                    graphics.drawString(cellValue, cell.cellLocation.x, height + activeScreen.cellSize.height - fontMetrics.getDescent());
                    graphics.setColor(oldColor);
                }
                // draw the cursor if this cell is the location of the cursor.
                if (isInAuthoringMode()) {
                    BacviewCellPosition cellPosition = activeScreen.getCellPosition(cell);
                    if (isCursorPositioned() && cursor.getPosition().row == cellPosition.row && cursor.getPosition().column == cellPosition.column) {
                        graphics.drawLine(cell.cellLocation.x, height + activeScreen.cellSize.height - 1, cell.cellLocation.x + activeScreen.cellSize.width - 1,
                                height + activeScreen.cellSize.height - 1);
                    }

                }
            }
            height += activeScreen.cellSize.height + activeScreen.gridWidth;
        }

        g2DSelectionCellFill.dispose();
        // Handles are drawn after every cell so that later cell fills cannot cover them.
        drawSelectedControlHandles(graphics, viewableRows);
    }

    /**
     * For each row, every selected control found in it gets four corner squares: the focused
     * control uses PRIMARY_SELECTION_COLOR and the others SECONDARY_SELECTION_COLOR. The x comes
     * from the control's location and the y from the running row height, for the same
     * non-adjacent-row reason as in drawViewableContents. Preview rendering also uses this, with a
     * model array.
     */
    public void drawSelectedControlHandles(Graphics graphics, GridCell[][] gridModel) {
        if (isInAuthoringMode()) {
            int height = activeScreen.gridWidth;
            for (GridCell[] row : gridModel) {
                ArrayList<Control> controls = BacviewScreen.getControls(row);
                Color oldColor = graphics.getColor();
                for (Control control : controls) {
                    if (selectionFacility.isSelected(control)) {
                        if (selectionFacility.isFocusedControl(control)) {
                            graphics.setColor(PRIMARY_SELECTION_COLOR);
                        } else {
                            graphics.setColor(SECONDARY_SELECTION_COLOR);
                        }
                        Point topLeftHandle = new Point(control.getLocation().x, height);
                        graphics.fillRect(topLeftHandle.x, topLeftHandle.y, SELECTION_HANDLE_SIZE.width, SELECTION_HANDLE_SIZE.height);

                        Point bottomLeftHandle = new Point(topLeftHandle.x, topLeftHandle.y + control.getBounds().height - SELECTION_HANDLE_SIZE.height);
                        graphics.fillRect(bottomLeftHandle.x, bottomLeftHandle.y, SELECTION_HANDLE_SIZE.width, SELECTION_HANDLE_SIZE.height);

                        Point topRightHandle = new Point(topLeftHandle.x + control.getBounds().width - SELECTION_HANDLE_SIZE.width, topLeftHandle.y);
                        graphics.fillRect(topRightHandle.x, topRightHandle.y, SELECTION_HANDLE_SIZE.width, SELECTION_HANDLE_SIZE.height);

                        Point bottomRightHandle = new Point(topLeftHandle.x + control.getBounds().width - SELECTION_HANDLE_SIZE.width, topLeftHandle.y + control.getBounds().height - SELECTION_HANDLE_SIZE.height);
                        graphics.fillRect(bottomRightHandle.x, bottomRightHandle.y, SELECTION_HANDLE_SIZE.width, SELECTION_HANDLE_SIZE.height);

                    }
                }
                graphics.setColor(oldColor);
                height += activeScreen.cellSize.height + activeScreen.gridWidth;
            }
        }
    }

    /**
     * With a null selection color the image is filled with the base color only. Otherwise the base
     * fill is overlaid with the selection color at 50% alpha. The composite is restored
     * afterwards, so the shared image can be painted again for the next cell.
     */
    private void colorSelectedCellImage(Graphics2D g2DSelectionCellFill, Color baseColor, Color selectionColor) {
        Composite oldComposite = g2DSelectionCellFill.getComposite();
        g2DSelectionCellFill.setColor(baseColor);
        if (selectionColor != null) {
            g2DSelectionCellFill.fillRect(0, 0, activeScreen.cellSize.width, activeScreen.cellSize.height);
            g2DSelectionCellFill.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
            g2DSelectionCellFill.setColor(selectionColor);
        }
        g2DSelectionCellFill.fillRect(0, 0, activeScreen.cellSize.width, activeScreen.cellSize.height);
        g2DSelectionCellFill.setComposite(oldComposite);
    }

    /**
     * Compares the screen row numbers of the last header row and the first scrolling row shown;
     * any difference other than 1 means rows are hidden between them. Example: with 1 header,
     * screen row 0 followed by screen row 4 gives 4, which is a gap. The argument must be the
     * portal array from getViewableRows.
     */
    public boolean isGapBetweenViewableHeaderRowsAndScrollingRows(GridCell[][] portalViewRows) {
        if (activeScreen.getHeaderLineCount() > 0) {
            int sequentialViewableScrollingRowBelowHeader = activeScreen.getHeaderLineCount();
            if ((activeScreen.whichRowIsThis(portalViewRows[sequentialViewableScrollingRowBelowHeader]) -
                    activeScreen.whichRowIsThis(portalViewRows[sequentialViewableScrollingRowBelowHeader - 1])) != 1) {
                // unseen rows above the scrolling rows but after the header rows
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the last scrolling row against the first footer row in the same way. Example: 4
     * portal lines, 1 footer, 10 rows, with the last scrolling row showing screen row 5 and the
     * footer showing row 9, gives 4, which is a gap.
     */
    public boolean isGapBetweenViewableScrollingRowsAndFooterRows(GridCell[][] portalViewRows) {
        if (activeScreen.getFooterLineCount() > 0) {
            int sequentialViewableScrollingRowAboveFooter = (portalViewRows.length - activeScreen.getFooterLineCount() - 1);
            if ((activeScreen.whichRowIsThis(portalViewRows[sequentialViewableScrollingRowAboveFooter + 1]) -
                    activeScreen.whichRowIsThis(portalViewRows[sequentialViewableScrollingRowAboveFooter])) != 1) {
                // unseen rows below the scrolling rows but before the footer rows
                return true;
            }
        }
        return false;
    }

    /**
     * A null value draws nothing. In simulation, the bracket cells of a focusable control that
     * does not have focus are hidden, so brackets appear only around the focused control. The
     * check reads the cell's own value, not the indicator text passed in.
     */
    public boolean drawCellValue(GridCell cell, String value) {
        if (cell != null) {
            if (value == null) {
                return false;
            }
            if (!isInAuthoringMode() && cell.isControlled() && ((BacviewControl) cell.getControl()).isFocusable(false) && !selectionFacility.isFocusedControl(cell.getControl())) {
                if (cell.getValue().equals("[")) {
                    return false;
                }
                if (cell.getValue().equals("]")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * In portal view this validates the start first, then fills an array of portalViewLineCount
     * rows with the header rows, the visible scrolling rows and the footer rows, in that order.
     * Example: 4 lines, 1 header, 1 footer, 10 rows and a start of 3 give screen rows 0, 3, 4 and
     * 9. The extended view returns the full cell model.
     */
    public GridCell[][] getViewableRows() {

        if (getViewType() == PORTAL_VIEW) {
            validateStartingRowOfPortal();
            GridCell[][] portalViewRows = new GridCell[bacview.getPortalViewLineCount()][activeScreen.columnCount(0)];
            int header;
            for (header = 0; header < activeScreen.getHeaderLineCount(); header++) {
                portalViewRows[header] = activeScreen.getRow(header);
            }
            int rowCounter = header;
            for (int row = startingRowOfPortal; row < (startingRowOfPortal + effectedPortalViewLineCount); row++) {
                portalViewRows[rowCounter++] = activeScreen.getRow(row);
            }
            for (int footer = activeScreen.rowCount() - activeScreen.getFooterLineCount(); footer < activeScreen.rowCount(); footer++) {
                portalViewRows[rowCounter++] = activeScreen.getRow(footer);
            }
            return portalViewRows;
        } else {
            return activeScreen.getCellModel();
        }
    }

    /**
     * Header rows are kept only when no rows are hidden between them and the scrolling rows, and
     * the same rule applies to footer rows. Simulated focus therefore moves only across rows that
     * read as one contiguous block.
     */
    public GridCell[][] getFocusablePortalViewRows() {
        if (getViewType() == PORTAL_VIEW) {
            // filter out the focusable rows
            GridCell[][] portalViewRows = getViewableRows();
            boolean keepHeaderRows = !isGapBetweenViewableHeaderRowsAndScrollingRows(portalViewRows);
            boolean keepFooterRows = !isGapBetweenViewableScrollingRowsAndFooterRows(portalViewRows);
            ArrayList<GridCell[]> keptRowsArray = new ArrayList<GridCell[]>();
            for (GridCell[] row : portalViewRows) {
                if (activeScreen.isHeaderRow(activeScreen.whichRowIsThis(row))) {
                    if (keepHeaderRows) {
                        keptRowsArray.add(row);
                    }
                } else if (activeScreen.isFooterRow(activeScreen.whichRowIsThis(row))) {
                    if (keepFooterRows) {
                        keptRowsArray.add(row);
                    }
                } else {
                    keptRowsArray.add(row);
                }
            }
            GridCell[][] keptRows = new GridCell[keptRowsArray.size()][activeScreen.columnCount(0)];
            keptRowsArray.toArray(keptRows);
            return keptRows;
        } else {
            return activeScreen.getCellModel();
        }
    }

    /**
     * Portal height is (cell height + grid width) times the portal lines, plus 2. Example: cells
     * 24 high with a 1-pixel grid and 4 lines give 102. The extended view uses the full screen
     * height.
     */
    public void paintBackground(Graphics graphics) {
        int screenHeight = activeScreen.getHeight();
        if (viewType == PORTAL_VIEW) {
            screenHeight = (activeScreen.cellSize.height + activeScreen.gridWidth) * bacview.getPortalViewLineCount() + 2;
        }
        Color oldColor = graphics.getColor();
        graphics.setColor(BACVIEW_BACKGROUND_COLOR);
        graphics.fillPolygon(new int[]{0, activeScreen.getWidth(), activeScreen.getWidth(), 0},
                new int[]{0, 0, screenHeight, screenHeight}, 4);
        graphics.setColor(oldColor);
    }

    /**
     * Draws a grid-width strip at the start of every column pitch (cell width + grid width) and
     * every row pitch, up to the same height that paintBackground uses.
     */
    public void paintGrid(Graphics graphics) {
        Color oldColor = graphics.getColor();
        int screenHeight = activeScreen.getHeight();
        if (viewType == PORTAL_VIEW) {
            screenHeight = (activeScreen.cellSize.height + activeScreen.gridWidth) * bacview.getPortalViewLineCount() + 2;
        }
        graphics.setColor(BACVIEW_GRID_COLOR);
        for (int width = 0; width < activeScreen.getWidth(); width += activeScreen.cellSize.width + activeScreen.gridWidth) {
            graphics.fillPolygon(new int[]{width, width + activeScreen.gridWidth, width + activeScreen.gridWidth, width},
                    new int[]{0, 0, screenHeight - 1, screenHeight - 1}, 4);
        }
        for (int height = 0; height < screenHeight; height += activeScreen.cellSize.height + activeScreen.gridWidth) {
            graphics.fillPolygon(new int[]{0, activeScreen.getWidth() - 1, activeScreen.getWidth() - 1, 0},
                    new int[]{height, height, height + activeScreen.gridWidth, height + activeScreen.gridWidth}, 4);
        }
        graphics.setColor(oldColor);
    }

    /**
     * Placing the cursor also makes its row the first scrolling row. getViewableRows later clamps
     * that start if the row is a header row or too close to the end. Example: (0,0) on a screen
     * with 1 header sets the start to 0, which is then clamped to 1. A null position only clamps
     * the existing start.
     */
    public void initCursorPosition(BacviewCellPosition cellPosition) {
        if (activeScreen != null) {
            cursor.setPosition(cellPosition);
            if (cursor.getPosition() != null) {
                startingRowOfPortal = cursor.getPosition().row;
                movePortal(cursor.getPosition());
                selectControlledCells();
            } else {
                validateStartingRowOfPortal();
            }
        }
    }

    public void initCursorPosition() {
        initCursorPosition(new BacviewCellPosition(0, 0));
    }

    /**
     * True when the cursor sits on any row except the last one.
     */
    public boolean isCursorPositionSafe() {
        if (isCursorPositioned() && cursor.getPosition().row < activeScreen.rowCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the portal to the cursor as a side effect, then reports whether the last visible
     * scrolling row lies above the first footer row.
     */
    public boolean isStartingRowOfPortalSafe() {
        movePortal(cursor.getPosition());
        return (startingRowOfPortal + (effectedPortalViewLineCount) - 1 < activeScreen.rowCount() - activeScreen.getFooterLineCount());
    }


    /**
     * Always clears the cursor, shift anchor and drag helper first. A click inside the authoring
     * area keeps the selection if it lands on a selected cell, so a drag can start from it. The
     * cursor is set to the screen cell shown under the click. A click outside the area leaves the
     * view in simulation.
     */
    public void setCursorStart(Point location, boolean setCursor) {
        resetEditState();
        if (activeScreen != null) {
            if (isInAuthoringArea(location)) {
                Point relativeLocation = makeLocationRelativeToActiveScreen(location);
                if (!activeScreen.getCell(getCorrelativeCellPosition(relativeLocation)).isSelected()) {
                    deselectCells();
                }
                if (setCursor) {
                    if (relativeLocation != null) {
                        cursor.setPosition(getCorrelativeCellPosition(relativeLocation));
                    }
                    selectControlledCells(cursor.getPosition());
                }
            } else {
                initSimulation();
            }
        }
    }

    // button management
    private BacviewButton activeButton = null;

    /**
     * Each button decides for itself whether the point presses it, and the last one that does
     * becomes activeButton. In authoring, cell and control selections are both cleared. In
     * simulation only cell selections are cleared, so the focused control survives the press.
     */
    public boolean pressButton(Point location) {
        resetEditState();
        BacviewButton[] buttons = bacview.getButtons();
        for (BacviewButton button : buttons) {
            if (button.pressButton(location)) {
                activeButton = button;
            }
        }
        if (activeButton != null && activeScreen != null) {
            // when a button action is going to occur while in authoring mode we want to
            // stay in authoring and deselect all cells in the same manner.
            if (isInAuthoringMode()) {
                deselectCells();
            } else {
                deselectCells(false);
            }
        }
        return activeButton != null;
    }

    /**
     * Collects the ids of all pressed buttons and lets releaseButtonAction decide whether they had
     * an effect. Buttons are released only when it returns true; the base implementation returns
     * false.
     */
    public void performButtonAction() {
        activeButton = null;
        ArrayList pressedButtonIds = new ButtonIdArrayList();
        BacviewButton[] buttons = bacview.getButtons();
        for (BacviewButton button : buttons) {
            if (button.isPressed()) {
                pressedButtonIds.add(button.getId());
            }
        }
        if (releaseButtonAction(pressedButtonIds)) {
            releaseButtons();
        }
    }

    /**
     * contains compares ids by reference (==), not with equals, so lookups must pass the same id
     * objects that the buttons return.
     */
    protected class ButtonIdArrayList extends ArrayList {
        @Override
        public boolean contains(Object buttonId) {
            for (Object id : this) {
                if (buttonId == id) {
                    return true;
                }
            }
            return false;
        }
    }

    public void releaseButtons() {
        BacviewButton[] buttons = bacview.getButtons();
        for (BacviewButton button : buttons) {
            button.releaseButton();
        }
    }

    /**
     * This method will query the model to determine if the release of any button has any effect.
     *
     * @param buttonIds an array of buttons that are currently active (pressed).
     * @return true if action was applied, false otherwise.
     */
    protected boolean releaseButtonAction(ArrayList buttonIds) {
        return false;
    }

    public void buttonDrag(Point location) {
        if (activeButton != null) {
            activeButton.dragButton(location);
        }
    }

    private void resetEditState() {
        startShiftBlockSelect = null;
        dragHelper = null;
        cursor.setPosition(null);
    }

    /**
     * Needs a cursor, which setCursorStart sets, because the cursor cell is read directly.
     * Pressing on a selected cell of a non-system screen starts moving its contents. Any other
     * start begins a rubber-band selection from the screen-relative point. Returns the move
     * helper, or null for a rubber-band selection.
     */
    public DragHelper startDrag(Point location) {
        Point relativeLocation = makeLocationRelativeToActiveScreen(location);
        if (activeScreen.getCell(cursor.getPosition()).isSelected()) {
            if (!activeScreen.isSystemScreen()) {
                dragSelectionHelper = null;
                dragHelper = (BacviewDragHelper) getDragHelper(location);
            }
        } else {
            deselectCells();
            dragHelper = null;
            dragSelectionHelper = new DragSelectionHelper(relativeLocation, relativeLocation);
        }
        selectControls(activeScreen.getSelectedControls(), true);
        return dragHelper;
    }

    public boolean dragSelect(DragSelectionHelper dragSelectionHelper, Point toLocation) {
        // Size change and direction are worked out against the previous stop location before it is
        // overwritten, because selectionAreaChange measures the old stop against the new one.
        final SELECTION_SIZE_CHANGE selectionAreaChange = dragSelectionHelper.selectionAreaChange(toLocation, activeScreen);
        final SELECTION_DIRECTION selectionDirection = dragSelectionHelper.selectionDirection(toLocation);

        dragSelectionHelper.stopDragLocation = toLocation;
        BacviewCellPosition newDragCellPoistionEnd = getCorrelativeCellPosition(toLocation);
        BacviewCellPosition draggedToPosition = null;

        boolean returnValue = false;

        if (viewType == PORTAL_VIEW) {
            // The scrolling band sits below the header rows and is effectedPortalViewLineCount
            // rows tall, in screen-relative pixels. Dragging past its edges scrolls the portal one
            // row at a time.
            Point topLeftPortalView = new Point(0, (activeScreen.cellSize.height + activeScreen.gridWidth) * activeScreen.getHeaderLineCount());
            int effectScreenHeight = (activeScreen.cellSize.height + activeScreen.gridWidth) * effectedPortalViewLineCount + 2;
            Rectangle portalViewArea = new Rectangle(topLeftPortalView.x, topLeftPortalView.y, activeScreen.getWidth(), effectScreenHeight);
            if (selectionDirection == SELECTION_DIRECTION.DOWN_RIGHT) {
                if ((toLocation.y > (portalViewArea.y + portalViewArea.height - 1)) && selectionAreaChange == SELECTION_SIZE_CHANGE.INCREASE) {
                    // scroll down
                    movePortal(1);
                    dragSelectionHelper.portalHasMoved = true;
                    // select down the cell that is below the current position if within bounds
                    draggedToPosition = new BacviewCellPosition(startingRowOfPortal + effectedPortalViewLineCount - 1, newDragCellPoistionEnd.column);
                } else if (toLocation.y < portalViewArea.y && dragSelectionHelper.portalHasMoved) {
                    // scroll up; meaning direction change occurred because the cell above the current is now selected even though the selection started down further.

                    // this peculiar behavior keeps the starting row invariant.
                    // This is the effect of switching the selection direction after the portal is moved down, because we are no longer changing
                    // the selected cell size but rather the number of rows.
                    movePortal(-1);
                    dragSelectionHelper.portalHasMoved = true;
                    // select the bottom displayed row of the portal view.
                    draggedToPosition = new BacviewCellPosition(startingRowOfPortal + effectedPortalViewLineCount - 1, newDragCellPoistionEnd.column);
                } else if ((portalViewArea.y + portalViewArea.height - 1) >= toLocation.y && portalViewArea.y <= toLocation.y && activeScreen.getHeaderLineCount() > 0 && activeScreen.isHeaderRow(cursor.getPosition().row)) {
                    // we entered the scrolling area from the header
                    BacviewCellPosition adjustedCellPosition = new BacviewCellPosition(activeScreen.getHeaderLineCount(), newDragCellPoistionEnd.column);
                    // move portal and select the top row.
                    movePortal(adjustedCellPosition);
                    dragSelectionHelper.portalHasMoved = true;
                    draggedToPosition = adjustedCellPosition;
                }
            } else if (selectionDirection == SELECTION_DIRECTION.UP_LEFT) {
                if (toLocation.y < portalViewArea.y && selectionAreaChange == SELECTION_SIZE_CHANGE.INCREASE) {
                    // scroll up
                    movePortal(-1);
                    dragSelectionHelper.portalHasMoved = true;
                    // select the up cell if within bounds
                    draggedToPosition = new BacviewCellPosition(startingRowOfPortal, newDragCellPoistionEnd.column);
                } else if (toLocation.y > (portalViewArea.y + portalViewArea.height - 1) && dragSelectionHelper.portalHasMoved) {
                    // scroll down; meaning direction change occurred because the cell below the current is now selected even though the selection started up further.

                    // this peculiar behavior keeps the starting row invariant.
                    // This is the effect of switching the selection direction after the portal is moved up, because we are no longer changing
                    // the selected cell size but rather the number of rows.
                    movePortal(1);
                    // select the top displayed row of the portal view
                    dragSelectionHelper.portalHasMoved = true;
                    draggedToPosition = new BacviewCellPosition(startingRowOfPortal, newDragCellPoistionEnd.column);
                } else if ((portalViewArea.y + portalViewArea.height - 1) >= toLocation.y && portalViewArea.y <= toLocation.y && activeScreen.getFooterLineCount() > 0 && activeScreen.isFooterRow(cursor.getPosition().row)) {
                    // we entered the scrolling area from the footer
                    BacviewCellPosition adjustedCellPosition = new BacviewCellPosition(activeScreen.rowCount() - activeScreen.getFooterLineCount() - 1, newDragCellPoistionEnd.column);
                    // move portal and select the bottom row.
                    movePortal(adjustedCellPosition);
                    dragSelectionHelper.portalHasMoved = true;
                    draggedToPosition = adjustedCellPosition;
                }
            }
        }
        // After any scrolling, the end is fixed up and the whole block from the drag's start cell
        // to the new end is reselected. Nothing changes and false is returned when the end cell
        // equals the cursor.
        newDragCellPoistionEnd = enforceProperDragEnd(newDragCellPoistionEnd, draggedToPosition);
        if (newDragCellPoistionEnd.row != cursor.getPosition().row || newDragCellPoistionEnd.column != cursor.getPosition().column) {
            deselectCells();
            cursor.setPosition(newDragCellPoistionEnd);
            selectCells(cursor.getPosition(), dragSelectionHelper.startDragCellPosition);
            returnValue = true;
        }
        return returnValue;
    }

    private enum SELECTION_SIZE_CHANGE {
        INCREASE,
        DECREASE,
        NO_CHANGE
    }

    private enum COMPARE_TO_START {
        GREATER_THAN,
        LESS_THAN,
        EQUAL
    }

    private enum SELECTION_DIRECTION {
        UP_LEFT,
        DOWN_RIGHT,
        UNKNOWN
    }

    /**
     * Holds the screen-relative drag start point and its cell, the last pointer location, and
     * whether the portal has scrolled during this drag.
     */
    private class DragSelectionHelper {
        Point startDragLocation = null;
        BacviewCellPosition startDragCellPosition;
        Point stopDragLocation = null;
        boolean portalHasMoved = false;

        public DragSelectionHelper(Point startDragLocation, Point stopDragLocation) {
            this.startDragLocation = startDragLocation;
            this.startDragCellPosition = getCorrelativeCellPosition(startDragLocation);
            this.stopDragLocation = stopDragLocation;
        }

        /**
         * Uses reading order: a point below the start, or on the same y to its right, counts as
         * DOWN_RIGHT, and one above or to the left counts as UP_LEFT.
         */
        SELECTION_DIRECTION selectionDirection(Point newStopDragLocation) {
            if (compareToStart(newStopDragLocation) == COMPARE_TO_START.GREATER_THAN) {
                return SELECTION_DIRECTION.UP_LEFT;
            } else if (compareToStart(newStopDragLocation) == COMPARE_TO_START.LESS_THAN) {
                return SELECTION_DIRECTION.DOWN_RIGHT;
            }
            return SELECTION_DIRECTION.UNKNOWN;
        }

        /**
         * Compares the absolute distances of the old and new stop points from the start. At the
         * first call the old stop equals the start, so its distance is 0.
         */
        SELECTION_SIZE_CHANGE selectionAreaChange(Point newStopDragLocation, BacviewScreen bacviewScreen) {
            int oldDistance = distanceFromStart(stopDragLocation, bacviewScreen);
            int newDistance = distanceFromStart(newStopDragLocation, bacviewScreen);
            if (Math.abs(oldDistance) < Math.abs(newDistance)) {
                return SELECTION_SIZE_CHANGE.INCREASE;
            } else if (Math.abs(oldDistance) > Math.abs(newDistance)) {
                return SELECTION_SIZE_CHANGE.DECREASE;
            }
            return SELECTION_SIZE_CHANGE.NO_CHANGE;
        }

        /**
         * Measures the distance in reading order, as if rows were laid end to end, with
         * pixelsPerRow being the full grid width. The vertical difference is in pixels, so each
         * pixel beyond the first adds a whole pixelsPerRow. Example: pixelsPerRow 100 with points
         * (30,10) and (20,13) gives (100-30)+20 plus 100*2, which is 290. The sign is negative for
         * points after the start.
         */
        private int distanceFromStart(Point point, BacviewScreen screen) {
            int directionSign = 1;
            Point smallerPoint, largerPoint;
            if (compareToStart(point) == COMPARE_TO_START.GREATER_THAN) {
                smallerPoint = point;
                largerPoint = startDragLocation;
            } else if (compareToStart(point) == COMPARE_TO_START.LESS_THAN) {
                directionSign = -1;
                smallerPoint = startDragLocation;
                largerPoint = point;
            } else {
                return 0;
            }
            final int pixelsPerRow = (screen.columnCount(0) * screen.getCellAndGridWidth()) + screen.gridWidth;
            //handle the y first.
            int yDisparity = (largerPoint.y - smallerPoint.y) + 1;
            int pixelDistance = 0;
            if (yDisparity == 1) {
                pixelDistance = largerPoint.x - smallerPoint.x;
            } else if (yDisparity > 1) {
                pixelDistance = (pixelsPerRow - smallerPoint.x) + largerPoint.x;
                if (yDisparity > 2) {
                    pixelDistance += pixelsPerRow * (yDisparity - 2);
                }
            }
            return directionSign * pixelDistance;
        }

        /**
         * Only y decides unless both points share the same y, in which case x decides. A null
         * point counts as after the start.
         */
        private COMPARE_TO_START compareToStart(Point point) {
            if (point != null) {
                if (startDragLocation.y == point.y) {
                    if (startDragLocation.x < point.x) {
                        return COMPARE_TO_START.LESS_THAN;
                    } else if (startDragLocation.x > point.x) {
                        return COMPARE_TO_START.GREATER_THAN;
                    }
                } else {
                    if (startDragLocation.y < point.y) {
                        return COMPARE_TO_START.LESS_THAN;
                    } else if (startDragLocation.y > point.y) {
                        return COMPARE_TO_START.GREATER_THAN;
                    }
                }
                return COMPARE_TO_START.EQUAL;
            }
            return COMPARE_TO_START.LESS_THAN;
        }
    }

    /**
     * Applies only in portal view after a scroll. A pointer over a header row is replaced by the
     * scrolled-to row unless the row above that target is itself a header row. Example: with 1
     * header, a target of row 5 wins, but a target of row 1 leaves the end on the header cell.
     * Footer rows use the same rule looking one row down.
     */
    private BacviewCellPosition enforceProperDragEnd(BacviewCellPosition currentEndPosition, BacviewCellPosition draggedToRow) {
        BacviewCellPosition enforcedDragEnd = currentEndPosition;
        if (viewType == PORTAL_VIEW && draggedToRow != null) {
            if (activeScreen.isHeaderRow(currentEndPosition.row)) {
                if (!activeScreen.isHeaderRow(draggedToRow.row - 1)) {
                    enforcedDragEnd = draggedToRow;
                }
            } else if (activeScreen.isFooterRow(currentEndPosition.row)) {
                if (!activeScreen.isFooterRow(draggedToRow.row + 1)) {
                    enforcedDragEnd = draggedToRow;
                }
            }
        }
        return enforcedDragEnd;
    }


    /**
     * Scrolls as little as possible so the row becomes visible. A row below the window becomes the
     * last visible row, and a footer row pins the window to the bottom of the scrolling rows. A
     * row above becomes the first visible row, and a header row pins the window to the top.
     * Example: start 2, 3 visible rows and row 7 give a start of 5. Rows already inside do
     * nothing.
     */
    private boolean movePortal(BacviewCellPosition cellPosition) {
        boolean portalMoved = false;
        if (cellPosition != null) {
            if (isRowOutsidePortalView(cellPosition.row)) {
                if (isRowBelowPortalView(cellPosition.row)) {
                    if (!activeScreen.isFooterRow(cellPosition.row)) {
                        startingRowOfPortal = cellPosition.row - effectedPortalViewLineCount + 1;
                    } else {
                        startingRowOfPortal = activeScreen.rowCount() - activeScreen.getFooterLineCount() - effectedPortalViewLineCount;
                    }
                    portalMoved = true;
                } else if (isRowAbovePortalView(cellPosition.row)) {
                    if (!activeScreen.isHeaderRow(cellPosition.row)) {
                        startingRowOfPortal = cellPosition.row;
                    } else {
                        startingRowOfPortal = activeScreen.getHeaderLineCount();
                    }
                    portalMoved = true;
                }
            }
        }
        return portalMoved;
    }

    /**
     * Shifts the start and clamps it, returning whether it really changed. Example: at the lowest
     * allowed start of 7, +1 gives 8, which is clamped back to 7, so the result is false.
     */
    private boolean movePortal(int numberOfRows) {
        boolean portalMoved = false;
        int oldStartingRowOfPortal = startingRowOfPortal;
        startingRowOfPortal += numberOfRows;
        validateStartingRowOfPortal();
        portalMoved = oldStartingRowOfPortal != startingRowOfPortal;
        return portalMoved;
    }

    /**
     * Clamps the start to the scrolling rows. Example: 10 rows with 1 header, 1 footer and 2
     * visible rows allow starts from 1 to 7. The bottom limit is checked first, so when it applies
     * the top limit is not checked.
     */
    private void validateStartingRowOfPortal() {
        int endOfPortalView = startingRowOfPortal + effectedPortalViewLineCount - 1;
        int lastValidRowEnclosedByPortal = activeScreen.rowCount() - 1 - activeScreen.getFooterLineCount();
        int firstValidRowEnclosedByPortal = activeScreen.getHeaderLineCount();
        if (endOfPortalView > lastValidRowEnclosedByPortal) {
            startingRowOfPortal = activeScreen.rowCount() - activeScreen.getFooterLineCount() - effectedPortalViewLineCount;
        } else if (startingRowOfPortal < firstValidRowEnclosedByPortal) {
            startingRowOfPortal = firstValidRowEnclosedByPortal;
        }
    }

    private boolean isRowAbovePortalView(int row) {
        return (row < startingRowOfPortal);
    }

    private boolean isRowBelowPortalView(int row) {
        return (row >= (startingRowOfPortal + effectedPortalViewLineCount));
    }

    private boolean isRowOutsidePortalView(int row) {
        return (isRowAbovePortalView(row) || isRowBelowPortalView(row));
    }

    /**
     * Must be rerun whenever the active screen or its header or footer count changes.
     * setActiveScreen and the line-count setters do that.
     */
    private void effectPortalViewLineCount() {
        effectedPortalViewLineCount = bacview.getPortalViewLineCount();
        if (activeScreen != null) {
            effectedPortalViewLineCount -= activeScreen.getHeaderLineCount() + activeScreen.getFooterLineCount();
        }
    }


    /**
     * A content move gets the raw location, because its helper is built from raw points. A
     * rubber-band selection gets the screen-relative location, matching its start point. The
     * result is true when something may need repainting.
     */
    public boolean drag(Point location) {
        boolean returnValue = false;
        Point relativeLocation = makeLocationRelativeToActiveScreen(location);
        if (dragHelper != null) {
            dragHelper.update(location);
            returnValue = true;
        } else if (dragSelectionHelper != null) {
            returnValue = dragSelect(dragSelectionHelper, relativeLocation);
        }
        return returnValue;
    }

    /**
     * A drop commits the move and places the cursor on the cell under the drop point if that point
     * is in the authoring area. A cancel restores the original content. Both helpers are always
     * cleared and control selection is re-synced, which needs an active screen.
     */
    public void stopDrag(boolean drop, DragHelperInfo dragHelperInfo, Point point) {
        if (dragHelper != null) {
            if (drop) {
                dragHelper.drop(dragHelperInfo);
                if (isInAuthoringArea(point)) {
                    Point relativePoint = makeLocationRelativeToActiveScreen(point);
                    cursor.setPosition(getCorrelativeCellPosition(relativePoint));
                }
            } else {
                dragHelper.restore();
            }
        }
        dragSelectionHelper = null;
        dragHelper = null;
        selectControls(activeScreen.getSelectedControls(), true);
    }

    public void drop(BacviewDragHelper dragHelper, DragHelperInfo dragHelperInfo, Point relativePoint) {
        this.dragHelper = dragHelper;
        stopDrag(true, dragHelperInfo, relativePoint);
    }

    /**
     * Stores a copy of the cursor position, because moveCursorHome and moveCursorEnd change the
     * cursor's position object in place.
     */
    public void startShiftBlockSelect() {
        if (startShiftBlockSelect == null && isCursorPositioned()) {
            BacviewCellPosition currentPosition = new BacviewCellPosition(cursor.getPosition());
            startShiftBlockSelect = currentPosition;
        }
    }

    public void stopShiftBlockSelect() {
        startShiftBlockSelect = null;
    }

    /**
     * Each arrow move follows the same order: step, scroll the portal to the cursor, clear the
     * selection, reselect the controls under the cursor, and, when a shift anchor exists, select
     * the block from the anchor to the cursor.
     */
    public void moveCursorLeft() {
        if (isCursorPositioned()) {
            cursor.setPosition(activeScreen.getCellPositionBefore(cursor.getPosition(), true, false));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
            if (startShiftBlockSelect != null) {
                selectCells(startShiftBlockSelect, cursor.getPosition());
            }
        }
    }

    public void moveCursorRight() {
        if (isCursorPositioned()) {
            cursor.setPosition(activeScreen.getCellPositionAfter(cursor.getPosition(), true, false));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
            if (startShiftBlockSelect != null) {
                selectCells(startShiftBlockSelect, cursor.getPosition());
            }
        }
    }

    public void moveCursorUp() {
        if (isCursorPositioned()) {
            cursor.setPosition(activeScreen.getCellPositionAbove(cursor.getPosition(), false));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
            if (startShiftBlockSelect != null) {
                selectCells(startShiftBlockSelect, cursor.getPosition());
            }
        }
    }

    public void moveCursorDown() {
        if (isCursorPositioned()) {
            cursor.setPosition(activeScreen.getCellPositionBelow(cursor.getPosition(), false));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
            if (startShiftBlockSelect != null) {
                selectCells(startShiftBlockSelect, cursor.getPosition());
            }
        }
    }

    /**
     * Changes the cursor's position object in place, so the old position is copied first. A shift
     * selection here spans from the old position rather than from the anchor, and the existing
     * selection is not cleared first.
     */
    public void moveCursorHome(boolean allTheWay) {
        if (isCursorPositioned()) {
            BacviewCellPosition currentPosition = new BacviewCellPosition(cursor.getPosition());
            cursor.getPosition().column = 0;
            if (allTheWay) {
                cursor.getPosition().row = 0;
            }
            movePortal(cursor.getPosition());
            if (startShiftBlockSelect != null) {
                selectCells(currentPosition, cursor.getPosition());
            }
        }
    }

    /**
     * The last column is taken from row 0's column count. allTheWay also jumps to the screen's
     * last row.
     */
    public void moveCursorEnd(boolean allTheWay) {
        if (isCursorPositioned()) {
            BacviewCellPosition currentPosition = new BacviewCellPosition(cursor.getPosition());
            cursor.getPosition().column = activeScreen.columnCount(0) - 1;
            if (allTheWay) {
                cursor.getPosition().row = activeScreen.rowCount() - 1;
            }
            movePortal(cursor.getPosition());
            if (startShiftBlockSelect != null) {
                selectCells(currentPosition, cursor.getPosition());
            }
        }
    }

    /**
     * System screens never get a cell selection, but control selection is still re-synced.
     * selectControls ignores system screens anyway.
     */
    private void selectCells(BacviewCellPosition cellPositionStart, BacviewCellPosition cellPositionEnd) {
        if (!activeScreen.isSystemScreen()) {
            activeScreen.selectCells(cellPositionStart, cellPositionEnd);
        }
        selectControls(activeScreen.getSelectedControls(), true);
    }

    /**
     * Drop-target marks are cleared together with the selection so that no leftover drag highlight
     * stays on screen.
     */
    public void deselectCells(boolean clearControlSelections) {
        activeScreen.deselectCells();
        activeScreen.resetDropTargets();
        if (clearControlSelections) {
            clearSelection();
        }
    }

    public void deselectCells() {
        deselectCells(true);
    }

    public void selectControlledCells(BacviewCellPosition cellPosition) {
        if (cellPosition != null && !activeScreen.isSystemScreen()) {
            activeScreen.selectControlledCells(cellPosition);
            selectControls(activeScreen.getSelectedControls(), true);
        }
    }

    public void selectControlledCells() {
        selectControlledCells(cursor.getPosition());
    }

    /**
     * With no active screen, or on a system screen, the request is ignored, so system screens
     * never show selected controls.
     */
    @Override
    public void selectControls(List controls, boolean clearPrevious) {
        if (activeScreen != null) {
            if (!activeScreen.isSystemScreen()) {
                super.selectControls(controls, clearPrevious);
            }
        }
    }

    /**
     * The new row goes after the last scrolling row by default. With the cursor in the header it
     * goes after the last header row, and in the footer after the last scrolling row, and the
     * cursor is first moved onto that row. moveCursorDown then puts the cursor on the new row.
     * Example: cursor on header row 0 with 1 header inserts a new row 1, and the cursor ends
     * there.
     */
    public void addRow() {
        if (!activeScreen.isSystemScreen() && activeScreen.rowCount() < MAX_SCREEN_LINE_COUNT) {
            int addRowAfterRowNumber = activeScreen.rowCount() - 1 - activeScreen.getFooterLineCount();
            if (isCursorPositioned()) {
                if (activeScreen.isHeaderRow(cursor.getPosition().row)) {
                    addRowAfterRowNumber = activeScreen.getHeaderLineCount() - 1;
                    cursor.getPosition().row = addRowAfterRowNumber;
                } else if (activeScreen.isFooterRow(cursor.getPosition().row)) {
                    addRowAfterRowNumber = activeScreen.rowCount() - 1 - activeScreen.getFooterLineCount();
                    cursor.getPosition().row = addRowAfterRowNumber;
                } else {
                    addRowAfterRowNumber = cursor.getPosition().row;
                }
            }
            startShiftBlockSelect = null;
            activeScreen.addRows(1, addRowAfterRowNumber);
            moveCursorDown();
            moveButtons();
        }
    }

    /**
     * Removes the last scrolling row by default. With the cursor on a header row the first
     * scrolling row is removed, and on a footer row the last scrolling row is removed. A cursor
     * left beyond the last row is then pulled back onto it.
     */
    public void removeRow() {
        if (!activeScreen.isSystemScreen()) {
            startShiftBlockSelect = null;
            int removeRowNumber = activeScreen.rowCount() - 1 - activeScreen.getFooterLineCount();
            if (isCursorPositioned()) {
                if (activeScreen.isHeaderRow(cursor.getPosition().row)) {
                    removeRowNumber = activeScreen.getHeaderLineCount();
                    cursor.getPosition().row = removeRowNumber;
                } else if (activeScreen.isFooterRow(cursor.getPosition().row)) {
                    removeRowNumber = activeScreen.rowCount() - 1 - activeScreen.getFooterLineCount();
                    cursor.getPosition().row = removeRowNumber;
                } else {
                    removeRowNumber = cursor.getPosition().row;
                }
            }
            activeScreen.removeRows(1, removeRowNumber);
            if (isCursorPositioned() && cursor.getPosition().row > (activeScreen.rowCount() - 1)) {
                cursor.setPosition(new BacviewCellPosition(activeScreen.rowCount() - 1, cursor.getPosition().column));
            }
            movePortal(cursor.getPosition());
            selectControlledCells();
            moveButtons();
        }
    }

    /**
     * If the cursor is inside a selected range, that range is cleared. The result is true only
     * when the cleared range had content. The cursor then moves to the cell below.
     */
    public boolean applyEnterKey() {
        boolean didAChangeOccur = false;
        if (isCursorPositioned() && !activeScreen.isSystemScreen()) {
            editedCell = null;
            BacviewCellRange cellRange = activeScreen.getSelectedCellRange(cursor.getPosition());
            if (cellRange != null) {
                didAChangeOccur = activeScreen.hasContent(cellRange);
                activeScreen.resetCellValues(cellRange.start, cellRange.end);
            }
            BacviewCellPosition cellPosition = cursor.getPosition();
            cursor.setPosition(activeScreen.getCellPositionBelow(cellPosition));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
        }
        return didAChangeOccur;
    }

    /**
     * With a selected range, clears it and steps back from the range start. Otherwise clears the
     * cursor cell itself and steps back from it. Returns whether anything with content was
     * cleared.
     */
    public boolean applyBackspaceKey() {
        boolean didAChangeOccur = false;
        if (isCursorPositioned() && !activeScreen.isSystemScreen()) {
            editedCell = null;
            BacviewCellPosition cellPosition = cursor.getPosition();
            BacviewCellRange cellRange = activeScreen.getSelectedCellRange(cellPosition);
            if (cellRange != null) {
                didAChangeOccur = activeScreen.hasContent(cellRange);
                activeScreen.resetCellValues(cellRange.start, cellRange.end);
                cellPosition = cellRange.start;
            } else {
                didAChangeOccur = activeScreen.hasContent(cellPosition);
                editedCell = activeScreen.getCell(cellPosition.row, cellPosition.column);
                editedCell.resetValues();
            }
            cursor.setPosition(activeScreen.getCellPositionBefore(cellPosition, true, false));
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
        }
        return didAChangeOccur;
    }

    /**
     * Clears the cells selected in the given screen copy and moves the cursor to the first of
     * them, found by that cell's location. A copy with no selection clears the cursor cell. A null
     * copy clears nothing and leaves the cursor where it is.
     */
    public void delete(BacviewScreen screenSelections) {
        if (isCursorPositioned() && !activeScreen.isSystemScreen()) {
            editedCell = null;
            BacviewCellPosition cellPosition = cursor.getPosition();
            if (screenSelections != null) {
                GridCell[][] selectionsModel = screenSelections.getSelectedCellModel();
                if (selectionsModel.length > 0 && selectionsModel[0].length > 0) {
                    activeScreen.resetCellValues(selectionsModel);
                    cellPosition = activeScreen.getCellPosition(selectionsModel[0][0].cellLocation);
                } else {
                    activeScreen.getCell(cursor.getPosition()).resetValues();
                }
            }
            cursor.setPosition(cellPosition);
            movePortal(cursor.getPosition());
            deselectCells();
            selectControlledCells();
        }
    }

    /**
     * Typing replaces any selected range that holds the cursor. The character goes into the
     * range's first cell or the cursor cell, and the cursor advances past it.
     */
    public void applyKey(char keyChar) {
        if (isCursorPositioned() && !activeScreen.isSystemScreen()) {
            editedCell = null;
            BacviewCellRange cellRange = activeScreen.getSelectedCellRange(cursor.getPosition());
            if (cellRange != null) {
                activeScreen.resetCellValues(cellRange.start, cellRange.end);
            }
            if (isCursorPositioned()) {
                BacviewCellPosition cellPosition = cursor.getPosition();
                if (cellRange != null) {
                    cellPosition = cellRange.start;
                }
                editedCell = activeScreen.getCell(cellPosition.row, cellPosition.column);
                editedCell.setValue(String.valueOf(keyChar));
                cursor.setPosition(activeScreen.getCellPositionAfter(cellPosition));
                movePortal(cursor.getPosition());
            }
            deselectCells();
            selectControlledCells();
        }
    }

    /**
     * Returns a new point offset by the authoring-area location, so the caller's point is never
     * modified. Null in gives null out. unmakeLocationRelativeToActiveScreen does the reverse.
     */
    public Point makeLocationRelativeToActiveScreen(Point location) {
        if (location != null) {
            location = new Point(location.x - bacview.getAuthoringAreaLocation().x, location.y - bacview.getAuthoringAreaLocation().y);
        } else {
            return null;
        }
        return location;
    }

    public Point unmakeLocationRelativeToActiveScreen(Point location) {
        location = new Point(location.x + bacview.getAuthoringAreaLocation().x, location.y + bacview.getAuthoringAreaLocation().y);
        return location;
    }

    /**
     * Adds a dash and a counter until no screen uses the name. Example: if "Screen" and "Screen-0"
     * both exist, the result is "Screen-1".
     */
    private String getUniqueScreenName(String namePrefix) {
        int i = 0;
        String uniqueName = namePrefix;
        boolean nameUnique = false;
        while (!nameUnique) {
            nameUnique = true;
            for (int index = 0; index < screens.size(); index++) {
                nameUnique = nameUnique && !screens.get(index).getName().equals(uniqueName);
            }
            if (!nameUnique) {
                uniqueName = namePrefix + "-" + i++;
            }
        }
        return uniqueName;
    }

    /**
     * The active screen is ignored, so renaming the active screen to its own name is allowed. When
     * addScreen checks a screen that is about to be inserted, the current active screen's name is
     * not checked.
     */
    public boolean isUniqueScreenName(String name) {
        boolean nameUnique = true;
        for (int index = 0; index < screens.size() && nameUnique; index++) {
            if (screens.get(index) != activeScreen) {
                nameUnique = !screens.get(index).getName().equals(name);
            }
        }
        return nameUnique;
    }

    /**
     * Returns the first screen whose name equals the argument, or null.
     */
    public BacviewScreen getScreen(String name) {
        BacviewScreen existingScreen = null;
        for (int index = 0; index < screens.size() && existingScreen == null; index++) {
            if (screens.get(index).getName().equals(name)) {
                existingScreen = screens.get(index);
            }
        }
        return existingScreen;
    }

    /**
     * If a screen with this name exists and cannot be deleted, that screen is returned untouched
     * and is not activated. Otherwise a new screen is created, given a unique version of the name,
     * inserted and activated. Listeners are notified in both cases.
     */
    public BacviewScreen addScreen(String screenName, int position) {
        BacviewScreen newScreen = getScreen(screenName);
        if (newScreen == null || newScreen.isScreenDeleteable()) {
            newScreen = new BacviewScreen(bacview, getViewsDefaultStyle().getFont());
            newScreen.setName(getUniqueScreenName(screenName));
            screens.add(position, newScreen);
            setActiveScreen(newScreen);
        }
        notifyScreensChangeListeners();
        return newScreen;
    }

    public BacviewScreen addScreen(String screenName) {
        return addScreen(screenName, 0);
    }

    public BacviewScreen addScreen(ScreenContent content) {
        return addScreen(content, 0);
    }

    /**
     * Null content adds nothing and returns null. When the name belongs to an undeletable screen,
     * the properties below are applied to that existing screen. Header and footer counts are set
     * before setIsSystemScreen, and their guard reads the flag as it stands at that moment.
     */
    protected BacviewScreen addScreen(ScreenContent content, int position) {
        if (content.getContent() == null) {
            return null;
        }
        BacviewScreen screen = addScreen(content.getScreenName(), position);
        if (content.getScreenDisplayName() != null) {
            screen.setDisplayName(content.getScreenDisplayName());
        }
        screen.setContent(content.getContent());
        setHeaderLineCount(content.getHeaderLineCount(), screen);
        setFooterLineCount(content.getFooterLineCount(), screen);
        screen.setIsNameEditable(content.isNameEditable());
        screen.setIsScreenDeleteable(content.isScreenDeletable());
        screen.setIsSystemScreen(content.isSystemScreen());
        screen.setCompilerScreenType(content.getCompilerScreenType());
        screen.setPasswordLevel(content.getPasswordLevel());
        screen.setIsPasswordLevelEditable(content.isPasswordLevelEditable());
        screen.setIsHotkeyEditable(content.isHotkeyEditable());
        notifyScreensChangeListeners();
        return screen;
    }

    /**
     * The copy is named "prefix original" and then made unique. It is always editable, deletable
     * and non-system, and it is inserted first and activated.
     */
    public BacviewScreen copyAddScreen(BacviewScreen screen, String copyScreenNamePrefix) {
        BacviewScreen screenCopy = screen.copy();
        String screenName = copyScreenNamePrefix + ' ' + screen.getName();
        screenCopy.setName(getUniqueScreenName(screenName));
        screenCopy.setIsNameEditable(true);
        screenCopy.setIsScreenDeleteable(true);
        screenCopy.setIsSystemScreen(false);
        screens.add(0, screenCopy);
        setActiveScreen(screenCopy);
        notifyScreensChangeListeners();
        return screenCopy;
    }

    public void addScreen(BacviewScreen screen) throws Exception {
        addScreen(screen, 0);
    }

    /**
     * Throws a RuntimeException when any screen other than the active one already has this name.
     * Undo recovery relies on this method to reinsert copies at saved indexes.
     */
    public void addScreen(BacviewScreen screen, int index) throws Exception {
        if (isUniqueScreenName(screen.getName())) {
            screens.add(index, screen);
            setActiveScreen(screen);
        } else {
            throw new RuntimeException("Attempted to add non-unique named screen!");
        }
        notifyScreensChangeListeners();
    }

    /**
     * When the active screen is removed, activation passes to the screen that moved into its
     * index, otherwise to the one before it, otherwise to none. Example: removing the active
     * screen at index 2 of 3 activates index 1.
     */
    public void removeScreen(BacviewScreen screen) {
        if (screen != null) {
            int indexOf = screens.indexOf(screen);
            boolean wasActiveScreen = screen == activeScreen;
            screens.remove(screen);
            if (wasActiveScreen) {
                if (indexOf < screens.size()) {
                    setActiveScreen(screens.get(indexOf));
                } else if (indexOf > 0) {
                    setActiveScreen(screens.get(--indexOf));
                } else {
                    setActiveScreen(null);
                }
            }
            notifyScreensChangeListeners();
        }
    }

    /**
     * Asks for confirmation only when some link control points at the screen. After removal those
     * links are set to null. Listeners are notified even when the user declines.
     */
    public void removeScreen(BacviewScreen screen, RemoveScreenInteraction interaction) {
        if (screen != null) {
            List<BacviewScreenLinkControl> linksToRemovingScreen = findLinksToScreen(screen);
            String title = languageInfo.getText("tools.bacview-tool.confirm-screen-delete.title");
            String message = languageInfo.getText("tools.confirm-screen-delete.message");
            if (linksToRemovingScreen.isEmpty() || interaction.promptToRemoveScreen(title, message)) {
                removeScreen(screen);
                cleanupLinksThatReferencedRemovedScreen(linksToRemovingScreen);
            }
            notifyScreensChangeListeners();
        }
    }

    /**
     * Scans the row contents of every screen, system screens included, for link controls whose
     * linked screen equals the given one.
     */
    private List<BacviewScreenLinkControl> findLinksToScreen(BacviewScreen potentiallyLinkedScreen) {
        ArrayList<BacviewScreenLinkControl> linksToScreen = new ArrayList<BacviewScreenLinkControl>();
        if (potentiallyLinkedScreen == null) {
            return linksToScreen;
        }
        for (BacviewScreen screen : screens) {
            BacviewRow rows[] = screen.getContent();
            for (BacviewRow row : rows) {
                for (Object content : row.getValues()) {
                    if (content instanceof BacviewScreenLinkControl) {
                        BacviewScreenLinkControl screenLink = (BacviewScreenLinkControl) content;
                        if (potentiallyLinkedScreen.equals(screenLink.getScreenLinked())) {
                            linksToScreen.add(screenLink);
                        }
                    }
                }
            }
        }
        return linksToScreen;
    }

    private void cleanupLinksThatReferencedRemovedScreen(List<BacviewScreenLinkControl> linksToCleanup) {
        for (BacviewScreenLinkControl screenLink : linksToCleanup) {
            screenLink.setScreenLinked(null);
        }
    }

    /**
     * Ignored for system screens. The visible scrolling count is recomputed from the active
     * screen, which is not necessarily the screen passed in, and the portal is then realigned to
     * the cursor.
     */
    public void setFooterLineCount(int footerLineCount, BacviewScreen screen) {
        if (!screen.isSystemScreen()) {
            screen.setFooterLineCount(footerLineCount);
            effectPortalViewLineCount();
            movePortal(cursor.getPosition());
        }
    }

    public void setHeaderLineCount(int headerLineCount, BacviewScreen screen) {
        if (!screen.isSystemScreen()) {
            screen.setHeaderLineCount(headerLineCount);
            effectPortalViewLineCount();
            movePortal(cursor.getPosition());
        }
    }

    public void setPasswordLevel(BacviewScreen screen, Integer passwordLevel) {
        screen.setPasswordLevel(passwordLevel);
    }

    public void setHotKey(BacviewScreen screen, BacviewConstants.HOT_KEY hotKey) {
        screen.setHotKey(hotKey);
    }

    public BacviewAlarm[] getAlarms() {
        BacviewAlarm[] bacviewAlarms = new BacviewAlarm[alarms.size()];
        return alarms.toArray(bacviewAlarms);
    }

    /**
     * Replaces the contents of the existing list instead of swapping in the argument array.
     */
    public void setAlarms(BacviewAlarm alarms[]) {
        this.alarms.clear();
        for (BacviewAlarm bacviewAlarm : alarms) {
            this.alarms.add(bacviewAlarm);
        }
    }

    public void createNewAlarm() {
        addAlarm("alarm_id");
    }

    /**
     * Adds an underscore and a counter until no alarm uses the id. Example: "alarm_id" becomes
     * "alarm_id_0", then "alarm_id_1".
     */
    private String getUniqueAlarmID(String idPrefix) {
        int i = 0;
        String uniqueName = idPrefix;
        boolean nameUnique = false;
        while (!nameUnique) {
            nameUnique = true;
            for (int index = 0; index < alarms.size(); index++) {
                nameUnique = nameUnique && !alarms.get(index).getAlarmID().equals(uniqueName);
            }
            if (!nameUnique) {
                uniqueName = idPrefix + "_" + i++;
            }
        }
        return uniqueName;
    }

    public BacviewAlarm addAlarm(String alarmID) {
        BacviewAlarm newAlarm = new BacviewAlarm(getUniqueAlarmID(alarmID), "Default alarm description.", true);
        alarms.add(newAlarm);
        return newAlarm;
    }

    /**
     * Adds the id exactly as given, without the uniqueness pass that the single-argument form
     * applies.
     */
    public BacviewAlarm addAlarm(String alarmID, String description, boolean useHorn) {
        BacviewAlarm newAlarm = new BacviewAlarm(alarmID, description, useHorn);
        alarms.add(newAlarm);
        return newAlarm;
    }

    public void removeAlarm(int alarmIndex) {
        alarms.remove(alarmIndex);
    }


    /**
     * The drop point is snapped to a cell through getCorrelativePoint. When the control is placed
     * and the pointer is in the authoring area, the cursor moves to the pointer's cell.
     * Drop-target cells become selected whether or not the add succeeded. System screens refuse
     * and return false.
     */
    public boolean addControl(Control control, DragHelper dragHelper, Point point) {
        if (!activeScreen.isSystemScreen()) {
            boolean returnValue = activeScreen.addControl(control, getCorrelativePoint(dragHelper.getOffsetDropLocation()));
            if (returnValue && isInAuthoringArea(point)) {
                Point relativePoint = makeLocationRelativeToActiveScreen(point);
                cursor.setPosition(getCorrelativeCellPosition(relativePoint));
            }
            activeScreen.turnDropTargetCellsToSelectCells();
            selectControls(activeScreen.getSelectedControls(), true);
            return returnValue;
        }
        return false;
    }

    /**
     * merge this view with the argument view.
     *
     * @param mergeThisView view to merge this view with.
     * @return a list of new entities.
     */
    @Override
    public List merge(View mergeThisView, boolean mergeLayers) {
        return null;
    }

    private Font languageFontFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * getLanguageFontRelation always returns this fixed relation.
     */
    private LanguageFontRelation defaultLanguageFontRelation = new LanguageFontRelation(languageFontFont, Locale.ENGLISH);

    @Override
    public void setLanguageFontRelation(LanguageFontRelation languageFontRelation) {
    }

    @Override
    public LanguageFontRelation getLanguageFontRelation() {
        return defaultLanguageFontRelation;
    }

    /**
     * Whether the selection is exactly this one control is decided first, from the selection
     * before the control is removed and re-added. The control is then taken off the screen and
     * placed again at its location so its cells reflect the change, and it is reselected, adding
     * to the selection unless it was the only thing selected.
     */
    @Override
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint) {
        if (view instanceof BacviewView) {
            boolean append = !isJustAControl(activeScreen.getSelectedCellModel());
            Control control = (Control) entity;
            super.entityModified(control, view, changedBy, hint);
            activeScreen.deleteControl(control);
            activeScreen.addControl(control, control.getLocation(), false);
            activeScreen.selectControl(control, append);
        }
    }

    /**
     * True only for a single selected row whose first cell holds a control and whose cells all
     * hold that same control. Example: [A,A,A] is true, [A,A,B] is false, and any selection of two
     * rows is false.
     */
    public static boolean isJustAControl(GridCell model[][]) {
        if (model.length == 1) {
            GridCell row[] = model[0];
            if (row.length > 0) {
                if (row[0].isControlled()) {
                    GridCell priorCell = row[0];
                    for (GridCell cell : row) {
                        if (cell.getControl() != priorCell.getControl()) {
                            return false;
                        }
                        priorCell = cell;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each modified control is re-placed at its location. Controls changed by an OpenViewActuator
     * are not added to the selection.
     */
    @Override
    public void entitiesModified(List modifiedEntities, View view, Object changedBy, EntityModificationHint hint) {
        if (view instanceof BacviewView) {
            super.entitiesModified(modifiedEntities, view, changedBy, hint);
            for (Object controlObject : modifiedEntities) {
                Control control = (Control) controlObject;
                activeScreen.deleteControl(control);
                activeScreen.addControl(control, control.getLocation(), false);
                if (!(changedBy instanceof OpenViewActuator)) {
                    activeScreen.selectControl(control, true);
                }
            }
        }
    }

    /**
     * Removes the controls from the active screen and then from the selection facility, so nothing
     * stays selected after it is deleted.
     */
    @Override
    public void entityRemoved(List removedEntities, Object removedBy, View view) {
        if (view instanceof BacviewView) {
            for (Object controlObject : removedEntities) {
                Control control = (Control) controlObject;
                activeScreen.deleteControl(control);
            }
            selectionFacility.remove(view, removedEntities);
        }
    }

    public DragHelper getDragHelper(GridCell contentModel[][]) {
        return new BacviewDragHelper(this, contentModel);
    }

    @Override
    public DragHelper getDragHelper(Control control) {
        return new BacviewDragHelper(this, control);
    }

    public DragHelper getDragHelper(Point dragPoint) {
        return new BacviewDragHelper(this, dragPoint);
    }


    /**
     * Builds a one-row model with one cell per character of the preview text, then renders it.
     * Empty text gives a row with no columns.
     */
    public Image renderControlPreview(BacviewControl control, boolean isLegalDrop, boolean deepRender) {
        String previewText = control.getPreviewText();
        int textLength = previewText.length();
        char characters[] = previewText.toCharArray();
        GridCell previewModel[][] = activeScreen.intializeCellModel(1, textLength);
        for (int character = 0; character < characters.length; character++) {
            previewModel[0][character].setValue(String.valueOf(characters[character]));
        }
        return renderModelsPreview(previewModel, isLegalDrop, deepRender);
    }

    // legal drop, without a deep render.
    public Image renderControlPreview(BacviewControl control) {
        return renderControlPreview(control, true, false);
    }

    /**
     * The image size comes from getModelBoundary. Each cell gets a white fill, or red when the
     * drop is illegal; with deepRender, a conditional's color is blended in. Glyphs are drawn in
     * the style's foreground color. Multi-row models start each row at its first cell's x, while a
     * single row starts at 0.
     */
    public Image renderModelsPreview(GridCell[][] previewModel, boolean isLegalDrop, boolean deepRender) {
        Color baseColor = Color.WHITE;
        if (!isLegalDrop) {
            baseColor = Color.RED;
        }
        Rectangle modelRectangle = getModelBoundary(previewModel);
        BufferedImage image = new BufferedImage(modelRectangle.width, modelRectangle.height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = image.getGraphics();
        graphics.setFont(getViewsDefaultStyle().getFont());

        FontMetrics fontMetrics = graphics.getFontMetrics();
        BufferedImage selectedCellFillImage = new BufferedImage(activeScreen.cellSize.width, activeScreen.cellSize.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2DSelectionCellFill = (Graphics2D) selectedCellFillImage.getGraphics();
        int yDraw = 0, xDraw = 0;
        for (int row = 0; row < previewModel.length; row++) {
            if (previewModel.length > 1) {
                xDraw = previewModel[row][0].cellLocation.x;
            }
            for (int column = 0; column < previewModel[row].length; column++) {
                GridCell cell = previewModel[row][column];
                colorSelectedCellImage(g2DSelectionCellFill, baseColor, cell.getConditional() != null && deepRender ? cell.getConditional().getColor() : null);
                graphics.drawImage(selectedCellFillImage, xDraw, yDraw, null);
                // draw the cell's glyph in the style's color.
                if (cell.cellValue != null) {
                    graphics.setColor(getViewsDefaultStyle().getForegroundColor());
                    graphics.drawString(cell.cellValue, xDraw, yDraw + activeScreen.cellSize.height - fontMetrics.getDescent());
                }
                xDraw += activeScreen.getCellAndGridWidth();
            }
            yDraw += activeScreen.getCellAndGridHeight();
        }
        drawSelectedControlHandles(graphics, previewModel);
        g2DSelectionCellFill.dispose();
        graphics.dispose();

        return image;
    }

    public Image renderModelsPreview(GridCell[][] previewModel) {
        return renderModelsPreview(previewModel, true, true);
    }


    /**
     * Height is rows times the cell-plus-grid pitch, minus one grid line. Example: 2 rows at a
     * 25-pixel pitch with a 1-pixel grid give 49. Width runs from the leftmost cell to the right
     * edge of the rightmost cell. y becomes the drawn y of the viewable row at the same screen
     * position, or stays the smallest cell y if no viewable row matches.
     */
    public Rectangle getModelBoundary(GridCell model[][]) {
        activeScreen.getCellAndGridWidth();
        int singleRowHeight = activeScreen.getCellAndGridHeight();
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
        Rectangle modelRectangle = new Rectangle();
        modelRectangle.height = (model.length * singleRowHeight);
        modelRectangle.height -= activeScreen.gridWidth; // one less grid
        int rightMostX = Integer.MIN_VALUE;
        for (int row = 0; row < model.length; row++) {
            for (int column = 0; column < model[row].length; column++) {
                if (model[row][column].cellLocation.x > rightMostX) {
                    rightMostX = model[row][column].cellLocation.x;
                }
                if (model[row][column].cellLocation.x < x) {
                    x = model[row][column].cellLocation.x;
                }
                if (model[row][column].cellLocation.y < y) {
                    y = model[row][column].cellLocation.y;
                }
            }
        }
        int rowYHeight = activeScreen.gridWidth;
        GridCell viewableModel[][] = getViewableRows();
        for (int row = 0; row < viewableModel.length; row++) {
            if (viewableModel[row][0].cellLocation.y == y) {
                y = rowYHeight;
            }
            rowYHeight += singleRowHeight;
        }
        modelRectangle.setLocation(x, y);
        modelRectangle.width = rightMostX + activeScreen.cellSize.width - modelRectangle.x;
        return modelRectangle;
    }

    /**
     * Maps both points to viewable positions and marks every viewable cell between them in reading
     * order. Example: start (0,5) and end (1,2) mark row 0 from column 5 to the end and row 1
     * columns 0 to 2. The comparisons test compareTo against exactly -1 and 1. If either position
     * is invalid, the marks are only cleared.
     */
    public void setDropTargets(Point startingPoint, Point endingPoint) {
        activeScreen.resetDropTargets();
        BacviewCellPosition startingCellPosition = activeScreen.getCellPosition(startingPoint, getViewableRows());
        BacviewCellPosition endingCellPosition = activeScreen.getCellPosition(endingPoint, getViewableRows());
        if (startingCellPosition.isValid() && endingCellPosition.isValid()) {
            GridCell viewableModel[][] = getViewableRows();
            ArrayList<GridCell[]> rowsArray = new ArrayList<GridCell[]>();
            for (int row = 0; row < viewableModel.length; row++) {
                ArrayList<GridCell> cellsArray = new ArrayList<GridCell>();
                for (int column = 0; column < viewableModel[row].length; column++) {
                    BacviewCellPosition viewableCellPosition = new BacviewCellPosition(row, column);
                    if ((viewableCellPosition.compareTo(startingCellPosition) != -1) && viewableCellPosition.compareTo(endingCellPosition) != 1) {
                        cellsArray.add(viewableModel[row][column]);
                    }
                }
                if (cellsArray.size() > 0) {
                    GridCell cells[] = new GridCell[cellsArray.size()];
                    cellsArray.toArray(cells);
                    rowsArray.add(cells);
                }
            }
            GridCell rows[][] = new GridCell[rowsArray.size()][];
            rowsArray.toArray(rows);
            activeScreen.setDropTargets(rows);
        }
    }

    /**
     * In portal view, returns the screen location of the cell shown under the point, so a drop
     * snaps to the real screen row and not the display row. The extended view returns the point
     * unchanged.
     */
    public Point getCorrelativePoint(Point pointOfInterest) {
        if (viewType == PORTAL_VIEW) {
            BacviewCellPosition cellPosition = activeScreen.getCellPosition(pointOfInterest, getViewableRows());
            GridCell viewableModel[][] = getViewableRows();
            return new Point(viewableModel[cellPosition.row][cellPosition.column].cellLocation);
        }
        return pointOfInterest;
    }

    /**
     * Maps a display point to the screen position of the cell under it. Example: a point on portal
     * row 1 that shows screen row 4 gives row 4.
     */
    public BacviewCellPosition getCorrelativeCellPosition(Point pointOfInterest) {
        GridCell viewableRows[][] = getViewableRows();
        BacviewCellPosition cellPosition = activeScreen.getCellPosition(pointOfInterest, viewableRows);
        return activeScreen.getCellPosition(viewableRows[cellPosition.row][cellPosition.column].cellLocation);
    }

    /**
     * Screen swaps take precedence. View-level properties are restored from the before snapshot
     * only when no screen was swapped. Links and conditionals are re-resolved afterwards in both
     * cases, so they refer to instances that exist in this view.
     */
    @Override
    public void recover(UndoRedoToken undoRedoToken) {
        if (!recoverScreens(undoRedoToken)) {
            recoverView(undoRedoToken);
        }
        reconcileScreenLinks(this);
        reconcileScreenConditionals(this);

    }

    /**
     * Removes every screen named in the after snapshot, then inserts copies of the before
     * snapshot's screens at their last known indexes, iterating from the end of that list. Failed
     * inserts are printed and skipped. The active screen is restored by the name it had before, or
     * else falls to the last copy inserted. An active screen must exist when this starts.
     */
    private boolean recoverScreens(UndoRedoToken undoRedoToken) {
        BacviewViewSnapshot beforeSnapshot = (BacviewViewSnapshot) undoRedoToken.getBeforeSnapshot();
        BacviewView beforeView = (BacviewView) beforeSnapshot.getSnapshotView();
        boolean recoveryOccurred = false;
        BacviewViewSnapshot afterSnapshot = (BacviewViewSnapshot) undoRedoToken.getAfterSnapshot();
        BacviewView afterView = (BacviewView) afterSnapshot.getSnapshotView();
        String preservedActiveScreenName = getActiveScreen().getName();

        BacviewScreen snapshotAfterScreens[] = afterView.getScreens();
        for (BacviewScreen snapshotScreen : snapshotAfterScreens) {
            String snapshotsScreeName = snapshotScreen.getName();
            BacviewScreen screen = getScreen(snapshotsScreeName);
            if (screen != null) {
                removeScreen(screen);
                recoveryOccurred = true;
            }
        }
        BacviewScreen snapshotBeforeScreens[] = beforeView.getScreens();
        BacviewScreen snapshotScreen = null;
        BacviewScreen lastAddedScreenCopy = null;
        for (int index = snapshotBeforeScreens.length - 1; index > -1; index--) {
            try {
                snapshotScreen = snapshotBeforeScreens[index];
                BacviewScreen screenCopy = snapshotScreen.copy();
                addScreen(screenCopy, snapshotScreen.getLastKnownIndexPosition());
                lastAddedScreenCopy = screenCopy;
                recoveryOccurred = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BacviewScreen previouslyActiveScreen = getScreen(preservedActiveScreenName);
        if (previouslyActiveScreen != null) {
            setActiveScreen(previouslyActiveScreen);
        } else if (lastAddedScreenCopy != null) {
            setActiveScreen(lastAddedScreenCopy);
        }

        return recoveryOccurred;
    }

    /**
     * Each link is resolved again by name: the name of its current target, or its intended name
     * when unlinked. A name that matches no screen in the view leaves the link set to null.
     */
    public static void reconcileScreenLinks(ArrayList<Control> controls, BacviewView view) {
        for (Control control : controls) {
            if (control instanceof BacviewScreenLinkControl) {
                BacviewScreenLinkControl screenLinkControl = (BacviewScreenLinkControl) control;
                String screenName = screenLinkControl.getScreenLinked() != null ? screenLinkControl.getScreenLinked().getName() : screenLinkControl.getIntendedLinkToScreenName();
                if (screenName != null) {
                    screenLinkControl.setScreenLinked(view.getScreen(screenName));
                }
            }
        }
    }

    public static void reconcileScreenLinks(BacviewView view) {
        for (BacviewScreen screen : view.getNonSystemScreens()) {
            reconcileScreenLinks(screen.controls, view);
        }
    }

    /**
     * Rebuilds the shared conditional list from scratch. The first conditional of each equivalence
     * group becomes the shared instance, and later equivalent ones are swapped for it on their
     * screens. Example: two screens, each with its own equivalent conditional, end up sharing the
     * first screen's instance.
     */
    public static void reconcileScreenConditionals(BacviewView view) {
        List<BacviewScreen> screens = view.getNonSystemScreens();
        ConditionalsDirector conditionalsDirector = view.getConditionalsDirector();
        conditionalsDirector.setConditionals(new ArrayList<Conditional>());
        for (BacviewScreen screen : screens) {
            List<Conditional> conditionals = screen.getConditionals();
            for (Conditional conditional : conditionals) {
                Conditional equivalentConditional = conditionalsDirector.getEqivalentConditional(conditional);
                if (equivalentConditional != null) {
                    if (equivalentConditional != conditional) {
                        screen.swapConditionalInstance(conditional, equivalentConditional);
                    }
                } else {
                    conditionalsDirector.addConditional(conditional);
                }
            }
        }
    }

    private boolean recoverView(UndoRedoToken undoRedoToken) {
        BacviewViewSnapshot beforeSnapshot = (BacviewViewSnapshot) undoRedoToken.getBeforeSnapshot();
        BacviewView beforeView = (BacviewView) beforeSnapshot.getSnapshotView();
        boolean recoveryOccurred = false;
        copyViewProperties(beforeView);
        return recoveryOccurred;
    }

    /**
     * The advanced setting is assigned directly, so the system screens are not rebuilt.
     * setViewType realigns the portal and buttons. Each alarm is replaced by the result of its
     * copy() call rather than the snapshot's own instance.
     */
    public void copyViewProperties(BacviewView view) {
        setAdminPassword(view.getAdminPassword());
        advancedScreensSetting = view.getAdvancedScreensSetting();
        setViewType(view.getViewType());
        setPreviousHotKey(view.getPreviousHotKey());
        alarms.clear();
        for (BacviewAlarm alarm : view.getAlarms()) {
            alarms.add(alarm.copy());
        }
    }


    // enabled key processors for the various activators
    protected void setHotKeysScreen(BacviewConstants.HOT_KEY hotKey) {
        if (getPreviousHotKey() != hotKey) {
            for (BacviewScreen screen : screens) {
                if (screen.getHotKey() == hotKey) {
                    setActiveScreen(screen, false);
                    break;
                }
            }
        } else {
            setActiveScreen(activeScreen.getPreviousScreenLink(), false, false);
        }
    }

    // enabled key processors for the various activators
    protected void activateFunctionKey(BacviewConstants.FUNCTION_KEY functionKey) {
        BacviewScreenLinkControl linkControl = activeScreen.getLinkControlAssignedFunctionKey(functionKey);
        if (linkControl != null) {
            setActiveScreen(linkControl.getScreenLinked(), false, !linkControl.isPrevScreenLink());
        }
    }

    // enabled key processors for the various activators
    protected void activateHomeKey() {
        setActiveScreen(getScreen("home"), false, true);
    }

    // enabled key processors for the various activators
    protected void activateEnterKey() {
        Control control = selectionFacility.getFocusedControl();
        if (control instanceof BacviewScreenLinkControl) {
            BacviewScreenLinkControl linkControl = (BacviewScreenLinkControl) control;
            if (linkControl.isFocusable(false)) {
                if (linkControl.isPrevScreenLink()) {
                    setActiveScreen(activeScreen.getPreviousScreenLink(), false, false);
                } else {
                    setActiveScreen(linkControl.getScreenLinked(), false, true);
                }
            }
        }
    }

    // enabled key processors for the various activators
    protected void activateDirectionalKey(BacviewConstants.DIRECTION direction) {
        GridCell focusableModel[][] = getFocusablePortalViewRows();
        if (focusableModel.length == 0) {
            return;
        }
        int startingRowOfFocusableModel = activeScreen.getCellPosition(focusableModel[0][0].cellLocation).row;
        BacviewCellPosition cellPosition = new BacviewCellPosition(startingRowOfFocusableModel, 0);
        Control focusedControl = selectionFacility.getFocusedControl();
        if (focusedControl != null) {
            BacviewCellRange controlsCellRange = activeScreen.getControlsCellRange(focusedControl);
            BacviewCellPosition centerCellPosition = controlsCellRange.getCenterCellPosition(activeScreen);
            cellPosition.row = controlsCellRange.end.row;
            if (direction == BacviewConstants.DIRECTION.UP) {
                cellPosition.column = centerCellPosition.column;
                cellPosition = activeScreen.getCellPositionAbove(cellPosition, false);
            } else if (direction == BacviewConstants.DIRECTION.DOWN) {
                cellPosition.column = centerCellPosition.column;
                cellPosition = activeScreen.getCellPositionBelow(cellPosition, false);
            } else if (direction == BacviewConstants.DIRECTION.LEFT) {
                cellPosition.column = controlsCellRange.start.column;
                cellPosition = activeScreen.getCellPositionBefore(cellPosition, true, false);
            } else if (direction == BacviewConstants.DIRECTION.RIGHT) {
                cellPosition.column = controlsCellRange.end.column;
                cellPosition = activeScreen.getCellPositionAfter(cellPosition, true, false);
            }
        }

        Control control = activeScreen.getClosestFocusableControl(
                cellPosition, selectionFacility.getFocusedControl(), direction, getFocusablePortalViewRows(), false);
        if (control == selectionFacility.getFocusedControl()) {
            switch (direction) {
                case UP:
                case LEFT:
                    movePortal(-1);
                    break;
                case DOWN:
                case RIGHT:
                    movePortal(1);
                    break;
                default:
                    break;
            }
            control = activeScreen.getClosestFocusableControl(
                    cellPosition, selectionFacility.getFocusedControl(), direction, getFocusablePortalViewRows(), false);
        } else {
            movePortal(activeScreen.getCellPosition(control.getLocation()));
        }
        selectionFacility.selectControl(this, control, true);
    }

    /**
     * Chooses the buffer by zip entry name. Any other entry gives an empty string.
     */
    @Override
    public String getErrorsWarningsText(View view, String zipEntry) {
        if (CJVSerializer.ERROR_ENTRY.equals(zipEntry)) {
            return importErrorsList.toString();
        } else if (CJVSerializer.WARNING_ENTRY.equals(zipEntry)) {
            return importWarningsList.toString();
        } else {
            return "";
        }
    }

    public SourceType getSourceType() {
        return SourceType.Bacview;
    }

    @Override
    public ViewInfo getViewInfo() {
        return bacviewViewInfo;
    }
}
