/*
 * Lays out characters and embedded controls as rows of cells in a FlowCellMatrix, wraps those rows
 * to the width of an inner authoring area, and paints the result into a cached preview image.
 * Every edit (typing, pasting, merging, deleting, dropping or removing controls) goes through
 * positions held by the inner Cursor's CellRange; most edits unwrap the affected rows, change the
 * logical rows, then call resize, which recomputes the boundary and rewraps, and renderPreview,
 * which repaints. The boundary is the outer rectangle, and authoringAreaBounds is that rectangle
 * inset by the border thickness on every side. Point lookups convert absolute points to
 * authoring-area coordinates and walk row heights and cell widths with the same alignment offsets
 * used when painting. Rows split off by wrapping are flagged with isWrapped so unwrapping can join
 * them back onto the row above.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.flow;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DropLocation;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.cell.FlowCellMatrix;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.entities.controls.matrix.CellMatrix;
import com.callazo.green.builder.foundation.entities.controls.matrix.Row;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.Cell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.CharacterCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.CollapsableCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.ControlCell;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ColorConstants;
import com.callazo.green.common.foundation.PointUtility;
import com.callazo.green.common.foundation.table.CellPosition;
import com.callazo.green.common.foundation.table.CellRange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

public class FlowControl extends ControlAbstract implements ControlContainer, Sizable, MinimumSize
{
    /**
     * Sets the version pair and starts the boundary at DEFAULT_FLOW_SIZE (200 by 170);
     * authoringAreaBounds stays an empty rectangle until a resize, setSize or setAttributes
     * recomputes it.
     */
    public FlowControl()
    {
        version = new VersionHelper(FLOW_ENTITY_CURRENT_VERSION, FLOW_ENTITY_MINIMUM_VERSION_REQUIRED);
        boundary = new Rectangle(DEFAULT_FLOW_SIZE);
    }

    /**
     * Chains to the no-argument constructor first so version and boundary exist before anything
     * else. The attributes are assigned straight to the field rather than through setAttributes,
     * so no resize or preview rendering happens during construction.
     */
    public FlowControl(ControlContainer parentContainer, FlowControlAttributes attributes)
    {
        this();
        this.attributes = attributes;
        setContainer(parentContainer);
    }

    /**
     * Builds a new FlowControl carrying this control's minimum size, bounds, authoring area,
     * attributes, cells, group, container, id and traits. Order matters: the cells must be in
     * place before setAssignedTraits, because assigning a Style trait restyles character cells and
     * resizes, and the closing resize and renderPreview lay out and paint the copy from its own
     * cells.
     */
    public FlowControl copy()
    {
        FlowControl copiedFlowControl = new FlowControl();
        copiedFlowControl.minDimension = getMinimumSize();
        copiedFlowControl.boundary = getBounds();
        copiedFlowControl.authoringAreaBounds = new Rectangle(authoringAreaBounds);
        // setAttributes runs while the copy still holds its default empty matrix, so any resize it
        // triggers works on no content; the copied cells are laid out by the resize further down.
        copiedFlowControl.setAttributes(getAttributes().copy());
        copiedFlowControl.cellMatrix = cellMatrix.copyCellMatrix();
        copiedFlowControl.setGroup(getGroup());
        copiedFlowControl.setContainer(getContainer());
        copiedFlowControl.setId(getId());
        copiedFlowControl.setAssignedTraits(getAssignedTraits());
        // Applied last so the copy's boundary, wrapping and preview all reflect its own cells,
        // attributes and traits.
        copiedFlowControl.resize(new Rectangle(boundary));
        copiedFlowControl.renderPreview(null);

        return copiedFlowControl;
    }

    /**
     * Copies the whole control, then swaps the copy's cells for only the cells inside the given
     * cursor's selection; setCellValues on the copy binds those control cells to the copy and lays
     * it out again.
     */
    public FlowControl copySelected(Cursor cursor)
    {
        FlowControl copiedSelectedFlowControl = copy();
        copiedSelectedFlowControl.setCellValues(getSelectedCellValues(cursor));

        return copiedSelectedFlowControl;
    }

    /**
     * Uses this control's own cursor as the selection source.
     */
    public FlowControl copySelected()
    {
        return copySelected(cursor);
    }


    //*********CONSTANTS

    private static final Color SELECT_CELL_BACKGROUND_COLOR = new Color(0, 255, 255, 255);
    /**
     * Wrappings offered to callers through getSupportedWrappings; the layout methods below also
     * branch on CharacterWrap and WordAndCharacterWrap, which are not listed here.
     */
    private static final List<FlowControlAttributes.Wrapping> SUPPORTED_WRAPPINGS = Arrays.asList(new FlowControlAttributes.Wrapping[] {FlowControlAttributes.Wrapping.NoWrap,
            FlowControlAttributes.Wrapping.WordWrap});
    private static final int ROUNDED_BORDER_Y_OFFSET = 7;

    /**
     * Returns the shared list itself; Arrays.asList gives a fixed-size list, so adding or removing
     * entries throws.
     */
    public static final List<FlowControlAttributes.Wrapping> getSupportedWrappings()
    {
        return SUPPORTED_WRAPPINGS;
    }


    //*********PREVIEW IMAGE
    @Override
    public void renderPreview(View view)
    {
        // clean up any previous preview image
        if (previewImage != null)
        {
            // flush releases the old image's resources; the field is cleared so that a control
            // with nothing to show ends up with a null preview rather than a stale one.
            previewImage.flush();
            previewImage = null;
        }

        // if its a parent or if it has content, render a preview
        if (!childOfContainer() || hasContent() || getAttributes().getBorderThickness() > 0 || getAttributes().getUseBackgroundColor())
        {
            // A preview is drawn for a top-level control, or for a child that has content, a
            // border or a background colour; an empty borderless child of a container gets none.
            // The image covers the full boundary, border included.
            previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2D = (Graphics2D)previewImage.getGraphics();

            // Background is filled first and the border drawn over it, both in whole-image
            // coordinates before any translation.
            drawBackgroundColor(g2D);
            drawBorder(g2D);

            // Moves the origin inside the border so cell painting works in authoring-area
            // coordinates, the same space atCellPosition and getCellAtPoint use for hit testing.
            g2D.translate(attributes.getBorderThickness(), attributes.getBorderThickness());

            //Translate by LEFT_SIDE_CONTENT_WIDTH_BUFFER column width
            g2D.translate(LEFT_SIDE_CONTENT_WIDTH_BUFFER, 0);
            // renderCells undoes all of its own translations, so the graphics are in the
            // post-border state when disposed here.
            renderCells(g2D);

            g2D.dispose();
        }
    }

    /**
     * A top-level control with a border thickness of 0 still gets an outline so it stays visible
     * while authoring; a child of a container with thickness 0 gets none. The stroke width itself
     * is taken from the attributes value.
     */
    public void drawBorder(Graphics2D graphics)
    {
        int borderThickness = attributes.getBorderThickness();
        if (borderThickness == 0 && !childOfContainer())
        {
            borderThickness = 1;
        }

        if (borderThickness > 0)
        {
            // Java2D centres a stroke on the rectangle path, so thicker borders are inset by these
            // offsets to keep the whole stroke inside the image.
            LineThicknessOffsets lineThicknessOffsets = getLineThicknessOffsets();
            int locationOffset = lineThicknessOffsets.locationOffset;
            int widthHeightOffset = lineThicknessOffsets.widthHeightOffset;

            Stroke stroke = new BasicStroke(attributes.getBorderThickness());
            Color oldColor = graphics.getColor();
            Stroke oldStroke = graphics.getStroke();

            graphics.setStroke(stroke);
            graphics.setColor(attributes.getInternalBorderColor());
            // drawRect covers width + 1 by height + 1 pixels, hence the - 1. E.g. a 200-wide
            // boundary with thickness 4 gives offset 2 and a drawn width of 199 - 3 = 196, so the
            // stroke's outer edge lands at pixel 0.
            graphics.drawRect(locationOffset, locationOffset, (boundary.width - 1) - widthHeightOffset, (boundary.height - 1) - widthHeightOffset);

            // Colour and stroke are restored so later painting on the same graphics is not
            // affected.
            graphics.setColor(oldColor);
            graphics.setStroke(oldStroke);
        }
    }

    /**
     * Fills the whole boundary whenever a background colour is stored; it checks only that the
     * colour is present, not getUseBackgroundColor.
     */
    public void drawBackgroundColor(Graphics2D graphics)
    {
        if (attributes.getBackgroundColor() != null)
        {
            Color currentColor = graphics.getColor();

            // The graphics colour left behind afterwards is the previous colour's RGB combined
            // with the stored background alpha.
            int alpha = attributes.getBackgroundAlpha();
            Color currentColorWithAlpha = new Color(currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue(), alpha);
            currentColor = currentColorWithAlpha;

            // The fill uses the stored colour as is, including that colour's own alpha.
            graphics.setColor(attributes.getBackgroundColor());
            graphics.fillRect(0, 0, boundary.width, boundary.height);
            graphics.setColor(currentColor);
        }

    }

    /**
     * Paints rows top to bottom by translating the origin instead of computing coordinates. Each
     * row moves the origin down by its height so cells sit on the row's bottom edge; each cell
     * moves up by its own height to paint, back down, then right by its width. All translations
     * are undone per row and at the end, so the caller's transform is unchanged. Selection
     * highlights go under character cells and over control cells, and rows without a selected cell
     * may get a highlight over their empty part.
     */
    private void renderCells(Graphics2D g2D)
    {
        Dimension contentDimensions = getContentDimensions();
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);
        g2D.translate(contentAlignmentOffsets.width, contentAlignmentOffsets.height);

        // Running totals of the translations applied, used to undo them exactly.
        int accumulatedHeight = 0;
        int accumulatedRowWidth = 0;
        // Becomes true once any earlier row held selected cells; later rows use it to decide where
        // their empty-part highlight starts.
        boolean selectedCellsFound =  false;
        for (int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);
            int rowHeight = getRowHeight(row);
            accumulatedRowWidth = 0;

            // The origin now sits on the row's bottom edge; every cell is drawn up from here, so
            // cells shorter than the row align at the bottom.
            g2D.translate(0, rowHeight);
            accumulatedHeight += rowHeight;

            // Shifts rows narrower than the widest row right for Center or Right alignment.
            int rowOffset = getRowAlignmentOffset(row, contentDimensions);
            g2D.translate(rowOffset, 0);

            if (!row.isEmpty())
            {
                boolean rowSelectionFound = false;
                int cellIndex;
                for (cellIndex = 0; cellIndex < row.size(); cellIndex++)
                {
                    Cell cell = row.get(cellIndex);
                    Dimension cellSize = cell.getSize();
                    // Puts the origin at the cell's top-left so Cell.paint and the selection fills
                    // can draw from (0, 0).
                    g2D.translate(0, -cellSize.height);


                    // Highlight goes down before the cell paints, so the character is drawn over
                    // the selection background.
                    rowSelectionFound |= paintCharacterCellSelection(g2D, cell, new CellPosition(rowIndex, cellIndex));
                    cell.paint(g2D);
                    // Control handles are drawn after the control so they sit on top of it.
                    rowSelectionFound |= paintControlCellSelection(g2D, cell, new CellPosition(rowIndex, cellIndex));



                    g2D.translate(0, cellSize.height);
                    accumulatedRowWidth += cellSize.width;
                    g2D.translate(cellSize.width, 0);
                }

                //No cell of this row was selected, so paint the selection over the row's empty part
                if (!rowSelectionFound)
                {
                    // When an earlier row already held selected cells, the highlight starts at
                    // column 0 and x is pulled back by the width already painted, placing it at
                    // the row start; otherwise it starts after the last cell. E.g. a 60-wide row
                    // with selection above: the origin is 60 right of the row start, so an x
                    // offset of -60 moves the bar to the row start.
                    int cellIndexOffset = selectedCellsFound ? 0 : cellIndex;
                    int xCursorLocationOffset = selectedCellsFound ? -accumulatedRowWidth : 0;
                    CellPosition paintingCellPosition = new CellPosition(rowIndex, cellIndexOffset);
                    getCellSize(paintingCellPosition);
                    // The y offset of -rowHeight lifts the bar from the row's bottom edge to its
                    // top, since the origin sits on the bottom edge here.
                    rowSelectionFound |= paintEmptyRowSelection(g2D, paintingCellPosition, new Point(xCursorLocationOffset, -rowHeight));
                }

                selectedCellsFound |= rowSelectionFound;
            } else
            {
                // An empty row inside the selected rows gets a highlight at its start, so empty
                // lines in a selection still show.
                selectedCellsFound |= paintEmptyRowSelection(g2D, new CellPosition(rowIndex, 0), new Point(0, -rowHeight));
            }

            // Undoes both the cell advance and the row alignment shift before the next row.
            g2D.translate(-accumulatedRowWidth, 0);
            g2D.translate(-rowOffset, 0);
        }

        // Restores the origin to where it was on entry.
        g2D.translate(0, -accumulatedHeight);
        g2D.translate(-contentAlignmentOffsets.width, -contentAlignmentOffsets.height);
    }

    //Used for authoring
    private boolean paintCharacterCellSelection(Graphics2D g2D, Cell cell, CellPosition cellPosition)
    {
        // A character cell is highlighted only while the range is spanning and the position lies
        // inside it with the end excluded; the returned flag tells renderCells the row had a
        // selected cell.
        if ((cell instanceof CharacterCell) && (cursor.getCellRange() != null) && (cursor.getCellRange().isSpanning()) && cursor.getCellRange().withinRangeEndExclusive(cellPosition))
        {
            g2D.setColor(SELECT_CELL_BACKGROUND_COLOR);
            g2D.fillRect(0, 0, cell.getSize().width, cell.getSize().height);
            return true;
        } else
        {
            return false;
        }
    }

    //Used to determine if the table it's in is a rounded table
    public boolean isInRoundedTable()
    {
        // True only when the direct container is a TableControl with a rounded border; no
        // container or any other container gives false.
        ControlContainer parentContainer = getContainer();
        if (parentContainer instanceof TableControl)
        {
            TableControl tableControl = (TableControl)parentContainer;
            return tableControl.isRoundedBorder();
        } else return false;

    }

    //Used for authoring but will return false if no cursors in spans range
    private boolean paintEmptyRowSelection(Graphics2D g2D, CellPosition cellPosition, Point cursorLocation)
    {
        // Unlike the cell checks, this tests only whether the row lies within the spanned rows,
        // and delegates drawing to Cursor.paint with the selection colour, which draws a bar sized
        // like the cell at that position.
        if ((cursor.getCellRange() != null) && (cursor.getCellRange().isSpanning()) && cursor.getCellRange().rowWithinSpan(cellPosition.row))
        {
            cursor.paint(g2D, SELECT_CELL_BACKGROUND_COLOR, cellPosition, cursorLocation);
            return true;
        } else
        {
            return false;
        }
    }

    //Used for authoring
    private boolean paintControlCellSelection(Graphics2D graphics, Cell cell, CellPosition cellPosition)
    {
        // A selected control cell is shown by four small square handles at its corners instead of
        // a filled background, so the control stays visible.
        if ((cell instanceof ControlCell) && (cursor.getCellRange() != null) && (cursor.getCellRange().isSpanning()) && cursor.getCellRange().withinRangeEndExclusive(cellPosition))
        {
            Color oldColor = graphics.getColor();
            graphics.setColor(SELECT_CELL_BACKGROUND_COLOR);

            // Handles are computed in the cell's own coordinates, since renderCells has already
            // moved the origin to the cell's top-left.
            Rectangle[] handles = getHandlePositions((ControlCell)cell);

            for (Rectangle rectangle : handles)
            {
                graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                Rectangle border = new Rectangle(rectangle.x, rectangle.y, rectangle.width - 1, rectangle.height - 1);
                graphics.setColor(Color.BLACK);
                graphics.drawRect(border.x, border.y, border.width, border.height);
                graphics.setColor(ColorConstants.SELECTION_OUTSIDE);
            }

            graphics.setColor(oldColor);

            return true;
        } else
        {
            return false;
        }

    }

    /**
     * Builds the handle rectangles from getSelectionPoints, using a 5 by 5 handle and the cell's
     * size from the origin (0, 0).
     */
    private Rectangle[] getHandlePositions(ControlCell controlCell)
    {
        Dimension handle = new Dimension(5, 5);
        // The rectangle starts at (0, 0) because the graphics origin is already the cell's
        // top-left.
        Point[] handlePoints = getSelectionPoints(new Rectangle(new Point(0, 0), controlCell.getSize()), handle);
        Rectangle[] handles = new Rectangle[handlePoints.length];
        for (int index = 0; index < handlePoints.length; index++)
        {
            handles[index] = new Rectangle(handlePoints[index].x, handlePoints[index].y, handle.width, handle.height);
        }
        return handles;
    }

    /**
     * Returns the top-left corners of four handles clockwise from the north-west, each inset so
     * the handle lies inside the rectangle. E.g. a 40 by 20 rectangle at (0, 0) with 5 by 5
     * handles gives (0, 0), (35, 0), (35, 15) and (0, 15).
     */
    public static Point[] getSelectionPoints(Rectangle rectangle, Dimension handleDimension)
    {
        Point[] grabHandles = new Point[4];

        Point location = rectangle.getLocation();
        Dimension dimension = rectangle.getSize();

        //Northwest - 0
        grabHandles[0] = location;

        //Northeast - 1
        grabHandles[1] = new Point();
        grabHandles[1].x = location.x + dimension.width - handleDimension.width;
        grabHandles[1].y = location.y;

        //Southeast - 2
        grabHandles[2] = new Point();
        grabHandles[2].x = location.x + dimension.width - handleDimension.width;
        grabHandles[2].y = location.y + dimension.height - handleDimension.height;

        //Southwest - 3
        grabHandles[3] = new Point();
        grabHandles[3].x = location.x;
        grabHandles[3].y = location.y + dimension.height - handleDimension.height;

        return grabHandles;
    }


    //**********POSITIONING
    private Dimension getContentAlignmentOffsets(Dimension contentDimensions)
    {
        // Offsets the whole content block inside the authoring area by the horizontal and vertical
        // alignment. In either direction the offset stays 0 when the content is at least as large
        // as the area, or for Left and Top alignment.
        int heightOffset = 0;
        int widthOffset = 0;

        if ((authoringAreaBounds.getSize().width > contentDimensions.width))
        {

            int contentWidth = contentDimensions.width == 0 ? 2 : contentDimensions.width; // if the flow control has no content, the graphic position makes it impossible to evaluate position

            if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Center)
            {
                // E.g. area width 200, content 50, Center: (200 - 50 - 1) / 2 = 74, with
                // CONTENT_WIDTH_BUFFER at 1.
                widthOffset = (authoringAreaBounds.getSize().width - contentWidth - CONTENT_WIDTH_BUFFER) / 2;
            } else if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Right)
            {
                // Right alignment uses all the free space minus the buffer, so the content ends
                // one pixel short of the right edge.
                widthOffset = (authoringAreaBounds.getSize().width - contentWidth - CONTENT_WIDTH_BUFFER);
            }
        }

        if (authoringAreaBounds.getSize().height > contentDimensions.height)
        {

            int contentHeight = contentDimensions.height == 0 ? cursor.defaultSize.height : contentDimensions.height; // if the flow control has no content, the graphic position makes it impossible to evaluate position

            if (attributes.getVerticalAlignment() == FlowControlAttributes.VerticalAlignment.Center)
            {
                // E.g. area height 170, content 16, Center: (170 - 16) / 2 = 77.
                heightOffset = (authoringAreaBounds.getSize().height - contentHeight) / 2;
            } else if (attributes.getVerticalAlignment() == FlowControlAttributes.VerticalAlignment.Bottom)
            {
                // Bottom alignment pushes the content's last row down to the area's bottom edge.
                heightOffset = (authoringAreaBounds.getSize().height - contentHeight);
            }
        }

        return new Dimension(widthOffset, heightOffset);
    }

    private int getRowAlignmentOffset(Row row, Dimension contentDimensions)
    {
        // Places one row inside the content block: a row narrower than the widest row shifts right
        // by half (Center) or all (Right) of the difference; Left gives 0. Added to the content
        // alignment offset this gives each row's starting x. E.g. content 120 wide, row 80 wide,
        // Center: 20.
        int widthOffset = 0;
        int rowWidth = getRowWidth(row);

        if (contentDimensions.width > rowWidth)
        {
            if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Center)
            {
                widthOffset = (contentDimensions.width - rowWidth) / 2;
            } else if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Right)
            {
                widthOffset = contentDimensions.width - rowWidth;
            }
        }

        return widthOffset;
    }



    //*************BORDER
    //Used to "center" the border on the boundary border
    public LineThicknessOffsets getLineThicknessOffsets()
    {
        // Thickness 0 or 1 gives no offsets. For larger thickness t the location shifts by t / 2
        // and the size shrinks by 2 * (t / 2), minus 1 when t is even: t = 5 gives 2 and 4, t = 6
        // gives 3 and 5.
        int locationOffset = 0;
        int widthHeightOffset = 0;
        if (attributes.getBorderThickness() > 1)
        {
            locationOffset = attributes.getBorderThickness() / 2;
            widthHeightOffset = (2 * locationOffset) - (attributes.getBorderThickness() % 2 == 0 ?  1 : 0) ;
        }

        return new LineThicknessOffsets(locationOffset, widthHeightOffset);
    }

    /**
     * Pair of values returned by getLineThicknessOffsets; as a non-static inner class each
     * instance is tied to a FlowControl.
     */
    protected class LineThicknessOffsets
    {
        protected LineThicknessOffsets(int locationOffset, int widthHeightOffset)
        {
            this.locationOffset = locationOffset;
            this.widthHeightOffset = widthHeightOffset;
        }

        int locationOffset = 0;
        int widthHeightOffset = 0;
    }

    //**********HANDLES
    @Override
    public Point[] getHandlePoints()
    {
        // Handle points are taken from the full boundary, border included, not from the authoring
        // area.
        Rectangle borderBoundary = new Rectangle(boundary.x, boundary.y, boundary.width, boundary.height);
        return PointUtility.getRectanglePoints(borderBoundary);
    }



    //**********ATTRIBUTES
    private FlowControlAttributes attributes = new FlowControlAttributes();

    /**
     * Defaults adjustSizeForBoundaries to true, so a top-level control grows outward around its
     * content area when the border changes.
     */
    public void setAttributes(FlowControlAttributes attributes)
    {
        setAttributes(attributes, true);
    }

    /**
     * Replaces the attributes and lays the control out again. When the border thickness changes,
     * the new size is the current authoring area plus the new border on every side, so the content
     * area keeps its size. A null argument throws a RuntimeException. E.g. an area of 100 by 50 at
     * (10, 10) with a new thickness of 3 becomes bounds (7, 7) sized 106 by 56 for a top-level
     * control.
     */
    public void setAttributes(FlowControlAttributes attributes, Boolean adjustSizeForBoundaries)
    {
        if (attributes != null)
        {
            if (this.attributes.getBorderThickness() != attributes.getBorderThickness())
            {

                // Assigned before borderedDimension runs, because that method reads the thickness
                // from this.attributes.
                this.attributes = attributes;

                //Need to set the size of the boundary here to accommodate the attributes, otherwise the border may stick out below the flow control parent
                Dimension borderThicknessDimension = borderedDimension(authoringAreaBounds.getSize());

                if (childOfContainer())
                {
                    // A child of a container only changes size; its location is left to the
                    // container.
                    setSize(borderThicknessDimension);
                } else if (adjustSizeForBoundaries)
                {
                    int internalBorderThickness = attributes.getBorderThickness();
                    //Set the x, y to the difference with border thickness, like an inset differential
                    Point borderThicknessLocation = new Point(authoringAreaBounds.x - internalBorderThickness, authoringAreaBounds.y - internalBorderThickness);
                    // The location moves out by the new thickness so the authoring area stays
                    // where it was on screen.
                    setBounds(new Rectangle(borderThicknessLocation, borderThicknessDimension));
                } else
                {
                    // Reapplies the current boundary, which reruns the minimum-size check and
                    // rewrapping under the new attributes.
                    setBounds(boundary);
                }
            } else
            {
                this.attributes = attributes;
                // Same thickness: the boundary is kept, but setBounds still re-lays out, since
                // wrapping or alignment may have changed.
                setBounds(boundary);
            }

            // Repaints after every attribute change.
            renderPreview(null);
        } else
        {
            throw new RuntimeException("FlowControlAttributes value can not be null!");
        }
    }

    /**
     * Returns a copy, so changing the result has no effect until it is passed back through
     * setAttributes.
     */
    public FlowControlAttributes getAttributes()
    {
        return attributes.copy();
    }

    /**
     * The alpha is read from the colour and stored before the colour itself, so the colour must
     * not be null.
     */
    public void setBackgroundColor(Color cellBackgroundColor)
    {
        int alpha = cellBackgroundColor.getAlpha();
        setBackgroundAlpha(alpha);
        attributes.setBackgroundColor(cellBackgroundColor);
        renderPreview(null);
    }

    /**
     * Changes only the stored alpha and does not repaint; setBackgroundColor repaints after
     * calling it.
     */
    public void setBackgroundAlpha(int alpha)
    {
        attributes.setBackgroundAlpha(alpha);
    }

    /**
     * Changes the live attributes and repaints; no resize is needed because the flag does not
     * affect layout size.
     */
    public void setUseBackgroundColor(boolean useCellBackgroundColor)
    {
        attributes.setUseBackgroundColor(useCellBackgroundColor);
        renderPreview(null);
    }

    /**
     * Alignment only shifts content inside the existing area, so a repaint is enough; hit testing
     * picks up the change because it recomputes the same offsets.
     */
    public void setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment alignment)
    {
        attributes.setHorizontalAlignment(alignment);
        renderPreview(null);
    }

    /**
     * Vertical counterpart of setHorizontalAlignment, with the same repaint-only behaviour.
     */
    public void setVerticalAlignment(FlowControlAttributes.VerticalAlignment alignment)
    {
        attributes.setVerticalAlignment(alignment);
        renderPreview(null);
    }


    //***********CELLS
    private FlowCellMatrix cellMatrix = new FlowCellMatrix();

    /**
     * Any container counts, including a TableControl; several size and border decisions branch on
     * this.
     */
    private boolean childOfContainer()
    {
        return (getContainer() != null);
    }

    /**
     * Takes the given matrix itself as the new content. Control cells in the old matrix are
     * detached before the field is replaced, because the old matrix cannot be reached afterwards;
     * those in the new one are attached to this control. Then the control is resized and
     * repainted.
     */
    public void setCellValues(FlowCellMatrix cellMatrix)
    {
        this.cellMatrix.unattachControlCells(); //Need to unbind this control from the previous cellMatrix
        cellMatrix.attachControlCells(this); //Need to bind all of the controls in these cell values to this control
        this.cellMatrix = cellMatrix;

        resize();
        renderPreview(null);
    }

    /**
     * Moves every cell of another FlowControl to the end of this one. The other control is emptied
     * first, and the end position comes from a copy of this control's cursor, so the real cursor
     * is not moved. Returns the last cell added, or null when the other control had no cells.
     */
    public Cell mergeCellValues(FlowControl flowControl)
    {
        FlowCellMatrix mergingCellMatrix = flowControl.getCellValues();
        flowControl.setCellValues(new FlowCellMatrix()); //Cleared so that its values don't get merged more than once

        //Set cursor to be at the end of the cellMatrix
        Cursor atEndCursor = cursor.copy();
        // Moves the copy to after the last cell of the last row, without keeping any selection.
        atEndCursor.moveToTheEnd(true, false);

        return mergeCellValues(mergingCellMatrix, atEndCursor.getCellRange().getEnd());
    }

    /**
     * Inserts the merging rows at cellPosition, which is advanced in place as cells go in and so
     * ends just after the last inserted cell. Between merging rows the current row is split with
     * insertRow and the position moves to column 0 of the new row. Returns the last cell added, or
     * null when nothing was added.
     */
    public Cell mergeCellValues(FlowCellMatrix mergingCellMatrix, CellPosition cellPosition)
    {
        unwrapCells(mergingCellMatrix); //Need to unwrap all text wrapping of the cells prior to merging them, otherwise, both ends of the wrap will break
        Cell lastCellMarker = null;

        // The loop reads mergingCellMatrix after unwrapCells above, so wrapped pieces of one line
        // count as one row here.
        for (int rowIndex = 0; rowIndex < mergingCellMatrix.size(); rowIndex++)
        {
            Row mergingRow = mergingCellMatrix.get(rowIndex);
            // No split follows the last merging row, so its cells join whatever already followed
            // the insertion point.
            boolean notTheLastRow = rowIndex < mergingCellMatrix.size() - 1;

            // Character cells take this control's Style trait, so merged text is restyled to match
            // this control.
            Style style = (Style) getTrait(Style.class);

            //Unwrap the cells at the current location before inserting
            unwrap(cellMatrix, cellPosition);

            for (Cell mergingCell : mergingRow)
            {
                if (mergingCell instanceof ControlCell)
                {
                    // Control cells are added with this control as their owner.
                    lastCellMarker = cellMatrix.addCell(((ControlCell)mergingCell).getControl(), this, cellPosition);
                } else if (mergingCell instanceof CharacterCell)
                {
                    lastCellMarker = cellMatrix.addCell(((CharacterCell)mergingCell).getCharacter(), style, cellPosition);
                }

                // Advances the shared position so the next cell goes in after this one.
                moveLocationRight(cellPosition);
            }

            if (notTheLastRow)
            {
                insertRow(cellPosition);
                unwrapCells(cellMatrix); //insertRow rewraps the cells, so they are unwrapped again to keep the position logical
                // Column preference 0 lands at the start of the newly split row.
                moveLocationDown(cellPosition, 0);
            }
        }

        // A single resize and repaint after all rows go in, rather than one per cell.
        resize();
        renderPreview(null);

        return lastCellMarker;
    }

    /**
     * Paste entry point: a spanning selection is deleted first, then the matrix is merged at the
     * start of the cursor range, and the cursor is placed just after the last merged cell, or back
     * at the range start when nothing was merged.
     */
    public void mergeCellValues(FlowCellMatrix mergingCellMatrix, Cursor cursor)
    {
        //Merge in the text
        if (cursor.getCellRange().isSpanning())
        {
            // Deleting first collapses the range, so its start is the point where the removed text
            // began.
            delete(cursor);
        }
        Cell cellMarker = mergeCellValues(mergingCellMatrix, cursor.getCellRange().getStart().copy());  //copying starting location, as it shifts with each merge

        //Now, re-position the cursor
        if (cellMarker != null)
        {
            // The cell is found again by identity because the resize inside the merge may have
            // moved it to another wrapped row.
            CellPosition cellMarkerPosition = atCellPosition(cellMarker);
            moveLocationRight(cellMarkerPosition);
            cursor.setLocation(cellMarkerPosition);
        } else
        {
            // Nothing was merged, so the cursor collapses onto its own start.
            cursor.setLocation(cursor.getCellRange().getStart());
        }
    }

    /**
     * Returns a copy in the current wrapped form; getUnwrappedCellValues joins the wrapped pieces
     * back into logical rows.
     */
    public FlowCellMatrix getCellValues()
    {
        return cellMatrix.copyCellMatrix();
    }

    /**
     * Unwraps only the copy, so the live layout is left as it is.
     */
    public FlowCellMatrix getUnwrappedCellValues()
    {
        FlowCellMatrix copyCellMatrix = cellMatrix.copyCellMatrix();
        unwrapCells(copyCellMatrix);

        return copyCellMatrix;
    }

    /**
     * Works on copies of both the matrix and the range: unwrapping the copy shifts the range to
     * logical rows and columns, then the cells inside the range, end excluded, are collected row
     * by row. A row inside the span is kept even when none of its cells is selected, so a
     * selection crossing an empty line keeps that line break.
     */
    public FlowCellMatrix getSelectedCellValues(Cursor cursor)
    {
        FlowCellMatrix copyCellMatrix = cellMatrix.copyCellMatrix();
        CellRange copyCursorRange = cursor.getCellRange().copy();
        // Unwrapping changes both the copied matrix and the copied range, keeping them consistent
        // with each other.
        unwrap(copyCellMatrix, copyCursorRange);

        FlowCellMatrix selectedCellMatrix = new FlowCellMatrix();
        for (int rowIndex = 0; rowIndex < copyCellMatrix.size(); rowIndex++)
        {
            Row row = copyCellMatrix.get(rowIndex);
            Row selectedCellRow = new Row();
            for (int cellIndex = 0; cellIndex < row.size(); cellIndex++)
            {
                Cell cell = row.get(cellIndex);
                // Same selection rule as renderCells uses for highlights, so the copied cells
                // match what was shown selected.
                if ((copyCursorRange != null) && (copyCursorRange.isSpanning()) && copyCursorRange.withinRangeEndExclusive(new CellPosition(rowIndex, cellIndex)))
                {
                    selectedCellRow.add(cell);
                }
            }
            // Rows outside the selection with no selected cells are dropped, so the result starts
            // at the first selected row.
            if (selectedCellRow.size() > 0 || copyCursorRange.rowWithinSpan(rowIndex))
            {
                selectedCellMatrix.add(selectedCellRow);
            }
        }

        return selectedCellMatrix;
    }

    public FlowCellMatrix getSelectedCellValues()
    {
        return getSelectedCellValues(cursor);
    }



    //*************CONTROL/CONTROLCONTAINER
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        // the layout itself performs no search
    }

    /**
     * Converts the drop point to a cell position, then looks for the dragged control in an
     * unwrapped copy. If the control already sits earlier in the same logical row, the column is
     * reduced by one, since taking it out of its old place shifts the later cells left. E.g. a
     * control at column 2 dropped at column 5 of its row gives column 4. Returns null when
     * canAddControl refuses.
     */
    @Override
    public DropLocation getDropLocation(Control control, Point location)
    {
        if (canAddControl(control, location))
        {
            // The absolute point is converted to authoring-area coordinates before the cell
            // lookup.
            Point relativeLocation = relativeLocation(location);
            CellPosition cellPosition = atCellPosition(relativeLocation);

            CellMatrix cellMatrixCopy = cellMatrix.copyCellMatrix();  //When an existing control is moved within a row, the drop location has to be one position back
            // Converts the position from the wrapped layout to logical row and column, so the
            // returned DropLocation refers to unwrapped rows.
            unwrap(cellMatrixCopy, cellPosition);

            CellPosition controlsCellPosition = atCellPosition(control, cellMatrixCopy);

            // Only a control found before the drop column in the same row shifts the result; a
            // control in another row or later in the row leaves it as is.
            if ((controlsCellPosition != null) && (controlsCellPosition.row == cellPosition.row) && (controlsCellPosition.column < cellPosition.column))
            {
                cellPosition.column--;
            }

            return new DropLocation(this, cellPosition);
        } else
        {
            return null;
        }
    }

    @Override
    public boolean addControl(Control control, DropLocation dropLocation)
    {
        // The drop location carries a logical position from getDropLocation, so the live matrix is
        // unwrapped before the insert and rewrapped by resize afterwards. A null drop location
        // adds nothing and returns false.
        boolean success = false;
        if (dropLocation != null)
        {
            CellPosition flowLocationDrop = (CellPosition)dropLocation.getDropLocation();

            unwrapCells(cellMatrix);
            // Success means addCell returned a cell.
            success = cellMatrix.addCell(control, this, flowLocationDrop) != null;
            resize();

            renderPreview(null);
        }

        return success;
    }

    @Override
    public boolean addControl(Control control, Point location)
    {
        // Unlike the DropLocation overload, the position is computed on the current wrapped layout
        // and the matrix is not unwrapped first.
        if (canAddControl(control, location))
        {
            Point relativeLocation = relativeLocation(location);
            // Points inside the border strip still map to a position, since atRow and atCell clamp
            // to the first or last row and column.
            CellPosition atCellPosition = atCellPosition(relativeLocation);
            boolean controlWasAdded = cellMatrix.addCell(control, this, atCellPosition) != null;
            resize();

            renderPreview(null);
            return controlWasAdded;
        } else
        {
            return false;
        }
    }

    @Override
    public Control getSelectedControl(Point point)
    {
        // Returns the control in the cell under the point, this FlowControl itself when the point
        // is inside over text or empty space, or null outside the boundary.
        if (isInContainer(point))
        {
            Point relativeLocation = relativeLocation(point);
            // The lookup uses authoring-area coordinates, matching how renderCells places cells.
            Cell selectedCell = getCellAtPoint(relativeLocation);
            if (selectedCell instanceof ControlCell)
            {
                return ((ControlCell)selectedCell).getControl();
            } else
            {
                return this;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Finds the cell drawn under a point, using the same alignment offsets and bottom alignment as
     * renderCells; returns null over gaps, empty rows or an empty matrix.
     */
    private Cell getCellAtPoint(Point relativeLocation)
    {
        //See if it's plausible for there to be one at this point
        if (cellMatrix.size() > 0)
        {
            Dimension contentDimensions = getContentDimensions();
            Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);

            // Rows are walked from the aligned content top; the first row whose bottom is at or
            // below the point's y is searched, and later rows are tested too because the loop
            // continues.
            int cumulativeHeight = contentAlignmentOffsets.height;
            for (int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++)
            {
                Row row = getRow(rowIndex);
                cumulativeHeight += getRowHeight(row);

                // y exactly on a row's bottom edge still belongs to that row.
                if (relativeLocation.y <= cumulativeHeight)
                {
                    // Each row's x start combines its own alignment shift with the content block's
                    // shift.
                    int rowOffset = getRowAlignmentOffset(row, contentDimensions);

                    int cumulativeWidth = rowOffset + contentAlignmentOffsets.width;
                    for (Cell cell : row)
                    {
                        int endOfLastCellsWidth = cumulativeWidth;
                        cumulativeWidth += cell.getSize().width;

                        // x uses a half-open range, so a point on the boundary between two cells
                        // belongs to the right-hand one.
                        if (relativeLocation.x >= endOfLastCellsWidth && relativeLocation.x < cumulativeWidth)
                        {
                            //Need to deal with that some cells do not go to the *exact* bottom of the row
                            if (relativeLocation.y > cumulativeHeight - cell.getSize().height)
                            {
                                return cell;
                            }
                        }
                    }
                }


            }

        }

        return null;
    }

    //Used to get the absolute Point of a child control
    @Override
    public Point getChildsAbsoluteLocation(Control childControl)
    {
        // Finds the child's top-left by summing the widths of the cells before it in its row and
        // the heights of the rows above it, starting from the alignment offsets. The control is
        // bottom-aligned in its row, so its y is the row top plus row height minus cell height,
        // minus one more pixel. E.g. rows 20 and 30 high, a 10-high child in the second row with
        // no vertical offset: y = 20 + 30 - 10 - 1 = 39.
        Dimension contentDimensions = getContentDimensions();
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);
        int cumulativeHeight = contentAlignmentOffsets.height; //start the height off at the top of the aligned content, to avoid a vertical offset issue
        int cumulativeWidth = contentAlignmentOffsets.width;


        boolean cellFound = false;
        for (int rowIndex = 0; rowIndex < cellMatrix.size() && !cellFound; rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);

            int rowOffset = getRowAlignmentOffset(row, contentDimensions);
            cumulativeWidth = rowOffset + contentAlignmentOffsets.width;

            for (int cellIndex = 0; cellIndex < row.size() && !cellFound; cellIndex++)
            {
                Cell cell = row.get(cellIndex);
                // Matches the control by identity, not by equality.
                if ((cell instanceof ControlCell) && (((ControlCell)cell).getControl() == childControl))
                {
                    cellFound = true;

                    int rowHeight = getRowHeight(row);
                    // Moves from the row top down to where the bottom-aligned control starts.
                    cumulativeHeight += rowHeight - cell.getSize().height - 1;
                } else
                {
                    cumulativeWidth += cell.getSize().width;
                }
            }
            if (!cellFound)  //Don't append if we already have the final point
            {
                // Rows before the child's row add their full height.
                cumulativeHeight += getRowHeight(row);
            }
        }

        // If the control is not found, the point is just after the last row's cells and below all
        // rows.
        return absoluteLocation(new Point(cumulativeWidth, cumulativeHeight));
    }

    @Override
    public boolean canAddControl(Control control, Point location)
    {
        // The point must be inside the boundary, border included, and the control must be neither
        // a Group, nor a ControlContainer, nor already a member of a group.
        if ((isValidAddition(control) && boundary.contains(location)))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Inserts one character cell with this control's Style trait and re-lays out; the position
     * passed in is not advanced.
     */
    public Cell addCharacter(Character character, CellPosition atCellPosition)
    {
        // Character cells always take this control's own Style trait.
        Style style = (Style) getTrait(Style.class);
        Cell addedCell = cellMatrix.addCell(character, style, atCellPosition);

        resize();
        renderPreview(null);

        return addedCell;
    }

    //Cell position gets updated to be *after* the last character added
    public Cell addString(String string, CellPosition atCellPosition)
    {
        // Adds characters one by one, moving the given position forward in place. Returns the last
        // character cell added, or null when the string is empty or holds only newlines.
        Style style = (Style) getTrait(Style.class);
        char[] stringCharacters = string.toCharArray();
        Cell lastCell = null;
        for (int charIndex = 0; charIndex < stringCharacters.length; charIndex++)
        {
            char character = stringCharacters[charIndex];
            // A newline splits the current row at the position instead of adding a cell.
            if (character == '\n')
            {
                // insertRow also resizes and rewraps, so the rows after the split can shift.
                insertRow(atCellPosition);
                atCellPosition.row++; //Due to previous, this should automatically be valid
                atCellPosition.column = 0;
                //Skip the wrapped continuation rows of the line just split
                while (getRow(atCellPosition.row).isWrapped())
                {
                    atCellPosition.row++;
                }
            } else
            {
                // Each addCell goes in at the advancing column, so the string keeps its order.
                lastCell = cellMatrix.addCell(character, style, atCellPosition);
                atCellPosition.column++;
            }
        }

        resize();
        renderPreview(null);

        return lastCell;
    }

    /**
     * Typing or pasting plain text at a cursor: a spanning selection is removed first, then the
     * text is added and the cursor moved.
     */
    public Cell addString(String string, Cursor cursor)
    {
        //Delete any spanned cells (but not backspace)
        if (cursor.getCellRange().isSpanning())
        {
            delete(cursor);
        }

        // Text goes in at the drifting end of the cursor's range after any selection is removed.
        // The cursor then lands just after the last cell added, or at the insertion point when no
        // cell was added.
        Cell lastCell = addString(string, cursor.getCellRange().getDriftingPosition());
        // A null result means only newlines or nothing was added.
        if (lastCell != null)
        {
            // The cell's position is looked up by identity because resize may have moved it to
            // another wrapped row.
            CellPosition atCellPosition = atCellPosition(lastCell);
            cursor.setLocation(atCellPosition);
            cursor.moveRight();
        } else
        {
            // A copy is used so the cursor does not share the range's drifting position object.
            cursor.setLocation(cursor.getCellRange().getDriftingPosition().copy());
        }

        return lastCell;
    }

    private void addRow(int row)
    {
        cellMatrix.add(row, new Row());
    }

    /**
     * Forward delete. With no selection, a trial move right on a copy of the start decides whether
     * anything follows the cursor; at the very end nothing happens. Otherwise the matrix is
     * unwrapped, which converts the range to logical positions, the selected cells or the single
     * cell at the start are removed, and the cursor is put back beside a neighbouring cell.
     */
    public void delete(Cursor cursor)
    {
        // spansCells is the test used to decide between removing a selection and removing one
        // cell.
        boolean deletionNeeded = cursor.getCellRange().spansCells();
        if (!cursor.getCellRange().spansCells())
        {
            //Pretend to move right, to see if there is a cell to delete that way
            deletionNeeded = moveLocationRight((cursor.getCellRange().getStart().copy()));
        }

        if (deletionNeeded)
        {
            CellRange cursorCellRange = cursor.getCellRange().copy();
            // Taken before unwrapping: a cursor that was past column 0 of its displayed row is
            // later anchored to the cell on its left, and one at column 0 to the cell on its
            // right.
            boolean leanLeft = cursorCellRange.getStart().column > 0;

            // Also rewrites the copied range's rows and columns so they address the unwrapped
            // rows.
            unwrap(cellMatrix, cursorCellRange);

            //Now, actually delete the cell/cells
            if (cursor.getCellRange().spansCells())
            {
                // Removes the selected cells and joins the rows the selection crossed.
                removeSpannedCells(cellMatrix, cursorCellRange);
            } else
            {
                // Deleting at a row end joins the next row onto this one (see deleteCell).
                deleteCell(cursorCellRange.getStart());
            }

            //Now, find what we just pointed at before above (recreate the cursor location!)
            CellPosition unwrappedCellPosition = cursorCellRange.getStart().copy();
            // Running index of the position, kept as a fallback for when no neighbouring cell can
            // anchor the cursor.
            int locationDisplacement = getCursorIndex(unwrappedCellPosition, cellMatrix);

            //TODO: Refactor out to getLocationRowsCell
            Row cursorLocationsRow = getRow(unwrappedCellPosition.row);
            Cell cellMarker = null;

            if (cursorLocationsRow.size() > 0)
            {
                // Picks an anchor next to the cursor: the cell on its left when leaning left or
                // when the cursor is past the last cell, otherwise the cell at the cursor. The
                // anchor is found again by identity after resize, since rewrapping may move it.
                if (leanLeft || (unwrappedCellPosition.column >= cursorLocationsRow.size()))
                {
                    cellMarker = getCell(cursorLocationsRow, unwrappedCellPosition.column - 1);
                    leanLeft = true;
                } else
                {
                    if (cursorLocationsRow.size() > unwrappedCellPosition.column)
                    {
                        cellMarker = getCell(cursorLocationsRow, unwrappedCellPosition.column);
                    }
                }
            }

            // Rewraps the matrix; after this the positions in cursorCellRange may no longer match
            // the displayed rows.
            resize();

            // Fallback when no anchor cell exists, such as a now-empty row.
            CellPosition newCursorCellPosition = getCellPosition(locationDisplacement, cellMatrix);
            if (cellMarker != null)
            {
                // Before the anchor cell when it was on the cursor's right, after it when it was
                // on the left.
                newCursorCellPosition = atCellPosition(cellMarker);
                if (leanLeft)
                {
                    //The cursor needs to stay after the marker cell
                    moveLocationRight(newCursorCellPosition);
                }
            }

            // Collapses the cursor onto the new position, ending any selection.
            cursor.setLocation(newCursorCellPosition);

            renderPreview(null);
        }
    }

    /**
     * Backward delete, mirroring delete: the trial move goes left, and for a single position the
     * start is moved left first, so the cell before the cursor is removed, or at column 0 the
     * previous row's line break, which joins this row onto it.
     */
    public void backSpace(Cursor cursor)
    {
        boolean deletionNeeded = cursor.getCellRange().spansCells();
        if (!cursor.getCellRange().spansCells())
        {
            //Pretend to move left, to see if there is a cell to delete that way
            deletionNeeded = moveLocationLeft((cursor.getCellRange().getStart().copy()));
        }

        if (deletionNeeded)
        {
            CellRange cursorCellRange = cursor.getCellRange().copy();
            // Needs a column above 1, because after removing the cell to the left the cursor sits
            // one column further left; from column 1 it ends at column 0 and anchors to the cell
            // on its right.
            boolean leanLeft = cursorCellRange.getStart().column > 1;
            unwrap(cellMatrix, cursorCellRange);

            //Only need to do this for single spans
            if ((!cursor.getCellRange().spansCells()))
            {
                // A selection is removed as it is; only a single position steps left onto the cell
                // being erased.
                moveLocationLeft(cursorCellRange.getStart());
            }

            if (cursor.getCellRange().spansCells())
            {
                removeSpannedCells(cellMatrix, cursorCellRange);
            } else
            {
                deleteCell(cursorCellRange.getStart());
            }

            CellPosition unwrappedCursorCellPosition = cursorCellRange.getStart().copy();
            int locationDisplacement = getCursorIndex(unwrappedCursorCellPosition, cellMatrix);

            //Refactor out to getLocationRowsCell
            Row cursorLocationsRow = getRow(unwrappedCursorCellPosition.row);
            Cell cellMarker = null;
            if (cursorLocationsRow.size() > 0)
            {
                if (leanLeft || (unwrappedCursorCellPosition.column >= cursorLocationsRow.size()))
                {
                    cellMarker = getCell(cursorLocationsRow, unwrappedCursorCellPosition.column - 1);
                    leanLeft = true;
                } else
                {
                    if (cursorLocationsRow.size() > unwrappedCursorCellPosition.column)
                    {
                        cellMarker = getCell(cursorLocationsRow, unwrappedCursorCellPosition.column);
                    }
                }
            }

            resize();

            CellPosition newCursorPosition = getCellPosition(locationDisplacement, cellMatrix);
            if (cellMarker != null)
            {
                newCursorPosition = atCellPosition(cellMarker);
                if (leanLeft)
                {
                    //The cursor needs to stay after the marker cell
                    moveLocationRight(newCursorPosition);
                }
            }

            cursor.setLocation(newCursorPosition);

            renderPreview(null);
        }
    }

    /**
     * Turns a position into a running count: each earlier row adds its number of cells, an empty
     * row counting as 1, then the column plus one is added. E.g. rows of 3, 0 and 5 cells with
     * position (2, 2): 3 + 1 + 3 = 7.
     */
    private int getCursorIndex(CellPosition cellPosition, CellMatrix cellMatrix)
    {
        int displacement = 0;
        boolean rowFound = false;
        for (int rowIndex = 0; rowIndex < cellMatrix.size() && !rowFound; rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);

            if (rowIndex == cellPosition.row)
            {
                // The target row ends the walk; later rows are not counted.
                displacement += cellPosition.column + 1;
                rowFound = true;
            } else
            {
                // An empty row still counts as one slot, so an empty line keeps its place in the
                // count.
                displacement += (row.size() == 0 ? 1 : row.size());
            }
        }

        return displacement;
    }

    /**
     * Reverse walk used by delete and backSpace: each row's count (1 for an empty row) is
     * subtracted until the remaining index falls inside a row, or an empty row is reached with
     * exactly 1 left. E.g. rows of 3, 0 and 5 cells with index 4: 4 - 3 leaves 1 at the empty row,
     * giving (1, 0).
     */
    private CellPosition getCellPosition(int cursorIndex, CellMatrix cellMatrix)
    {
        CellPosition cellPosition = new CellPosition(0, 0);
        for (int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);

            // The remaining index is used directly as the column within this row.
            if (cursorIndex < row.size())
            {
                cellPosition.row = rowIndex;
                cellPosition.column = cursorIndex--;
                return cellPosition;
            } else
            {
                // An empty row matches only when exactly 1 is left.
                if ((row.size() == 0) && (cursorIndex == 1)) //Allow for an empty row to match
                {
                    cellPosition.row = rowIndex;
                    cellPosition.column = 0;
                    return cellPosition;
                } else
                {
                    cursorIndex -= (row.size() == 0 ? 1 : row.size());
                }

            }
        }

        // An index past every row gives (0, 0).
        return cellPosition;
    }


    /**
     * Expects positions that already refer to unwrapped rows, as delete and backSpace provide.
     */
    public void removeSpannedCells(CellMatrix cellMatrix, CellRange cellRange)
    {
        //Remove every cell within the range, then move all remaining cells of the spanned rows to the first row
        CellMatrix copiedMatrix = cellMatrix.copyArrayMatrix();
        // Scans a row-level copy so cells can be removed from the live rows during the scan;
        // removal is by cell object, not by index, because indexes shift as cells go.
        for (int rowIndex = 0; rowIndex < copiedMatrix.size(); rowIndex++)
        {
            Row copiedMatrixRow = copiedMatrix.get(rowIndex);
            for (int cellIndex = 0; cellIndex < copiedMatrixRow.size(); cellIndex++)
            {
                Cell cell = copiedMatrixRow.get(cellIndex);
                if (cellRange.withinRangeEndExclusive(new CellPosition(rowIndex, cellIndex)))
                {
                    // Uses the same end-exclusive rule as selection painting, so exactly the
                    // highlighted cells are removed.
                    cellMatrix.get(rowIndex).remove(cell);
                }
            }
        }

        //Now, need to move all rows spanned to the top "row(s)", if any
        Row startOfSpanRow = cellMatrix.get(cellRange.getStart().row);
        // Walks from the range's end row back to just below its start. Rows fully inside the range
        // are empty by now, so only the end row's remaining cells are appended to the start row,
        // joining the text after the selection onto the line where it began; each of these rows is
        // then removed.
        for (int spannedRowIndex = cellRange.getEnd().row; spannedRowIndex > cellRange.getStart().row; spannedRowIndex--)
        {
            Row spannedRow = cellMatrix.get(spannedRowIndex);
            if (spannedRow.size() > 0)
            {
                startOfSpanRow.addAll(spannedRow);
            }

            // Removing from the bottom up keeps the indexes of rows still to visit valid.
            cellMatrix.remove(spannedRowIndex);
        }
    }

    /**
     * Removes the cell at the column of the position in the given matrix.
     */
    private void deleteCell(CellPosition cellPosition, CellMatrix cellMatrix)
    {
        Row row = getRow(cellPosition.row, cellMatrix);

        if (row != null)
        {
            // A column inside the row removes that one cell.
            if (cellPosition.column < row.size())
            {
                row.remove(cellPosition.column);
            }
            //Detect this to be a end-of-row location
            else
            {
                // A column at or past the row end deletes the line break instead: the next row's
                // cells are appended and that row is removed. On the last row, or for a missing
                // row, nothing happens.
                int rowBelowIndex = cellPosition.row + 1;
                Row rowBelow = getRow(rowBelowIndex, cellMatrix);
                if (rowBelow != null)
                {
                    if (!rowBelow.isEmpty())
                    {
                        row.addAll(rowBelow);
                    }
                    cellMatrix.remove(rowBelowIndex);
                }
            }
        }
    }

    private void deleteCell(CellPosition cellPosition)
    {
        deleteCell(cellPosition, cellMatrix);
    }

    /**
     * Rejects groups, containers (so flows do not nest containers) and controls that already
     * belong to a group.
     */
    private boolean isValidAddition(Control control)
    {
        if (control instanceof Group)
        {
            return false;
        }

        if (control instanceof ControlContainer)
        {
            return false;
        }

        // A control inside a group must stay with its group, so it is refused on its own.
        if (control.getGroup() != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Top-left of a position relative to the authoring area: the heights of the rows above plus
     * the vertical alignment offset, and the widths of the cells before it plus the row's
     * alignment offsets.
     */
    private Point atRelativeLocation(CellPosition cellPosition)
    {
        Dimension contentDimensions = getContentDimensions();

        // Both helpers recompute the alignment offsets from the same content size, so the point
        // matches where renderCells draws.
        int height = getHeightToRow(cellPosition.row, contentDimensions);
        Row row = getRow(cellPosition.row);
        int width = getWidthToCell(row, cellPosition.column, contentDimensions);

        return new Point(width, height);
    }

    /**
     * Same point in absolute coordinates, as stored in the cursor's drawn location.
     */
    private Point atLocation(CellPosition cellPosition)
    {
        return absoluteLocation(atRelativeLocation(cellPosition));
    }

    /**
     * Finds a control's cell by identity. After a match both loops still increment their index
     * once more before their conditions stop them, which the decrements below undo. Returns null
     * when the control is not in the matrix.
     */
    private CellPosition atCellPosition(Control control, CellMatrix cellMatrix)
    {
        boolean cellFound = false;
        int cellIndex = 0;
        int rowIndex;
        for (rowIndex = 0; rowIndex < cellMatrix.size() && !cellFound; rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);
            for (cellIndex = 0; cellIndex < row.size() && !cellFound; cellIndex++)
            {
                Cell cell = row.get(cellIndex);
                if ((cell instanceof ControlCell) && (((ControlCell)cell).getControl() == control))
                {
                    cellFound = true;
                }
            }
        }

        // Without the decrements the result would be one row and one column past the match.
        if (cellFound)
        {
            rowIndex--;
            return new CellPosition(rowIndex, --cellIndex);
        } else
        {
            return null;
        }
    }

    private CellPosition atCellPosition(Control control)
    {
        return atCellPosition(control, cellMatrix);
    }

    //Finds the position of the given cell
    private CellPosition atCellPosition(Cell findCell)
    {
        // Same identity search for a cell in the live matrix; a null cell, or one not present,
        // gives null.
        if (findCell != null)
        {

            boolean cellFound = false;
            int rowIndex = 0;
            int cellIndex = 0;
            for (rowIndex = 0; rowIndex < cellMatrix.size() && !cellFound; rowIndex++)
            {
                Row row = cellMatrix.get(rowIndex);
                for (cellIndex = 0; cellIndex < row.size() && !cellFound; cellIndex++)
                {
                    Cell cell = row.get(cellIndex);
                    if (cell == findCell)
                    {
                        cellFound = true;
                    }
                }
            }

            if (cellFound)
            {
                rowIndex--;
                return new CellPosition(rowIndex, --cellIndex);
            }
        }

        return null;
    }

    private CellPosition atCellPosition(Row findRow)
    {
        boolean rowFound = false;
        int rowIndex;
        for (rowIndex = 0; rowIndex < cellMatrix.size() && !rowFound; rowIndex++)
        {
            Row row = cellMatrix.get(rowIndex);
            if (row == findRow)
            {
                rowFound = true;
            }
        }

        if (rowFound)
        {
            return new CellPosition(--rowIndex, 0);
        }

        return null;
    }

    /**
     * Maps a point relative to the authoring area to a row and an insertion column; used for
     * clicks, drags and drops.
     */
    public CellPosition atCellPosition(Point relativeLocation)
    {
        int row = atRow(relativeLocation);
        int cell = atCell(row, relativeLocation);

        return new CellPosition(row, cell);
    }

    private int atRow(Point relativeLocation)
    {
        // The outcode compares the point with the authoring area in its own coordinates, origin
        // (0, 0).
        int outcode = new Rectangle(0, 0, authoringAreaBounds.width, authoringAreaBounds.height).outcode(relativeLocation);

        //Pointing above this Flow Control, assume the first row
        if (cellMatrix.isEmpty() || ((outcode & Rectangle.OUT_TOP) == Rectangle.OUT_TOP))
        {
            return 0;
        }


        // An empty matrix has already returned, so at least one row exists from here on.
        Dimension contentDimensions = getContentDimensions();
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);


        // Accumulates row heights from the aligned content top and returns the first row whose
        // bottom is at or below y, so a point in the gap above the content also gives row 0.
        int cumulativeHeight = contentAlignmentOffsets.height;
        for (int rowIndex = 0; rowIndex < cellMatrix.size(); rowIndex++)
        {
            cumulativeHeight += getRowHeight(rowIndex);

            if (relativeLocation.y <= cumulativeHeight)
            {
                return rowIndex;
            }
        }

        // Points below every row clamp to the last row.
        return cellMatrix.size() - 1;
    }

    //todo ... used only by atCellPosition -> may be smart to merge these together?
    private int atCell(int rowIndex, Point relativeLocation)
    {
        // Returns an insertion column: inside a cell, the left half gives that cell's index and
        // the right half the next index. Points left of the row's start give 0 and points past its
        // end give the row's cell count.
        int outcode = new Rectangle(0, 0, authoringAreaBounds.width, authoringAreaBounds.height).outcode(relativeLocation);


        //Pointing left of this Flow Control or Flow Control empty, assume the start of the row
        if (cellMatrix.isEmpty() || ((outcode & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT))
        {
            return 0;
        }


        Row row = cellMatrix.get(rowIndex);

        Dimension contentDimensions = getContentDimensions();
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);

        int rowOffset = getRowAlignmentOffset(row, contentDimensions);


        int column = 0;
        // Rows start at their own alignment shift plus the content block shift.
        int cumulativeWidth = rowOffset + contentAlignmentOffsets.width;

        // A point in the gap before the row start falls through with column 0.
        if (relativeLocation.x >= cumulativeWidth)
        {
            for (Cell cell : row)
            {
                int endingWidthOfPriorCell = cumulativeWidth;
                cumulativeWidth += cell.getSize().width;

                if (relativeLocation.x >= endingWidthOfPriorCell && relativeLocation.x < cumulativeWidth)
                {
                    // E.g. a 10-wide cell spanning x 40 to 50 has a halfway value of 5: x 45
                    // leaves 5 and gives this column, x 46 leaves 4 and gives the next.
                    int halfWayPoint = Math.round(cell.getSize().width / 2.0F);
                    if (cumulativeWidth - relativeLocation.x >= halfWayPoint)
                    {
                        return column;
                    } else
                    {
                        return column + 1; //Move one right
                    }
                }

                column++;
            }
        }

        return column;
    }


    private Cell getCell(int rowIndex, int cellIndex, CellMatrix matrix)
    {
        Row row = getRow(rowIndex, matrix);

        return getCell(row, cellIndex);
    }

    private Cell getCell(int rowIndex, int cellIndex)
    {
        return getCell(rowIndex, cellIndex, cellMatrix);
    }

    private Cell getCell(CellPosition cellPosition, CellMatrix matrix)
    {
        return getCell(cellPosition.row, cellPosition.column, matrix);
    }

    private Cell getCell(CellPosition cellPosition)
    {
        return getCell(cellPosition, cellMatrix);
    }

    /**
     * Every getCell overload ends here: a null row or a column at or past the row end gives null,
     * which callers read as no cell at that position.
     */
    private Cell getCell(Row row, int cellIndex)
    {
        if ((row != null) && cellIndex < row.size())
        {
            return row.get(cellIndex);
        } else
        {
            return null;
        }
    }

    private Row getRow(int rowIndex, CellMatrix cellMatrix)
    {
        return cellMatrix.getRow(rowIndex);
    }

    private Row getRow(int rowIndex)
    {
        return getRow(rowIndex, cellMatrix);
    }

    private int getRowCount()
    {
        return cellMatrix.size();
    }

    /**
     * Height of a row by index; rows past the end use the cursor's default height, so the cursor
     * can still be measured at a position with no row.
     */
    private int getRowHeight(int rowIndex)
    {
        if (rowIndex < cellMatrix.size())
        {
            Row row = cellMatrix.get(rowIndex);
            return getRowHeight(row);
        } else
        {
            return cursor.defaultSize.height; //Assume rows past the end are of the current style
        }
    }

    /**
     * The tallest cell decides, but never less than the cursor's default line height, so empty
     * rows and rows of small cells keep one line of the current style.
     */
    private int getRowHeight(Row row)
    {
        int rowHeight = cursor.defaultSize.height;

        for (Cell cell : row)
        {
            if (cell.getSize().height > rowHeight)
            {
                rowHeight = cell.getSize().height;
            }
        }

        return rowHeight;
    }

    private int getRowWidth(int rowIndex)
    {
        if (rowIndex < cellMatrix.size())
        {
            Row row = cellMatrix.get(rowIndex);
            return getRowWidth(row);
        } else
        {
            throw new RuntimeException("Given row not located in 'this' FlowControl!");
        }
    }

    /**
     * Sum of cell widths; used for row alignment and, in word wrapping, to measure the pending
     * word segment.
     */
    private int getRowWidth(Row row)
    {
        int rowWidth = (row.isEmpty() ? 2 : 0); //Make the row, even if empty, at least 2 wide for the cursor
        for (Cell cell : row)
        {
            rowWidth += cell.getSize().width;
        }
        return rowWidth;
    }

    /**
     * Starts from the vertical alignment offset and adds the heights of the rows before the
     * target; an index past the end sums all rows.
     */
    private int getHeightToRow(int toRowIndex, Dimension contentDimensions)
    {
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);
        int heightToRow = contentAlignmentOffsets.height;
        for (int rowIndex = 0; rowIndex < cellMatrix.size() && rowIndex < toRowIndex; rowIndex++)
        {
            heightToRow += getRowHeight(cellMatrix.get(rowIndex));
        }

        return heightToRow;
    }

    /**
     * With a null row only the content alignment offset is returned; otherwise the row's shift
     * plus the widths of the cells before the target column.
     */
    private int getWidthToCell(Row row, int toCellIndex, Dimension contentDimensions)
    {
        Dimension contentAlignmentOffsets = getContentAlignmentOffsets(contentDimensions);
        int widthToCell = contentAlignmentOffsets.width;
        if (row != null)
        {
            int rowOffset = getRowAlignmentOffset(row, contentDimensions);
            widthToCell = rowOffset + contentAlignmentOffsets.width;

            for (int cellIndex = 0; cellIndex < row.size() && cellIndex < toCellIndex; cellIndex++)
            {
                widthToCell += row.get(cellIndex).getSize().width;
            }
        }

        return widthToCell;
    }

    //**********LOCATIONS
    private Point relativeLocation(Point location)
    {
        // Converts absolute points into authoring-area coordinates, inside the border;
        // absoluteLocation is its inverse.
        return new Point(location.x - authoringAreaBounds.x, location.y - authoringAreaBounds.y);
    }

    /**
     * Adds the authoring area's origin back, e.g. (5, 8) with the area at (12, 12) gives (17, 20).
     */
    public Point absoluteLocation(Point location)
    {
        return new Point(location.x + authoringAreaBounds.x, location.y + authoringAreaBounds.y);
    }


    //***********ASSOCIATIONS
    public boolean hasContent()
    {
        return hasContent(cellMatrix);
    }

    /**
     * Looks only at the first row, so a matrix whose first row is empty reports no content.
     */
    public boolean hasContent(CellMatrix cellMatrix)
    {
        if (cellMatrix.isEmpty() || cellMatrix.getRow(0).isEmpty())
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Stops at the first ControlCell found.
     */
    public boolean containsControls()
    {
        for (Row cellList : cellMatrix)
        {
            for (Cell cell : cellList)
            {
                if (cell instanceof ControlCell)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a new list on each call, in row then column order.
     */
    @Override
    public List<Control> containedControls()
    {
        ArrayList<Control> controls = new ArrayList<Control>();

        for (Row cellList : cellMatrix)
        {
            for (Cell cell : cellList)
            {
                if (cell instanceof ControlCell)
                {
                    controls.add(((ControlCell)cell).getControl());
                }
            }
        }

        return controls;
    }

    /**
     * Matches by identity, so only the exact control instance counts.
     */
    @Override
    public boolean contains(Control control)
    {
        for (Row cellList : cellMatrix)
        {
            for (Cell cell : cellList)
            {
                if (cell instanceof ControlCell && ((ControlCell)cell).getControl() == control)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Relays out and repaints when a contained control changes, since its new size can alter row
     * heights and wrapping.
     */
    @Override
    public void controlModified(Control control, Object changedBy, EntityModificationHint hint)
    {

        // A change to this control itself is ignored.
        if (control != this)
        {
            if (contains(control))
            {
                resize();
                renderPreview(null);
            }
        }
    }

    @Override
    public boolean isInContainer(Point point)
    {
        // Uses the full boundary, border included, the same region canAddControl checks.
        return boundary.contains(point);
    }

    //Not really applicable to this class
    @Override
    public Point getInnerLocation()
    {
        return null;
    }

    //Not really applicable to this class
    @Override
    public Point getNextValidControlLocation(Control control)
    {
        return null;
    }

    /**
     * Takes a control out of the flow and leaves it where it was drawn.
     */
    @Override
    public void removeControl(Control control)
    {
        CellPosition atCellPosition = atCellPosition(control);
        if (atCellPosition != null)
        {
            // The drawn location is read before the cell is removed; afterwards the position no
            // longer holds the control.
            Point absoluteLocation = atLocation(atCellPosition);

            // Moving the control to its drawn spot keeps it in place on screen after it leaves the
            // flow.
            control.setLocation(absoluteLocation.x, absoluteLocation.y);

            // The Row object is fetched before deleteCell so it can still be checked once its cell
            // is gone.
            Row row = getRow(atCellPosition.row);
            deleteCell(atCellPosition);

            //A wrapping row left empty by the deletion is removed
            if ((row.isWrapped()) && (row.isEmpty()))
            {
                cellMatrix.remove(atCellPosition.row);
            }

            // Clearing the container finishes the detach; the matrix no longer holds it either.
            control.setContainer(null);

            resize();

            renderPreview(null);
        }

    }

    //Not really applicable to this class
    @Override
    public boolean swapControls(Control currentControl, Control swapForControl)
    {
        return false;
    }


    //**********TRAITS
    private static final Traits allowableTraits = new Traits(5);

    /**
     * Fixed name for this control type.
     */
    @Override
    public String getName()
    {
        return "flow-layout";
    }

    /**
     * Palette icon for this control type.
     */
    @Override
    public ImageIcon getIconForPalette()
    {
        return VbImage.FLOW_LAYOUT.getIcon();
    }

    /**
     * Always true for this control type.
     */
    public boolean needsHeightAndWidthSerializedOut()
    {
        return true;
    }

    @Override
    public String getTitleResourceKey()
    {
        return "hardcoded.components.flow-layout";
    }

    @Override
    public Traits getTraits()
    {
        return allowableTraits;
    }


    //***********MIN DIMENSIONS
    private Dimension minDimension = new Dimension();

    /**
     * Stores the given object as the floor for minimumRequiredSize, then resizes and recomputes
     * the cursor's drawn point for the new layout before repainting.
     */
    @Override
    public void setMinimumSize(Dimension minSize)
    {
        minDimension = minSize;
        resize();
        cursor.recalculateCursorLocation();
        renderPreview(null);
    }

    /**
     * No resize happens here; the change only takes effect at the next layout.
     */
    public void unsetMinimumSize()
    {
        minDimension = null;
    }

    /**
     * Returns a copy, or null once unsetMinimumSize has run, meaning only the content sets the
     * minimum.
     */
    @Override
    public Dimension getMinimumSize()
    {
        return minDimension == null ? null : new Dimension(minDimension);
    }



    //***********SIZING
    private Rectangle authoringAreaBounds = new Rectangle();

    /**
     * resize may adjust the requested bounds through getSetToBoundary, so the result can differ
     * from newBounds.
     */
    @Override
    public void setBounds(Rectangle newBounds)
    {
        resize(newBounds);
        renderPreview(null);
    }

    @Override
    public void setCustomBounds(Rectangle newSize)
    {
        setBounds(newSize);
    }

    /**
     * E.g. boundary (10, 10, 200, 170) with border thickness 2 gives an authoring area of (12, 12,
     * 196, 166).
     */
    public void resizeAuthoringAreaBounds()
    {
        authoringAreaBounds.setLocation(boundary.x + attributes.getBorderThickness(), boundary.y + attributes.getBorderThickness());
        authoringAreaBounds.setSize(unborderedDimension(boundary.getSize()));
    }

    /**
     * Removes the border from both sides of each dimension; borderedDimension below adds it back.
     */
    public Dimension unborderedDimension(Dimension dimension)
    {
        return new Dimension(dimension.width - (2 * attributes.getBorderThickness()), dimension.height - (2 * attributes.getBorderThickness()));
    }

    /**
     * Adds the border on both sides, e.g. 100 by 50 with thickness 3 gives 106 by 56.
     */
    public Dimension borderedDimension(Dimension dimension)
    {
        return new Dimension(dimension.width + (2 * attributes.getBorderThickness()), dimension.height + (2 * attributes.getBorderThickness()));
    }

    /**
     * Only a top-level control can be resized directly; inside a container its size follows from
     * setAttributes and layout.
     */
    @Override
    public boolean isSizable()
    {
        return (getContainer() == null);
    }

    @Override
    public Sizable.Type getSizableType()
    {
        return Sizable.Type.All;
    }

    /**
     * Keeps the location, lets getSetToBoundary raise the size to what the content needs, then
     * realigns the authoring area and rewraps to the new width.
     */
    @Override
    public void setSize(Dimension dimension)
    {
        //getSetToBoundary -> sets height/width based on the sizing methodology
        Rectangle setToBoundary = getSetToBoundary(new Rectangle(boundary.getLocation(), dimension));
        // Only the size is taken from the result; the location stays as it was.
        boundary.setSize(setToBoundary.getSize());
        resizeAuthoringAreaBounds();
        // The authoring area has already been updated, so wrapping uses the new width.
        resetCellWrapping(cellMatrix);
        renderPreview(null);
    }


    /**
     * Convenience overload routed through the int version, so the authoring area moves too.
     */
    public void setLocation(Point location)
    {
        setLocation(location.x, location.y);
    }

    //Overridden so that the authoring area follows the boundary
    @Override
    public void setLocation(int x, int y)
    {
        // Only the position changes, so no rewrap is needed.
        super.setLocation(x, y);

        authoringAreaBounds.setLocation(boundary.x + attributes.getBorderThickness(), boundary.y + attributes.getBorderThickness());
    }

    /**
     * Re-lays out at the current boundary, used after every content change.
     */
    private void resize()
    {
        resize(boundary);
    }

    /**
     * Shared layout step: computes the allowed bounds, applies them, realigns the authoring area,
     * then rewraps the live matrix to the new width.
     */
    private void resize(Rectangle newBounds)
    {
        Rectangle setToBoundary = getSetToBoundary(newBounds);

        // The boundary must be set before the authoring area, which is derived from it.
        boundary.setBounds(setToBoundary);
        resizeAuthoringAreaBounds();

        //Recalculate all probable locations of the cursor
        resetCellWrapping(cellMatrix);
    }

    /**
     * Width of the widest row and the sum of row heights, each row at least the cursor's default
     * height, measured on the matrix as currently wrapped. E.g. rows 50 and 80 wide and 12 and 20
     * high, default height 16: 80 by 36.
     */
    private Dimension getContentDimensions(CellMatrix cellMatrix)
    {
        int contentWidth = 0;
        int contentHeight = 0;
        for (Row row : cellMatrix)
        {
            int largestHeight = cursor.defaultSize.height;
            int cumualativeWidth = 0;
            for (Cell cell : row)
            {
                if (cell.getSize().height > largestHeight)
                {
                    largestHeight = cell.getSize().height;
                }

                cumualativeWidth += cell.getSize().width;
            }

            if (cumualativeWidth > contentWidth)
            {
                contentWidth = cumualativeWidth;
            }

            contentHeight += largestHeight;
        }

        return new Dimension(contentWidth, contentHeight);
    }

    private Dimension getContentDimensions()
    {
        return getContentDimensions(cellMatrix);
    }

    /**
     * Manual keeps the proposed bounds, grown only as far as the content needs; Smallest always
     * snaps to the minimum required size.
     */
    public enum SizingMethodology
    {
        Manual,
        Smallest
    }

    /**
     * Key press as seen by keyEvent, which reads only getKeyChar.
     */
    public interface KeyEventInteraction
    {
        public abstract int getKeyCode();

        public abstract char getKeyChar();

        public abstract boolean isSpace();

        public abstract boolean isNonbreakingSpace();


    }

    /**
     * Read by getSetToBoundary on every resize; changing it takes effect at the next layout.
     */
    public SizingMethodology sizingMethodology = SizingMethodology.Manual;

    public void setSizingMethodology(SizingMethodology inSizingMethodology)
    {
        sizingMethodology = inSizingMethodology;
    }

    public SizingMethodology getSizingMethodology()
    {
        return sizingMethodology;
    }

    /**
     * Decides the bounds actually applied. Width is raised to the minimum, and height to what the
     * content needs after wrapping a copy of the cells to the chosen width less the border. When a
     * drag on the left or top edge would shrink past these limits, the location is adjusted from
     * the current boundary so the opposite edge stays put.
     */
    private Rectangle getSetToBoundary(Rectangle proposedBounds)
    {
        Dimension minimumSize = minimumRequiredSize(cellMatrix);
        Dimension setToSize = new Dimension(proposedBounds.getSize());
        Point setToLocation = new Point(proposedBounds.getLocation());

        // Smallest ignores the proposed size entirely and keeps only the proposed location.
        if (sizingMethodology == SizingMethodology.Smallest)
        {
            return new Rectangle(setToLocation, minimumSize);
        }


        if (proposedBounds.width < minimumSize.width)
        {
            setToSize.width = minimumSize.width;

            // E.g. boundary at x 100 and 200 wide, minimum 150, proposed x 180 and 120 wide: width
            // becomes 150 and x becomes 100 + 50 = 150, keeping the right edge at 300.
            if (boundary.getLocation().x != proposedBounds.getLocation().x)
            {
                int deltaX = boundary.getSize().width - minimumSize.width;
                setToLocation.x = boundary.getLocation().x + deltaX;
            }
        }

        //Can't use getContentDimensions() here, as cells need to be wrapped before we can determine their new heights
        CellMatrix copiedCellMatrix = cellMatrix.copyCellMatrix();
        // Wraps a copy so the live matrix keeps its rows; only the resulting height is used.
        Dimension sizedToFit = wrapCells(copiedCellMatrix, setToSize.width - (2 * attributes.getBorderThickness()));
        // The wrapped height covers the content only, so the top and bottom border are added back.
        sizedToFit.height += (2 * attributes.getBorderThickness());

        // Only a too-small proposed height is raised; a taller one is kept as proposed.
        if (proposedBounds.height < sizedToFit.height)
        {
            setToSize.height = sizedToFit.height;
            //Ensure that if you over shoot with the mouse, then start to re-adjust down, the boundary stays at the same offset as the proposedBounds.location.y
            if (boundary.getLocation().y != proposedBounds.getLocation().y)
            {
                // With NoWrap the top moves down by the amount the boundary shrinks, so the bottom
                // edge stays where it was, and stays put when the height grows.
                if (attributes.getWrapping() == FlowControlAttributes.Wrapping.NoWrap)
                {
                    int deltaY = boundary.getSize().height - sizedToFit.height;
                    if (deltaY > 0)
                    {
                        setToLocation.y = boundary.getLocation().y + deltaY;
                    } else
                    {
                        setToLocation.y = boundary.getLocation().y;
                    }
                } else //TODO:  This should be the only path, not NoWrap special cases ...
                {
                    // With other wrappings the top follows the proposed y only when it moved up;
                    // otherwise it stays at the current y.
                    if (boundary.getLocation().y > proposedBounds.getLocation().y)
                    {
                        int deltaY = boundary.getLocation().y - proposedBounds.getLocation().y;
                        setToLocation.y = boundary.getLocation().y - deltaY;
                    } else
                    {
                        setToLocation.y = boundary.getLocation().y;
                    }
                }
            }
        }


        return new Rectangle(setToLocation, setToSize);
    }

    /**
     * Minimum bounds, border included, for the current wrapping mode, raised in each dimension to
     * the stored minimum size when one is set. E.g. content needing 80 by 40 with a stored minimum
     * of 100 by 30 gives 100 by 40.
     */
    private Dimension minimumRequiredSize(CellMatrix cellMatrix)
    {
        Dimension minimumRequiredSize;

        // CharacterWrap and WordAndCharacterWrap share the single-cell minimum width; WordWrap
        // needs room for the longest word.
        if (attributes.getWrapping() == FlowControlAttributes.Wrapping.CharacterWrap)
        {
            minimumRequiredSize = minimumTextWrapRequiredSize(cellMatrix);
        } else if (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordAndCharacterWrap)
        {
            minimumRequiredSize = minimumTextWrapRequiredSize(cellMatrix);
        } else if (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordWrap)
        {
            minimumRequiredSize = minimumWordWrapRequiredSize(cellMatrix);
        } else
        {
            minimumRequiredSize = minimumNoWrapRequiredSize(cellMatrix);
        }

        // A copy of the stored minimum, or null after unsetMinimumSize.
        Dimension internalMinDimension = getMinimumSize();

        if (internalMinDimension != null)
        {
            //Reset each value based on which value is *larger* for width/height
            int minimumWidth = internalMinDimension.width > minimumRequiredSize.width ? internalMinDimension.width : minimumRequiredSize.width;
            int minimumHeight = internalMinDimension.height > minimumRequiredSize.height ? internalMinDimension.height : minimumRequiredSize.height;

            minimumRequiredSize = new Dimension(minimumWidth, minimumHeight);
        }

        return minimumRequiredSize;
    }

    //Just sum up every cells width and height
    private Dimension minimumNoWrapRequiredSize(CellMatrix cellMatrix)
    {
        // Unwraps the matrix it is given, which from getSetToBoundary is the live one; resize
        // rewraps it right after.
        unwrapCells(cellMatrix);
        Dimension contentDimensions = getContentDimensions(cellMatrix);
        //Add two border thickness' as the above content dimensions only contains stuff that can be uniquely positioned within the boundary
        return this.borderedDimension(contentDimensions);
    }

    /**
     * Width is the widest single cell plus the buffer, so a line may hold as little as one cell;
     * the height comes from wrapping a copy to that width.
     */
    private Dimension minimumTextWrapRequiredSize(CellMatrix cellMatrix)
    {
        //Need to make a local copy here, as subsequent calls (at times) use the same text wrap function
        CellMatrix copiedCellMatrix = cellMatrix.copyCellMatrix();

        // Measured on the original; only the wrap below works on the copy.
        int width = minimumTextWrappedWidth(cellMatrix);
        Dimension sizedToFit = wrapCells(copiedCellMatrix, width);

        return this.borderedDimension(sizedToFit);
    }

    /**
     * E.g. cells 7, 9 and 12 wide give 12 + 1 = 13.
     */
    private int minimumTextWrappedWidth(CellMatrix cellMatrix)
    {
        int largestWidth = 0;
        for (Row row : cellMatrix)
        {
            for (Cell cell : row)
            {
                if (cell.getSize().width > largestWidth)
                {
                    largestWidth = cell.getSize().width;
                }
            }
        }

        return largestWidth += CONTENT_WIDTH_BUFFER;
    }

    /**
     * Width is the longest word plus the buffer, so no word has to break; the height comes from
     * wrapping a copy to that width.
     */
    private Dimension minimumWordWrapRequiredSize(CellMatrix cellMatrix)
    {
        //Need to make a local copy here, as subsequent calls (at times) use the same word wrap function
        CellMatrix copiedCellMatrix = cellMatrix.copyCellMatrix();

        int width = minimumWordWrappedWidth(cellMatrix);
        Dimension sizedToFit = wrapCells(copiedCellMatrix, width);

        return this.borderedDimension(sizedToFit);
    }

    /**
     * Longest run of consecutive cells whose class is exactly CharacterCell, or the widest other
     * cell, plus the buffer. E.g. "ab" (6 each), a 20-wide control, then "cde" (6 each): runs of
     * 12 and 18, the control 20, giving 21.
     */
    private int minimumWordWrappedWidth(CellMatrix cellMatrix)
    {
        int largestWidth = 0;
        for (Row row : cellMatrix)
        {
            //Widths of each word
            int cumulativeWordWidth = 0;
            for (Cell cell : row)
            {
                // An exact class test, so subclasses of CharacterCell and control cells both end a
                // run.
                if (cell.getClass() == CharacterCell.class)
                {
                    cumulativeWordWidth += cell.getSize().width;

                    if (cumulativeWordWidth > largestWidth)
                    {
                        largestWidth = cumulativeWordWidth;
                    }
                } else
                {
                    // A non-character cell ends the current word and is measured on its own.
                    cumulativeWordWidth = 0;

                    if (cell.getSize().width > largestWidth)
                    {
                        largestWidth = cell.getSize().width;
                    }
                }
            }
        }

        return largestWidth += CONTENT_WIDTH_BUFFER;
    }

    /**
     * Wrapping always starts from logical rows, so earlier wraps at another width leave no trace.
     */
    private void resetCellWrapping(CellMatrix cellMatrix)
    {
        unwrapCells(cellMatrix);
        wrapCells(cellMatrix);
    }

    /**
     * Walks bottom-up, joining each non-empty wrapped row onto the row above, so a chain of
     * wrapped rows folds into its first row; going upward keeps the indexes of unvisited rows
     * valid after each removal. Row 0 is never joined, and empty wrapped rows are left in place.
     */
    private void unwrapCells(CellMatrix cellMatrix)
    {
        // The loop stops before index 0, since the first row has no row above to join.
        for (int rowIndex = cellMatrix.size() - 1; rowIndex > 0; rowIndex--)
        {
            Row lastRow = cellMatrix.get(rowIndex);
            if (!lastRow.isEmpty() && (lastRow.isWrapped()))
            {
                Row precedingRow = cellMatrix.get(rowIndex - 1);
                unwrapRow(cellMatrix, precedingRow, lastRow, rowIndex);
            }
        }
    }

    private void unwrapCells()
    {
        unwrapCells(cellMatrix);
    }

    /**
     * Unwraps like unwrapCells while translating a position on a wrapped row into its logical row:
     * the column grows by the cells of the row it joins. Since rows above may join later, the
     * position follows the Row object it landed in and its index is read at the end. E.g. a line
     * shown as rows of 10 and 4 cells turns position (1, 2) into (0, 12).
     */
    private void unwrap(CellMatrix cellMatrix, CellPosition cellPosition)
    {
        Row flowLocatoinsRow = null;

        for (int rowIndex = cellMatrix.size() - 1; rowIndex > -1; rowIndex--)
        {
            Row currentRow = cellMatrix.get(rowIndex);
            if (rowIndex != 0 && !currentRow.isEmpty() && (currentRow.isWrapped()))
            {
                Row precedingRow = cellMatrix.get(rowIndex - 1);
                // The index is updated here as well because later iterations compare against
                // cellPosition.row.
                if (cellPosition.row == rowIndex)
                {
                    flowLocatoinsRow = precedingRow;
                    cellPosition.row = cellMatrix.getRowsIndex(precedingRow);
                    cellPosition.column += precedingRow.size();
                }
                unwrapRow(cellMatrix, precedingRow, currentRow, rowIndex);
            } else
            {
                if (cellPosition.row == rowIndex)
                {
                    flowLocatoinsRow = currentRow;
                }
            }
        }

        if (cellPosition == null)
        {
            throw new RuntimeException("The flowLocationsRow should never be null and is, therefore, calling code must be in error!");
        }

        // The final index is read from the Row object, since joins above may have shifted it.
        cellPosition.row = cellMatrix.getRowsIndex(flowLocatoinsRow);
    }

    /**
     * Joins a continuation row onto the row above and removes it from the matrix.
     */
    private void unwrapRow(CellMatrix cellMatrix, Row toRow, Row unwrapRow, int unwrapRowIndex)
    {
        Cell isCollapsedCell = unwrapRow.firstCell();
        //Uncollapse if needed before unwrapping!
        if ((isCollapsedCell != null) && (isCollapsedCell.isCollapsed()))
        {
            ((CollapsableCell)isCollapsedCell).uncallapse();
        }

        // A first cell collapsed during word wrapping is uncollapsed before the move, so it takes
        // part normally in the joined row.
        toRow.addAll(unwrapRow);
        cellMatrix.remove(unwrapRowIndex);
    }

    /**
     * Same unwrapping as the single-position version, applied to both ends of a range.
     */
    private void unwrap(CellMatrix cellMatrix, CellRange cellRange)
    {
        Row flowLocatoinStartSpanRow = null;
        Row flowLocatoinEndSpanRow = null;

        for (int rowIndex = cellMatrix.size() - 1; rowIndex > -1; rowIndex--)
        {
            Row currentRow = cellMatrix.get(rowIndex);
            if (rowIndex != 0 && !currentRow.isEmpty() && (currentRow.isWrapped()))
            {
                Row precedingRow = cellMatrix.get(rowIndex - 1);
                if (cellRange.getStart().row == rowIndex)
                {
                    flowLocatoinStartSpanRow = precedingRow;
                    cellRange.getStart().row = cellMatrix.getRowsIndex(precedingRow);
                    cellRange.getStart().column += precedingRow.size();
                }
                if (cellRange.getEnd().row == rowIndex)
                {
                    flowLocatoinEndSpanRow = precedingRow;
                    cellRange.getEnd().row = cellMatrix.getRowsIndex(precedingRow);
                    cellRange.getEnd().column += precedingRow.size();
                }

                unwrapRow(cellMatrix, precedingRow, currentRow, rowIndex);


            } else
            {
                if (cellRange.getStart().row == rowIndex)
                {
                    flowLocatoinStartSpanRow = currentRow;
                }
                if (cellRange.getEnd().row == rowIndex)
                {
                    flowLocatoinEndSpanRow = currentRow;
                }
            }
        }

        // Both ends are read from their tracked Row objects, as in the single-position version.
        cellRange.getStart().row = cellMatrix.getRowsIndex(flowLocatoinStartSpanRow);
        cellRange.getEnd().row = cellMatrix.getRowsIndex(flowLocatoinEndSpanRow);
    }

    /**
     * Chooses the wrapping routine by attribute; WordWrap and WordAndCharacterWrap share one
     * routine.
     */
    private Dimension wrapCells(CellMatrix cellMatrix, int fitInWidth)
    {
        if (attributes.getWrapping() == FlowControlAttributes.Wrapping.CharacterWrap)
        {
            return wrapCellsOnText(cellMatrix, fitInWidth);
        } else
        {
            if (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordAndCharacterWrap)
            {
                return wrapCellsOnWordsAndCharacters(cellMatrix, fitInWidth);
            } else if (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordWrap)
            {
                return wrapCellsOnWordsAndCharacters(cellMatrix, fitInWidth);
            } else //NoWrap
            {
                // NoWrap leaves the given matrix as it is and reports the live content size.
                return new Dimension(getContentDimensions());
            }
        }
    }

    //Returns the size of the new cell matrix, based on the wrapping attribute
    private Dimension wrapCells(CellMatrix cellMatrix)
    {
        // Wraps to the current authoring width; used by resetCellWrapping.
        return wrapCells(cellMatrix, authoringAreaBounds.width);
    }

    /**
     * Character wrap: the matrix is emptied and refilled, each logical row split into pieces no
     * wider than fitInWidth, breaking before the cell that overflows. A single cell wider than the
     * limit stays alone on its piece. E.g. width 20 and five 6-wide cells: 6, 12 and 18 fit, the
     * fourth reaches 24, giving pieces of 3 and 2 cells.
     */
    private Dimension wrapCellsOnText(CellMatrix cellMatrix, int fitInWidth)
    {
        boolean isWrapped = false;
        for (Row row : cellMatrix)
        {
            isWrapped = isWrapped || row.isWrapped();
        }

        // Existing wraps are undone first so every row starts from its logical form.
        if (isWrapped)
        {
            unwrapCells(cellMatrix);
        }

        // Cells are read from a row-level copy so the original matrix can be cleared and rebuilt
        // in place.
        CellMatrix copiedCellMatrix = cellMatrix.copyArrayMatrix();
        cellMatrix.clear();
        int cumulativeHeight = 0;
        for (int rowIndex = 0; rowIndex < copiedCellMatrix.size(); rowIndex++)
        {
            Row row = copiedCellMatrix.get(rowIndex);

            int cumulativeCellWidth = 0;
            int highestCellHeight = cursor.getSize().height;

            int startOfWrappingRow = 0;
            int cellIndex;
            for (cellIndex = 0; cellIndex < row.size(); cellIndex++)
            {
                Cell cell = row.get(cellIndex);
                cumulativeCellWidth += cell.getSize().width;

                // The cellIndex > 0 condition keeps a first cell that is too wide on its own piece
                // instead of leaving an empty one.
                if ((cumulativeCellWidth > fitInWidth) && (cellIndex > 0))
                {
                    cumulativeHeight += highestCellHeight;
                    highestCellHeight = 0;
                    cumulativeCellWidth = cell.getSize().width;

                    // The piece ends just before the overflowing cell, which opens the next piece.
                    Row newRow = new Row(row.subList(startOfWrappingRow, cellIndex), true);
                    newRow.setIsWrapped(true);
                    cellMatrix.add(newRow);
                    startOfWrappingRow = cellIndex;
                }

                if (cell.getSize().height > highestCellHeight)
                {
                    highestCellHeight = cell.getSize().height;
                }
            }

            // Adds the last piece's height, then the remaining cells become the last piece.
            cumulativeHeight += highestCellHeight;
            //Add the row!
            cellMatrix.add(new Row(row.subList(startOfWrappingRow, cellIndex), true));
        }

        return new Dimension(fitInWidth, cumulativeHeight);
    }

    /**
     * Word wrap: cells form segments, a segment being a run of consecutive CharacterCells; any
     * other cell is a segment by itself. When the running width passes fitInWidth, the row so far
     * is closed and a new row flagged as wrapped begins, with the pending segment carried over, so
     * words move down whole. The height sums getRowHeight of each finished row; the reported width
     * is fitInWidth.
     */
    private Dimension wrapCellsOnWordsAndCharacters(CellMatrix cellMatrix, int fitInWidth)
    {
        boolean isWrapped = false;
        for (Row row : cellMatrix)
        {
            isWrapped = isWrapped || row.isWrapped();
        }
        if (isWrapped)
        {
            unwrapCells(cellMatrix);
        }

        // As in character wrap, cells are read from a row-level copy and the matrix is rebuilt in
        // place.
        CellMatrix copiedCellMatrix = cellMatrix.copyArrayMatrix();
        cellMatrix.clear();
        int cumulativeHeight = 0;
        for (int rowIndex = 0; rowIndex < copiedCellMatrix.size(); rowIndex++)
        {
            Row row = copiedCellMatrix.get(rowIndex);

            Row newRow = new Row();
            Row wordSegment = new Row();
            int cumulativeCellWidth = 0;
            Class previousCellsClass = null;
            for (int cellIndex = 0; cellIndex < row.size(); cellIndex++)
            {
                Cell cell = row.get(cellIndex);

                cumulativeCellWidth += cell.getSize().width;

                // A segment is flushed into the row when the class changes or the cell is not an
                // exact CharacterCell.
                if ((cell.getClass() != previousCellsClass) || (cell.getClass() != CharacterCell.class))
                {
                    // When a segment opens a continuation row and starts with a CollapsableCell,
                    // that cell is collapsed; cursor moves skip collapsed cells and unwrapRow
                    // restores them.
                    if (newRow.isWrapped() && newRow.isEmpty())
                    {
                        Cell firstCell = wordSegment.firstCell();
                        if ((firstCell != null) && (firstCell instanceof CollapsableCell))
                        {
                            ((CollapsableCell)firstCell).collapse();
                        }
                    }

                    newRow.addAll(wordSegment);
                    wordSegment = new Row();
                }
                previousCellsClass = cell.getClass();

                // E.g. width 20 with "abc" (6 each) then a 4-wide control: the control brings the
                // total to 22, so "abc" closes the row and the control opens a wrapped row.
                if ((cumulativeCellWidth > fitInWidth) && (cellIndex > 0))
                {
                    cumulativeHeight += getRowHeight(newRow);
                    cellMatrix.add(newRow);
                    newRow = new Row();
                    newRow.setIsWrapped(true);

                    // The overflowing cell goes into the pending segment, and the width restarts
                    // from that segment alone.
                    wordSegment.add(cell);
                    cumulativeCellWidth = getRowWidth(wordSegment);
                } else
                {
                    wordSegment.add(cell);
                }
            }

            // Whatever segment remains joins the final row of this logical row.
            newRow.addAll(wordSegment);
            cumulativeHeight += getRowHeight(newRow);
            cellMatrix.add(newRow);
        }

        return new Dimension(fitInWidth, cumulativeHeight);
    }

    private Dimension wrapCellsOnWordsAndCharacters(CellMatrix cellMatrix)
    {
        return wrapCellsOnWordsAndCharacters(cellMatrix, authoringAreaBounds.width);
    }

    private static String FLOW_ENTITY_CURRENT_VERSION = "3.0.000";
    private static String FLOW_ENTITY_MINIMUM_VERSION_REQUIRED = "3.0.000";
    /**
     * Size of a new control before any layout; used by the default constructor.
     */
    public static final Dimension DEFAULT_FLOW_SIZE = new Dimension(200, 170);

    /**
     * Adding a Style trait also restyles existing characters and the cursor size; other traits are
     * only stored. The check is on the exact class of the trait passed in.
     */
    @Override
    public Trait setTrait(Class traitClass, Trait trait, View view)
    {
        Trait newTrait = entityTraitDirector.addTrait(traitClass, trait, view);
        if (trait.getClass() == Style.class)
        {
            newStyleAssignment((Style) trait);
        }

        return newTrait;
    }

    /**
     * Applies each assigned Style as setTrait does, so copies and loaded controls restyle their
     * text.
     */
    @Override
    public void setAssignedTraits(Trait[] traits)
    {
        super.setAssignedTraits(traits);
        for (Trait trait : traits)
        {
            if (trait.getClass() == Style.class)
            {
                newStyleAssignment((Style) trait);
            }
        }
    }

    /**
     * Cells are restyled and the cursor's line size recalculated before the resize, because row
     * heights and wrapping read both.
     */
    private void newStyleAssignment(Style style)
    {
        restyleCharacterCells(style);
        cursor.calculateDefaultSize(style);
        resize();
        renderPreview(null);

    }

    //TODO: Refactor out to getLocationRowsCell
    private Dimension getCellSize(CellPosition cellPosition)
    {
        // Size of the cell at a position, or for a position with no cell (a row end or an empty
        // row) the cursor's default height and a width of 2.
        Cell cell = getCell(cellPosition);

        int height = cursor.defaultSize.height;
        if (cell != null)
        {
            height = cell.getSize().height;
        }

        // 2 matches the minimum width getRowWidth gives an empty row for the cursor.
        int width = 2;
        if (cell != null)
        {
            width = cell.getSize().width;
        }

        return new Dimension(width, height);
    }

    /**
     * Only character cells take the new style; control cells keep their own look.
     */
    private void restyleCharacterCells(Style style)
    {
        for (Row row : cellMatrix)
        {
            for (Cell cell : row)
            {
                if (cell instanceof CharacterCell)
                {
                    ((CharacterCell)cell).restyle(style);
                }
            }
        }
    }

    /**
     * A null location removes the cursor instead of placing it.
     */
    public void setCursor(Point location)
    {
        if (location != null)
        {
            cursor.setLocation(location);
        } else
        {
            unsetCursor();
        }
    }

    /**
     * Clears the cursor's range and drawn point and repaints.
     */
    public void unsetCursor()
    {
        cursor.displace();
    }

    /**
     * Extends the given cursor's selection: the anchor stays and the drifting end follows the drag
     * point, snapped to the nearest insertion position.
     */
    public void dragCursorEvent(Cursor cursor, Point dragLocation)
    {
        Point relativeLocation = relativeLocation(dragLocation);
        // The drag point is first converted to authoring-area coordinates.
        cursor.getCellRange().updateDriftingLocation(atCellPosition(relativeLocation));
        // The caret point is written directly so it is drawn at the new drifting end.
        cursor.cursorLocation = atLocation(cursor.getCellRange().getDriftingPosition());
        renderPreview(null);
    }

    /**
     * Adds the typed character at the position; key codes and the space checks of the interaction
     * are not used here.
     */
    public Cell keyEvent(KeyEventInteraction keyEventInteraction, CellPosition cellPosition)
    {
        char keyChar = keyEventInteraction.getKeyChar();
        return addCharacter(keyChar, cellPosition);
    }

    /**
     * Typing at a cursor: a spanning selection is replaced, the character goes in at the drifting
     * end, and the cursor lands just after it.
     */
    public Cell keyEvent(KeyEventInteraction keyEventInteraction, Cursor cursor)
    {
        //Delete any spanned cells first
        if (cursor.getCellRange().isSpanning())
        {
            delete(cursor);
        }

        // After any delete the range is collapsed, so the drifting end is the insertion point.
        Cell addedCell = keyEvent(keyEventInteraction, cursor.getCellRange().getDriftingPosition());
        // Found by identity because the resize inside addCharacter may move the cell to another
        // wrapped row.
        CellPosition cellPosition = atCellPosition(addedCell);
        cursor.setLocation(cellPosition);
        cursor.moveRight();

        return addedCell;
    }

    //Splits the row at the given position, moving the cells after it to a new row below
    private void insertRow(CellPosition cellPosition)
    {
        // Cells from the column to the end move, in order, into a new row inserted right below; a
        // column at or past the row end inserts an empty row. E.g. "hello" split at column 2 gives
        // "he" and "llo".
        Row row = getRow(cellPosition.row);
        Row newRow = new Row();
        if (cellPosition.column < row.size())
        {
            int movingCellCount = row.size() - cellPosition.column;
            // Taking from the row end and inserting at the front of the new row keeps the original
            // order.
            for (int removeCellCount = movingCellCount; removeCellCount > 0; removeCellCount--)
            {
                Cell removedCell = row.remove(row.size() - 1);
                newRow.add(0, removedCell);
            }
        }

        // Resizing afterwards may rewrap the rows, so positions may need unwrapping again, as
        // mergeCellValues does.
        cellMatrix.add(cellPosition.row + 1, newRow);

        resize();
        renderPreview(null);
    }

    /**
     * Enter key: any selection is deleted, the row is split at the drifting end, then moveRight
     * carries the cursor over the break to the new row's start.
     */
    public void insertRow(Cursor cursor)
    {
        if (cursor.getCellRange().isSpanning())
        {
            delete(cursor);
        }

        insertRow(cursor.getCellRange().getDriftingPosition());
        // The drifting end is at the old row's end after the split, so one move right reaches
        // column 0 of the next row.
        cursor.moveRight();
    }

    /**
     * Moves the position in place to the previous row at columnPreference, clamped to that row's
     * length, and steps right past a collapsed cell. Returns false on the first row without
     * changing the position.
     */
    public boolean moveLocationUp(CellPosition cellPosition, int columnPreference)
    {
        if (cellPosition.row > 0)
        {
            Row oneRowUp = getRow(cellPosition.row - 1);
            // E.g. preference 8 on a 5-cell row gives column 5, the slot after its last cell.
            int cellIndex = (columnPreference > oneRowUp.size() ? oneRowUp.size() : columnPreference);
            cellPosition.setCellPosition(new CellPosition(cellPosition.row - 1, cellIndex));

            //Skip over a collapsed cell
            Cell isCollapsedCell = getCell(cellPosition);
            if ((isCollapsedCell != null) && (isCollapsedCell.isCollapsed()))
            {
                moveLocationRight(cellPosition, true);
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Mirror of moveLocationUp toward later rows; returns false on the last row without changing
     * the position.
     */
    public boolean moveLocationDown(CellPosition cellPosition, int columnPreference)
    {
        if (cellPosition.row + 1 < cellMatrix.size())
        {
            Row oneRowDown = getRow(cellPosition.row + 1);
            // Clamped the same way, so a short row lands after its last cell.
            int cellIndex = (columnPreference > oneRowDown.size() ? oneRowDown.size() : columnPreference);
            cellPosition.setCellPosition(new CellPosition(cellPosition.row + 1, cellIndex));

            //Skip over a collapsed cell
            Cell isCollapsedCell = getCell(cellPosition);
            if ((isCollapsedCell != null) && (isCollapsedCell.isCollapsed()))
            {
                moveLocationRight(cellPosition, true);
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Steps one column left, or with wrap from column 0 to the end of the previous row, and
     * repeats while landing on a collapsed cell. The position changes only when a move succeeds;
     * at (0, 0), or at column 0 without wrap, it returns false.
     */
    public boolean moveLocationLeft(CellPosition cellPosition, boolean wrap)
    {
        Row row = getRow(cellPosition.row);
        if (row != null)
        {
            CellPosition movedLeftFlowLocation = cellPosition;
            Cell tempCell = null;
            //Keep moving while landing on collapsed cells
            do
            {
                // New CellPosition objects are made each step, so the caller's object changes only
                // at the end.
                if (movedLeftFlowLocation.column > 0)
                {
                    movedLeftFlowLocation = new CellPosition(movedLeftFlowLocation.row, movedLeftFlowLocation.column - 1);
                } else if ((movedLeftFlowLocation.row > 0) && wrap)
                {
                    movedLeftFlowLocation = new CellPosition(movedLeftFlowLocation.row - 1, 0);
                    Row oneRowUp = getRow(movedLeftFlowLocation.row);
                    movedLeftFlowLocation.column = oneRowUp.size();
                } else
                {
                    movedLeftFlowLocation = null;
                }

                if (movedLeftFlowLocation != null)
                {
                    tempCell = getCell(movedLeftFlowLocation);
                }
            } while ((tempCell != null) && (tempCell.isCollapsed()));

            // setCellPosition copies the result into the caller's object, which is how callers see
            // the move.
            if (movedLeftFlowLocation != null)
            {
                cellPosition.setCellPosition(movedLeftFlowLocation);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public boolean moveLocationLeft(CellPosition cellPosition)
    {
        return moveLocationLeft(cellPosition, true);
    }

    /**
     * Columns may reach the row's cell count, the slot after the last cell; from there, with wrap,
     * the move goes to column 0 of the next row. Collapsed cells are skipped as on the left.
     * Returns false at the end of the last row.
     */
    public boolean moveLocationRight(CellPosition cellPosition, boolean wrap)
    {
        Row row = getRow(cellPosition.row);
        if (row != null)
        {
            CellPosition movedRightCellPosition = cellPosition;
            Cell tempCell = null;
            //Keep moving while landing on collapsed cells
            do
            {
                // Compared against the starting row, fetched once before the loop.
                if (movedRightCellPosition.column < row.size())
                {
                    movedRightCellPosition = new CellPosition(movedRightCellPosition.row, movedRightCellPosition.column + 1);
                } else if ((movedRightCellPosition.row < cellMatrix.size() - 1) && wrap)
                {
                    movedRightCellPosition = new CellPosition(movedRightCellPosition.row + 1, 0);
                } else
                {
                    movedRightCellPosition = null;
                }

                if (movedRightCellPosition != null)
                {
                    tempCell = getCell(movedRightCellPosition);
                }
            } while ((tempCell != null) && (tempCell.isCollapsed()));

            if (movedRightCellPosition != null)
            {
                cellPosition.setCellPosition(movedRightCellPosition);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Wrapping across rows is on by default.
     */
    public boolean moveLocationRight(CellPosition cellPosition)
    {
        return moveLocationRight(cellPosition, true);
    }


    //***********CURSOR
    public class Cursor
    {
        /**
         * A FlowControl has a single cursor, created only by its field. cellRange holds the anchor
         * and drifting end as cell positions, cursorLocation the absolute point where the caret is
         * drawn, and defaultSize the line size of the current style.
         */
        private Cursor()
        {
            //The default cursorLocation is identical to setting the location to 0,0
            setLocation(new Point());
        }

        /**
         * Copies the range, drawn point and size so moving the copy, as mergeCellValues does,
         * leaves this cursor untouched; it needs a range to be set.
         */
        private Cursor copy()
        {
            Cursor copyCursor = new Cursor();
            copyCursor.cellRange = cellRange.copy();
            copyCursor.cursorLocation = new Point(cursorLocation);
            copyCursor.defaultSize = new Dimension(defaultSize);
            copyCursor.upAndDownBaseCell = upAndDownBaseCell;

            return copyCursor;
        }

        /**
         * Null while the cursor is displaced; most callers read getCellRange without a null check.
         */
        private CellRange cellRange = null;

        /**
         * False after displace until the cursor is placed again.
         */
        public boolean isSet()
        {
            return cellRange != null;
        }

        private void setCellRange(CellRange cellRange)
        {
            this.cellRange = cellRange.copy();
            cursorLocation = atLocation(this.cellRange.getDriftingPosition());
        }

        /**
         * Returns the live range, so changes to it move the cursor directly.
         */
        public CellRange getCellRange()
        {
            return cellRange;
        }

        /**
         * Clears range and point, then repaints so any selection highlight disappears.
         */
        private void displace()
        {
            cellRange = null;
            cursorLocation = null;
            renderPreview(null);
        }

        private Point cursorLocation = null;

        public Point getLocation()
        {
            return cursorLocation;
        }

        /**
         * Snaps an absolute point to the nearest insertion position and collapses the range there;
         * the drawn point is that position's point, not the clicked point.
         */
        private void setLocation(Point location)
        {
            Point relativePosition = relativeLocation(location);
            cellRange = new CellRange(atCellPosition(relativePosition));
            // Read from the range's drifting position so the caret lines up with the cell
            // boundary.
            cursorLocation = atLocation(cellRange.getDriftingPosition());

        }

        /**
         * Collapses the range onto the position and recomputes the drawn point.
         */
        private void setLocation(CellPosition cellPosition)
        {
            cellRange = new CellRange(cellPosition);
            cursorLocation = atLocation(cellRange.getDriftingPosition());
        }

        /**
         * Used after layout changes; a displaced cursor stays displaced.
         */
        private void recalculateCursorLocation()
        {
            if (cellRange != null)
            {
                cursorLocation = atLocation(cellRange.getDriftingPosition());
            }
        }


        //***********ARROW MOVEMENT

        private int upAndDownBaseCell = -1;

        /**
         * -1 marks the column as unset; any horizontal, home or end move resets it.
         */
        private boolean isUpAndDownBaseCellNotSet()
        {
            return upAndDownBaseCell == -1;
        }

        private void resetUpAndDownBaseCell()
        {
            upAndDownBaseCell = -1;
        }

        /**
         * Remembers the column at the first vertical move so moving through a shorter row and back
         * returns to the original column.
         */
        private void initUpAndDownBaseCell(CellPosition cellPosition)
        {
            this.upAndDownBaseCell = cellPosition.column;
            // At column 1 right after a collapsed cell at column 0, the base becomes 0, aiming
            // vertical moves at the row start.
            if (cellPosition.column == 1)
            {
                Cell isCollapsedCell = getCell(cellPosition.row, cellPosition.column - 1);
                if ((isCollapsedCell != null) && (isCollapsedCell.isCollapsed()))
                {
                    upAndDownBaseCell--;
                }
            }
        }

        //Returns true if the position changed
        public boolean moveUp(boolean retainSpan)
        {
            //The base column to return to when moving up and down across rows of various widths is set on the first vertical move
            if (isUpAndDownBaseCellNotSet())
            {
                initUpAndDownBaseCell(cellRange.getDriftingPosition());
            }

            // Moves the drifting end in place and returns false on the first row.
            if (moveLocationUp(cellRange.getDriftingPosition(), upAndDownBaseCell))
            {
                // With retainSpan the anchor stays and the selection grows; otherwise the range
                // collapses onto the new position.
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(cellRange.getDriftingPosition());
                } else
                {
                    cellRange.equalize(cellRange.getDriftingPosition());
                }
                // Recomputes the caret point from the new position in the current layout.
                cursorLocation = absoluteLocation(atRelativeLocation(cellRange.getDriftingPosition()));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }

        public boolean moveUp()
        {
            return moveUp(false);
        }

        public boolean moveDown(boolean retainSpan)
        {
            //The base column to return to when moving up and down across rows of various widths is set on the first vertical move
            if (isUpAndDownBaseCellNotSet())
            {
                initUpAndDownBaseCell(cellRange.getDriftingPosition());
            }

            // Same as moveUp but toward later rows; returns false on the last row with nothing
            // changed.
            if (moveLocationDown(cellRange.getDriftingPosition(), upAndDownBaseCell))
            {
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(cellRange.getDriftingPosition());
                } else
                {
                    cellRange.equalize(cellRange.getDriftingPosition());
                }
                cursorLocation = absoluteLocation(atRelativeLocation(cellRange.getDriftingPosition()));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }

        public boolean moveDown()
        {
            return moveDown(false);
        }

        public boolean moveLeft(boolean retainSpan)
        {
            resetUpAndDownBaseCell();
            // Horizontal moves clear the vertical base column so the next vertical move starts
            // from the new column.
            if (moveLocationLeft(cellRange.getDriftingPosition()))
            {
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(cellRange.getDriftingPosition());
                } else
                {
                    cellRange.equalize(cellRange.getDriftingPosition());
                }
                cursorLocation = absoluteLocation(atRelativeLocation(cellRange.getDriftingPosition()));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }

        public boolean moveLeft()
        {
            return moveLeft(false);
        }

        public boolean moveRight(boolean retainSpan)
        {
            resetUpAndDownBaseCell();
            // Moving right from a row end continues at column 0 of the next row.
            if (moveLocationRight(cellRange.getDriftingPosition()))
            {
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(cellRange.getDriftingPosition());
                } else
                {
                    cellRange.equalize(cellRange.getDriftingPosition());
                }
                cursorLocation = absoluteLocation(atRelativeLocation(cellRange.getDriftingPosition()));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }

        public boolean moveRight()
        {
            return moveRight(false);
        }

        /**
         * toTheBitterEnd goes to after the last cell of the last row, otherwise to the end of the
         * current row. Returns false and changes nothing, repaint included, when the cursor is
         * already there.
         */
        public boolean moveToTheEnd(boolean toTheBitterEnd, boolean retainSpan)
        {
            resetUpAndDownBaseCell();

            CellPosition endCellPosition;

            if (toTheBitterEnd)
            {
                // An empty matrix gives row 0, column 0.
                int endRow = (getRowCount() > 0 ? getRowCount() - 1 : 0);
                Row row = getRow(endRow);
                int endColumn = (row != null && !row.isEmpty() ? row.size() : 0);
                endCellPosition = new CellPosition(endRow, endColumn);
            } else
            {
                Row row = getRow(cellRange.getDriftingPosition().row);
                int endColumn = (row != null && !row.isEmpty() ? row.size() : 0);
                endCellPosition = new CellPosition(cellRange.getDriftingPosition().row, endColumn);
            }

            // compareTo of 0 means the cursor is already at the target.
            if (endCellPosition.compareTo(cellRange.getDriftingPosition()) != 0)
            {
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(endCellPosition);
                } else
                {
                    cellRange.equalize(endCellPosition);
                }
                cursorLocation = absoluteLocation(atRelativeLocation(endCellPosition));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }


        /**
         * Goes to (0, 0) or to column 0 of the current row, stepping past a collapsed cell there
         * so a wrapped row starts after it; returns false when already there.
         */
        public boolean moveToTheBeginning(boolean toTheVeryBeginning, boolean retainSpan)
        {
            resetUpAndDownBaseCell();

            CellPosition beginFlowLocation;

            if (toTheVeryBeginning)
            {
                beginFlowLocation = new CellPosition(0, 0);
            } else
            {
                getRow(cellRange.getDriftingPosition().row);
                int beginningCellPosition = 0;
                beginFlowLocation = new CellPosition(cellRange.getDriftingPosition().row, beginningCellPosition);
            }

            // A collapsed cell at column 0 is skipped, as cursor moves never rest on collapsed
            // cells.
            Cell isCollapsedCell = getCell(beginFlowLocation);
            if ((isCollapsedCell != null) && (isCollapsedCell.isCollapsed()))
            {
                moveLocationRight(beginFlowLocation);
            }

            if (beginFlowLocation.compareTo(cellRange.getDriftingPosition()) != 0)
            {
                if (retainSpan)
                {
                    cellRange.updateDriftingLocation(beginFlowLocation);
                } else
                {
                    cellRange.equalize(beginFlowLocation);
                }
                cursorLocation = absoluteLocation(atRelativeLocation(beginFlowLocation));

                renderPreview(null);
                return true;
            } else
            {
                return false;
            }
        }

        //***********DRAWING
        private Color cursorColor = Color.RED;

        public Color getCursorColor()
        {
            return cursorColor;
        }

        /**
         * Paints with the cursor's own colour.
         */
        public void paint(Graphics2D g2D)
        {
            paint(g2D, cursorColor);
        }

        /**
         * Paints at the drifting end using the stored drawn point.
         */
        public void paint(Graphics2D g2D, Color cursorColor)
        {
            paint(g2D, cursorColor, cellRange.getDriftingPosition(), cursorLocation);
        }

        /**
         * Draws a bar CURSOR_WIDTH wide and as tall as the cell at the position, moved down to the
         * row's bottom when the cell is shorter than the row. Inside a TableControl the bar is
         * moved up and left by the table's border width, and further for rounded tables.
         */
        public void paint(Graphics2D g2D, Color cursorColor,  CellPosition cellPosition, Point cursorPosition)
        {
            g2D.setColor(cursorColor);

            // A position with no cell gets the default line height and width 2.
            Dimension cellDimension = getCellSize(cellPosition);
            int rowHeight = getRowHeight(cellPosition.row);
            //This will move the cursor down such that it sits at the bottom of the row
            //when the cell's height is smaller than the rowHeight
            Point cursorPaintLocation;
            // E.g. row height 20 and cell height 12: the bar is drawn 8 pixels lower, matching the
            // cell's bottom alignment.
            if (cellDimension.height < rowHeight)
            {
                cursorPaintLocation = new Point(cursorPosition.x, cursorPosition.y + (rowHeight - cellDimension.height));
            } else
            {
                cursorPaintLocation = new Point(cursorPosition.x, cursorPosition.y);
            }

            //If in a table and rounded, some additional "fudging" needs to occur
            if (getContainer() instanceof TableControl)
            {
                // The cast is guarded by the instanceof check on the line above.
                TableControl tableControl = (TableControl)getContainer();
                int borderWidth = tableControl.getBorderWidth();

                cursorPaintLocation.x -= borderWidth;
                cursorPaintLocation.y -= borderWidth;

                if (tableControl.isRoundedBorder())
                {
                    cursorPaintLocation.x -= 16;
                    cursorPaintLocation.x += 8;
                    cursorPaintLocation.y -= 9;
                }
            }


            // The bar is as tall as the cell, not the row.
            g2D.fillRect(cursorPaintLocation.x, cursorPaintLocation.y, CURSOR_WIDTH, cellDimension.height);
        }


        //***********SIZING
        private Dimension defaultSize = new Dimension();

        /**
         * Returns a copy, so callers cannot change the cursor's line size.
         */
        public Dimension getSize()
        {
            return new Dimension(defaultSize);
        }

        /**
         * Measures the style's font on a throwaway 1 by 1 image: the width is the font's widest
         * advance and the height is ascent plus descent plus leading, one line of text. This
         * height is the minimum row height and the cursor height on positions without a cell.
         */
        private void calculateDefaultSize(Style style)
        {
            BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = (Graphics2D)tempImage.getGraphics();

            g2D.setColor(style.getForegroundColor());
            g2D.setFont(style.getFont());

            FontMetrics fontMetrics = g2D.getFontMetrics();

            //Note here:  Width may vary according to the width of the next character put up here for drawing!
            defaultSize.width = fontMetrics.getMaxAdvance();
            // Leading is included so empty rows get the full line spacing of the font.
            defaultSize.height = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();

            tempImage.flush();
            g2D.dispose();
        }
    }

    /**
     * Declared after attributes, cellMatrix and authoringAreaBounds, so those fields are already
     * initialised when the Cursor constructor resolves its starting point through them.
     */
    private Cursor cursor = new Cursor();

    /**
     * Returns the live cursor, not a copy.
     */
    public Cursor getCursor()
    {
        return cursor;
    }

    /**
     * Width in pixels of the painted caret bar.
     */
    private static final int CURSOR_WIDTH = 2;


    //**********SPANS
    public int getColumnSpan()
    {
        // Returns the stored span.
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan)
    {
        this.columnSpan = columnSpan;
    }

    /**
     * Stored only; no layout code in this class reads it.
     */
    private int columnSpan = 1;

    /**
     * Extra width around content: 0 on the left, where renderPreview translates by this amount,
     * and 1 on the right.
     */
    private static int LEFT_SIDE_CONTENT_WIDTH_BUFFER = 0;
    private static int RIGHT_SIDE_CONTENT_WIDTH_BUFFER = 1;
    /**
     * Their sum, 1, is added to minimum wrap widths and subtracted when aligning content to Center
     * or Right.
     */
    private static int CONTENT_WIDTH_BUFFER = FlowControl.LEFT_SIDE_CONTENT_WIDTH_BUFFER + FlowControl.RIGHT_SIDE_CONTENT_WIDTH_BUFFER;

}
