/*
 * Models one editable character-grid screen as a rectangular array of GridCell objects, each with
 * a pixel location and able to hold a character, a control, a conditional, and selection and
 * drop-target flags. Pixel points are turned into row and column positions, and positions step
 * forward or back in reading order with optional wrapping; selections, control spans and cell
 * ranges are all found by walking those steps. A control is placed by writing its preview text
 * into consecutive cells, and the public controls list is kept in step with the cells as controls
 * are added, cleared or moved. Content moves between cells through detached GridCell arrays built
 * by the copy and move helpers, and setContent then writes them into target cells and re-anchors
 * each control. Adding or removing rows swaps in a freshly laid-out grid and changes the pixel
 * size, so references to the old cell array go stale after those calls.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Screens order by name through the raw Comparable interface; any other kind of object compares as
 * less.
 */
public class BacviewScreen implements Comparable {
  /**
   * Passes the display's single allowed header-and-footer count as both the header and the footer
   * limit. The row and column counts serve as both the minimum and the starting size, so the
   * screen starts at its smallest allowed size.
   */
  public BacviewScreen(BacviewDisplayConstants bacviewDisplay, Font font) {
    //---- define the cell size ----
    this(bacviewDisplay.getCellSize(), bacviewDisplay.getGridWidth(),
            bacviewDisplay.getAllowedHeaderAndFooterCount(), bacviewDisplay.getAllowedHeaderAndFooterCount(),
            bacviewDisplay.rowCount(), bacviewDisplay.columnCount(),
            bacviewDisplay.rowCount(), bacviewDisplay.columnCount(),
            font);
  }

  /**
   * The grid is built at rowCount by columnCount. The pixel size is the bottom-right cell's
   * location plus one cell-and-grid pitch. Example: cell 10x16 with gridWidth 2 gives a pitch of
   * 12x18; with 2 rows and 3 columns the last cell sits at (26,20), so the size is 38x38. Both
   * counts must be at least 1, or the bottom-right lookup indexes outside the array.
   */
  public BacviewScreen(Dimension cellSize, int gridWidth, int allowedHeaderLines, int allowedFooterLines,
                       int minimumRows, int minimumColumns,
                       int rowCount, int columnCount,
                       Font font) {
    this.font = font;
    this.allowedHeaderLines = allowedHeaderLines;
    this.allowedFooterLines = allowedFooterLines;

    // cellSize and gridWidth have to be set before the cell model is built, because the layout
    // reads both to place every cell.
    this.cellSize = cellSize;

    this.gridWidth = gridWidth;

    //---- initialize the cell model, the entire display ----
    gridModel = intializeCellModel(rowCount, columnCount);

    //---- define the minimum grid size ----
    this.minimumRows = minimumRows;
    this.minimumColumns = minimumColumns;

    // The size is taken from the laid-out cells rather than multiplied out, so it also takes in
    // the leading grid line before the first cell.
    GridCell bottomRightCell = gridModel[rowCount - 1][columnCount - 1];
    size = new Dimension(bottomRightCell.cellLocation.x + getCellAndGridWidth(),
            bottomRightCell.cellLocation.y + getCellAndGridHeight()
    );
  }

  /**
   * Copies this screen using its own cells as the content source.
   */
  public BacviewScreen copy() {
    return copy(gridModel);
  }

  /**
   * The new screen gets the same geometry and row and column counts. copyContent then fills it
   * with detached copies of the given cells, matched by pixel location, so copyCells must be laid
   * out on the same geometry. Controls and conditionals come out as new copies rather than shared
   * instances.
   */
  public BacviewScreen copy(GridCell[][] copyCells) {
    BacviewScreen screenCopy = new BacviewScreen(cellSize, gridWidth, allowedHeaderLines, allowedFooterLines,
            minimumRows, minimumColumns,
            rowCount(), columnCount(),
            getFont());

    screenCopy.copyContent(copyCells);
    screenCopy.setName(getName());
    screenCopy.setHotKey(getHotKey());
    screenCopy.setPasswordLevel(getPasswordLevel());
    screenCopy.setIsNameEditable(isNameEditable());
    screenCopy.setIsScreenDeleteable(isScreenDeleteable());
    screenCopy.setIsSystemScreen(isSystemScreen());
    screenCopy.setHeaderLineCount(getHeaderLineCount());
    screenCopy.setFooterLineCount(getFooterLineCount());

    //---- Copy the selection ----
    BacviewCellRange selections = getSelectedCellRange();
    // Only the first contiguous selected run is carried over. When nothing is selected the range
    // is null and selectCellRange does nothing.
    screenCopy.selectCellRange(selections);
    return screenCopy;
  }

  private Dimension determineSizeFromRequest(Dimension size, Font font) {
    BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fontMetrics = image.getGraphics().getFontMetrics(font);
    Dimension cellSize = new Dimension(
            fontMetrics.getWidths()[0],
            fontMetrics.getHeight()
    );

    //---- Adjust size to fit grid ----
    int height = cellSize.height + gridWidth;
    int width = cellSize.width + gridWidth;
    int widthRemainder = size.width % width;
    if (widthRemainder != gridWidth) size.width = size.width - widthRemainder + gridWidth;
    int heightRemainder = size.height % height;
    if (heightRemainder != gridWidth) size.height = size.height - heightRemainder + gridWidth;
    image.flush();
    return cellSize;
  }

  private void createCellModel() {
    int singleColumnWidth = getCellAndGridWidth();
    int singleRowHeight = getCellAndGridHeight();
    int columns = getWidth() / singleColumnWidth;
    int rows = getHeight() / singleRowHeight;
    gridModel = intializeCellModel(rows, columns);
  }

  /**
   * Horizontal pitch of one column, meaning one cell plus one grid line; for example 10 + 2 = 12.
   */
  public int getCellAndGridWidth() {
    return cellSize.width + gridWidth;
  }

  /**
   * Vertical pitch of one row; for example 16 + 2 = 18.
   */
  public int getCellAndGridHeight() {
    return cellSize.height + gridWidth;
  }

  /**
   * Layout starts at (gridWidth, gridWidth), so a grid line lies above and to the left of the
   * first cell.
   */
  public GridCell[][] intializeCellModel(GridCell[][] cellModel) {
    return intializeCellModel(cellModel, new Point(gridWidth, gridWidth));
  }

  /**
   * Places cells row by row. x grows by the column pitch and goes back to startingPoint.x at each
   * new row, while y grows by the row pitch once per row. Example: starting at (2,2) with a 12x18
   * pitch, cell [1][2] lands at (26,20). Every cell is given the same cellSize Dimension instance.
   */
  public GridCell[][] intializeCellModel(GridCell[][] cellModel, Point startingPoint) {
    int singleColumnWidth = getCellAndGridWidth();
    int singleRowHeight = getCellAndGridHeight();
    int x = startingPoint.x;
    int y = startingPoint.y;
    for (int row = 0; row < cellModel.length; row++) {
      for (int column = 0; column < cellModel[row].length; column++) {
        cellModel[row][column].cellLocation = new Point(x, y);
        cellModel[row][column].cellSize = cellSize;
        x += singleColumnWidth;
      }
      y += singleRowHeight;
      x = startingPoint.x;
    }
    return cellModel;
  }

