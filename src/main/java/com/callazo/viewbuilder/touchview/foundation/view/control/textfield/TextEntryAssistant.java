/*
 * Turns a text control's language value into a list of measured cells, lays those cells out in
 * rows, and edits them in response to caret movement, selection and typing. Construction measures
 * the font, splits the text into cells that end with an end-of-file cell, runs the layout, and
 * places the caret from a click point. Each edit first takes a snapshot of the cell list and
 * cursor for revert, then changes the list at the cursor's beginning index and calls positionCells
 * again. positionCells wraps words in fixed-width mode, computes bounds and alignment offsets, and
 * pushes the new size to a table container when one is active. Navigation reads the rows and cell
 * bounds left by the most recent layout, so layout has to run after every change and before the
 * caret moves.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the cursor position, capability in a multi-line text entry control, and assists in the painting of the text in the text entry control
 */
public class TextEntryAssistant {
    /**
     * Ordered cells of the text. The constructor appends an end-of-file cell as the last element,
     * after the cells built from the text.
     */
    private TextEntryArrayList<Cell> cells = new TextEntryArrayList<Cell>();
    /**
     * Metrics of the rendering font, measured once in init. Every cell is created with these
     * metrics, and paint uses their ascent as the baseline offset.
     */
    private FontMetrics fontMetrics;
    private TouchViewControlAdapter controlAdapter;
    /**
     * Caret and selection. This stays null until the end of the private constructor, and addCell
     * relies on that to append rather than insert while the initial text loads.
     */
    private TextEntryCursor cursor;
    /**
     * Layout bounds from the last positionCells call, with the border included.
     */
    private Rectangle bounds;
    private static final Color SELECTED_BACKGROUND_CELL_COLOR = new Color(0, 255, 255);
    /**
     * Snapshot taken by setupRevert before each edit. revert puts it back in place without copying
     * it.
     */
    private TextEntryArrayList<Cell> revertToCells;
    private TextEntryCursor revertToCursor;
    private int minCellWidth = 0;
    private Style style;
    /**
     * Rows from the most recent layout. Row-based navigation such as moving up, moving down, line
     * start and line end reads them.
     */
    private CellPositionStats cellPositionStats;
    /**
     * Widest word plus buffer, by the total text height, without the border. It is replaced on
     * each layout.
     */
    private Dimension minimumSize = new Dimension();
    private TouchView touchView;
    private SupportedLanguage supportedLanguage = null;
    /**
     * Width of the longest run of character cells plus the buffer. positionCells never lets the
     * usable fixed width fall below this.
     */
    private int minimumWordWidth = 0;
    /** Buffer space included with each line */
    private static int textFieldWidthBufferConstant = 0;

    /**
     * The font metrics, the cells, the layout and the caret are set up in that order.
     */
    private TextEntryAssistant(TouchViewControlAdapter touchViewControlAdapter, TouchView touchView, Point clickedPoint, SupportedLanguage supportedLanguage) {
        this.controlAdapter = touchViewControlAdapter;
        this.touchView = touchView;
        // The field is static, so each construction overwrites the buffer for every instance with
        // this view type's adjustment.
        textFieldWidthBufferConstant = this.touchView.getType().getTextFieldWidthAdjustment();
        this.supportedLanguage = supportedLanguage;

        // init must run first because creating cells needs the font metrics it sets.
        init(touchViewControlAdapter, touchView);
        initCellArray(touchViewControlAdapter, touchView);
        // The cursor is created only after the cells are built and laid out, so the click point is
        // mapped against real cell bounds.
        this.cursor = new TextEntryCursor(convertToCellIndex(clickedPoint));
    }

    public TextEntryAssistant(TouchViewControlAdapter touchViewControlAdapter, TouchView touchView, Point clickedPoint) {
        this(touchViewControlAdapter, touchView, clickedPoint, touchView.getActiveLanguage());
    }

    /**
     * Constructor that starts with an existing selection
     */
    public TextEntryAssistant(TouchViewControlAdapter touchViewControlAdapter, TouchView touchView, CellRange selectedCellRange, @Nullable SupportedLanguage supportedLanguage) {
        // Layout and caret placement first run with the origin point. The given range then
        // replaces both ends: the anchor goes to the range start and the caret to its end.
        this(touchViewControlAdapter, touchView, new Point(), supportedLanguage);
        this.cursor.setAnchorIndex(selectedCellRange.beginIndex);
        this.cursor.setCursorIndex(selectedCellRange.endIndex);
    }

