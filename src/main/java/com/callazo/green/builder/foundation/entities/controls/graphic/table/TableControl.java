/*
 * A table control that hands its cells, borders, background, contained controls and traits to a
 * TableDeal created in the constructor, while keeping its own boundary in step with the table's
 * bounds. It adds a small handle rectangle, placed just above the table and shifted by the table's
 * horizontal alignment, which is the only area that selects the table and where the handle image
 * and conditional icon are drawn. The handle image and size are static and loaded by the first
 * instance. Moves, alignment changes and table size changes each recompute the handle rectangle,
 * and size changes also rebuild the preview image.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DropLocation;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class TableControl extends ControlAbstract implements ControlContainer
{
    public static String TABLE_CONTROL_CURRENT_VERSION_WITH_BORDERS =
        "3.0.001";

    /**
     * Passed to VersionHelper in the constructor as the current version, together with the minimum
     * required version below.
     */
    public static String TABLE_CONTROL_CURRENT_VERSION =
        "2.5.009";


    public static String TABLE_CONTROL_MINIMUM_VERSION_REQUIRED = "2.5";


    /**
     * Created in the constructor and passed this instance, but getLocation and getInnerLocation
     * still check it for null before use.
     */
    private TableDeal table;
    /**
     * Null until the first setLocation call in initializeDefaults; after construction paint,
     * canBeSelected and getConditionalIconLocation read it without a null check.
     */
    private Rectangle handleRectangle; // handle is top left
    private boolean editMode = false;
    /**
     * Shared by every instance and assigned only when still null, so the image is fetched once;
     * handleSize is filled in the same step.
     */
    public static Image handleImage = null;
    public static Dimension handleSize = null;


    /**
     * When true, paint skips only the handle image; the rest of the table and the condition icon
     * are still drawn.
     */
    private boolean suppressSmallIcon = false;

    @Override
    public boolean supportsMicroblockPath()
    {
        return false;
    }

    public TableControl()
    {
        version = new VersionHelper(TABLE_CONTROL_CURRENT_VERSION, TABLE_CONTROL_MINIMUM_VERSION_REQUIRED);
        // Must be created before initializeDefaults, which configures the table and moves it
        // through setLocation.
        table = new TableDeal(this);

        initializeDefaults();
    }

    private void initializeDefaults()
    {
        if (handleImage == null)
        {
            handleImage = VbImage.SMALL_TABLE.getImage();

            handleSize = new Dimension(handleImage.getWidth(null), handleImage.getHeight(null));
        }

        // Applies predefined configuration number 2 to the new table; setConfiguration can later
        // apply a different number.
        TablePredefinedConfigurations.setConfiguation(2, table);

        // Besides placing table and boundary at the origin, this is the first call that builds
        // handleRectangle, which needs handleSize loaded above.
        setLocation(0, 0);
    }

    public boolean isRoundedBorder()
    {
        return table.isRoundedBorder();
    }

    public void suppressSmallIcon(boolean suppressSmallIcon)
    {
        this.suppressSmallIcon = suppressSmallIcon;
    }

    public void setTableSize(int rows, int cols)
    {
        table.setTableSize(rows, cols);
    }

    public void createTable(int rows, int cols)
    {
        table.createTable(rows, cols, this);
    }

    @Override
    public ImageIcon getIconForPalette()
    {
        return VbImage.TABLE.getIcon();
    }

    @Override
    public String getTitleResourceKey()
    {
        return "hardcoded.components.table";
    }

    public boolean usesCreationEditor()
    {
        return true;
    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        // does not search our contents or properties
    }

    @Override
    public String getName()
    {
        return "table";
    }

    // define the traits this block supports
    private static final Traits allowableTraits = new Traits(5);

    @Override
    public Traits getTraits()
    {
        return allowableTraits;
    }

    /**
     * Checks in order: null, a Group, a control already in a group, any container (tables do not
     * nest), and finally a point that falls on no cell; only a control passing all five may be
     * added.
     */
    public boolean canAddControl(Control control, Point p)
    {
        if (control == null)
            return false;

        if (control instanceof Group)
            return false;

        if (control.getGroup() != null)
            return false;

        // no container within a table
        if (control instanceof ControlContainer)
            return false;

        // can only add to a cell
        FlowControl cell = table.getCellAtLocation(p);

        if (cell == null)
            return false;

        return true;
    }

    /**
     * Runs canAddControl first, so the table only receives controls that will land in a cell, and
     * the result reports whether the add happened.
     */
    public boolean addControl(Control control, Point p)
    {
        if (canAddControl(control, p))
        {
            table.addControl(control, p);
            return true;
        }

        return false;
    }

    // drop in any cell
    public boolean addControl(Control control, DropLocation dropLocation)
    {
        if (control instanceof Group)
            return false;

        if (control.getGroup() != null)
            return false;

        if (!table.addControl(control, dropLocation))
            return false;

        return true;
    }

    public void removeControl(Control control)
    {
        table.removeControl(control);
    }

    // ControlContainer

    public java.util.List<Control> containedControls()
    {
        return table.containedControls();
    }

    public boolean contains(Control control)
    {
        return table.contains(control);
    }

    public boolean swapControls(Control currentControl, Control swapForControl)
    {
        // swap it
        boolean status = table.swapControls(currentControl, swapForControl);

        // The container link is cleared whether or not the swap reported success.
        currentControl.setContainer(null); // not in a container anymore

        return status;
    }

    public void controlModified(Control control, Object changedBy, EntityModificationHint hint)
    {
        table.controlModified(control);
    }

    public Point getNextValidControlLocation(Control control)
    {
        return table.getAdjacentControlLocation(control);
    }

    public DropLocation getDropLocation(Control control, Point absoluteLocation)
    {
        return table.getDropLocation(control, absoluteLocation);
    }

    /**
     * Returns the top-left just inside the border; for location (10, 20) and border width 2 this
     * gives (12, 22). getLocation hands back a new Point, so the offsets do not move the table.
     */
    public Point getInnerLocation()
    {
        Point p = getLocation();

        if (table != null)
        {
            p.x += table.getBorderWidth();
            p.y += table.getBorderWidth();
        }

        return p;
    }

    private void calculateHandleRectangle()
    {
        // y is fixed here at one handle height above the boundary; only x is replaced below.
        handleRectangle = new Rectangle(boundary.x - handleSize.width, boundary.y - handleSize.height, handleSize.width, handleSize.height);

        // need to adjust it for the table's horizontal alignment

        int x = 0;

        // TableDeal.RIGHT must differ from 0 and 1 for these case labels to compile; for any value
        // that matches no case, x stays 0.
        switch (table.getHorizontalAlignment())
        {
            case TableDeal.RIGHT:
            {
                x = table.getOriginX();
                break;
            }
            case 0:
            {
                // With a 16-pixel handle and origin x 100 this centres the handle at x 92.
                x = table.getOriginX() - handleSize.width / 2;
                break;
            }

            case 1:
            {
                // With a 16-pixel handle and origin x 100 this ends the handle at the origin,
                // starting at x 84.
                x = table.getOriginX() - handleSize.width;
                break;
            }
        }

        handleRectangle.setLocation(x, handleRectangle.y);
    }

    public String getBorderColor()
    {
        return table.getBorderColorAsString();
    }

    public void setBorderColor(String colorStr)
    {
        // A null or empty string is ignored, so the previous color stays in place; setBorderStyle
        // below follows the same rule.
        if ((colorStr != null) && (colorStr.length() > 0))
        {
            table.setBorderColor(colorStr);
        }
    }

    public String getBorderStyle()
    {
        return table.getBorderStyleAsString();
    }

    public void setBorderStyle(String borderStyle)
    {
        if ((borderStyle != null) && (borderStyle.length() > 0))
        {
            table.setBorderStyle(borderStyle);
        }
    }

    public boolean getUseBorder()
    {
        return table.getUseBorder();
    }

    public void setUseBorder(boolean useIt)
    {
        table.setUseBorder(useIt);
    }

    public boolean useTableBackgroundColor()
    {
        return table.useTableBackgroundColor();
    }

    public void setUseTableBackgroundColor(boolean useTableBackgroundColor)
    {
        table.setUseTableBackgroundColor(useTableBackgroundColor);
    }

    public String getTableBackgroundColorAsString()
    {
        return Style.convertColorToString(table.getTableBackgroundColor());
    }

    public Color getTableBackgroundColor()
    {
        return table.getTableBackgroundColor();
    }

    public void setTableBackgroundColor(String backgroundColor)
    {
        Color color = Style.convertStringToColor(backgroundColor);
        // The stored color has no alpha of its own, so it takes the alpha stored beside it.
        if (color != null)
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), table.getTableBackgroundAlpha());
        // The color takes whatever alpha the table holds at this moment, so an alpha set
        // afterwards is not carried into this color here; an unparseable string gives null, which
        // is passed on unchanged.
        table.setTableBackgroundColor(color);
    }

    public String getTableBackgroundAlphaAsString()
    {
        return Integer.toString(table.getTableBackgroundAlpha());
    }

    public void setTableBackgroundAlpha(String alpha)
    {
        // A null alpha means fully opaque (255); any other text is parsed with Integer.parseInt,
        // so non-numeric text throws NumberFormatException.
        if (alpha == null)
        {
            table.setTableBackgroundAlpha(255);
        }
        else
        {
            table.setTableBackgroundAlpha(Integer.parseInt(alpha));
        }
    }

    public int getBorderWidth()
    {
        return table.getBorderWidth();
    }

    public void setBorderWidth(String borderWidth)
    {
        // Null or empty means no border width at all; non-numeric text throws
        // NumberFormatException from parseInt.
        if ((borderWidth == null) || (borderWidth.length() <= 0))
        {
            table.setBorderWidth(0);
        }
        else
        {
            table.setBorderWidth(Integer.parseInt(borderWidth));
        }
    }

    public boolean getUseColumnSpacers()
    {
        return table.getUseColumnSpacers();
    }

    public void setUseColumnSpacers(String use)
    {
        // Only the text false, in any case, changes anything; true, other text, null or empty
        // leave the current setting alone, so this setter can never turn spacers on.
        if ((use != null) && (use.length() > 0))
        {
            if (use.equalsIgnoreCase("false"))
            {
                table.setUseColumnSpacers(false); // apply the false state
            }
        }
    }

    public int getHorizontalAlignment()
    {
        return table.getHorizontalAlignment();
    }

    public void setHorizontalAlignment(int align)
    {
        table.setHorizontalAlignment(align);

        // The handle's x depends on the alignment, so it must follow any alignment change.
        calculateHandleRectangle(); // recalculate now
    }

    public boolean isEditable()
    {
        return editable; // from Control
    }

    public Point getLocation()
    {
        if (table != null)
        {
            // The table's bounds are the source of truth for position, not the inherited boundary
            // field.
            return table.getBounds().getLocation(); // use the table
        }

        return new Point(); // no table yet
    }


    public void setLocation(int x, int y)
    {
        table.setLocation(x, y);
        // Table and boundary are moved together so isInContainer and the handle calculation agree
        // with the table's position.
        boundary.setLocation(x, y);

        calculateHandleRectangle(); // changed we got a move
    }

    public boolean shouldShowEditor(Point mark)
    {
        // The editor is shown for a point on the handle or anywhere inside the boundary, unlike
        // selection, which needs the handle.
        return (canBeSelected(mark) || isInContainer(mark));
    }

    public boolean isInContainer(Point p)
    {
        return boundary.contains(p);
    }

    public boolean canBeSelected(Point p)
    {
        // Only the handle selects the table, so clicks on the body can reach cells and their
        // controls instead.
        return handleRectangle.contains(p);
    }

    public boolean canBeSelected(Rectangle r)
    {
        return handleRectangle.intersects(r);
    }

    public void setLocked(boolean locked)
    {
        // because we are a container we must override to make sure
        // to also lock our contained controls

        super.setLocked(locked); // let super set its state

        // now apply to all our contained controls

        java.util.List<Control> controls = table.containedControls();

        Iterator<Control> iterator = controls.iterator();

        // Only the controls listed by containedControls are locked; each one's own setLocked
        // decides whether the lock goes further.
        while (iterator.hasNext())
        {
            Control control = iterator.next();
            control.setLocked(locked);
        }
    }

    public boolean editMode()
    {
        return editMode;
    }

    public void paint(Graphics2D graphics)
    {
        // Drawing order is handle image, then the inherited painting, then the condition icon, so
        // the icon ends up on top.
        if (!suppressSmallIcon)
        {
            // draw the handle image
            graphics.drawImage(handleImage, handleRectangle.x, handleRectangle.y, null);
        }

        super.paint(graphics);

        table.paintConditionTraitIcon(graphics);
    }

    public Point getConditionalIconLocation()
    {
        // The condition icon shares the handle's top-left corner.
        return handleRectangle.getLocation();
    }

    public void renderPreview(View view)
    {
        // The previous image is flushed before it is replaced, since each call allocates a new
        // image.
        if (previewImage != null)
        {
            previewImage.flush();
        }

        // Sized from boundary, so boundary must already hold the new size; BufferedImage throws
        // IllegalArgumentException for a zero width or height. The view argument is not used.
        previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB); // transparent

        Graphics2D graphics = (Graphics2D) previewImage.getGraphics();

        table.paint(graphics);

        graphics.dispose(); // release when done

    }

    public boolean canBeDropTarget(Point p)
    {
        return table.getBounds().contains(p);
    }

    public void setConfiguration(int configurationNumber)
    {
        // Same call as in initializeDefaults, with the configuration number chosen by the caller.
        TablePredefinedConfigurations.setConfiguation(configurationNumber, table);
    }

    public FlowControl[][] getTableCells()
    {
        return table.getCellMatrix();
    }

    public FlowControl addCell(int row, int col)
    {
        return table.addCell(row, col);
    }

    public FlowControl addCell(int row, int col, int cols)
    {
        return table.addCell(row, col, cols);
    }

    public FlowControl getCell(int row, int col)
    {
        return table.getCell(row, col);
    }

    public int getSetConfiguration()
    {
        return table.getSetConfiguration();
    }

    public Image getPreview()
    {
        return previewImage;
    }

    public TableDeal getTable()
    {
        return table;
    }

    @Override
    public Trait setTrait(Class traitClass, Trait trait, View view)
    {
        // The trait goes to the table first; the value returned is the one from the inherited
        // setTrait.
        table.setTrait(traitClass, trait, view);

        // set the overall trait for the table
        return super.setTrait(traitClass, trait, view);
    }

    public Trait removeTrait(Class cls)
    {
        // supporting the interface for ControlContainer, we can pass it down to the table
        table.removeTrait(cls);
        // As in setTrait, the table is updated first and the inherited result is returned.
        return super.removeTrait(cls);
    }

    public Rectangle getBounds()
    {
        return table.getBounds();
    }

    public Control getSelectedControl(Point absoluteLocation)
    {
        return table.getSelectedControl(absoluteLocation);
    }

    // children ask us for their absolute location, since the table
    // knows the cell each of them is a member of.
    public Point getChildsAbsoluteLocation(Control childControl)
    {
        // Cells are located by the table as cells, while any other child is located through the
        // cell holding it.
        if (childControl instanceof FlowControl)
        {
            return table.getCellsAbsoluteLocation((FlowControl) childControl);
        }

        return table.getControlsAbsoluteLocation(childControl);
    }

    public FlowControl getFlowAtLocation(Point p)
    {
        return table.getCellAtLocation(p);
    }

    /* package*/ void tableDealDimensionChange()
    {
        // Boundary is updated first because renderPreview sizes its image from it and
        // calculateHandleRectangle positions the handle from it.
        boundary.setBounds(table.getBounds());

        renderPreview(null); // create preview image to get new size

        calculateHandleRectangle(); // also recalculate that
    }

    public boolean hasTraitForSearch(Trait trait)
    {
        // Traits on the control itself are checked first, then each row's trait of the same class.
        if (super.hasTraitForSearch(trait))
            return true;

        Iterator<TableDeal.Row> i = table.rowIterator();

        while (i.hasNext())
        {
            TableDeal.Row row = i.next();

            // Compares by identity, so an equal but distinct trait instance does not count, and
            // traits on cells are not examined here.
            if (row.getTrait(trait.getClass()) == trait)
                return true;
        }

        return false;
    }
}
