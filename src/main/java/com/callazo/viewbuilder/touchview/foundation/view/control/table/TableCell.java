/*
 * Models one table cell: a rectangle given by location and size that may hold one adapted control
 * and positions it by horizontal and vertical alignment. Placing, resizing or refreshing fits the
 * cell to the control plus a three-pixel gutter and reports which dimensions changed through
 * TableCellChangedSize. The setters for location, size and alignment re-run alignControl so the
 * control follows the cell. Jackson writes size, loc, the alignments and the wrapped control,
 * while selection and the derived sizes stay out of the JSON.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TouchViewControlDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Serialized wrapped in an object keyed by the type name, with size written before loc.
 */
@JsonPropertyOrder({"size", "loc"})
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.WRAPPER_OBJECT
)
public class TableCell {

    // Floor used for empty cells by getPreferredWidth and getMinimumWidth.
    static final int MINIMUM_CELL_WIDTH = 25;
    static final int DEFAULT_CELL_WIDTH = 160;
    static final int DEFAULT_CELL_HEIGHT = 25;

    private static final int CELL_PADDING = 1;
    // Three times the padding: the gap a cell keeps around its control in each dimension.
    private static final int CELL_GUTTER  = CELL_PADDING * 3;

    private TouchViewControlAdapter controlAdapter;

    @JsonProperty("size") private Size size;
    @JsonProperty("loc")  private Location location;
    @JsonProperty("halign") private HorizontalAlignment horizontalAlignment = HorizontalAlignment.Center;
    @JsonProperty("valign") private VerticalAlignment   verticalAlignment   = VerticalAlignment.Center;
    // Not annotated and its accessors are ignored, so selection never reaches the JSON.
    private boolean selected = false;

    /**
     * Intended for Deserializer! Do not use!
     */
    @Deprecated
    public TableCell() {
        // Leaves location null, so it has to be set before alignment or pointInCell run.
        size = new Size(MINIMUM_CELL_WIDTH, DEFAULT_CELL_HEIGHT);
    }

    // Takes copies, so later changes to the caller's objects do not move this cell.
    public TableCell(Location location, Size size) {
        this.size     = new Size(size.getWidth(), size.getHeight());
        this.location = new Location(location.getTop(), location.getLeft());
    }

    // Aligns against the current size before fitting the cell to the control; refresh uses the
    // opposite order.
    public TableCellChangedSize placeControl(TouchViewControlAdapter controlAdapter) {
        this.controlAdapter = controlAdapter;
        alignControl();
        return resizeCellForControl();
    }

    public TableCellChangedSize controlResizing() {
        return resizeCellForControl();
    }

    // Clears the slot only when the given adapter equals the held one, and reports whether it did.
    public boolean removeControl(TouchViewControlAdapter control) {
        if (control.equals(controlAdapter)) {
            controlAdapter = null;
            return true;
        } else {
            return false;
        }
    }

    // Center splits the spare height: top 10, cell 25 and control 19 give 10 + 3 = 13. Bottom
    // leaves one pixel below; any other value sits one padding below the top.
    private int determineVerticalPosition() {
        if (verticalAlignment.equals(VerticalAlignment.Center)) {
            return location.getTop() + (((size.getHeight()) - controlAdapter.getHeight()) / 2);
        } else if (verticalAlignment.equals(VerticalAlignment.Bottom)) {
            return location.getTop() + (((size.getHeight()) - controlAdapter.getHeight()) - 1);
        } else {
            return location.getTop() + (CELL_PADDING);
        }
    }

    // Same scheme across the width: Right leaves CELL_PADDING at the right edge, and any value
    // besides Center and Right sits at the left edge plus padding.
    private int determineHorizontalPosition() {
        if (horizontalAlignment.equals(HorizontalAlignment.Center)) {
            return location.getLeft() + (((size.getWidth()) - controlAdapter.getWidth()) / 2);
        } else if (horizontalAlignment.equals(HorizontalAlignment.Right)) {
            return location.getLeft() + (((size.getWidth()) - controlAdapter.getWidth()) - CELL_PADDING);
        } else {
            return location.getLeft() + (CELL_PADDING);
        }
    }

    // The cell is set to control size plus the gutter whenever they differ, growing or shrinking.
    // Example: cell 160x25 with a 100x22 control gives width 103, while height stays because 22
    // equals 25 - 3, so changedWidth. Without a control nothing changes.
    private TableCellChangedSize resizeCellForControl() {
        TableCellChangedSize resized = TableCellChangedSize.none;
        if (controlAdapter != null) {
            int newCellWidth  = size.getWidth();
            int newCellHeight = size.getHeight();
            if (controlAdapter.getWidth() != (size.getWidth() - CELL_GUTTER)) {
                newCellWidth = controlAdapter.getWidth() + CELL_GUTTER;
                resized = TableCellChangedSize.changedWidth;
            }
            if (controlAdapter.getHeight() != (size.getHeight() - CELL_GUTTER)) {
                newCellHeight = controlAdapter.getHeight() + CELL_GUTTER;
                if (resized == TableCellChangedSize.changedWidth) {
                    resized = TableCellChangedSize.changedBoth;
                } else {
                    resized = TableCellChangedSize.changedHeight;
                }
            }
            // A new Size is made only on change, so an unchanged cell keeps its Size object.
            if (!TableCellChangedSize.none.equals(resized)) {
                size = new Size(newCellWidth, newCellHeight);
            }
        }
        return resized;
    }

