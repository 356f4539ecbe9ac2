/*
 * The page has an origin in control-program coordinates, computed from the logic block bounds and
 * the expansions. Every conversion between pixels and program units, and the transform used in
 * paintComponent, goes through getOrigin and zoomFactor, so they all agree. Setters that can
 * change the page extent call updateSize before repaint, which keeps the scroll pane's preferred
 * size in step. Listener and decorator lists are copied before each iteration. A callback can
 * therefore add or remove entries while it is being called. setEditor only unregisters the
 * previous editor; registering the new one is left to addCanvasListener.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * The drawing surface of the logic page. It paints the current LogicBlock at the current zoom
 * factor, then the decorators, the active editor interpreter and the post decorators on top. The
 * page covers the logic block's bounds plus the left/right/top/bottom expansions of the view, so
 * the user has room to place new items. Mouse and key events are turned into control-program
 * coordinates and passed on to the CanvasListeners.
 */
public class LogicBlockCanvas extends JPanel implements ActiveControlProgramObserver, CompileTypeService.CompileTypeObserver, ViewableGrid
{
    public static final Color BACKGROUND = Color.white;
    private static final Color GRID_COLOR = new Color(225, 225, 225);
    /**
     * Measured in control-program units, because the grid is drawn after scaling. At zoom 2 the
     * lines are 20 pixels apart.
     */
    private static final int GRID_SPACING = 10;

    /**
     * Something painted over the logic block, in control-program coordinates (the graphics is
     * already scaled by the zoom factor).
     */
    public interface Decorator
    {
        public void paintDecorator(Graphics2D g2d, LogicBlock logicBlock, float zoomFactor, DirtyRegion clippingRegion,
                                   LanguageInfo applicationLanguageInfo, ValueSetIdentifier valueSetIdentifier);
    }

    /**
     * Supplies the tool tip shown over the canvas. setTooltipText returns false when there is
     * nothing to show at the point. The canvas passes on changes of the application language
     * and of the value set shown.
     */
    public interface ToolTip
    {
        public JToolTip getToolTipComponent();

        public boolean setTooltipText(Point logicBlockPoint, LogicBlock logicBlock);

        public void languageInfoChanged(LanguageInfo languageInfo);

        public void valueSetChanged(ValueSetIdentifier valueSetIdentifier);
    }

    private ServiceDirector serviceDirector;
    private JScrollPane scrollPane;
    private LogicBlock logicBlock;
    /**
     * 1.0 maps one control-program unit to one pixel. setScaleFactor keeps this value above zero,
     * which the divisions in toControlProgramPoint and paintComponent rely on.
     */
    private float zoomFactor = 1.0f;
    /**
     * The four expansions are in control-program units and are never negative; setExpansionInfo
     * clamps them.
     */
    private int leftExpansion;
    private int rightExpansion;
    private int topExpansion;
    private int bottomExpansion;
    private LanguageInfo applicationLanguageInfo;
    private LanguageInfo controlProgramLanguageInfo;
    private ValueSetIdentifier valueSetIdentifier;
    private UIEditorInterpreter editor;
    /**
     * The add methods refuse duplicates, so each decorator paints once per pass.
     */
    private List<Decorator> decorators = new ArrayList<Decorator>();
    private List<Decorator> postDecorators = new ArrayList<Decorator>();
    private List<CanvasListener> canvasListeners = new ArrayList<CanvasListener>();
    private ToolTip toolTip;
    private boolean showGrid = false;
    /**
     * When set, paintComponent outlines the repainted area in red.
     */
    private boolean paintingDirtyRegionOutlineEnabled = false;

    /**
     * The canvas creates its own scroll pane and is that pane's view. Each arrow click scrolls 16
     * pixels. Blit mode copies the already painted pixels on scroll and repaints only the newly
     * exposed strip.
     */
    public LogicBlockCanvas(ServiceDirector serviceDirector)
    {
        this.serviceDirector = serviceDirector;
        setBackground(BACKGROUND);
        setOpaque(true);
        setFocusable(true);
        scrollPane = new JScrollPane(this);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
        CanvasEventBridge bridge = new CanvasEventBridge();
        addMouseListener(bridge);
        addMouseMotionListener(bridge);
        addKeyListener(bridge);
    }

