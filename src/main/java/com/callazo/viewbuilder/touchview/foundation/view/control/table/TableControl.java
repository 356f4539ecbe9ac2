/*
 * Places a table on a touch view screen as a scrollable aggregate control, passing its contents,
 * size and rendering to a TableScreen. The table registers itself as the screen's size-change
 * listener at construction and whenever the screen is replaced. Once added, it fills the view
 * width, takes height 150 and splits into three columns; paste, redraw and reconfigure each hand
 * work to the screen. Clicks are shifted by the scroll offsets and matched against the screen-link
 * controls it contains.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.serialization.custom.TableScreenDeserializer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.TableControlResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.AbstractScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;

public class TableControl extends AbstractScrollableControl implements AggregateControl {

    /**
     * Origin (0, 0) where a newly added table is placed.
     */
    private static final Location INITIAL_LOCATION = new Location(0, 0);

    /**
     * Each table begins with its own screen and painter; deserialization or copy may swap it
     * through setTableScreen.
     */
    private TableScreen tableScreen = new TableScreen(new TableScreenPainter());

    public TableControl() {
        // Registers this table for the screen's size changes before the default 50x30 size is
        // applied.
        this.tableScreen.placeSizeChangeListener(this);
        setSize(new Size(50, 30));
    }

    TableControl(String id, Location location, Size size) {
        super(id, location);
        this.tableScreen.placeSizeChangeListener(this);
        setSize(size);
    }

    /**
     * Size of the inner table screen, separate from the control's own size field.
     */
    @Override public Size getScreenSize() {
        return this.tableScreen.getSize();
    }

    @Override
    public void setScreenSize(Size size) {
        tableScreen.setSize(size);
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.table";
    }

    @Override
    @JsonIgnore
    public List<TouchViewControl> getControls() {
        // Both control lists come straight from the table screen.
        return tableScreen.getControls();
    }

    @Override
    @JsonIgnore
    public List<Control> getAdaptedControls() {
        return tableScreen.getAdaptedControls();
    }

    @Override
    public ImageIcon iconForPalette() { return VbImage.TABLE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING); }

    @Override
    public TouchViewControl copy() {
        // The copy gets an empty id and a copied screen; setTableScreen registers the copy as that
        // screen's listener.
        TableControl copy = new TableControl("", new Location(location.getTop(), location.getLeft()),
                new Size(size.getWidth(), size.getHeight()));
        copy.setTableScreen(tableScreen.copy());
        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return new TableControlResourceCopier(this);
    }

    public TableScreen getTableScreen() {
        return tableScreen;
    }

    @Override public ControlContainer fetchScreen() {
        return tableScreen;
    }

    @Override
    public void doPostAddControlInitialization(TouchViewUpdateUIListener updateUIListener, TouchViewAttributes touchViewAttributes) {
        setLocation(INITIAL_LOCATION);
        // Full view width and a fixed height of 150.
        setSize(new Size(touchViewAttributes.getScreenSize().getWidth(), 150));

        tableScreen.initialize(updateUIListener);
        // Three equal columns, with the division remainder added to the last: width 800 gives 266,
        // 266, 268.
        int cellWidth = touchViewAttributes.getScreenSize().getWidth() / 3;
        int cellWidthRemainder = touchViewAttributes.getScreenSize().getWidth() % 3;
        int[] columnWidths = new int[3];
        for (int columnWidthsIndex = 0; columnWidthsIndex < columnWidths.length; columnWidthsIndex++) {
            columnWidths[columnWidthsIndex] = cellWidth;
        }
        columnWidths[columnWidths.length - 1] += cellWidthRemainder;
        tableScreen.resizeColumns(columnWidths);
        // Rendered after the column widths are set, so the first drawing shows three columns.
        tableScreen.renderScreen();
    }

    @Override
    public void doPostPasteInitialization(TouchViewUpdateUIListener updateUIListener) {
        // Rebuild the control list from the pasted screen before recreating its table buttons.
        tableScreen.recollectControls();
        tableScreen.initializeTableButtons(updateUIListener);
    }

    // Tell the Table Screen who the parent control is
    @Override public void setId(String id) {
        // Keeps the screen's parent id in step with this control's id.
        super.setId(id);
        tableScreen.setParentControlId(id);
    }

    // This class contains the TableScreen which requires custom deserializing, so leverage our deserializer to do this
    @JsonDeserialize(using = TableScreenDeserializer.class)
    public void setTableScreen(TableScreen tableScreen) {
        this.tableScreen = tableScreen;
        // Without this, a replaced screen would not report size changes to this table.
        this.tableScreen.placeSizeChangeListener(this);
    }

    @JsonIgnore
    public void setTableRowSelectionListener(TableRowSelectionListener listener) {
        // Passed through to the screen, which holds the row selection listener.
        tableScreen.setTableRowSelectionListener(listener);
    }

    @JsonIgnore
    public Collection<? extends ConditionalUser> getConditionalUsers() {
        return tableScreen.getConditionalUsers();
    }

    @Override
    public ScreenLink fetchClickedScreenLink(Point location) {
        ScreenLink screenLink = null;

        // location is at Screen level, but in tableScreen the component offsets are calculated based off the scrollPane.
        // Add whatever offset is needed so the location aligns with the TableScreen's control(s).
        Point offsetLocation = new Point(location);
        // Math.abs makes the shift positive whatever the offset's sign: a click at x 10 with
        // offset -30 or 30 becomes 40.
        offsetLocation.x = offsetLocation.x + Math.abs(fetchXOffset());
        offsetLocation.y = offsetLocation.y + Math.abs(fetchYOffset());

        // Only the visible portion of TableScreen is active, so filter clicks on the overlapping Table Screen area...
        Dimension viewableAreaDimension = fetchViewableArea();
        // The visible window in screen content coordinates, starting at the same absolute offsets.
        Rectangle viewableArea = new Rectangle(Math.abs(fetchXOffset()), Math.abs(fetchYOffset()),
                viewableAreaDimension.width, viewableAreaDimension.height);
        if (viewableArea.contains(offsetLocation)) {
            // The first control that is a screen link and accepts the point wins; clicks outside
            // the window or on no link return null.
            for (Control control : getAdaptedControls()) {
                TouchViewControl touchViewControl = ((TouchViewControlAdapter)control).getTouchViewControl();
                if (touchViewControl.isScreenLink() && control.canBeSelected(offsetLocation)) {
                    screenLink = (ScreenLink) touchViewControl;
                    break;
                }
            }
        }
        return screenLink;
    }

    @Override
    public void redraw(TouchViewAdapter view) {
        // Renders the contained controls first, then the screen itself.
        tableScreen.renderControls(view);
        tableScreen.renderScreen();
    }

    public void reconfigure() {
        tableScreen.reconfigure();
    }

}