  /**
   * Builds new, empty cells and then lays them out, so the returned grid carries none of the
   * current content.
   */
  public GridCell[][] intializeCellModel(int rows, int columns) {
    GridCell[][] model = new GridCell[rows][columns];
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        model[row][column] = new GridCell(new Point(0, 0), cellSize);
      }
    }
    return intializeCellModel(model);
  }

  /**
   * Truncates the centre of the cell's rectangle to whole pixels.
   */
  public Point getCellCenter(GridCell cell) {
    Rectangle cellRect = cell.getRectangle();
    int x = (int) cellRect.getCenterX();
    int y = (int) cellRect.getCenterY();
    return new Point(x, y);
  }

  /**
   * The position comes from this screen's geometry and current row count. The given model is only
   * indexed with it, so it needs at least as many rows and columns.
   */
  public GridCell getCell(Point point, GridCell[][] gridModel) {
    BacviewCellPosition position = getCellPosition(point);
    return gridModel[position.row][position.column];
  }

  public GridCell getCell(Point point) {
    return getCell(point, gridModel);
  }

  /**
   * Removes rowCount rows starting at rowNumber, but only while at least minimumRows remain;
   * otherwise nothing changes. The current rows are saved as BacviewRow objects first. Then a
   * blank, smaller grid is swapped in and the kept rows are written back into it. Example: 10
   * rows, removeRows(2, 3) drops rows 3 and 4, keeps 8, and takes off 2 x 18 = 36 pixels of
   * height.
   */
  public Dimension removeRows(int rowCount, int rowNumber) {
    if (gridModel.length - rowCount >= minimumRows) {
      BacviewRow[] rows = getContent();
      int rowCountAfterRemoval = gridModel.length - rowCount;
      BacviewRow[] keptRows = new BacviewRow[rowCountAfterRemoval];
      GridCell[][] resizedGridModel = intializeCellModel(rowCountAfterRemoval, gridModel[0].length);

      int removedRowStart = rowNumber;
      int removedRowEnd = rowNumber + (rowCount - 1); // - 1 because we add one to row count
      int keptRowNumber = 0;
      for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
        if (rowIndex < removedRowStart || rowIndex > removedRowEnd) {
          keptRows[keptRowNumber] = rows[rowIndex];
          keptRowNumber++;
        }
      }

      // The smaller grid must be in place before setContent, which compares the content's row
      // count with gridModel. Since keptRows already has the new length, no further resizing is
      // triggered.
      gridModel = resizedGridModel;
      setContent(keptRows);

      //---- resize screen shrinking down, by lines ----
      int singleRowHeight = cellSize.height + gridWidth;
      int totalRemovedHeight = singleRowHeight * rowCount;
      // Returns the size after any shrink, or the unchanged size when the minimum blocked the
      // removal.
      setSize(new Dimension(getWidth(), getHeight() - totalRemovedHeight));
    }
    return getSize();
  }

  /**
   * Inserts rowCount blank rows after row addAfterThisRow. Rows up to and including that row keep
   * their indices, and the rows after it move down by rowCount. Example: 5 rows with addRows(2, 1)
   * leaves rows 0 and 1 in place, moves old rows 2 to 4 to 4 to 6, and leaves 2 and 3 blank. An
   * addAfterThisRow of -1 empties the upper block, so all rows shift down.
   */
  public Dimension addRows(int rowCount, int addAfterThisRow) {
    BacviewRow[] rows = getContent();
    int rowCountAfterAdditions = gridModel.length + rowCount;
    GridCell[][] resizedGridModel = intializeCellModel(rowCountAfterAdditions, gridModel[0].length);

    //---- link the new model to the old model from the start to the row being added after  -----
    GridCell[][] contentModel = new GridCell[addAfterThisRow + 1][];
    GridCell[][] destinationModel = new GridCell[contentModel.length][];
    for (int row = 0; row < contentModel.length; row++) {
      contentModel[row] = rows[row].getGridCellValues();
      destinationModel[row] = resizedGridModel[row];
    }

    //---- Set the content of the upperAffected part of the gridModel to the resized grid model ----
    setContent(contentModel, destinationModel);

    //---- link the new model to the old model from the end of the inserted rows to the end of the old rows array  -----
    int startOfRemainingRows = addAfterThisRow + 1;
    if (startOfRemainingRows < gridModel.length) {
      int remainingRowCount = gridModel.length - startOfRemainingRows;
      GridCell[][] contentModel1 = new GridCell[remainingRowCount][];
      GridCell[][] destinationModel1 = new GridCell[contentModel1.length][];
      int contentIndex = 0;
      for (int row = startOfRemainingRows; row < gridModel.length; row++) {
        contentModel1[contentIndex] = rows[row].getGridCellValues();
        destinationModel1[contentIndex] = resizedGridModel[row + rowCount];
        contentIndex++;
      }
      //---- Set the content of the lowerAffected part of the gridModel to the resized grid model ----
      setContent(contentModel1, destinationModel1);
    }

    // The new grid replaces the old one only after both blocks are copied, because the loops above
    // read the old row count.
    gridModel = resizedGridModel;

    //---- resize screen larger by number lines of added lines ----
    int singleRowHeight = cellSize.height + gridWidth;
    int totalAddedHeight = singleRowHeight * rowCount;
    setSize(new Dimension(getWidth(), getHeight() + totalAddedHeight));
    return getSize();
  }

  /**
   * Appends the rows at the bottom, after the current last row.
   */
  public Dimension addRows(int rows) {
    return addRows(rows, gridModel.length - 1);
  }

  /**
   * True when any cell in the range holds a non-empty value; a value of only spaces counts here. A
   * null range gives an empty model and so false.
   */
  public boolean hasContent(BacviewCellRange cellRange) {
    boolean hasContent = false;
    GridCell[][] cellsInRange = getCellModel(cellRange);
    for (GridCell[] row : cellsInRange) {
      for (GridCell cell : row) {
        hasContent |= (cell.cellValue != null && cell.cellValue.length() > 0);
      }
    }
    return hasContent;
  }

  public boolean hasContent(BacviewCellPosition cellPosition) {
    GridCell cell = getCell(cellPosition);
    return (cell.cellValue != null && cell.cellValue.length() > 0);
  }

  /**
   * Finds the cell by identity. A cell not in this grid yields (-1,-1).
   */
  public BacviewCellPosition getCellPosition(GridCell cell) {
    int theColumn = -1;
    int theRow = -1;
    boolean found = false;
    for (int row = 0; row < gridModel.length && !found; row++) {
      for (int column = 0; column < gridModel[row].length && !found; column++) {
        if (gridModel[row][column] == cell) {
          theRow = row;
          theColumn = column;
          found = true;
        }
      }
    }
    //---- We don't validate the cell was found and this may throw an index out of bounds error ----
    //---- this is better than returning null which will throw a NullPointerError - a bad thing ----
    //---- Note: this should only happen if you are passing in a cell that is not part of this screen ----
    return new BacviewCellPosition(theRow, theColumn);
  }

  /**
   * Walks the row boundaries: row i covers y up to gridWidth + (i+1) x pitch - 1, and the last row
   * gets one extra pixel. Example: pitch 18 and gridWidth 2 on 2 rows gives row 0 for y <= 19 and
   * row 1 for y <= 38. Points past the last boundary clamp to the last row and the last column of
   * that row, and small or negative values fall into row 0 or column 0.
   */
  public BacviewCellPosition getCellPosition(Point location, GridCell[][] gridModel) {
    int theColumn = -1;
    int theRow = -1;
    int rowHeight = gridWidth + getCellAndGridHeight() - 1;
    for (int row = 0; row < gridModel.length && theRow < 0; row++) {
      if (row + 1 == gridModel.length) rowHeight++; //---- in off case, bleed the last line of the last row down to this width
      if (location.y <= rowHeight) theRow = row;
      rowHeight += getCellAndGridHeight();
    }
    if (theRow == -1) theRow = gridModel.length - 1;
    int columnWidth = gridWidth + getCellAndGridWidth() - 1;
    for (int column = 0; column < gridModel[theRow].length && theColumn < 0; column++) {
      if (column + 1 == gridModel[theRow].length)
        columnWidth++; //---- in off case, bleed the last line of the last column over to this width
      if (location.x <= columnWidth) theColumn = column;
      columnWidth += getCellAndGridWidth();
    }
    if (theColumn == -1) theColumn = gridModel[theRow].length - 1;
    return new BacviewCellPosition(theRow, theColumn);
  }

  public BacviewCellPosition getCellPosition(Point location) {
    return getCellPosition(location, gridModel);
  }

  /**
   * Moves only onto an empty cell, meaning one with a null or whitespace-only value and no
   * control. Otherwise the original position comes back, and callers spot "no room" by that
   * equality. When the step cannot move at all, the result also equals the input.
   */
  public BacviewCellPosition getAvailableCellPositionAfter(BacviewCellPosition position, boolean wrapAroundRow,
                                                           boolean wrapAroundGrid) {
    BacviewCellPosition positionAfter = getCellPositionAfter(position, wrapAroundRow, wrapAroundGrid);
    GridCell cellAfter = getCell(positionAfter);
    if (cellAfter.cellValue != null && cellAfter.cellValue.trim().length() != 0 || cellAfter.getControl() != null) {
      //---- this cell is full ----
      return position;
    }
    //---- this cell is empty -- use it
    return positionAfter;
  }

  /**
   * Moves one column right. At the last column without wrapAroundRow the position stays put. With
   * wrapAroundRow the column goes back to 0 and the row goes down, except on the last row when
   * wrapAroundGrid is false, where the position stays unchanged. Example on 3x4: (0,3)->(1,0);
   * (2,3) stays without grid wrap and goes to (0,0) with it. Row 0's length is used as the width
   * of every row.
   */
  public BacviewCellPosition getCellPositionAfter(BacviewCellPosition position, boolean wrapAroundRow, boolean wrapAroundGrid) {
    BacviewCellPosition positionAfter = new BacviewCellPosition(position);
    if (positionAfter.column < gridModel[0].length - 1) {
      positionAfter.column++;
    } else if (wrapAroundRow) {
      if (positionAfter.row < gridModel.length - 1 || wrapAroundGrid) positionAfter.column = 0;
      positionAfter = getCellPositionBelow(positionAfter, wrapAroundGrid);
    }
    return positionAfter;
  }

  public BacviewCellPosition getCellPositionAfter(BacviewCellPosition position) {
    return getCellPositionAfter(position, true, true);
  }

  /**
   * Returns a new position and never changes the given one. The row count comes from the given
   * model.
   */
  public BacviewCellPosition getCellPositionBelow(BacviewCellPosition position, GridCell[][] gridModel, boolean wrap) {
    BacviewCellPosition positionBelow = new BacviewCellPosition(position);
    if (positionBelow.row < gridModel.length - 1) {
      positionBelow.row++;
    } else if (wrap) {
      positionBelow.row = 0;
    }
    return positionBelow;
  }

  public BacviewCellPosition getCellPositionBelow(BacviewCellPosition position) {
    return getCellPositionBelow(position, gridModel, true);
  }

  public BacviewCellPosition getCellPositionBelow(BacviewCellPosition position, boolean wrap) {
    return getCellPositionBelow(position, gridModel, wrap);
  }

  /**
   * Mirrors getCellPositionAfter. Example on 3x4: (1,0)->(0,3); (0,0) stays without grid wrap and
   * goes to (2,3) with it.
   */
  public BacviewCellPosition getCellPositionBefore(BacviewCellPosition position, boolean wrapAroundRow, boolean wrapAroundGrid) {
    BacviewCellPosition positionBefore = new BacviewCellPosition(position);
    if (positionBefore.column > 0) {
      positionBefore.column--;
    } else if (wrapAroundRow) {
      if (positionBefore.row > 0 || wrapAroundGrid) positionBefore.column = gridModel[0].length - 1;
      positionBefore = getCellPositionAbove(positionBefore, wrapAroundGrid);
    }
    return positionBefore;
  }

  public BacviewCellPosition getCellPositionBefore(BacviewCellPosition position) {
    return getCellPositionBefore(position, true, true);
  }

  /**
   * Moving up from row 0 wraps to the model's last row only when wrap is set.
   */
  public BacviewCellPosition getCellPositionAbove(BacviewCellPosition position, GridCell[][] gridModel, boolean wrap) {
    BacviewCellPosition positionAbove = new BacviewCellPosition(position);
    if (positionAbove.row > 0) {
      positionAbove.row--;
    } else if (wrap) {
      positionAbove.row = gridModel.length - 1;
    }
    return positionAbove;
  }

  public BacviewCellPosition getCellPositionAbove(BacviewCellPosition position, boolean wrap) {
    return getCellPositionAbove(position, gridModel, wrap);
  }

  public BacviewCellPosition getCellPositionAbove(BacviewCellPosition position) {
    return getCellPositionAbove(position, true);
  }

  /**
   * Grows outward from a controlled cell while neighbouring cells hold the same control. It steps
   * back to find the start and forward to find the end, wrapping rows but not the grid, so a
   * control running onto the next row counts as one range. Returns null when the position is null
   * or its cell has no control.
   */
  public BacviewCellRange getControlledCellRange(BacviewCellPosition cellPosition) {
    BacviewCellRange cellRange = null;
    if (cellPosition != null && gridModel[cellPosition.row][cellPosition.column].isControlled()) {
      Control control = gridModel[cellPosition.row][cellPosition.column].getControl();
      //---- find beginning of control ----
      BacviewCellPosition priorCellPositioin = cellPosition;
      BacviewCellPosition startingCellPosition = null;
      // At the first or last grid cell the step returns the same position, and this equality check
      // is what ends the loop there.
      while (gridModel[priorCellPositioin.row][priorCellPositioin.column].isControlled(control) &&
              !priorCellPositioin.equals(startingCellPosition)) {
        startingCellPosition = priorCellPositioin;
        priorCellPositioin = getCellPositionBefore(priorCellPositioin, true, false);
      }
      //---- find end of control ----
      BacviewCellPosition afterCellPositioin = cellPosition;
      BacviewCellPosition endingCellPosition = null;
      while (gridModel[afterCellPositioin.row][afterCellPositioin.column].isControlled(control) &&
              !afterCellPositioin.equals(endingCellPosition)) {
        endingCellPosition = afterCellPositioin;
        afterCellPositioin = getCellPositionAfter(afterCellPositioin, true, false);
      }

      cellRange = new BacviewCellRange(
              startingCellPosition,
              endingCellPosition
      );
    }
    return cellRange;
  }

  /**
   * A control missing from the controls list produces a null position and therefore a null range.
   */
  public BacviewCellRange getControlsCellRange(Control control) {
    BacviewCellPosition controlsFirstCellPosition = null;
    if (controls.contains(control)) {
      controlsFirstCellPosition = getCellPosition(control.getLocation());
    }
    return getControlledCellRange(controlsFirstCellPosition);
  }

  /**
   * For a control not in the list the range is null, and getCellModel turns that into an empty
   * array.
   */
  public GridCell[][] getControlsCells(Control control) {
    BacviewCellPosition controlsFirstCellPosition = null;
    if (controls.contains(control)) {
      controlsFirstCellPosition = getCellPosition(control.getLocation());
    }
    BacviewCellRange controlsCellRange = getControlledCellRange(controlsFirstCellPosition);
    return getCellModel(controlsCellRange);
  }

  /**
   * Same outward walk as getControlledCellRange, but following selected cells. The position must
   * not be null.
   */
  public BacviewCellRange getSelectedCellRange(BacviewCellPosition cellPosition) {
    BacviewCellRange cellRange = null;
    if (gridModel[cellPosition.row][cellPosition.column].isSelected()) {
      //---- find beginning of selection ----
      BacviewCellPosition priorCellPositioin = cellPosition;
      BacviewCellPosition startingCellPosition = null;
      while (gridModel[priorCellPositioin.row][priorCellPositioin.column].isSelected() &&
              !priorCellPositioin.equals(startingCellPosition)) {
        startingCellPosition = priorCellPositioin;
        priorCellPositioin = getCellPositionBefore(priorCellPositioin, true, false);
      }
      //---- find end of selection ----
      BacviewCellPosition afterCellPositioin = cellPosition;
      BacviewCellPosition endingCellPosition = null;
      while (gridModel[afterCellPositioin.row][afterCellPositioin.column].isSelected() &&
              !afterCellPositioin.equals(endingCellPosition)) {
        endingCellPosition = afterCellPositioin;
        afterCellPositioin = getCellPositionAfter(afterCellPositioin, true, false);
      }

      cellRange = new BacviewCellRange(
              startingCellPosition,
              endingCellPosition
      );
    }
    return cellRange;
  }

  /**
   * Scans in reading order from (0,0) for the first selected cell. It stops at the last cell,
   * where stepping without grid wrap no longer moves. Returns the contiguous run holding that
   * cell, or null; later separate runs are not reported.
   */
  public BacviewCellRange getSelectedCellRange() {
    BacviewCellPosition cellPosition;
    cellPosition = new BacviewCellPosition(0, 0);
    while (!gridModel[cellPosition.row][cellPosition.column].isSelected() &&
            !cellPosition.equals(getCellPositionAfter(cellPosition, true, false))) {
      cellPosition = getCellPositionAfter(cellPosition, true, false);
    }
    if (gridModel[cellPosition.row][cellPosition.column].isSelected()) {
      return getSelectedCellRange(cellPosition);
    } else {
      return null;
    }
  }

  /**
   * Holds at most one range: the first contiguous selected run.
   */
  public BacviewCellRange[] getSelectedCellRanges() {
    BacviewCellRange selectedCellRange = getSelectedCellRange();
    if (selectedCellRange != null) {
      return new BacviewCellRange[] {
              getSelectedCellRange()
      };
    }
    return new BacviewCellRange[0];
  }

  /**
   * Selects the control's whole span. If the chosen cell was already selected, the control becomes
   * focusedControl, which getSelectedControls puts first.
   */
  public void selectControlledCells(BacviewCellPosition cellPosition) {
    BacviewCellRange cellRange = getControlledCellRange(cellPosition);
    if (cellRange != null) {
      GridCell cellAtPosition = getCell(cellPosition);
      if (cellAtPosition.isSelected()) {
        focusedControl = cellAtPosition.getControl();
      }
      selectCellRange(cellRange);
    }
  }

  public void selectControlledCells(Point point) {
    BacviewCellPosition cellPosition = getCellPosition(point);
    selectControlledCells(cellPosition);
  }

  //---- A control is considered selected when the cell at its location is selected ----
  public boolean isControlSelected(Control control) {
    GridCell cell = getCell(control.getLocation());
    if (cell != null) return cell.isSelected();
    return false;
  }

  //---- assumes the grid is already been cleared of selections ----
  public void selectCellRange(BacviewCellRange cellRange) {
    // Walks in reading order with full wrapping from start until end. Example on 4 columns: start
    // (0,2) and end (1,1) select (0,2),(0,3),(1,0),(1,1). When end comes before start, the walk
    // wraps past the bottom of the grid to reach it.
    if (cellRange != null) {
      BacviewCellPosition currentCell = cellRange.start;
      boolean finished = false;
      while (!finished) {
        gridModel[currentCell.row][currentCell.column].setSelected(true);
        if (currentCell.compareTo(cellRange.end) == 0) {
          finished = true;
        } else {
          currentCell = getCellPositionAfter(currentCell);
        }
      }
      gridModel[currentCell.row][currentCell.column].setSelected(true);
    }
  }

  //---- only the first of the given cell ranges is selected ----
  public void selectCellRanges(BacviewCellRange[] cellRanges) {
    if (cellRanges != null && cellRanges.length > 0) {
      BacviewCellRange cellRange = cellRanges[0];
      selectCellRange(cellRange);
    }
  }

  /**
   * Marks the screen cells at the given cells' pixel locations as drop targets and selects them
   * too. The given cells can therefore be detached copies laid out on the same geometry.
   */
  public void setDropTargets(GridCell[][] cells) {
    for (GridCell[] row : cells) {
      for (GridCell cell : row) {
        GridCell cellAtPosition = getCell(cell.cellLocation);
        cellAtPosition.setDropTarget(true);
      }
    }
    selectCells(cells);
  }

  /**
   * Cells are matched by pixel location. If the first or last given cell holds a control, that
   * control's full span is added to the selection. Because the cell is already selected by then,
   * selectControlledCells also makes that control focusedControl.
   */
  public void selectCells(GridCell[][] cells) {
    if (cells != null && cells.length > 0 && cells[0].length > 0) {
      for (GridCell[] row : cells) {
        for (GridCell cell : row) {
          GridCell cellAtPosition = getCell(cell.cellLocation);
          cellAtPosition.setSelected(true);
        }
      }
      //---- select controlled cells ----
      GridCell firstCell = getCell(cells[0][0].cellLocation);
      if (firstCell.isControlled()) {
        selectControlledCells(firstCell.cellLocation);
      }
      GridCell lastCell = getCell(cells
              [cells.length - 1]
              [cells[cells.length - 1].length - 1].cellLocation);
      if (lastCell.isControlled()) {
        selectControlledCells(lastCell.cellLocation);
      }
    }
  }

  /**
   * Selects the reading-order range first and then extends either end over a control it touches;
   * the same focusing side effect follows.
   */
  public void selectCells(BacviewCellPosition cellPositionStart, BacviewCellPosition cellPositionEnd) {
    BacviewCellRange cellRange = new BacviewCellRange(cellPositionStart, cellPositionEnd);
    selectCellRange(cellRange);
    if (gridModel[cellPositionStart.row][cellPositionStart.column].isControlled()) {
      selectControlledCells(cellPositionStart);
    }
    if (gridModel[cellPositionEnd.row][cellPositionEnd.column].isControlled()) {
      selectControlledCells(cellPositionEnd);
    }
  }

  /**
   * Clears the earlier selection and focus first, because the range selection only ever adds
   * cells.
   */
  public void selectCells(Point startingPoint, Point endingPoint) {
    deselectCells();
    BacviewCellPosition startingCellPosition = getCellPosition(startingPoint);
    BacviewCellPosition endingCellPosition = getCellPosition(endingPoint);
    selectCells(startingCellPosition, endingCellPosition);
  }

  /**
   * Reads controls from the cells rather than from the controls list, each once, in the reading
   * order of its first cell.
   */
  public List getControlsInScreen() {
    List controlsInScreen = new ArrayList();
    for (GridCell[] row : gridModel) {
      for (GridCell cell : row) {
        if (cell.isControlled() && !controlsInScreen.contains(cell.getControl())) {
          controlsInScreen.add(cell.getControl());
        }
      }
    }
    return controlsInScreen;
  }

  /**
   * Clears the current selection, then turns each drop-target flag into a selection flag.
   */
  public void turnDropTargetCellsToSelectCells() {
    deselectCells();
    for (int row = 0; row < gridModel.length; row++) {
      for (int column = 0; column < gridModel[row].length; column++) {
        if (gridModel[row][column].isDropTarget()) {
          gridModel[row][column].setDropTarget(false);
          gridModel[row][column].setSelected(true);
        }
      }
    }
  }

  /**
   * Selects the cells of the control found at its location; with append false the existing
   * selection is cleared first. When the location's cell holds no control, the range is null and
   * nothing new is selected.
   */
  public void selectControl(Control control, boolean append) {
    if (!append) {
      deselectCells();
    }
    BacviewCellRange controlRange = getControlledCellRange(getCellPosition(control.getLocation()));
    selectCellRange(controlRange);
  }

  /**
   * Also clears focusedControl, so a later re-click must select the control again before it
   * becomes focused.
   */
  public void deselectCells() {
    for (int row = 0; row < gridModel.length; row++) {
      for (int column = 0; column < gridModel[row].length; column++) {
        gridModel[row][column].setSelected(false);
      }
    }
    focusedControl = null;
  }

  public void resetDropTargets() {
    for (int row = 0; row < gridModel.length; row++) {
      for (int column = 0; column < gridModel[row].length; column++) {
        gridModel[row][column].setDropTarget(false);
      }
    }
  }

  /**
   * Each control appears at most once in the returned list.
   *
   * @return List - the unique controls within the selected cells of the screen, the focused control first
   */
  public List getSelectedControls() {
    ArrayList<Control> selectedControls = new ArrayList();
    GridCell[][] selectedCells = getSelectedCellModel();
    for (GridCell[] row : selectedCells) {
      for (GridCell cell : row) {
        Control control = cell.getControl();
        if (control != null && !selectedControls.contains(control)) {
          selectedControls.add(control);
        }
      }
    }
    // The focused control goes to the front even when none of its cells is among the selected
    // cells.
    if (focusedControl != null) {
      selectedControls.remove(focusedControl);
      selectedControls.add(0, focusedControl);
    }
    return selectedControls;
  }

  /**
   * Each conditional appears at most once in the returned list.
   *
   * @return List - the unique conditionals within the selected cells of the screen
   */
  public List<Conditional> getSelectedConditionals() {
    ArrayList<Conditional> selectedConditionals = new ArrayList<Conditional>();
    GridCell[][] selectedCells = getSelectedCellModel();
    for (GridCell[] row : selectedCells) {
      for (GridCell cell : row) {
        Conditional conditional = cell.getConditional();
        if (conditional != null && !selectedConditionals.contains(conditional)) {
          selectedConditionals.add(conditional);
        }
      }
    }
    return selectedConditionals;
  }

  /**
   * Works on the screen cells at the given cells' locations. A cell holding a control has that
   * control removed from the controls list before its values are reset.
   */
  public void resetCellValues(GridCell[][] cellModel) {
    for (GridCell[] row : cellModel) {
      for (GridCell cell : row) {
        GridCell cellAtLocation = getCell(cell.cellLocation);
        if (cellAtLocation.isControlled()) {
          controls.remove(cellAtLocation.getControl());
        }
        cellAtLocation.resetValues();
      }
    }
  }

  /**
   * Walks start to end in reading order with full wrapping. At each cell it removes the cell's
   * control from the list and resets the cell's values.
   */
  public void resetCellValues(BacviewCellPosition cellPositionStart, BacviewCellPosition cellPositionEnd) {
    BacviewCellRange cellRange = new BacviewCellRange(cellPositionStart, cellPositionEnd);
    BacviewCellPosition cellPosition = cellRange.start;
    boolean finished = false;
    while (!finished) {
      controls.remove(gridModel[cellPosition.row][cellPosition.column].getControl());
      gridModel[cellPosition.row][cellPosition.column].resetValues();
      if (cellPosition.compareTo(cellPositionEnd) == 0) {
        finished = true;
      } else {
        cellPosition = getCellPositionAfter(cellPosition);
      }
    }
    controls.remove(gridModel[cellPosition.row][cellPosition.column].getControl());
    gridModel[cellPosition.row][cellPosition.column].resetValues();
  }

  /**
   * Same lookup and list upkeep as resetCellValues, but calls reset on each cell instead of
   * resetValues.
   */
  public void resetCells(GridCell[][] cellModel) {
    for (GridCell[] row : cellModel) {
      for (GridCell cell : row) {
        GridCell cellAtLocation = getCell(cell.cellLocation);
        if (cellAtLocation.isControlled()) {
          controls.remove(cellAtLocation.getControl());
        }
        cellAtLocation.reset();
      }
    }
  }

  /**
   * Clears the control's old space based on the current selection.
   */
  public boolean addControl(Control control, Point location) {
    return addControl(control, location, true);
  }

  /**
   * Places the control at the cell under location after clearing either the selected cells or the
   * control's current cells. Its preview text is written one character per cell, moving right
   * within that row only and stopping at the row end or an occupied cell. setInError records the
   * index of the first character that did not fit, or -1. Example: "ABCDE" at column 37 of a
   * 40-column row fills 37 to 39, then stops with error index 3. Returns false, changing nothing,
   * when location is outside the screen.
   */
  public boolean addControl(Control control, Point location, boolean cleanupBasedOnSelection) {
    if (contains(location)) {
      //---- cleanup old control space if this is an existing control ----
      GridCell[][] selectedCellModel;
      if (cleanupBasedOnSelection) {
        selectedCellModel = getSelectedCellModel();
      } else {
        selectedCellModel = getControlsCells(control);
      }

      resetCellValues(selectedCellModel);
      BacviewCellPosition cellPosition = getCellPosition(location);
      Point startingLocation = getCell(cellPosition).cellLocation;
      // The control snaps to the top-left pixel of its first cell, whatever point inside that cell
      // was given.
      control.setLocation(startingLocation.x, startingLocation.y);

      BacviewCellPosition nextCell = cellPosition;
      ((BacviewControl) control).setInError(-1);
      String previewText = ((BacviewControl) control).getPreviewText();
      char[] previewTextArray = previewText.toCharArray();
      for (int charIndex = 0; charIndex < previewTextArray.length; charIndex++) {
        char character = previewTextArray[charIndex];
        cellPosition = nextCell;
        GridCell cell = gridModel[cellPosition.row][cellPosition.column];
        cell.setValue(String.valueOf(character));
        cell.setControl(control);
        //---- determine if there is room for the next character ----
        if (charIndex + 1 < previewTextArray.length) {
          // Both wraps are off, so the text never continues on the next row.
          nextCell = getAvailableCellPositionAfter(cellPosition, false, false);
          if (nextCell.equals(cellPosition)) {
            ((BacviewControl) control).setInError(charIndex + 1);
            break;
          }
        }
      }
      // The id is chosen from the control's name plus a number that no other listed control uses.
      control.setId(getUniqueReferenceName(control.getName()));

      GridCell endingCell = getCell(cellPosition);
      // Width and height run from the first cell's corner to the far edge of the last written
      // cell. Example: 3 cells at a 12-pixel pitch and 10-pixel cell width give 24 + 10 = 34 wide,
      // and one row gives 16 high.
      Dimension controlSize = new Dimension(
              (endingCell.cellLocation.x - control.getLocation().x) + cellSize.width,
              (endingCell.cellLocation.y - control.getLocation().y + cellSize.height)
      );
      control.setSize(controlSize);
      controls.add(control);
      synchronizeConditionedControlledCells(control);
      return true;
    }
    return false;
  }

  /**
   * Finds the conditional with the longest unbroken run across the control's cells in reading
   * order, treating no conditional as a value of its own. It then sets that conditional on all of
   * the control's cells. Example: A,A,B,B,B chooses B, 3 against 2. If the longest run is of cells
   * with no conditional, the control's cells all end up with none.
   */
  private void synchronizeConditionedControlledCells(Control control) {
    //---- update the conditional model with the location and size ----
    BacviewCellRange cellRange = getControlsCellRange(control);

    GridCell[][] gridCellModel = getCellModel(cellRange);

    if (gridCellModel.length > 0) {
      Conditional currentConditional = gridCellModel[0][0].getConditional();
      Conditional predominantConditional = currentConditional;
      int predominantConditionalAppearanceCount = 0;
      int currentConditionalAppearanceCount = 0;
      for (GridCell[] row : gridCellModel) {
        for (GridCell cell : row) {
          // A changed conditional resets the counter to 1, so the first cell of every run is
          // counted. Ties keep the run found earlier.
          if (currentConditional == cell.getConditional()) {
            currentConditionalAppearanceCount++;
          } else {
            if (currentConditionalAppearanceCount > predominantConditionalAppearanceCount) {
              predominantConditionalAppearanceCount = currentConditionalAppearanceCount;
              predominantConditional = currentConditional;
            }

            currentConditional = cell.getConditional();
            currentConditionalAppearanceCount = 1;
          }
        }
      }
      //---- last check ----
      if (currentConditionalAppearanceCount > predominantConditionalAppearanceCount) {
        predominantConditionalAppearanceCount = currentConditionalAppearanceCount;
        predominantConditional = currentConditional;
      }

      //---- all type cells and conditional get associated to this control based on this one check ----
      addConditional(predominantConditional, gridCellModel);
    }
  }

  /**
   * getControls removes repeats only within each row, so a control spanning several rows is
   * synchronized once per row.
   */
  private void synchronizeConditionedControlledCells(GridCell[][] cellModel) {
    List<Control> controls = getControls(cellModel);
    for (Control control : controls) {
      synchronizeConditionedControlledCells(control);
    }
  }

  /**
   * This method will not physically move the control.
   */
  public void deleteControl(Control control) {
    // Starting at the control's location and stepping forward with full wrapping, calls
    // resetControl on each cell that still holds this control, then drops it from the list. It
    // stops at the first cell holding another control or none.
    BacviewCellPosition cellPosition = getCellPosition(control.getLocation());
    while (getCell(cellPosition).getControl() == control) {
      getCell(cellPosition).resetControl();
      cellPosition = getCellPositionAfter(cellPosition);
    }
    controls.remove(control);
  }

  /**
   * Clears the conditionals of the screen cells at the given locations and then sets the new one
   * on each of them. An empty model changes nothing and returns false.
   */
  public boolean addConditional(Conditional conditional, GridCell[][] cellModel) {
    if (cellModel.length > 0) {

      resetCellConditionals(cellModel);

      for (GridCell[] row : cellModel) {
        for (GridCell cell : row) {
          GridCell cellAtLocation = getCell(cell.cellLocation);
          cellAtLocation.setConditional(conditional);
        }
      }
      return true;
    }
    return false;
  }

  public boolean addConditional(Conditional conditional) {
    GridCell[][] selectedCellModel = getSelectedCellModel();
    return addConditional(conditional, selectedCellModel);
  }

  /**
   * Static, so it acts on the given cells themselves rather than on screen cells found by
   * location.
   */
  public static void resetGivenCellsConditionals(GridCell[][] cellModel) {
    for (GridCell[] row : cellModel) {
      for (GridCell cell : row) {
        cell.resetConditional();
      }
    }
  }

  /**
   * Finds each screen cell by the given cell's pixel location before clearing its conditional.
   */
  public void resetCellConditionals(GridCell[][] cellModel) {
    for (GridCell[] row : cellModel) {
      for (GridCell cell : row) {
        GridCell cellAtLocation = getCell(cell.cellLocation);
        cellAtLocation.resetConditional();
      }
    }
  }

  public void removeConditional(GridCell[][] cellModel) {
    resetCellConditionals(cellModel);
  }

  /**
   * Clears the conditional of every cell on the screen.
   */
  public void removeConditional() {
    removeConditional(gridModel);
  }

  //---- finds a particular conditional in the grid and removes it ----
  public void removeConditionalGlobally(Conditional conditional, GridCell[][] cellModel) {
    // Matches with equals on the given conditional, so it must not be null.
    // swapConditionalInstance matches by identity instead.
    for (GridCell[] row : cellModel) {
      for (GridCell cell : row) {
        GridCell cellAtLocation = getCell(cell.cellLocation);
        if (conditional.equals(cellAtLocation.getConditional())) {
          cellAtLocation.resetConditional();
        }
      }
    }
  }

  public void removeConditional(Conditional conditional) {
    removeConditionalGlobally(conditional, gridModel);
  }

  /**
   * Tries prefix plus a number, starting at the control count plus one and counting up until no
   * listed control's id matches. Example: prefix "id" with 3 controls, one already "id4", gives
   * "id5". A null or empty prefix becomes "id".
   */
  protected String getUniqueReferenceName(String prefix) {
    if (prefix == null || prefix.length() <= 0) {
      prefix = "id";
    }
    String referenceName = null;
    int startingSuffix = controls.size() + 1;
    int suffix = startingSuffix;
    for (boolean referenceNameNotUnique = true;
         suffix < Integer.MAX_VALUE && referenceNameNotUnique;
         suffix++) {
      referenceName = prefix + suffix;
      referenceNameNotUnique = hasReferenceName(referenceName);
    }
    return referenceName;
  }

  /**
   * Compares ids ignoring case and skips controls with no id.
   */
  protected boolean hasReferenceName(String referenceName) {
    for (Control control : controls) {
      if (control.getId() != null && control.getId().toLowerCase().equals(referenceName.toLowerCase()))
        return true;
    }
    return false;
  }

  /**
   * Collects selected cells row by row into a jagged array and leaves out rows with no selection.
   * Example: (0,2),(0,3),(1,0) selected gives [[c02,c03],[c10]], so the result's row index need
   * not match the grid row. No selection gives a zero-length array.
   */
  public GridCell[][] getSelectedCellModel() {
    GridCell[][] selectedCellModel = null;
    ArrayList selectedRows = new ArrayList();
    for (int row = 0; row < gridModel.length; row++) {
      ArrayList<GridCell> selectedColumns = new ArrayList();
      for (int column = 0; column < gridModel[row].length; column++) {
        if (gridModel[row][column].isSelected()) {
          selectedColumns.add(gridModel[row][column]);
        }
      }
      if (selectedColumns.size() > 0) {
        selectedRows.add(selectedColumns);
      }
    }
    selectedCellModel = new GridCell[selectedRows.size()][];
    for (int row = 0; row < selectedRows.size(); row++) {
      ArrayList selectedColumns = (ArrayList) selectedRows.get(row);
      selectedCellModel[row] = new GridCell[selectedColumns.size()];
      selectedColumns.toArray(selectedCellModel[row]);
    }
    return selectedCellModel;
  }

  /**
   * Each position comes from mapping the cell's pixel location back through getCellPosition, in
   * reading order.
   */
  public BacviewCellPosition[] getSelectedCellPositions() {
    ArrayList<BacviewCellPosition> cellPositions = new ArrayList<>();
    for (GridCell[] row : gridModel) {
      for (GridCell cell : row) {
        if (cell.isSelected()) {
          cellPositions.add(getCellPosition(cell.cellLocation));
        }
      }
    }
    BacviewCellPosition[] selectedPositions = new BacviewCellPosition[cellPositions.size()];
    return cellPositions.toArray(selectedPositions);
  }

  /**
   * Adds to the current selection without clearing it; each position must lie inside the grid.
   */
  public void setSelectedCellPositions(BacviewCellPosition[] selectedCellPositions) {
    for (BacviewCellPosition cellPosition : selectedCellPositions) {
      gridModel[cellPosition.row][cellPosition.column].setSelected(true);
    }
  }

  /**
   * Same jagged shape as getSelectedCellModel, but for drop-target cells.
   */
  public GridCell[][] getDropTargetedCellModel() {
    GridCell[][] cellModel = null;
    ArrayList dropTargetRows = new ArrayList();
    for (int row = 0; row < gridModel.length; row++) {
      ArrayList<GridCell> dropTargetColumns = new ArrayList();
      for (int column = 0; column < gridModel[row].length; column++) {
        if (gridModel[row][column].isDropTarget()) {
          dropTargetColumns.add(gridModel[row][column]);
        }
      }
      if (dropTargetColumns.size() > 0) {
        dropTargetRows.add(dropTargetColumns);
      }
    }
    cellModel = new GridCell[dropTargetRows.size()][];
    for (int row = 0; row < dropTargetRows.size(); row++) {
      ArrayList dropTargetColumns = (ArrayList) dropTargetRows.get(row);
      cellModel[row] = new GridCell[dropTargetColumns.size()];
      dropTargetColumns.toArray(cellModel[row]);
    }
    return cellModel;
  }

  //---- External Public Class Variables or Methods ----
  public GridCell[] getRow(int row) {
    // Returns the live row array, so changes to its cells change the screen.
    return gridModel[row];
  }

  public GridCell getCell(int row, int column) {
    return gridModel[row][column];
  }

  public GridCell getCell(BacviewCellPosition cellPosition) {
    return gridModel[cellPosition.row][cellPosition.column];
  }

  /**
   * Looks only within the cell's row, so a controlled cell in column 0 always counts as a start.
   * Cells without a control return false.
   */
  public boolean isStartOfControl(GridCell cell) {
    if (cell.isControlled()) {
      BacviewCellPosition position = getCellPosition(cell);
      if (position.column == 0) return true;
      if (!gridModel[position.row][position.column - 1].isControlled(cell.getControl())) return true;
    }
    return false;
  }

  /**
   * Looks only within the row; a controlled cell in the last column always counts as an end.
   */
  public boolean isEndOfControl(GridCell cell) {
    if (cell.isControlled()) {
      BacviewCellPosition position = getCellPosition(cell);
      if (gridModel[position.row].length - 1 == position.column) return true;
      if (!gridModel[position.row][position.column + 1].isControlled(cell.getControl())) return true;
    }
    return false;
  }

  public int columnCount() {
    // Row 0's length stands for the width of the whole screen.
    return columnCount(0);
  }

  public int columnCount(int row) {
    return gridModel[row].length;
  }

  public int rowCount() {
    return gridModel.length;
  }

  /**
   * Wraps every grid row, top to bottom, in a BacviewRow.
   */
  public BacviewRow[] getContent() {
    BacviewRow[] bacviewRows = new BacviewRow[rowCount()];
    int i = 0;
    for (int index = 0; index < gridModel.length; index++) {
      GridCell[] row = gridModel[index];
      bacviewRows[i] = new BacviewRow(row);
      i++;
    }
    return bacviewRows;
  }

  /**
   * Resizes the grid to the content's row count first, then moves each row's cells into the grid.
   * When the minimum blocks a shrink, the grid keeps its extra rows and their old cells, and only
   * the first content.length rows are overwritten.
   */
  public void setContent(BacviewRow[] content) {
    if (content != null && content.length > 0) {
      matchRowCount(content.length);
      GridCell[][] gridCellRows = new GridCell[content.length][];
      for (int row = 0; row < content.length; row++) {
        BacviewRow bacviewRow = content[row];
        if (bacviewRow != null) {
          gridCellRows[row] = bacviewRow.getGridCellValues();
        }
      }
      setContent(gridCellRows, gridModel);
    }
  }

  /**
   * Extra rows are appended at the bottom. Surplus rows are cut from the end: for example a 10-row
   * grid matched to 8 calls removeRows(2, 8), which drops rows 8 and 9.
   */
  private void matchRowCount(int rowCount) {
    if (rowCount > gridModel.length) {
      addRows(rowCount - gridModel.length);
    } else if (rowCount < gridModel.length) {
      removeRows(gridModel.length - rowCount, rowCount);
    }
  }

  /**
   * Pairs content[row][column] with destination[row][column], so both arrays must have the same
   * jagged shape. Each time the control changes along the walk, including across row ends, that
   * control's location moves to the matching destination cell. This anchors it at the first cell
   * of its run. Example: a row x,C,C,y sets C's location to destination[row][1].
   */
  private void setContent(GridCell[][] contentCellModel, GridCell[][] destinationCellModel) {
    Control control = null;
    for (int row = 0; row < contentCellModel.length; row++) {
      for (int column = 0; column < contentCellModel[row].length; column++) {
        if (contentCellModel[row][column].getControl() != control) {
          control = contentCellModel[row][column].getControl();
          if (control != null) {
            control.setLocation(destinationCellModel[row][column].cellLocation.x, destinationCellModel[row][column].cellLocation.y);
            if (!controls.contains(control)) controls.add(control);
          }
        }
        destinationCellModel[row][column].moveValues(contentCellModel[row][column]);
      }
    }
  }

  /**
   * For a drop, clears the selected source cells, writes the content into the drop-target cells in
   * reading-order shape, and re-synchronizes conditionals for the controls there. The content must
   * match the drop-target model's shape.
   */
  private void setTargetedContent(GridCell[][] contentCellModel) {
    GridCell[][] targetedCellModel = getDropTargetedCellModel();
    GridCell[][] selectedCellModel = getSelectedCellModel();
    resetCellValues(selectedCellModel);
    setContent(contentCellModel, targetedCellModel);
    synchronizeConditionedControlledCells(targetedCellModel);
  }

  public void moveToTargetedContent(GridCell[][] content) {
    // Detaching comes first, so clearing the selected source cells afterwards cannot erase the
    // content being moved.
    GridCell[][] movingContent = moveContentInternal(content);
    setTargetedContent(movingContent);
  }

  /**
   * Detaches the content, which empties the given cells, then writes it into the screen cells at
   * the same pixel locations.
   */
  public void moveContent(GridCell[][] content) {
    GridCell[][] movingContent = moveContentInternal(content);
    GridCell[][] targetCells = new GridCell[content.length][];
    for (int row = 0; row < movingContent.length; row++) {
      targetCells[row] = new GridCell[movingContent[row].length];
      for (int column = 0; column < movingContent[row].length; column++) {
        targetCells[row][column] = getCell(movingContent[row][column].cellLocation);
      }
    }
    setContent(movingContent, targetCells);
  }

  /**
   * Each detached cell gets copies of the source location and size and takes over its values
   * through moveValues. The source cell is then reset, so afterwards only the detached array holds
   * the content.
   */
  private GridCell[][] moveContentInternal(GridCell[][] content) {
    GridCell[][] movingContent = new GridCell[content.length][];
    for (int row = 0; row < content.length; row++) {
      movingContent[row] = new GridCell[content[row].length];
      for (int column = 0; column < content[row].length; column++) {
        movingContent[row][column] = new GridCell(
                new Point(content[row][column].cellLocation),
                new Dimension(content[row][column].cellSize));
        movingContent[row][column].moveValues(content[row][column]);
        content[row][column].resetValues();
      }
    }
    return movingContent;
  }

  /**
   * Controls in the row, each listed once, in the order first met.
   */
  public static ArrayList<Control> getControls(GridCell[] row) {
    ArrayList<Control> controlsList = new ArrayList<Control>();
    for (GridCell cell : row) {
      if (cell.isControlled() && !controlsList.contains(cell.getControl())) {
        controlsList.add(cell.getControl());
      }
    }
    return controlsList;
  }

  /**
   * Removes repeats only within each row; a control spanning rows appears once per row it touches.
   */
  public static ArrayList<Control> getControls(GridCell[][] model) {
    ArrayList<Control> controlsList = new ArrayList<Control>();
    for (GridCell[] row : model) {
      controlsList.addAll(getControls(row));
    }
    return controlsList;
  }

  /**
   * Copies into the drop targets, leaving the source cells untouched.
   */
  public void copyToTargetedContent(GridCell[][] content) {
    GridCell[][] copyingContent = copyContentInternal(content);
    setTargetedContent(copyingContent);
  }

  /**
   * Targets are the screen cells at the same pixel locations as the copies; copy() fills a new
   * screen this way.
   */
  public void copyContent(GridCell[][] content) {
    GridCell[][] copyingContent = copyContentInternal(content);
    GridCell[][] targetCells = new GridCell[content.length][];
    for (int row = 0; row < copyingContent.length; row++) {
      targetCells[row] = new GridCell[copyingContent[row].length];
      for (int column = 0; column < copyingContent[row].length; column++) {
        targetCells[row][column] = getCell(copyingContent[row][column].cellLocation);
      }
    }
    setContent(copyingContent, targetCells);
  }

  /**
   * Builds detached cells with the value and selection flag copied and new copies of conditionals
   * and controls. Consecutive cells with the same conditional or control share one copy, even
   * across row ends, so a copied control stays one object over its span. Separate runs of one
   * original get separate copies: A,A,none,A gives two copies of A.
   */
  public GridCell[][] copyContentInternal(GridCell[][] content) {
    GridCell[][] copyingContent = new GridCell[content.length][];
    Conditional contentConditional = null;
    Conditional conditionalCopy = null;
    Control contentControl = null;
    Control controlCopy = null;
    for (int row = 0; row < content.length; row++) {
      copyingContent[row] = new GridCell[content[row].length];
      for (int column = 0; column < content[row].length; column++) {
        copyingContent[row][column] = new GridCell(
                new Point(content[row][column].cellLocation),
                new Dimension(content[row][column].cellSize));
        copyingContent[row][column].setValue(content[row][column].getValue());
        copyingContent[row][column].setSelected(content[row][column].isSelected());

        if (content[row][column].getConditional() != contentConditional) {
          contentConditional = content[row][column].getConditional();
          if (contentConditional != null) {
            conditionalCopy = content[row][column].getConditional().copy();
          } else {
            conditionalCopy = null;
          }
        }
        copyingContent[row][column].setConditional(conditionalCopy);

        if (content[row][column].getControl() != contentControl) {
          contentControl = content[row][column].getControl();
          if (contentControl != null) {
            controlCopy = ((BacviewControl) contentControl).copy();
          } else {
            controlCopy = null;
          }
        }
        copyingContent[row][column].setControl(controlCopy);
      }
    }

    return copyingContent;
  }

  public int whichRowIsThis(GridCell[] row) {
    for (int rowIndex = 0; rowIndex < gridModel.length; rowIndex++) {
      // Matches the row array by identity and returns -1 when it is not part of this grid.
      if (row == gridModel[rowIndex]) return rowIndex;
    }
    return -1;
  }

  public boolean isScrollable() {
    // True when the screen has more rows than its minimum.
    if (getContent().length > minimumRows) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * removeRows will not go below minimumRows, and isScrollable compares the row count against it.
   */
  private int minimumRows = 0;
  private int minimumColumns = 0;

  //---- Variables ----
  public Dimension cellSize = null;
  /**
   * Width in pixels of the grid line placed before the first cell and between neighbouring cells;
   * the constructor replaces this starting value.
   */
  public int gridWidth = 2;
  /**
   * Indexed [row][column]. addRows and removeRows replace the whole array, so references held
   * across those calls point at the old cells.
   */
  private GridCell[][] gridModel = null;

  //---- Getters and Setters ----
  public GridCell[][] getCellModel() {
    // The live array, not a copy.
    return gridModel;
  }

  /**
   * Walks from range.start in reading order, wrapping rows but not the grid, and starts a new
   * inner array whenever the row changes. It continues while the position compares as -1 against
   * range.end. Example on 4 columns: (0,2) to (1,1) gives [[c02,c03],[c10,c11]]. A null range
   * gives an empty array.
   */
  public GridCell[][] getCellModel(BacviewCellRange range) {
    GridCell[][] model = new GridCell[0][0];
    if (range != null) {
      ArrayList<ArrayList<GridCell>> rangedCells = new ArrayList<ArrayList<GridCell>>();
      ArrayList<GridCell> rowCells = new ArrayList<GridCell>();
      int startingRow = range.start.row;
      BacviewCellPosition movingPosition = new BacviewCellPosition(range.start);
      while (movingPosition != null) {
        if (movingPosition.row > startingRow) {
          startingRow = movingPosition.row;
          if (rowCells.size() > 0) rangedCells.add(rowCells);
          rowCells = new ArrayList<GridCell>();
        }
        rowCells.add(getCell(movingPosition));
        movingPosition =
                (movingPosition.compareTo(range.end) == -1) ?
                        getCellPositionAfter(movingPosition, true, false) : null;
      }
      if (rowCells.size() > 0) rangedCells.add(rowCells);
      model = new GridCell[rangedCells.size()][];
      for (int row = 0; row < rangedCells.size(); row++) {
        rowCells = rangedCells.get(row);
        model[row] = new GridCell[rowCells.size()];
        rowCells.toArray(model[row]);
      }
    }
    return model;
  }

  public boolean isFirstRow(int row) {
    return (row == 0);
  }

  public boolean isLastRow(int row) {
    return (row == rowCount() - 1);
  }

  public boolean isHeaderRow(int row) {
    // Header rows are the first headerLineCount rows of the screen.
    return (row < getHeaderLineCount());
  }

  public boolean isFooterRow(int row) {
    // Footer rows are the last footerLineCount rows of the screen.
    return (row >= rowCount() - getFooterLineCount());
  }

  private int allowedHeaderLines = 0;
  private int headerLineCount = 0;

  public void setHeaderLineCount(int count) {
    headerLineCount = count;
  }

  public int getHeaderLineCount() {
    return headerLineCount;
  }

  public int getAvailableHeaderLineCount() {
    // Subtracts the footer lines in use from the allowed header lines; for example allowed 4 with
    // 1 footer line gives 3.
    return allowedHeaderLines - footerLineCount;
  }

  private int allowedFooterLines = 0;
  private int footerLineCount = 0;

  public void setFooterLineCount(int count) {
    footerLineCount = count;
  }

  public int getFooterLineCount() {
    return footerLineCount;
  }

  public int getAvailableFooterLineCount() {
    // Subtracts the header lines in use from the allowed footer lines.
    return allowedFooterLines - headerLineCount;
  }

  //---- Attributes ----
  private String name;
  private String displayName;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // Setting the name also resets the display name to match it.
    this.name = name;
    displayName = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Public and mutable. addControl, deleteControl, the reset methods and setContent keep it in
   * step with the cells, and the unique-id check reads it.
   */
  public ArrayList<Control> controls = new ArrayList();
  private BacviewConstants.HOT_KEY hotKey = BacviewConstants.HOT_KEY.NONE;

  public BacviewConstants.HOT_KEY getHotKey() {
    return hotKey;
  }

  public void setHotKey(BacviewConstants.HOT_KEY hotKey) {
    this.hotKey = hotKey;
  }

  private boolean isPasswordLevelEditable = true;

  public void setIsPasswordLevelEditable(boolean isPasswordLevelEditable) {
    this.isPasswordLevelEditable = isPasswordLevelEditable;
  }

  public boolean isPasswordLevelEditable() {
    return isPasswordLevelEditable;
  }

  private Integer passwordLevel = BacviewConstants.PASSWORD_LEVEL_NONE;

  public Integer getPasswordLevel() {
    return passwordLevel;
  }

  public void setPasswordLevel(Integer passwordLevel) {
    this.passwordLevel = passwordLevel;
  }

  private boolean isHotkeyEditable = true;

  public void setIsHotkeyEditable(boolean isHotkeyEditable) {
    this.isHotkeyEditable = isHotkeyEditable;
  }

  public boolean isHotkeyEditable() {
    return isHotkeyEditable;
  }

  private boolean isSystemScreen = false;

  public void setIsSystemScreen(boolean isSystemScreen) {
    this.isSystemScreen = isSystemScreen;
  }

  public boolean isSystemScreen() {
    return isSystemScreen;
  }

  private int compilerScreenType;

  public void setCompilerScreenType(int compilerScreenType) {
    this.compilerScreenType = compilerScreenType;
  }

  public int getCompilerScreenType() {
    return compilerScreenType;
  }

  private int lastKnownIndexPosition = -1;

  public int getLastKnownIndexPosition() {
    return lastKnownIndexPosition;
  }

  public void setLastKnownIndexPosition(int lastKnownIndexPosition) {
    this.lastKnownIndexPosition = lastKnownIndexPosition;
  }

  /**
   * Set by selectControlledCells when an already selected control is chosen, cleared by
   * deselectCells, and put first by getSelectedControls.
   */
  private Control focusedControl = null;

  public String toString() {
    // Returns the display name, which is null until a name is set.
    return getDisplayName();
  }

  public int compareTo(Object screen) {
    if (screen instanceof BacviewScreen) {
      BacviewScreen newScreen = (BacviewScreen) screen;
      // Calls compareTo on this screen's name, so the name must be set.
      return getName().compareTo(newScreen.getName());
    } else {
      return -1;
    }
  }

  private boolean isNameEditable = true;

  public void setIsNameEditable(boolean isEditable) {
    isNameEditable = isEditable;
  }

  public boolean isNameEditable() {
    return isNameEditable;
  }

  private boolean isScreenDeleteable = true;

  public void setIsScreenDeleteable(boolean isDeleteable) {
    isScreenDeleteable = isDeleteable;
  }

  public boolean isScreenDeleteable() {
    return isScreenDeleteable;
  }

  /**
   * Pixel size; set from the grid at construction and changed by addRows and removeRows.
   */
  private Dimension size;
  private Font font;

  public Rectangle getBounds() {
    // Always anchored at the origin.
    return new Rectangle(0, 0, size.width, size.height);
  }

  private void setSize(Dimension size) {
    this.size = size;
  }

  public Dimension getSize() {
    // Returns a new Dimension each time, so callers cannot change the screen's size through it.
    return new Dimension(getWidth(), getHeight());
  }

  public Font getFont() {
    return font;
  }

  public int getWidth() {
    return size.width;
  }

  public int getHeight() {
    return size.height;
  }

  public boolean contains(Point location) {
    // Strict bounds: points on x or y 0, or on the width or height line, count as outside.
    if (location.x > 0 && location.x < size.width) {
      if (location.y > 0 && location.y < size.height) {
        return true;
      }
    }
    return false;
  }

  private enum SORT_ORDER {
    ASCENDING, DESCENDING
  }

  //---- sorts controls from top left corner to bottom right corner, or the reverse when descending ----
  private class ControlLocationComparator implements Comparator<Control> {
    public ControlLocationComparator(SORT_ORDER sortOrder) {
      this.sortOrder = sortOrder;
    }

    private SORT_ORDER sortOrder = SORT_ORDER.ASCENDING;

    @Override
    public int compare(Control c1, Control c2) {
      int comparisonValue = 0;
      Point c1Location = c1.getLocation();
      Point c2Location = c2.getLocation();
      if (c1Location.y < c2Location.y) {
        comparisonValue = -1;
      } else if (c1Location.y > c2Location.y) {
        comparisonValue = 1;
      } else if (c1Location.x < c2Location.x) {
        comparisonValue = -1;
      } else if (c1Location.x > c2Location.x) {
        comparisonValue = 1;
      } else {
        comparisonValue = 0;
      }
      if (sortOrder == SORT_ORDER.DESCENDING) comparisonValue *= -1;
      return comparisonValue;
    }

    @Override
    public boolean equals(Object o) {
      return false;
    }
  }

  /**
   * Chooses the next control to focus from the given rows. It gathers focusable controls other
   * than focusedControl, sorts them by location for the direction, keeps those that qualify keyed
   * by distanceFromThisRange, and returns the one with the smallest absolute distance. When
   * nothing qualifies it returns focusedControl.
   */
  public Control getClosestFocusableControl(BacviewCellPosition cellPosition, Control focusedControl,
                                            BacviewConstants.DIRECTION direction, GridCell[][] rows,
                                            boolean editableOnly) {
    boolean isFocusedControlStillWithinView = false;
    List<Control> controls = new ArrayList<Control>();
    for (GridCell[] row : rows) {
      for (GridCell cell : row) {
        if (cell.isControlled()) {
          if (cell.getControl() != focusedControl) {
            if (!controls.contains(cell.getControl()) &&
                    ((BacviewControl) cell.getControl()).isFocusable(editableOnly)) {
              controls.add(cell.getControl());
            }
          } else {
            isFocusedControlStillWithinView = true;
          }
        }
      }
    }

    //Sorts the controls by location, top left first for DOWN and RIGHT, bottom right first otherwise.
    Control[] sortedByLocationControls = new Control[controls.size()];
    controls.toArray(sortedByLocationControls);
    Arrays.sort(sortedByLocationControls, ((direction == BacviewConstants.DIRECTION.DOWN) ||
            (direction == BacviewConstants.DIRECTION.RIGHT))
            ? new ControlLocationComparator(SORT_ORDER.ASCENDING)
            : new ControlLocationComparator(SORT_ORDER.DESCENDING));
    controls = Arrays.asList(sortedByLocationControls);

    //Iterate through the sorted list and find legal controls
    HashMap<Integer, BacviewCellRange> legalControlRanges = new HashMap<Integer, BacviewCellRange>();
    int distanceFromRange = 0;
    BacviewCellPosition basePosition = new BacviewCellPosition(cellPosition);
    for (Control control : controls) {
      BacviewCellRange controlsCellRange = getControlsCellRange(control);
      // DOWN and UP lock onto the row where the first candidate ends, and only controls ending on
      // that row are kept after that. RIGHT keeps controls starting on or below the base row at a
      // non-negative distance; LEFT keeps those ending on or above it at a non-positive distance.
      switch (direction) {
        case DOWN: {
          //---- if none in the following line, then we start looking at the line it is on ----
          if (basePosition.row < controlsCellRange.end.row && legalControlRanges.size() == 0) {
            basePosition.row = controlsCellRange.end.row;
          }
          if (basePosition.row == controlsCellRange.end.row) {
            distanceFromRange = controlsCellRange.distanceFromThisRange(basePosition, this);
            // Candidates are keyed by distance, so a later control at the same distance replaces
            // an earlier one.
            legalControlRanges.put(distanceFromRange, controlsCellRange);
          }
        }
        break;
        case UP: {
          //---- if none in the following line, then we start looking at the line it is on ----
          if (basePosition.row > controlsCellRange.end.row && legalControlRanges.size() == 0) {
            basePosition.row = controlsCellRange.end.row;
          }
          if (basePosition.row == controlsCellRange.end.row) {
            distanceFromRange = controlsCellRange.distanceFromThisRange(basePosition, this);
            legalControlRanges.put(distanceFromRange, controlsCellRange);
          }
        }
        break;
        case RIGHT: {
          distanceFromRange = controlsCellRange.distanceFromThisRange(basePosition, this);
          if (basePosition.row <= controlsCellRange.start.row && distanceFromRange >= 0) {
            legalControlRanges.put(distanceFromRange, controlsCellRange);
          }
        }
        break;
        case LEFT: {
          distanceFromRange = controlsCellRange.distanceFromThisRange(basePosition, this);
          if (basePosition.row >= controlsCellRange.end.row && distanceFromRange <= 0) {
            legalControlRanges.put(distanceFromRange, controlsCellRange);
          }
        }
        break;
      }
    }

    //---- determine shortest distance from position value ----
    Set keySet = legalControlRanges.keySet();
    Integer[] keys = new Integer[keySet.size()];
    keySet.toArray(keys);
    Integer smallestDistance = null;
    // Ties in absolute distance favour the negative key. Example: keys -2, 2 and 3 choose -2.
    for (Integer key : keys) {
      if (smallestDistance != null) {
        if (Math.abs(key.intValue()) == Math.abs(smallestDistance.intValue())) {
          smallestDistance = key.intValue() < smallestDistance.intValue() ? key : smallestDistance;
        }
        if (Math.abs(key.intValue()) < Math.abs(smallestDistance.intValue())) {
          smallestDistance = key;
        }
      } else {
        smallestDistance = key;
      }
    }
    BacviewCellRange cellsRange = legalControlRanges.get(smallestDistance);
    Control nextControl = null;
    if (cellsRange != null) {
      // The chosen control is read from the first cell of its range.
      nextControl = gridModel[cellsRange.start.row][cellsRange.start.column].getControl();
    }
    if (nextControl == null) {
      nextControl = focusedControl;
    }
    return nextControl;
  }

  public Control getFirstEditableControl() {
    // First controlled cell in reading order whose control is editable, or null.
    for (GridCell[] row : gridModel) {
      for (GridCell cell : row) {
        if (cell.isControlled() && cell.getControl().isEditable()) {
          return cell.getControl();
        }
      }
    }
    return null;
  }

  public BacviewScreenLinkControl getLinkControlAssignedFunctionKey(BacviewConstants.FUNCTION_KEY functionKey) {
    Bacview2ScreenLinkControl linkControl = null;
    // Searches the controls list in list order, not grid order, and takes the first link control
    // with the given function key. A previous-screen link is pointed at previousScreen before
    // being returned; null comes back when none matches.
    for (Control control : controls) {
      if (control instanceof Bacview2ScreenLinkControl && functionKey == ((Bacview2ScreenLinkControl) control).getFunctionKey()) {
        linkControl = (Bacview2ScreenLinkControl) control;
        //---- assumes that prev screen should have already been assigned at this point ----
        if (linkControl.isPrevScreenLink()) {
          linkControl.setScreenLinked(previousScreen);
        }
        break;
      }
    }
    return linkControl;
  }

  //---- the screen that previous-screen links of this screen lead to ----
  protected BacviewScreen previousScreen = null;

  public void setPreviousScreenLink(BacviewScreen previousScreen) {
    this.previousScreen = previousScreen;
  }

  public BacviewScreen getPreviousScreenLink() {
    return previousScreen;
  }

  private int compiledOffset = 0;

  public int getCompiledOffset() {
    return compiledOffset;
  }

  public void setCompiledOffset(int compiledOffset) {
    this.compiledOffset = compiledOffset;
  }

  /**
   * Conditionals on the screen in reading order of first appearance, with repeats removed by
   * equals.
   */
  public List<Conditional> getConditionals() {
    ArrayList<Conditional> conditionals = new ArrayList<Conditional>();
    for (GridCell[] row : gridModel) {
      for (GridCell cell : row) {
        if (cell.isConditioned() && !conditionals.contains(cell.getConditional())) {
          conditionals.add(cell.getConditional());
        }
      }
    }
    return conditionals;
  }

  /**
   * Replaces by identity in every cell, so an equal but separate conditional instance is left
   * alone.
   */
  public void swapConditionalInstance(Conditional oldConditonalInstance, Conditional newConditionalInstance) {
    for (GridCell[] row : gridModel) {
      for (GridCell cell : row) {
        if (cell.isConditioned() && oldConditonalInstance == cell.getConditional()) {
          cell.setConditional(newConditionalInstance);
        }
      }
    }
  }
}