    public ServiceDirector getServiceDirector()
    {
        return serviceDirector;
    }

    public JScrollPane getScrollPaneContainingMainComponent()
    {
        return scrollPane;
    }

    public LogicBlock getLogicBlock()
    {
        return logicBlock;
    }

    public void setLogicBlock(LogicBlock logicBlock)
    {
        // updateSize runs before repaint so the preferred size already fits the new block's
        // bounds.
        this.logicBlock = logicBlock;
        updateSize();
        repaint();
    }

    public void setApplicationLanguageInfo(LanguageInfo languageInfo)
    {
        this.applicationLanguageInfo = languageInfo;
        // A null language is not forwarded, so the tool tip keeps the previous one.
        if (toolTip != null && languageInfo != null)
            toolTip.languageInfoChanged(languageInfo);
        repaint();
    }

    public void setControlProgramLanguageInfo(LanguageInfo languageInfo)
    {
        this.controlProgramLanguageInfo = languageInfo;
        repaint();
    }

    public LanguageInfo getControlProgramLanguageInfo()
    {
        return controlProgramLanguageInfo;
    }

    public void setValueSetIdentifier(ValueSetIdentifier valueSetIdentifier)
    {
        this.valueSetIdentifier = valueSetIdentifier;
        // Unlike the language, the value set is forwarded even when it is null.
        if (toolTip != null)
            toolTip.valueSetChanged(valueSetIdentifier);
        repaint();
    }

    public float getZoomFactor()
    {
        return zoomFactor;
    }

    /**
     * Sets the zoom factor; non-positive factors are refused.
     */
    public void setScaleFactor(float zoomFactor)
    {
        // A zero factor would make canvas-to-program divisions infinite. A negative factor would
        // mirror the page.
        if (zoomFactor <= 0)
            throw new IllegalArgumentException("Zoom factor must be positive: " + zoomFactor);
        this.zoomFactor = zoomFactor;
        updateSize();
        repaint();
    }

    public void setExpansionInfo(int leftExpansion, int rightExpansion, int topExpansion, int bottomExpansion)
    {
        // Negative values become 0. For example, (-5, 20, 0, 10) is stored as 0, 20, 0, 10.
        this.leftExpansion = Math.max(0, leftExpansion);
        this.rightExpansion = Math.max(0, rightExpansion);
        this.topExpansion = Math.max(0, topExpansion);
        this.bottomExpansion = Math.max(0, bottomExpansion);
        updateSize();
        repaint();
    }

    public int getLeftExpansion()
    {
        return leftExpansion;
    }

    public int getRightExpansion()
    {
        return rightExpansion;
    }

    public int getTopExpansion()
    {
        return topExpansion;
    }

    public int getBottomExpansion()
    {
        return bottomExpansion;
    }

    public void setEditor(UIEditorInterpreter editor)
    {
        // Setting the same editor again leaves it registered. A different editor causes the old
        // one to stop receiving canvas events.
        if (this.editor != null && this.editor != editor)
            canvasListeners.remove(this.editor);
        this.editor = editor;
        repaint();
    }

    public UIEditorInterpreter getEditor()
    {
        return editor;
    }

    public void addCanvasListener(CanvasListener canvasListener)
    {
        // contains uses equals, so an equal listener added twice still receives each event only
        // once.
        if (!canvasListeners.contains(canvasListener))
            canvasListeners.add(canvasListener);
    }

    public void removeCanvasListener(CanvasListener canvasListener)
    {
        canvasListeners.remove(canvasListener);
    }

    /**
     * Decorators are painted after the logic block and before the editor.
     */
    public void addDecorator(Decorator decorator)
    {
        if (!decorators.contains(decorator))
            decorators.add(decorator);
        repaint();
    }