    @JsonIgnore
    public TouchViewControlAdapter getAdaptedControl() {
        return controlAdapter;
    }

    // This class contains the control which requires custom deserializing, so leverage our deserializer to do this
    @JsonDeserialize(using = TouchViewControlDeserializer.class)
    public void setControl(TouchViewControlAdapter controlAdapter) {
        // Stores the control without aligning or resizing; refresh or placeControl does that.
        this.controlAdapter = controlAdapter;
    }

    // Omitted from JSON when the cell is empty.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TouchViewControl getControl() {
        return (controlAdapter != null) ? controlAdapter.getTouchViewControl() : null;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Copies, then realigns so a held control moves with the cell.
        this.location = new Location(location);
        alignControl();
    }

    public void setSize(Size size) {
        this.size = new Size(size);
        alignControl();
    }

    @JsonIgnore
    public void setHeight(int height) {
        // Changes the Size object in place and does not realign the control.
        size.setHeight(height);
    }

    @JsonIgnore
    public int getHeight() {
        return size.getHeight();
    }

    @JsonIgnore
    public int getPreferredHeight() {
        // Control height plus gutter, or the default 25 for an empty cell.
        if (controlAdapter != null) {
            return controlAdapter.getHeight() + CELL_GUTTER;
        } else {
            return DEFAULT_CELL_HEIGHT;
        }
    }

    @JsonIgnore
    public int getWidth() {
        return size.getWidth();
    }

    @JsonIgnore
    public void setWidth(int width) {
        size.setWidth(width);
    }

    @JsonIgnore
    public int getPreferredWidth() {
        // Control width plus gutter, or MINIMUM_CELL_WIDTH for an empty cell.
        if (controlAdapter != null) {
            return controlAdapter.getWidth() + CELL_GUTTER;
        } else {
            return MINIMUM_CELL_WIDTH;
        }
    }

    @JsonIgnore
    public int getMinimumWidth() {
        // Example: width 30 with a 40-wide control gives 43.
        if (controlAdapter != null) {
            // The larger of the current width and the width the control needs including the gutter
            return (size.getWidth() > controlAdapter.getWidth() + CELL_GUTTER) ? size.getWidth() : controlAdapter.getWidth() + CELL_GUTTER;
        } else {
            // Without a control, never go below MINIMUM_CELL_WIDTH
            return (size.getWidth() > MINIMUM_CELL_WIDTH) ? size.getWidth() : MINIMUM_CELL_WIDTH;
        }
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        alignControl();
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        alignControl();
    }

    @JsonIgnore
    public boolean isSelected() {
        return selected;
    }

    @JsonIgnore
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Size getSize() {
        return size;
    }

    public TableCellChangedSize refresh() {
        // Resize first so alignment uses the final cell size.
        TableCellChangedSize tableCellChangedSize = resizeCellForControl();
        alignControl();
        return tableCellChangedSize;
    }

    public void alignControl() {
        // Needs a non-null location whenever a control is held.
        if (controlAdapter != null) {
            controlAdapter.setLocation(determineHorizontalPosition(), determineVerticalPosition());
        }
    }

    public boolean pointInCell(Point point) {
        // Rectangle.contains counts the top and left edges but not the right and bottom ones.
        Rectangle cellRect = new Rectangle(location.point(), getSize().dimension());
        return cellRect.contains(point);
    }

    public TableCell copy() {
        TableCell copy = new TableCell(new Location(location.getTop(), location.getLeft()),
                new Size(size.getWidth(), size.getHeight()));
        if (controlAdapter != null) {
            TouchViewControlAdapter controlCopy = controlAdapter.copy();
            // The control copy receives the source control's id.
            controlCopy.setId(controlAdapter.getId());
            copy.placeControl(controlCopy);
        }
        // Resetting size after placeControl restores the source size even if placing resized the
        // copy, and these setters realign the control. Selection is not copied.
        copy.setSize(new Size(size.getWidth(), size.getHeight()));
        copy.setLocation(new Location(location.getTop(), location.getLeft()));
        copy.setHorizontalAlignment(horizontalAlignment);
        copy.setVerticalAlignment(verticalAlignment);
        return copy;
    }

    @Override
    public boolean equals(Object that) {
        // Compares size, location and control only; alignment and selection affect neither
        // equality nor hashCode.
        if (that instanceof TableCell) {
            TableCell other = (TableCell)that;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(size, other.size);
            builder.append(location, other.location);
            builder.append(controlAdapter, other.controlAdapter);
            return builder.isEquals();
        } else {
            return false;
        }
    }

    @Override public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(size);
        builder.append(location);
        builder.append(controlAdapter);
        return builder.toHashCode();
    }

    @Override
    public String toString() {
        String toString = "Table Cell" +
                " [Loc: (x: " + location.getLeft() + ", y: " + location.getTop() + ")" +
                ", Size: (w: " + size.getWidth() + ", h: " + size.getHeight() + ")" +
                ", Align: (h: " + horizontalAlignment + ", v: " + verticalAlignment + ")";
        if (controlAdapter != null) {
            toString = toString + ", Ctrl: (Id: " + controlAdapter.getId() + ")]";
        }
        return toString;
    }
}