    private void init(TouchViewControlAdapter touchViewControlAdapter, TouchView touchView) {
        TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();
        // Assumes the control implements StyleUser. The style supplies the alignment used later by
        // alignCells.
        style = touchView.retrieveStyle((((StyleUser) touchViewControl).getStyleKey()));
        // A null supportedLanguage falls back to the view's active language for the font.
        SupportedLanguage fontLanguage = null != this.supportedLanguage ? this.supportedLanguage : touchView.getActiveLanguage();
        Font font = fontLanguage.getFont();
        TouchViewType touchViewType = touchView.getType();

        // The size type comes from the view type for this style and language, and is then scaled
        // by the view's resource size.
        FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView, supportedLanguage);
        Font renderingFont = new Font(font.getName(), font.getStyle(), fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));

        // A 1x1 off-screen image supplies a Graphics object only to obtain FontMetrics for the
        // rendering font. It is disposed straight afterwards.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = image.getGraphics();
        graphics.setFont(renderingFont);
        fontMetrics = graphics.getFontMetrics();
        graphics.dispose();
        image.flush();
    }

    /**
     * Copies the list into a new list that holds the same cell objects, and copies the cursor, so
     * later list and cursor changes leave the snapshot's order and indices intact.
     */
    private void setupRevert() {
        revertToCells = new TextEntryArrayList<Cell>(cells);
        revertToCursor = cursor.copy();
    }

    /**
     * Only one level is kept, because each edit replaces the snapshot. Layout runs again so that
     * rows, bounds and alignment match the restored cells.
     */
    public void revert() {
        cells = revertToCells;
        cursor = revertToCursor;
        positionCells();
    }

    private void initCellArray(TouchViewControlAdapter touchViewControlAdapter, TouchView touchView) {
        TouchViewControl touchViewControl = touchViewControlAdapter.getTouchViewControl();
        String rawText = "";
        // Assumes the control implements LanguageValueUser. The text comes from the chosen
        // language when one was given, otherwise from the view's own lookup.
        LanguageValueKey languageValueKey = ((LanguageValueUser)touchViewControl).getLanguageValueKey();
        if (null != supportedLanguage) {
            rawText = touchView.retrieveLanguageValue(supportedLanguage, languageValueKey).getValue();
        } else {
            rawText = touchView.retrieveLanguageValue(languageValueKey).getValue();
        }

        createCellsFromText(rawText);
        // Gives the caret a cell to sit on after the last character. It also ends the final word
        // so that resetStats measures it.
        cells.add(new EndOfFileCell(fontMetrics));
        positionCells();
    }

    /**
     * Generates Cells from a text string and the current scheme's font
     * @param rawText Text from the control's language value
     */
    private void createCellsFromText(String rawText) {
        String currentCharacterString = "";
        char[] characters = rawText.toCharArray();
        for (int index = 0; index < characters.length; index++) {
            char thisCharacter = characters[index];
            currentCharacterString += Character.toString(thisCharacter);
            if (index < characters.length - 1) {
                char nextCharacter = characters[index + 1];
                // The pending cell is closed unless the next char is a non-spacing mark or
                // completes a surrogate pair with this one. So a letter followed by a combining
                // accent, or a high surrogate followed by a low one, becomes a single cell.
                if (Character.getType(nextCharacter) != Character.NON_SPACING_MARK
                        && !(Character.isHighSurrogate(thisCharacter) && Character.isLowSurrogate(nextCharacter))) {
                    addCell(currentCharacterString);
                    currentCharacterString = "";
                }
            } else {
                // The last char always closes whatever is pending.
                addCell(currentCharacterString);
                currentCharacterString = "";
            }
        }
    }

    /**
     * While the cursor is null this appends. After that it inserts at the selection start and
     * collapses the cursor just past the new cell, so repeated calls keep the text in order.
     * Example: with the caret at 4, inserting "ab" puts 'a' at 4 with the caret at 5, then 'b' at
     * 5 with the caret at 6.
     */
    private void addCell(String characterString) {
        Cell cell = createCell(characterString, fontMetrics);
        if (null == cursor) {
            cells.add(cell);
        } else {
            int beginningIndex = cursor.getBeginningIndex();
            cells.add(beginningIndex, cell);
            cursor.resetIndex(beginningIndex + 1);
        }
        if (minCellWidth < cell.getSize().width) {
            minCellWidth = cell.getSize().width;
        }
    }

    /**
     * A run of consecutive character cells is ended by any other kind of cell, and the widest run
     * wins. Example: "ab cd" with 5-pixel letters gives 10 before the buffer is added. Every
     * space's collapsed flag is cleared so that the coming layout decides wrapping afresh.
     */
    private void resetStats() {
        int wordWidth = 0;
        minimumWordWidth = 0;
        for (Cell cell : cells) {
            // Compared by exact class, not instanceof.
            if (cell.getClass() == CharacterCell.class) {
                wordWidth += cell.getSize().width;
            } else {
                if (cell.getClass() == SpaceCell.class) {
                    ((SpaceCell) cell).setCollapsed(false);
                }
                if (minimumWordWidth < wordWidth) {
                    minimumWordWidth = wordWidth;
                }
                wordWidth = 0;
            }
        }
        minimumWordWidth += textFieldWidthBufferConstant;
    }

    /**
     * A lone space or newline string becomes its special cell. Anything else, including a combined
     * group of chars, becomes a character cell.
     */
    private Cell createCell(String characterString, FontMetrics fontMetrics) {
        Cell cell;
        switch (characterString) {
            case " ":
                cell = new SpaceCell(fontMetrics);
                break;
            case "\n":
                cell = new EndOfLineCell(fontMetrics);
                break;
            default:
                cell = new CharacterCell(characterString, fontMetrics);
                break;
        }
        return cell;
    }

    /**
     * Defines the public method of reflowing the cells correctly within the control
     */
    public void positionCells() {
        // Widest word and uncollapsed spaces have to be recomputed before the widths below are
        // compared.
        resetStats();
        TextEnterable textEnterable = (TextEnterable) controlAdapter.getTouchViewControl();
        boolean isInFixedWidthMode = textEnterable.getInFixedWidth();
        Dimension fixedSize = textEnterable.getSize().dimension();
        Dimension borderAdjustedFixedSize = new Dimension(fixedSize);
        // Layout happens inside the border. addBorder puts the border back onto the bounds at the
        // end.
        removeBorder(borderAdjustedFixedSize);

        // Raising the width to the widest word plus buffer means a word that wraps always fits on
        // its own row.
        if (borderAdjustedFixedSize.width < minimumWordWidth) {
            borderAdjustedFixedSize.width = minimumWordWidth;
        }

        CellPositionStats cellPositionStats = new CellPositionStats();
        WrappableSegment wrappableSegment = new WrappableSegment();

        for (int index = 0; index < cells.size(); index++) {
            // A new segment is built only when the previous one is used up: either a whole word of
            // character cells or one other cell. Its width shrinks by one cell per iteration, so
            // newX plus the segment width stays at the segment's right edge.
            if (wrappableSegment.isEmpty()) {
               wrappableSegment = new WrappableSegment(index);
            }
            Cell cell = cells.get(index);
            // Example: usable width 100, buffer 0, newX 70, and a 40-pixel word at its first
            // letter gives 110, so the row wraps before the word. At the later letters the sum is
            // still the word's end, which after wrapping is 40 and fits.
            int soonToBeAccruedWidth = cellPositionStats.newX + wrappableSegment.width + textFieldWidthBufferConstant;
            boolean ifFixedWidthReached = isInFixedWidthMode && soonToBeAccruedWidth > borderAdjustedFixedSize.width;
            boolean reachedEndOfLine = cell.getClass() == EndOfLineCell.class;
            // Newline cells never wrap by width. Instead they end their own row below.
            if (ifFixedWidthReached && !reachedEndOfLine) {
                cellPositionStats.moveDownToNextRow();
                if (cell.getClass() == SpaceCell.class) {
                    ((SpaceCell) cell).setCollapsed(true); //don't allow a space to be the first character in a wrapped row
                }
            }
            // The location is set before advancing, so newX is the cell's left edge.
            cell.setLocation(new Point(cellPositionStats.newX, cellPositionStats.newY));
            wrappableSegment.decrementCell();
            // A newline joins the row it ends, and only then does the next row start.
            if (reachedEndOfLine) {
                cellPositionStats.moveDownToNextRow(cell);
            } else {
                cellPositionStats.advanceToNextCell(cell);
            }
        }
        // Closes the final row so its height counts in totalHeight and its width in maxRowWidth.
        cellPositionStats.completeStats();
        bounds = cellPositionStats.getRectangle();
        minimumSize = cellPositionStats.getMinimumSize();

        // In fixed-width mode the bounds grow to at least the control's inner size. Otherwise they
        // fit the text.
        if (isInFixedWidthMode) {
            if (bounds.width < borderAdjustedFixedSize.width) {
                bounds.width = borderAdjustedFixedSize.width;
            }
            if (bounds.height < borderAdjustedFixedSize.height) {
                bounds.height = borderAdjustedFixedSize.height;
            }
        }
        addBorder(bounds);
        // Alignment is measured against the size that already includes the border added just
        // above.
        cellPositionStats.alignCells(bounds.getSize(), style);
        this.cellPositionStats = cellPositionStats;
        // Runs at the end of every layout, so a table container sees each size change.
        informTableControlOfSizeChange();
    }

    private void addBorder(Rectangle bounds) {
        bounds.width += 2*controlAdapter.getBorderWidth();
        bounds.height += 2*controlAdapter.getBorderWidth();
    }

    private void removeBorder(Dimension dimension) {
        dimension.width -= 2*controlAdapter.getBorderWidth();
        dimension.height -= 2*controlAdapter.getBorderWidth();
    }

    /**
     * Calculate and store position information for the cells in the text field
     */
    private class CellPositionStats {
        //these first few identifiers each contribute to identifying
        // and maintaining the coordinate position of the cell within
        // the text entry control
        int newX = 0;
        int newY = 0;
        int maxCellHeightForRow = 0;
        /**
         * Widest row seen so far, updated only when a row closes.
         */
        int maxRowWidth = 0;
        int minCellWidth = 0;
        /**
         * Sum of the heights of the closed rows.
         */
        int totalHeight = 0;
        /**
         * Closed rows in display order. completeStats guarantees there is at least one row after a
         * layout.
         */
        ArrayList<ArrayList<Cell>> cellRows = new ArrayList<ArrayList<Cell>>();
        ArrayList<Cell> rowOfCells = new ArrayList<Cell>();

        /**
         * Wrap case: the row closes without adding a cell to it.
         */
        private void moveDownToNextRow() {
            moveDownToNextRow(null);
        }

        /**
         * When a cell is given (a newline), it joins the closing row first. The row height is the
         * tallest cell in that row: with cells 12 and 15 pixels high, newY moves down by 15.
         */
        private void moveDownToNextRow(@Nullable Cell cell) {
            if (null != cell) {
                advanceToNextCell(cell);
            }
            cellRows.add(rowOfCells);
            rowOfCells = new ArrayList<Cell>();
            setMaxRowWidth();
            newX = 0;
            newY = newY + maxCellHeightForRow;
            totalHeight += maxCellHeightForRow;
            maxCellHeightForRow = 0;
        }

        private void setMaxRowWidth() {
            if (maxRowWidth < newX) {
                maxRowWidth = newX;
            }
        }

        /**
         * Adds the cell to the current row, tracks the row height, and moves newX right by the
         * cell's width.
         */
        private void advanceToNextCell(Cell cell) {
            rowOfCells.add(cell);
            Rectangle cellBounds = cell.getBounds();
            if (maxCellHeightForRow < cellBounds.height) {
                maxCellHeightForRow = cellBounds.height;
            }
            if (minCellWidth < cellBounds.width) {
                minCellWidth = cellBounds.width;
            }
            newX += cellBounds.width;
        }

        /**
         * The width is the outer minimum word width, with no border.
         */
        public Dimension getMinimumSize() {
            return new Dimension(minimumWordWidth, totalHeight);
        }

        /**
         * The width is the widest row plus the buffer, and the origin is always 0,0.
         */
        private Rectangle getRectangle() {
            return new Rectangle(0, 0, maxRowWidth + textFieldWidthBufferConstant, totalHeight);
        }

        /**
         * Offsets the cells to match the vertical and horizontal alignment rules
         */
        private void alignCells(Dimension controlSize, Style style) {
            // Example: control height 60 and text height 40 give a centre offset of 10 and a
            // bottom offset of 20. Top alignment, or text taller than the control, gives 0. Each
            // row gets its own x offset from its own width in the same way.
            Dimension size = new Dimension(controlSize.width, controlSize.height);
            int yOffset = 0;

            if (size.height > totalHeight) {
                if (style.getVerticalAlignment() == VerticalAlignment.Center) {
                    yOffset = (size.height - totalHeight)/2;
                } else if (style.getVerticalAlignment() == VerticalAlignment.Bottom) {
                    yOffset = size.height - totalHeight;
                }
            }

            for (ArrayList<Cell> row : cellRows) {
                int rowWidth = 0;
                for (Cell cell : row) {
                    rowWidth += cell.getSize().width;
                }

                int xOffset = 0;
                if (size.width > rowWidth) {
                    if (style.getHorizontalAlignment() == HorizontalAlignment.Center) {
                        xOffset = (size.width - rowWidth)/2;
                    } else if (style.getHorizontalAlignment() == HorizontalAlignment.Right) {
                        xOffset = size.width - rowWidth;
                    }
                }

                for (Cell cell : row) {
                    Rectangle cellBounds = cell.getBounds();
                    // Offsets add to the positions set during layout, which positionCells resets
                    // each time before aligning.
                    cellBounds.y += yOffset;
                    cellBounds.x += xOffset;
                    cell.setLocation(new Point(cellBounds.x, cellBounds.y));
                }
            }
        }


        /**
         * Closes the last, still open row.
         */
        private void completeStats() {
            moveDownToNextRow();
        }

        /**
         * Used by up-arrow movement, because cells in the first row have no row above them.
         */
        private boolean isInFirstRow(Cell cell) {
            return cellRows.get(0).contains(cell);
        }

        /**
         * Used by down-arrow movement, because cells in the last row have no row below them.
         */
        private boolean isInLastRow(Cell cell) {
            return cellRows.get(cellRows.size() - 1).contains(cell);
        }

        /**
         * Returns the row holding the cell, or an empty list if no row holds it.
         */
        private ArrayList<Cell> getCellsRow(Cell cell) {
            for (ArrayList<Cell> rowOfCells: cellRows) {
                if (rowOfCells.contains(cell)) {
                    return rowOfCells;
                }
            }
            return new ArrayList<Cell>();
        }
    }

    /**
     * Either a single non-character cell, or a run of consecutive character cells (a word) that wraps as a unit.
     */
    private class WrappableSegment {
        /**
         * Cells not yet placed by the layout loop.
         */
        private ArrayList<Cell> segmentCells = new ArrayList<Cell>();
        /**
         * Total width of the cells still in the segment.
         */
        private int width = 0;

        private WrappableSegment() {
        }

        private WrappableSegment(int startingIndex) {
            init(startingIndex);
        }

        /**
         * Determine whether the wrappable segment is a single cell, or a grouping of character-cells (likely a word)
         * @param startingIndex The index of the first cell in the segment
         */
        private void init(int startingIndex) {

            // The first cell always joins the segment. Only a character cell goes on to pull in
            // the following character cells, stopping at the first cell of another kind.
            add(cells.get(startingIndex));
            if (!isWordSegment()) {
                return;
            }
            boolean isCharacterCell = true;
            for (int index = startingIndex + 1; index < cells.size() && isCharacterCell; index++) {
                Cell cell = cells.get(index);
                isCharacterCell = cell.getClass() == CharacterCell.class;
                if (isCharacterCell) {
                    add(cell);
                }
            }
        }

        public boolean isEmpty() {
            return segmentCells.isEmpty();
        }

        /**
         * Called once for each placed cell. Dropping the front cell keeps the width limited to the
         * unplaced cells, and an empty segment makes the loop build the next one.
         */
        private void decrementCell() {
            Cell cell = segmentCells.remove(0);
            width -= cell.getSize().width;
        }

        private void add(Cell cell) {
            segmentCells.add(cell);
            width += cell.getSize().width;
        }

        private boolean isWordSegment() {
            return segmentCells.get(0).getClass() == CharacterCell.class;
        }
    }

    /**
     * Returns a new Rectangle, so callers cannot shift the stored layout bounds.
     */
    public Rectangle getBoundsCopy() {
        return new Rectangle(bounds);
    }

    /**
     * Returns the stored object, which is replaced on each layout.
     */
    public Dimension getMinimumSize() {
        return minimumSize;
    }

    /**
     * Draws each displayable cell at its laid-out location, using the font ascent as the baseline
     * offset. Selected cells get a filled background first. Text uses the graphics object's
     * current color, which is restored after each fill.
     */
    public void paint(Graphics2D graphics) {
        CellRange selectedCellRange = cursor.getCellRange();
        //store the original graphics color to return to it because we are changing colors temporarily to show the selected area
        Color setColor = graphics.getColor();

        for (int index = 0; index < cells.size(); index++) {
            Cell cell = cells.get(index);
            Rectangle cellBounds = cell.getBounds();
            int baseline = fontMetrics.getAscent();
            if (cell.isDisplayable()) {

                if (selectedCellRange.indexInRange(index)) {
                    graphics.setColor(SELECTED_BACKGROUND_CELL_COLOR);
                    graphics.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
                    graphics.setColor(setColor);
                }

                graphics.drawString(cell.getCharacter(), cellBounds.x, cellBounds.y + baseline);
            }
        }
    }

    /**
     * Moves the caret to the next non-collapsed cell. Without selection the anchor follows, which
     * collapses any selection. With selection the anchor stays and the range grows or shrinks.
     */
    public void moveRight(boolean isSelectOn) {
        int nextIndex = getNextIndex(cursor.getCursorIndex());
        cursor.setCursorIndex(nextIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(nextIndex);
        }
    }

    /**
     * Same as moveRight, but toward the previous non-collapsed cell. At index 0 the caret stays
     * put.
     */
    public void moveLeft(boolean isSelectOn) {
        int previousIndex = getPreviousIndex(cursor.getCursorIndex());
        cursor.setCursorIndex(previousIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(previousIndex);
        }
    }

    /**
     * Same anchor handling as moveRight, with the target taken from the row above.
     */
    public void moveUp(boolean isSelectOn) {
        int aboveIndex = getAboveIndex(cursor.getCursorIndex());
        cursor.setCursorIndex(aboveIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(aboveIndex);
        }
    }

    /**
     * Same anchor handling as moveRight, with the target taken from the row below.
     */
    public void moveDown(boolean isSelectOn) {
        int belowIndex = getBelowIndex(cursor.getCursorIndex());
        cursor.setCursorIndex(belowIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(belowIndex);
        }
    }

    /**
     * Replaces any selection with a newline cell at the selection start, lays out, then steps the
     * caret past the new cell. The snapshot is taken before the deletion, so revert also restores
     * the selected text.
     */
    public void insertEndOfLine() {
        setupRevert();
        CellRange selectedCellRange = cursor.getCellRange();
        if (selectedCellRange.isSpanning()) {
            delete();
        }
        EndOfLineCell cell = new EndOfLineCell(fontMetrics);
        int beginningIndex = cursor.getBeginningIndex();
        cells.add(beginningIndex, cell);
        positionCells();
        moveRight(false);
    }

    /**
     * Without a selection, the range is widened to the next non-collapsed index. That removes the
     * cell at the caret and any collapsed cells right after it. Example: caret 3 and next index 4
     * remove cells from 3 up to 4. At the last index the range stays empty and nothing is removed.
     */
    public void delete() {
        setupRevert();
        CellRange selectedCellRange = cursor.getCellRange();
        if (!selectedCellRange.isSpanning()) {
            // getCellRange returns a fresh object, so widening the range does not move the cursor.
            selectedCellRange.endIndex = getNextIndex(selectedCellRange.endIndex);
        }

        cells.removeRange(selectedCellRange);
        cursor.resetIndex(cursor.getBeginningIndex());
        positionCells();
    }

    /**
     * Without a selection, the range starts at the previous non-collapsed index, so the cell
     * before the caret is removed along with any collapsed cells in between. At index 0 the range
     * is empty.
     */
    public void backspace() {
        setupRevert();
        CellRange selectedCellRange = cursor.getCellRange();
        if (!selectedCellRange.isSpanning()) {
            selectedCellRange.beginIndex = getPreviousIndex(selectedCellRange.beginIndex);
        }
        cells.removeRange(selectedCellRange);
        // The caret collapses to the start of the removed range, which is where the next cell now
        // sits.
        cursor.resetIndex(selectedCellRange.beginIndex);
        positionCells();
    }

    /**
     * Any selection is deleted first, so the new cell goes in at the selection start. moveRight
     * then places the caret after it.
     */
    public void insertCharacter(String characterString) {
        setupRevert();
        CellRange cellRange = cursor.getCellRange();
        if (cellRange.isSpanning()) {
            delete();
        }
        Cell cell = createCell(characterString, fontMetrics);
        int beginningIndex = cursor.getBeginningIndex();
        cells.add(beginningIndex, cell);
        positionCells();
        moveRight(false);
    }

    /**
     * Unlike insertCharacter, the caret advances inside addCell, one step for each cell created,
     * so it ends up after the pasted text.
     */
    public void insertString(String text) {
        setupRevert();
        CellRange cellRange = cursor.getCellRange();
        if (cellRange.isSpanning()) {
            delete();
        }
        createCellsFromText(text);
        positionCells();
    }

    /**
     * @param toTheBitterEnd if the user wishes to advance to very end of all the text
     */
    public void moveToTheEnd(boolean toTheBitterEnd, boolean isSelectOn) {
        // With toTheBitterEnd the target is the last cell index.
        int endIndex = cells.size() - 1;
        if (!toTheBitterEnd) {
            // Otherwise the target is the last cell of the caret's row in the most recent layout.
            // For a row ended by a newline that is the newline cell itself, so the caret stays
            // before the break.
            Cell cell = getCellAtIndex(cursor.getCursorIndex());
            ArrayList<Cell> cellsRow = cellPositionStats.getCellsRow(cell);
            endIndex = cells.indexOf(cellsRow.get(cellsRow.size() - 1));
        }
        cursor.setCursorIndex(endIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(endIndex);
        }
    }

    public void moveToTheBeginning(boolean toTheVeryBeginning, boolean isSelectOn) {
        int startIndex = 0;
        if (!toTheVeryBeginning) {
            // The first cell of the caret's row in the most recent layout.
            Cell cell = getCellAtIndex(cursor.getCursorIndex());
            ArrayList<Cell> cellsRow = cellPositionStats.getCellsRow(cell);
            startIndex = cells.indexOf(cellsRow.get(0));
        }
        cursor.setCursorIndex(startIndex);
        if (!isSelectOn) {
            cursor.setAnchorIndex(startIndex);
        }
    }

    public TextEntryCursor getCursor() {
        return cursor;
    }

    public CellRange getSelectedCellRange() {
        return cursor.getCellRange();
    }

    public String getSelectedText() {
        CellRange selectedCellRange = getSelectedCellRange();
        // Cells from the range start up to, but not including, the range end. Equal indices give
        // an empty string.
        List<Cell> selectedCells = cells.subList(selectedCellRange.beginIndex, selectedCellRange.endIndex);
        StringBuilder builder = new StringBuilder();
        for (Cell selectedCell: selectedCells) {
            builder.append(selectedCell.getCharacter());
        }
        return builder.toString();
    }

    /**
     * An index past the end is clamped to the last cell.
     */
    private Cell getCellAtIndex(int index) {
        if (index < cells.size()) {
            return cells.get(index);
        }
        return cells.get(cells.size() - 1);
    }

    public void setStartLocation(Point startPoint) {
        cursor.setAnchorIndex(convertToCellIndex(startPoint));
    }

    public void setEndLocation(Point endPoint) {
        cursor.setCursorIndex(convertToCellIndex(endPoint));
    }

    /**
     * Based on the given mouse click point, returns the index of the cell closest to the click location
     * @param point  x,y in pixels around which to find the closest letter index at
     * @return An index of a cell defining the end location of a selection range, or where to represent a carret when working with text
     */
    private int convertToCellIndex(Point point) {
        // Clicks above the first row or below the last row are first moved vertically onto those
        // rows.
        point = adjustPointIfOutsideAllCellBounds(point);
        for (Cell cell: cells) {
            Rectangle cellBounds = cell.getBounds();
            // The row is matched by y from the cell's top through its last pixel row.
            boolean isPointInCellsRow = point.y >= cellBounds.y && point.y <= cellBounds.y + cellBounds.height - 1;
            if (isPointInCellsRow) {
                int cellIndex = cells.indexOf(cell);
                // Inside a cell, the nearer edge wins. Example: a cell covering x 10 to 19 and a
                // click at 16 gives left 6 and right 3, so the index after the cell is returned.
                if (cellBounds.contains(point)) {
                    int distanceFromLeft = point.x - cell.getLocation().x;
                    int distanceFromRight = cell.getLocation().x + cell.getSize().width - 1 - point.x;
                    if (distanceFromLeft <= distanceFromRight) {
                        return cellIndex;
                    } else {
                        return cellIndex + 1;
                    }
                }
                // Cells are scanned in order, so the first cell met in this row is its leftmost. A
                // point at or left of it maps to that cell, skipping forward over a collapsed
                // cell.
                boolean isPointInRowAndToLeftOfFirstCell = point.x <= cellBounds.x;
                if (isPointInRowAndToLeftOfFirstCell) {
                    return getNextIndex(cellIndex - 1);
                }
                // A point right of the row's last cell maps to that last cell, for example its
                // newline.
                Cell lastCellInRow = getLastCellInRow(point.y);
                boolean isPointInRowAndToRightOfLastCell = point.x >= cellBounds.x && cell == lastCellInRow;
                if (isPointInRowAndToRightOfLastCell) {
                    return cellIndex;
                }
            }
        }
        // Reached only when no cell's row covers the y value.
        return 0;
    }

    /**
     * Works on a copy, so the caller's point is left unchanged. A y above the bottom of the first
     * cell snaps to that cell's top. A y at or below the last cell's top snaps to the last cell's
     * top. Other points stay where they are.
     */
    private Point adjustPointIfOutsideAllCellBounds(Point pointOfConcern) {
        Point point = new Point(pointOfConcern);
        if (!cells.isEmpty()) {
            Cell firstCell = cells.get(0);

            Rectangle firstCellBounds = firstCell.getBounds();
            boolean ifPointIsInOrAboveFirstRow = point.y < firstCellBounds.getMaxY();

            Cell lastCell = cells.get(cells.size() - 1);
            Rectangle lastCellBounds = lastCell.getBounds();
            boolean ifPointIsInOrBeyondLastRow = point.y >= lastCellBounds.y;

            if (ifPointIsInOrAboveFirstRow) {
                point.y = firstCellBounds.y;
            } else if (ifPointIsInOrBeyondLastRow) {
                point.y = lastCellBounds.y;
            }
        }
        return point;
    }

    /**
     * The last cell in list order whose vertical span covers rowY, with the bottom edge included.
     * Returns null if no cell covers it.
     */
    private Cell getLastCellInRow(int rowY) {
        Cell lastCellInRow = null;
        for (Cell cell: cells) {
            Rectangle cellBounds = cell.getBounds();
            if (rowY >= cellBounds.y && rowY <= cellBounds.y + cellBounds.height) {
                lastCellInRow = cell;
            }
        }
        return lastCellInRow;
    }

    /**
     * Skips collapsed cells by recursion, one step per call. The last index is returned unchanged,
     * so moving right at the end stays put.
     */
    private int getNextIndex(int index) {
        boolean isLastIndex = index == cells.size() - 1;
        if (isLastIndex) {
            return index;
        }
        index++;
        if (cells.get(index).isCollapsed()) {
            return getNextIndex(index);
        }
        return index;
    }

    /**
     * Mirror of getNextIndex: collapsed cells are skipped backward, and index 0 is returned
     * unchanged.
     */
    private int getPreviousIndex(int index) {
        boolean isFirstIndex = index == 0;
        if (isFirstIndex) {
            return index;
        }
        index--;
        if (cells.get(index).isCollapsed()) {
            return getPreviousIndex(index);
        }
        return index;
    }

    /**
     * Probes a point above the cell's top by leading plus descent, keeping the cell's x, and maps
     * it like a click. In the first row the index is returned unchanged.
     */
    private int getAboveIndex(int index) {
        Cell cellAtIndex = getCellAtIndex(index);
        Rectangle cellAtIndexBounds = cellAtIndex.getBounds();
        Point relatedLocation = new Point(cellAtIndexBounds.getLocation());
        boolean isCellInFirstRow = cellPositionStats.isInFirstRow(cellAtIndex);
        if (!isCellInFirstRow) {
            relatedLocation.y -= (fontMetrics.getLeading() + fontMetrics.getDescent());
            return convertToCellIndex(relatedLocation);
        }
        return index;
    }

    /**
     * Probes a point below the cell's bottom edge by ascent plus leading, keeping the cell's x,
     * and maps it like a click. In the last row the index is returned unchanged.
     */
    private int getBelowIndex(int index) {
        Cell cellAtIndex = getCellAtIndex(index);
        Rectangle cellAtIndexBounds = cellAtIndex.getBounds();
        boolean isCellInLastRow = cellPositionStats.isInLastRow(cellAtIndex);
        if (!isCellInLastRow) {
            Point relatedLocation = new Point(cellAtIndexBounds.getLocation());
            relatedLocation.y = (cellAtIndexBounds.y + cellAtIndexBounds.height) + fontMetrics.getAscent() + fontMetrics.getLeading();
            return convertToCellIndex(relatedLocation);
        }
        return index;
    }

    /**
     * Returns a string matching the cell collection for the purpose of storing the updated value
     * @return String of the text found in the text entry assistant
     */
    public String getString() {
        // Every cell contributes its character except the end-of-file cell, so the list's
        // terminating cell never reaches the stored value.
        StringBuilder stringBuilder = new StringBuilder();
        for (Cell cell: cells) {
            if (!(cell instanceof EndOfFileCell)) {
                stringBuilder.append(cell.getCharacter());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Acts only when the active container is a table. In that case the control adapter takes the
     * new bounds size and the table updates the size of that cell.
     */
    private void informTableControlOfSizeChange() {
        ControlContainer touchViewContainer = touchView.getActiveControlContainer();
        boolean isActiveContainerTableView = null != touchViewContainer && touchViewContainer.isType(ControlContainerType.table);
        if (isActiveContainerTableView) {
            controlAdapter.setSize(bounds.getSize());
            TableScreen tableScreen = (TableScreen) touchViewContainer;
            tableScreen.updateTextFieldCellSize(controlAdapter);
        }
    }

    /**
     * Tracks the caret and the selection as an anchor index and a cursor index.
     * At least two variables are used to maintain a carrent, cursor, or selected range of cells
     */
    public class TextEntryCursor {
        private static final int CURSOR_WIDTH = 2;
        private final Color CURSOR_COLOR = Color.YELLOW;
        /**
         * Fixed end of a selection. It equals cursorIndex when nothing is selected.
         */
        private int anchorIndex = 0;
        /**
         * Moving end of a selection, where the caret is drawn.
         */
        private int cursorIndex = 0;

        private TextEntryCursor(int anchorIndex) {
            this.anchorIndex = anchorIndex;
            this.cursorIndex = this.anchorIndex;
        }

        private TextEntryCursor() {
            this.cursorIndex = anchorIndex;
        }

        /**
         * Draws a 2-pixel bar starting one pixel left of and above the cell at the caret. When the
         * index is past the end, the bar is drawn at the last cell.
         */
        public void paint(Graphics2D g2D) {
            g2D.setColor(CURSOR_COLOR);
            Cell cell = getCellAtIndex(cursorIndex);
            Rectangle bounds = cell.getBounds();
            g2D.fillRect(bounds.x - 1, bounds.y -1, CURSOR_WIDTH, bounds.height);
        }

        private void setAnchorIndex(int anchorIndex) {
            this.anchorIndex = anchorIndex;
        }

        private void setCursorIndex(int cursorIndex) {
            this.cursorIndex = cursorIndex;
        }

        public int getCursorIndex() {
            return cursorIndex;
        }

        /**
         * Start of the selection, whichever direction it was made in. Insertions happen here.
         */
        public int getBeginningIndex() {
            return Math.min(anchorIndex, cursorIndex);
        }

        /**
         * Always ordered so that begin is not after end. Each call returns a fresh object, so
         * callers may change it.
         */
        public CellRange getCellRange() {
            int beginIndex = Math.min(anchorIndex, cursorIndex);
            int endIndex = Math.max(anchorIndex, cursorIndex);
            return new CellRange(beginIndex, endIndex);
        }


        /**
         * Collapses the selection onto a single index.
         */
        public void resetIndex(int newIndex) {
            setAnchorIndex(newIndex);
            setCursorIndex(newIndex);
        }

        /**
         * Copies both indices into a new cursor that shares no state with this one.
         */
        public TextEntryCursor copy() {
            TextEntryCursor copyCursor = new TextEntryCursor();
            copyCursor.anchorIndex = anchorIndex;
            copyCursor.cursorIndex = cursorIndex;
            return copyCursor;
        }

    }

    /**
     * Descendent of a Java ArrayList specifically for removing specific Cells
     */
    private class TextEntryArrayList<T> extends ArrayList<T> {
        public TextEntryArrayList(TextEntryArrayList<T> textEntryArrayList) {
            super(textEntryArrayList);
        }

        public TextEntryArrayList() {
        }

        /**
         * Exposes ArrayList's protected removeRange, which removes indices from begin inclusive to
         * end exclusive. A non-spanning range removes nothing.
         */
        public void removeRange(CellRange cellRange) {
            if (cellRange.isSpanning()) {
                removeRange(cellRange.beginIndex, cellRange.endIndex);
            }
        }
    }
}