    public void removeDecorator(Decorator decorator)
    {
        decorators.remove(decorator);
        repaint();
    }

    /**
     * Post decorators are painted last, over the editor.
     */
    public void addPostDecorator(Decorator decorator)
    {
        if (!postDecorators.contains(decorator))
            postDecorators.add(decorator);
        repaint();
    }

    public void removePostDecorator(Decorator decorator)
    {
        postDecorators.remove(decorator);
        repaint();
    }

    public void setTooltip(ToolTip toolTip)
    {
        this.toolTip = toolTip;
        // Pushes the current language and value set into a newly set tool tip, so it starts in
        // step with the canvas.
        if (toolTip != null)
        {
            if (applicationLanguageInfo != null)
                toolTip.languageInfoChanged(applicationLanguageInfo);
            toolTip.valueSetChanged(valueSetIdentifier);
        }
        // Registering a text makes Swing ask getToolTipText/createToolTip for this component.
        setToolTipText(toolTip == null ? null : "");
    }

    @Override
    public JToolTip createToolTip()
    {
        // The ToolTip's shared component is re-attached to this canvas each time Swing asks for
        // it.
        if (toolTip != null && toolTip.getToolTipComponent() != null)
        {
            JToolTip component = toolTip.getToolTipComponent();
            component.setComponent(this);
            return component;
        }
        return super.createToolTip();
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        if (toolTip == null || logicBlock == null)
            return null;
        Point point = toControlProgramPoint(event.getPoint());
        // The single space only makes Swing show a tip; returning null hides it. What is displayed
        // is left to the ToolTip, which was updated through setTooltipText.
        return toolTip.setTooltipText(point, logicBlock) ? " " : null;
    }

    public void enablePaintingDirtyRegionOutline(boolean enable)
    {
        paintingDirtyRegionOutlineEnabled = enable;
        repaint();
    }

    public boolean isPaintingDirtyRegionOutlineEnabled()
    {
        return paintingDirtyRegionOutlineEnabled;
    }

    public void showGrid(boolean showGrid)
    {
        this.showGrid = showGrid;
        repaint();
    }

    public boolean showGrid()
    {
        return showGrid;
    }

    // ---------------------------------------------------------------- coordinates

    /**
     * The top left corner of the page in control-program coordinates.
     */
    private Point getOrigin()
    {
        Rectangle bounds = getLogicBlockBounds();
        // The min with 0 keeps the program origin (0,0) on the page. Bounds at x=50 with
        // leftExpansion 20 give an origin x of -20; bounds at x=-30 give -50.
        return new Point(Math.min(0, bounds.x) - leftExpansion, Math.min(0, bounds.y) - topExpansion);
    }

    private Rectangle getLogicBlockBounds()
    {
        Rectangle bounds = null;
        if (logicBlock != null && logicBlock.getLogicList() != null)
            bounds = logicBlock.getLogicList().getBounds();
        // An empty block gives an empty rectangle at (0,0), so the page consists only of the
        // expansions.
        return bounds == null ? new Rectangle() : bounds;
    }

    private void updateSize()
    {
        Rectangle bounds = getLogicBlockBounds();
        Point origin = getOrigin();
        // The page spans from the origin to max(right edge, 0) plus rightExpansion. Example:
        // bounds x=-30, width 100 give a right edge of 70; with rightExpansion 40 and an origin x
        // of -50, the width is 160 units, or 240 pixels at zoom 1.5.
        int width = Math.max(bounds.x + bounds.width, 0) + rightExpansion - origin.x;
        int height = Math.max(bounds.y + bounds.height, 0) + bottomExpansion - origin.y;
        Dimension size = new Dimension(Math.round(width * zoomFactor), Math.round(height * zoomFactor));
        // revalidate runs only when the size actually changed. paint(DirtyRegion) calls updateSize
        // on every call, so this avoids a layout pass each time.
        if (!size.equals(getPreferredSize()))
        {
            setPreferredSize(size);
            revalidate();
        }
    }

