/*
 * Wraps a TouchViewControl so the builder's generic ControlAbstract model can select, move, size
 * and paint it. Most getters and setters forward to the wrapped control. Optional features are
 * tested with instanceof on marker interfaces such as Editable, Hideable, Lockable and PathUser,
 * and fall back to false or null when the control lacks them. The inherited boundary rectangle is
 * rebuilt from the control's location and size before each hit test, handle query and bounds
 * query. Painting draws a cached preview image that renderPreview fills, while dragging paints a
 * freshly rendered image each time.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.PointUtility;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Hideable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Lockable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TouchViewControlPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.apache.commons.lang.NotImplementedException;

public class TouchViewControlAdapter extends ControlAbstract
{
    /**
     * The wrapped control. It is the basis of equals and hashCode, and the source of the id,
     * location, size and every optional feature.
     */
    protected final TouchViewControl touchViewControl;
    /**
     * Renders both the preview and the drag images; copies made by copy() share the same painter.
     */
    protected final TouchViewControlPainter controlPainter;

    private final InternationalizationLord internationalizationLord;

    /**
     * Built once from the two version constants below and returned as is by getVersion.
     */
    private VersionHelper version;
    /**
     * Index slot the framework can record; it stays -1 until setLastKnownIndexPosition is called,
     * and copy() does not carry it over.
     */
    private int  lastKnownIndexPosition = -1;

    private static String CURRENT_VERSION = "5.6.000";
    private static String MINIMUM_VERSION_REQUIRED = "5.6";

    public TouchViewControlAdapter(TouchViewControl touchViewControl,
                                   TouchViewControlPainter controlPainter,
                                   InternationalizationLord internationalizationLord)
    {
        this.touchViewControl     = touchViewControl;
        this.controlPainter       = controlPainter;
        this.internationalizationLord = internationalizationLord;
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
    }

    @Override
    public Class getControlClass()
    {
        // For a control implementing HeaderControl, the superclass of its runtime class is
        // reported instead of the class itself, so a header subclass is classed with its parent
        // type.
        if(touchViewControl instanceof HeaderControl)
            return touchViewControl.getClass().getSuperclass();
        else
            return touchViewControl.getClass();
    }

    public String getControlIdPrefix()
    {
        // Uses the unqualified runtime class name, so a header control gets its own prefix even
        // though getControlClass reports its superclass.
        return touchViewControl.getClass().getSimpleName();
    }

    @Override
    public ImageIcon getIconForPalette()
    {
        return touchViewControl.iconForPalette();
    }

    @Override
    public String getTitleResourceKey()
    {
        return touchViewControl.titleResourceKey();
    }

    @Override
    public String getMicroblockPath()
    {
        // Returns null both when the control cannot hold a path and when it holds none;
        // supportsMicroblockPath tells these two cases apart.
        if(touchViewControl instanceof PathUser)
        {
            Path gqlPath = ((PathUser)touchViewControl).getPath();
            if(gqlPath != null)
                return gqlPath.getPath();
        }
        return null;
    }

    @Override
    public void setMicroblockPath(String microblockPath)
    {
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    @Override
    public boolean supportsMicroblockPath()
    {
        // True exactly when getMicroblockPath could return a path, even if the current path is
        // null.
        return touchViewControl instanceof PathUser;
    }

    public int getBorderWidth()
    {
        return touchViewControl.fetchBorderWidth();
    }
    
    @Override
    public ControlContainer getContainer()
    {
        return null;
    }

    @Override
    public void setContainer(ControlContainer controlContainer)
    {
        // Not supported.
    }

    @Override
    public boolean isInsideContainer()
    {
        return false;   // Not supported.
    }

    @Override
    public void setSize(Dimension size)
    {
        // Converts the AWT dimension to the control's own Size and refreshes the boundary, so the
        // next hit test sees the new size.
        touchViewControl.setSize(new Size(size.width, size.height));

        updateBoundary();
    }

    @Override
    public int getWidth()
    {
        return touchViewControl.getSize().getWidth();
    }

    @Override
    public int getHeight()
    {
        return touchViewControl.getSize().getHeight();
    }

    @Override
    public Dimension getSize()
    {
        return new Dimension(touchViewControl.getSize().getWidth(), touchViewControl.getSize().getHeight());
    }

    @Override
    public boolean isEditable()
    {
        // Optional features default to off: a control without the marker interface counts as not
        // editable, forceable, hidden or locked, and the matching setters do nothing for it.
        return touchViewControl instanceof Editable && ((Editable)touchViewControl).isEditable();
    }

    public boolean isEnableForce()
    {
        return touchViewControl instanceof Forceable && ((Forceable)touchViewControl).isEnableForce();
    }

    @Override
    public boolean isHidden()
    {
        return touchViewControl instanceof Hideable && ((Hideable)touchViewControl).isHidden();
    }

    public boolean isScreenLinkEnabled()
    {
        // The cast assumes isScreenLink() returns true only for controls that implement
        // ScreenLink; a control that answered true without it would throw ClassCastException here.
        return touchViewControl.isScreenLink() && ((ScreenLink)touchViewControl).isLinkEnabled();
    }

    @Override
    public void setIsHidden(boolean b)
    {
        if(touchViewControl instanceof Hideable)
            ((Hideable)touchViewControl).setHidden(b);
    }

    @Override
    @JsonIgnore
    public String getName()
    {
        // The display name is the control's title key looked up in the current application
        // language, so it follows language changes; it is also kept out of JSON.
        return internationalizationLord.getCurrentApplicationLanguageInfo().getText(touchViewControl.titleResourceKey());
    }

    @Override
    public void setId(String id)
    {
        touchViewControl.setId(id);
    }

    @Override
    public String getId()
    {
        return touchViewControl.getId();
    }

    @Override
    public boolean canBeSelected(Point point)
    {
        updateBoundary();
        // The boundary is rebuilt first because the control's location or size may have been
        // changed through getTouchViewControl() rather than through this adapter.
        return boundary.contains(point);
    }

    @Override
    public boolean shouldShowEditor(Point point)
    {
        // Opening the editor uses the same point hit test as selection.
        return canBeSelected(point);
    }

    @Override
    public boolean canBeSelected(Rectangle rectangle)
    {
        updateBoundary();
        // Rectangle selection needs any overlap, not full containment: a control at (0,0) sized
        // 50x20 is picked by a band from (40,10) to (100,100), since they overlap in x 40..50 and
        // y 10..20.
        return boundary.intersects(rectangle);
    }

    protected void updateBoundary()
    {
        Location location = touchViewControl.getLocation();
        Size size = touchViewControl.getSize();
        // Left maps to x and top to y; width and height come straight from the control's Size.
        boundary.setBounds(location.getLeft(), location.getTop(), size.getWidth(), size.getHeight());
    }

    @Override
    public boolean isLocked()
    {
        return touchViewControl instanceof Lockable && ((Lockable)touchViewControl).isLocked();
    }

    @Override
    public void setLocked(boolean locked)
    {
        if(touchViewControl instanceof Lockable)
            ((Lockable)touchViewControl).setLocked(locked);
    }

    @Override
    public void setLocation(int x, int y)
    {
        touchViewControl.setLocation(new Location(y, x));
        // Refreshed at once so selection and handle points follow the move.
        updateBoundary();
    }

    @Override
    public Point getLocation()
    {
        Location location = touchViewControl.getLocation();
        return new Point(location.getLeft(), location.getTop());
    }

    @Override
    public Point[] getHandlePoints()
    {
        updateBoundary();
        // Handle points are computed from the freshly refreshed bounds.
        return PointUtility.getRectanglePoints(getBounds());
    }


    public void renderPreview(TouchView touchView)
    {
        // Stores the painted image in the inherited previewImage field, which paint and getPreview
        // read; nothing is drawn on screen by this call.
        previewImage = controlPainter.paint(this, touchView);
    }

    @Override
    public void renderPreview(View view)
    {
        // The view must be a TouchViewAdapter, otherwise the cast throws ClassCastException.
        renderPreview(((TouchViewAdapter)view).getTouchView());
    }

    @Override
    public Image getPreview()
    {
       return previewImage;
    }

    @Override
    public void paint(Graphics2D g2D)
    {
        Location location = touchViewControl.getLocation();
        paint(g2D, new Point(location.getLeft(), location.getTop()));
    }

    @Override
    public void paint(Graphics2D g2D, Point location)
    {
        // Hidden controls are skipped. The image drawn is the one cached by the last
        // renderPreview, so changes made since then appear only after another render.
        if(!isHidden())
            g2D.drawImage(previewImage, location.x, location.y, null);
    }

    public Image createImageForDragging(TouchView touchView)
    {
        // Paints a new image on each call and leaves the cached preview untouched.
        return controlPainter.paint(this, touchView);
    }

    public void paintForDragging(TouchView touchView, Graphics2D g2D)
    {
        Location location = touchViewControl.getLocation();

        if(!isHidden())
            g2D.drawImage(createImageForDragging(touchView), location.getLeft(), location.getTop(), null);
    }

    public void paintAuthoringHints(Graphics2D authoringDrawPane, boolean showErrors)
    {
        // Indicators stack downward beside the control's top-left corner: each helper returns the
        // height it used, and the next helper is offset by the running total. If the conditional
        // icon is 10 pixels tall it uses 12, so the locked indicator is drawn at top + 2 + 12; a
        // helper that draws nothing returns 0, and the next indicator moves up into its place.
        int accruedHeight = 0;
        accruedHeight += paintShowHideIndicator(authoringDrawPane);
        accruedHeight += paintLockedIndicator(authoringDrawPane, accruedHeight);

        if(showErrors)
            accruedHeight += paintErrorIndicator(authoringDrawPane, accruedHeight);
    }

    private int paintShowHideIndicator(Graphics2D authoringDrawPane)
    {
        // Icons sit 8 pixels left of the control's left edge and 2 pixels below its top.
        int verticalOffset = 2;
        int horizontalOffset = 8;
        int verticalUsed = 0;

        if (touchViewControl instanceof ConditionalUser && ((ConditionalUser)touchViewControl).fetchUsingConditional())
        {
            BufferedImage conditionalImage = VbImage.CONDITIONAL_ICON_TOUCHVIEW_10X10.getImage();
            // The height used includes the 2-pixel gap, so the next indicator does not touch this
            // one.
            verticalUsed += conditionalImage.getHeight() + verticalOffset;
            Point point = getLocation();
            authoringDrawPane.drawImage(VbImage.CONDITIONAL_ICON_TOUCHVIEW_10X10.getImage(),
                    point.x - horizontalOffset, point.y + verticalOffset, null);
        }
        return verticalUsed;
    }

    private int paintLockedIndicator(Graphics2D authoringDrawPane,int additionalHeightOffset)
    {
        int verticalOffset = 2;
        int horizontalOffset = 8;
        int verticalUsed = 0;

        if (touchViewControl instanceof Lockable && ((Lockable)touchViewControl).isLocked())
        {
            BufferedImage conditionalImage = VbImage.LOCKED_INDICATOR.getImage();
            verticalUsed += conditionalImage.getHeight() + verticalOffset;
            Point point = getLocation();
            authoringDrawPane.drawImage(VbImage.LOCKED_INDICATOR.getImage(),
                    point.x - horizontalOffset, point.y + verticalOffset + additionalHeightOffset, null);
        }
        return verticalUsed;
    }

    private int paintErrorIndicator(Graphics2D authoringDrawPane, int additionalHeightOffset)
    {
        int verticalOffset = 2;
        int horizontalOffset = 8;
        int verticalUsed = 0;

        // Drawn only when paintAuthoringHints is asked to show errors and the control reports
        // errors.
        if(touchViewControl.hasErrors())
        {
            BufferedImage conditionalImage = VbImage.SHOW_ERROR_INDICATOR.getImage();
            verticalUsed += conditionalImage.getHeight() + verticalOffset;
            Point point = getLocation();
            authoringDrawPane.drawImage(VbImage.SHOW_ERROR_INDICATOR.getImage(),
                    point.x - horizontalOffset, point.y + verticalOffset +additionalHeightOffset, null);
        }
        return verticalUsed;
    }

    @Override
    public int getLastKnownIndexPosition()
    {
        return lastKnownIndexPosition;
    }

    @Override
    public void setLastKnownIndexPosition(int index)
    {
        lastKnownIndexPosition = index;
    }

    @Override
    public boolean editMode()
    {
        return false;  // Not supported.
    }

    @Override
    public Rectangle getBounds()
    {
        updateBoundary();
        // Returns the boundary rectangle itself, not a copy, so a caller that changes it alters
        // what the adapter holds until the next refresh.
        return boundary;
    }

    @Override
    public VersionHelper getVersion()
    {
        return version;
    }

    // Unsupported
    @Override
    public Group getGroup()
    {
        return null;
    }

    @Override
    public void setGroup(Group group)
    {
    }

    @Override
    public boolean isGrouped()
    {
        return false;
    }

    @Override
    public Trait setTrait(Class traitClass, Trait trait, View view)
    {
        return null;
    }

    @Override
    public Trait getTrait(Class traitClass)
    {
        return null;
    }

    @Override
    public Trait removeTrait(Class traitClass)
    {
        return null;
    }

    @Override
    public Trait[] getAssignedTraits()
    {
        return null;
    }
    
    @Override
    public void setAssignedTraits(Trait[] traits)
    {
        
    }

    @Override
    public Traits getTraits()
    {
        // Unlike the other trait accessors, which return null, this returns the shared empty
        // Traits constant.
        return Traits.DEFAULT_EMPTY_TRAITS;
    }
    
    @Override
    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
    }

    @Override
    public String getPreviewText()
    {
        return super.getPreviewText();
    }

    @Override
    public void setPreviewText(String s)
    {
        super.setPreviewText(s);
    }

    @Override
    protected void initializePreviewBranch(String s)
    {
        super.initializePreviewBranch(s);
    }

    @Override
    public void search(View view, String searchCriteria, boolean caseSensitive, SearchInteraction searchInteraction)
    {
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    //////////////////////////////
    // Green Builder Bridging
    ///////////////////////////////////

    public TouchViewControl getTouchViewControl()
    {
        return touchViewControl;
    }

    public void doPostAddControlInitialization(TouchViewUpdateUIListener listener, TouchViewAttributes touchViewAttributes)
    {
        // Both post-initialization hooks pass straight through to the wrapped control; the adapter
        // keeps no state of its own for them.
        touchViewControl.doPostAddControlInitialization(listener, touchViewAttributes);
    }
    
    public void doPostPasteInitialization(TouchViewUpdateUIListener listener)
    {
        touchViewControl.doPostPasteInitialization(listener);
    }

    public TouchViewControlAdapter copy()
    {
        // The wrapped control is duplicated through its copy(), while the painter and language
        // helper are shared. The preview image reference is handed over, so the copy can paint
        // before its first render. The new adapter gets a fresh version helper and index -1.
        TouchViewControlAdapter touchViewControlAdapter = new TouchViewControlAdapter(touchViewControl.copy(), controlPainter, internationalizationLord);
        touchViewControlAdapter.previewImage = previewImage;
        return  touchViewControlAdapter;
    }



    public ResourceCopier fetchResourceCopier()
    {
        return touchViewControl.fetchResourceCopier();
    }

    public boolean isAggregateControl()
    {
        return touchViewControl.isAggregateControl();
    }

    public boolean isScreenLink()
    {
        return touchViewControl.isScreenLink();
    }

    //////////////////////////////
    // Overrides
    ///////////////////////////////////

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash code both delegate to the wrapped control, so adapters around equal
        // controls are equal and hash alike; any object that is not an adapter is unequal.
        if(o instanceof TouchViewControlAdapter)
            return touchViewControl.equals(((TouchViewControlAdapter)o).touchViewControl);
        return false;
    }

    @Override
    public int hashCode()
    {
        return touchViewControl.hashCode();
    }
}