    /**
     * Control-program rectangle to canvas-component pixels.
     */
    public Rectangle toCanvasRectangle(Rectangle rectangle)
    {
        Point origin = getOrigin();
        // Example: with origin (-50,-20) and zoom 2, the rectangle (10,10,5,5) becomes
        // (120,60,10,10) in pixels.
        return new Rectangle(Math.round((rectangle.x - origin.x) * zoomFactor), Math.round((rectangle.y - origin.y) * zoomFactor),
                             Math.round(rectangle.width * zoomFactor), Math.round(rectangle.height * zoomFactor));
    }

    private Point toControlProgramPoint(Point canvasPoint)
    {
        Point origin = getOrigin();
        // This is the inverse of toCanvasRectangle. The pixel (120,60) at zoom 2 with origin
        // (-50,-20) gives (10,10); fractions are rounded.
        return new Point(Math.round(canvasPoint.x / zoomFactor) + origin.x, Math.round(canvasPoint.y / zoomFactor) + origin.y);
    }

    /**
     * Changes a control-program point in place into a point relative to the scroll pane, taking
     * zoom and the scroll position into account (for placing popups).
     */
    public void compensateForScrollingAndZooming(Point point)
    {
        // A zero-size rectangle is used so that only the corner is converted. convertPoint then
        // accounts for where the canvas sits inside the viewport, which is the scroll position.
        Rectangle canvasRectangle = toCanvasRectangle(new Rectangle(point.x, point.y, 0, 0));
        Point converted = SwingUtilities.convertPoint(this, canvasRectangle.x, canvasRectangle.y, scrollPane);
        point.setLocation(converted);
    }

    public Point convertPointFromScreenToControlProgramCoordinates(Point screenPoint)
    {
        // A copy is taken because convertPointFromScreen changes its argument in place, and the
        // caller's point must stay untouched.
        Point point = new Point(screenPoint);
        SwingUtilities.convertPointFromScreen(point, this);
        return toControlProgramPoint(point);
    }

    public boolean isContainedInVisibleRect(Rectangle controlProgramRectangle)
    {
        // Returns true only when the whole rectangle is visible; a partly visible one gives false.
        return getVisibleRect().contains(toCanvasRectangle(controlProgramRectangle));
    }

    // ---------------------------------------------------------------- scrolling

    public void scrollToLocation(Point viewPosition)
    {
        if (viewPosition == null)
            return;
        JViewport viewport = scrollPane.getViewport();
        Dimension extent = viewport.getExtentSize();
        Dimension size = getPreferredSize();
        // The position is clamped to [0, size - extent]. Example: size 1000, extent 400 and a
        // request of 800 give 600. A canvas narrower than the viewport always gives 0.
        int x = Math.max(0, Math.min(viewPosition.x, size.width - extent.width));
        int y = Math.max(0, Math.min(viewPosition.y, size.height - extent.height));
        viewport.setViewPosition(new Point(x, y));
    }

    public void scrollToCenterRectangle(Rectangle controlProgramRectangle)
    {
        scrollToCenterRectangle(controlProgramRectangle, null, ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
    }

    /**
     * Scrolls so the rectangle lies in the middle of the part of the view that the given screen
     * rectangle (e.g. a dialog) does not cover.
     */
    public void scrollToCenterRectangle(Rectangle controlProgramRectangle, Rectangle unusableScreenBounds, int method)
    {
        if (controlProgramRectangle == null)
            return;
        Rectangle target = toCanvasRectangle(controlProgramRectangle);
        Rectangle view = scrollPane.getViewport().getViewRect();
        Rectangle unusable = null;
        // convertPointFromScreen needs the canvas on screen. Otherwise the rectangle is centred in
        // the whole view.
        if (unusableScreenBounds != null && isShowing())
        {
            Point topLeft = unusableScreenBounds.getLocation();
            SwingUtilities.convertPointFromScreen(topLeft, this);
            // The unusable area is moved into canvas pixels, the same space as target and view.
            unusable = new Rectangle(topLeft, unusableScreenBounds.getSize());
        }
        Rectangle centered = ScrollUtility.centerInUsableArea(target, view, unusable, method);
        scrollToLocation(centered.getLocation());
    }

    /**
     * Scrolls to the sources of the error that lie in the current logic block.
     */
    public void scrollCanvasToError(ErrorHolder errorHolder, Rectangle unusableScreenBounds, int method)
    {
        if (errorHolder == null || logicBlock == null)
            return;
        // A one-element array lets the anonymous visitor grow the union. Sources without bounds
        // are skipped, and when none have bounds no scrolling happens.
        final Rectangle[] union = new Rectangle[1];
        errorHolder.visit(logicBlock, new ErrorHolder.Visitor()
        {
            public void visit(Highlightable source)
            {
                Rectangle bounds = source.getBounds();
                if (bounds != null)
                    union[0] = union[0] == null ? new Rectangle(bounds) : union[0].union(bounds);
            }
        });
        if (union[0] != null)
            scrollToCenterRectangle(union[0], unusableScreenBounds, method);
    }

    // ---------------------------------------------------------------- painting

    /**
     * Repaints the part of the canvas covered by the control-program dirty region.
     */
    public void paint(DirtyRegion dirtyRegion)
    {
        // updateSize comes first because the change may have moved the block bounds and thereby
        // the origin, which the area computed below depends on.
        updateSize();
        if (dirtyRegion == null || dirtyRegion.getBounds() == null)
        {
            repaint();
            return;
        }
        Rectangle area = toCanvasRectangle(dirtyRegion.getBounds());
        // Two extra pixels on each side cover rounding in toCanvasRectangle and antialiased edges
        // drawn just outside the bounds.
        area.grow(2, 2);
        repaint(area);
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);
        // Working on a copy keeps the scale, translation and colours out of Swing's graphics. The
        // copy is disposed in the finally block, including on the early return.
        Graphics2D g2d = (Graphics2D) graphics.create();
        try
        {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle clip = g2d.getClipBounds();
            // A null clip means the graphics is unclipped, so the whole component is painted.
            if (clip == null)
                clip = new Rectangle(getSize());
            Point origin = getOrigin();
            g2d.scale(zoomFactor, zoomFactor);
            // The translation is applied after scaling, so it is in program units. A program point
            // p lands at (p - origin) * zoom, matching toCanvasRectangle.
            g2d.translate(-origin.x, -origin.y);
            // The pixel clip is mapped back to program units and widened by floor, ceil and +1.
            // Example: at zoom 2 with origin (0,0), the clip (5,0,11,10) becomes (2,0,7,6).
            Rectangle logicalClip = new Rectangle((int) Math.floor(clip.x / zoomFactor) + origin.x, (int) Math.floor(clip.y / zoomFactor) + origin.y,
                                                  (int) Math.ceil(clip.width / zoomFactor) + 1, (int) Math.ceil(clip.height / zoomFactor) + 1);
            RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion(logicalClip);

            // The grid is drawn before the null check, so an empty page still shows it.
            if (showGrid)
                paintGrid(g2d, logicalClip);
            if (logicBlock == null)
                return;
            logicBlock.paint(g2d, zoomFactor, dirtyRegion, valueSetIdentifier);
            // Iterating over a copy lets a decorator remove itself while it paints.
            for (Decorator decorator : new ArrayList<Decorator>(decorators))
                decorator.paintDecorator(g2d, logicBlock, zoomFactor, dirtyRegion, applicationLanguageInfo, valueSetIdentifier);
            if (editor != null)
            {
                // The editor paints its decoration first and then its own content, between the
                // decorators and the post decorators.
                editor.paintDecorator(g2d, logicBlock, zoomFactor, dirtyRegion, applicationLanguageInfo, valueSetIdentifier);
                editor.paint(g2d, zoomFactor, dirtyRegion, valueSetIdentifier);
            }
            for (Decorator decorator : new ArrayList<Decorator>(postDecorators))
                decorator.paintDecorator(g2d, logicBlock, zoomFactor, dirtyRegion, applicationLanguageInfo, valueSetIdentifier);
            if (paintingDirtyRegionOutlineEnabled)
            {
                g2d.setColor(Color.red);
                // The minus 1 keeps the right and bottom strokes of the outline inside the area.
                g2d.draw(new Rectangle(logicalClip.x, logicalClip.y, logicalClip.width - 1, logicalClip.height - 1));
            }
        }
        finally
        {
            g2d.dispose();
        }
    }

    private void paintGrid(Graphics2D g2d, Rectangle area)
    {
        g2d.setColor(GRID_COLOR);
        // Flooring to a multiple of the spacing keeps lines at fixed page positions whatever the
        // clip is. For x=-25 it gives -30, where integer division would give -20.
        int startX = (int) Math.floor(area.x / (double) GRID_SPACING) * GRID_SPACING;
        int startY = (int) Math.floor(area.y / (double) GRID_SPACING) * GRID_SPACING;
        for (int x = startX; x <= area.x + area.width; x += GRID_SPACING)
            g2d.drawLine(x, area.y, x, area.y + area.height);
        for (int y = startY; y <= area.y + area.height; y += GRID_SPACING)
            g2d.drawLine(area.x, y, area.x + area.width, y);
    }

    // ---------------------------------------------------------------- observers

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // These observer callbacks only repaint; the preferred size is not recomputed here.
        repaint();
    }

    public void availableControlProgramsChanged()
    {
        repaint();
    }

    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification)
    {
        repaint();
    }

    /**
     * Turns Swing events into CanvasListener calls in control-program coordinates. The flag is
     * the right mouse button, as the interpreters read it.
     */
    private class CanvasEventBridge implements MouseListener, MouseMotionListener, KeyListener
    {
        private List<CanvasListener> listeners()
        {
            // A copy per event lets a listener add or remove listeners during dispatch without a
            // ConcurrentModificationException.
            return new ArrayList<CanvasListener>(canvasListeners);
        }

        private boolean isRightButton(MouseEvent e)
        {
            return SwingUtilities.isRightMouseButton(e);
        }

        public void mouseClicked(MouseEvent e)
        {
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseClicked(p, isRightButton(e), e.getClickCount(), e.getButton());
        }

        public void mousePressed(MouseEvent e)
        {
            // Taking focus on press is what lets later key events reach this bridge's KeyListener.
            requestFocusInWindow();
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mousePressed(p, isRightButton(e));
        }

        public void mouseReleased(MouseEvent e)
        {
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseReleased(p, isRightButton(e));
        }

        public void mouseEntered(MouseEvent e)
        {
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseEntered(p);
        }

        public void mouseExited(MouseEvent e)
        {
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseExited(p);
        }

        public void mouseDragged(MouseEvent e)
        {
            // Works in pixels, before the conversion. Dragging past the visible area scrolls the
            // canvas toward the pointer.
            scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseDragged(p, isRightButton(e));
        }

        public void mouseMoved(MouseEvent e)
        {
            Point p = toControlProgramPoint(e.getPoint());
            for (CanvasListener listener : listeners())
                listener.mouseMoved(p, isRightButton(e));
        }

        public void keyPressed(KeyEvent e)
        {
            // Key events carry no position and are passed on as key code and key location, with no
            // coordinate conversion.
            for (CanvasListener listener : listeners())
                listener.keyPressed(e.getKeyCode(), e.getKeyLocation());
        }

        public void keyReleased(KeyEvent e)
        {
            for (CanvasListener listener : listeners())
                listener.keyReleased(e.getKeyCode(), e.getKeyLocation());
        }

        public void keyTyped(KeyEvent e)
        {
            for (CanvasListener listener : listeners())
                listener.keyTyped(e.getKeyChar(), e.getKeyLocation());
        }
    }
}
