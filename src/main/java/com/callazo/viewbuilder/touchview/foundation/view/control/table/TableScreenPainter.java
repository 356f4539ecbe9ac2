/*
 * Paints a table screen in two modes that share paintBackground: a preview image of the control,
 * and the authoring screen. The preview fills a screen-sized image at no offset, then lets each
 * adapted control paint itself. The screen mode adds a theme background, an always-visible grid,
 * selection highlights, conditional icons and header buttons, then draws each child's preview in
 * authoring-area coordinates and finally the scrollable parent's viewable-area outline. Colors,
 * strokes and translations changed along the way are put back afterwards.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.AbstractTouchViewPainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TiledImagePainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableCanvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

public class TableScreenPainter {
	
	/**
	 * Preview mode draws the table from (0,0) rather than the screen offset.
	 */
	private static final int PAINT_CONTROL_OFFSET = 0;
	private static final boolean PAINT_SCREEN = true, PAINT_CONTROL = false;
	private static final Color CELL_SELECTION_COLOR = new Color(0x99ccff), FRAME_BOUNDARY_COLOR = new Color(200, 145, 0);
	private static final float[] DASH_PATTERN = {5.0f};
	/**
	 * One-unit line, 5 on and 5 off, used for the viewable-area outline.
	 */
	private static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
	private TiledImagePainter tile;

	public TableScreenPainter() {
		tile = new TiledImagePainter();
	}

	/**
	 * Out-of-bounds indicators are checked against the table screen itself; the graphics is
	 * disposed before the image is returned.
	 */
	public BufferedImage renderPreview(TableScreen tableScreen) {
		Size screenSize = tableScreen.getSize();
		BufferedImage bufferedImage = new BufferedImage(screenSize.getWidth(), screenSize.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = bufferedImage.createGraphics();
		paintBackground(tableScreen, null, graphics, PAINT_CONTROL);
		for(Control control : tableScreen.getAdaptedControls()) {
			control.paint(graphics);
			AbstractTouchViewPainter.paintOutOfBoundsIndicator(tableScreen, control.getBounds(), graphics);
		}
		graphics.dispose();
		return bufferedImage;
	}

	/**
	 * Order matters: background first, then controls on it, then the foreground outline on top of
	 * everything.
	 */
	public void paint(TableScreen tableScreen, TouchViewControlAdapter parent, Graphics2D graphics, TouchViewAdapter touchViewAdapter, Point authoringAreaOrigin, BoundsChecker boundsChecker, boolean showErrors) {
		BufferedImage backgroundImage = touchViewAdapter.getTouchView().findThemeImage("view_background", null);
		paintBackground(tableScreen, backgroundImage, graphics, PAINT_SCREEN);
		paintControls(tableScreen.reorderableControls(), authoringAreaOrigin, boundsChecker, graphics, touchViewAdapter, showErrors);
		paintForeground(tableScreen, parent, graphics);
	}

	public void paintControls(List<TouchViewControlAdapter> controls, Point authoringAreaOrigin, BoundsChecker boundsChecker, Graphics2D graphics, TouchViewAdapter touchViewAdapter, boolean showErrors) {
		// Control locations are relative to the authoring area; the translation is undone at the
		// end so the foreground outline is drawn in untranslated coordinates.
		graphics.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);
		for(TouchViewControlAdapter control : controls) {
			Point location = control.getLocation();
			Dimension size = control.getSize();
			// The preview is rendered before getPreview is read, then scaled to the control's
			// size.
			control.renderPreview(touchViewAdapter);
			graphics.drawImage(control.getPreview(), location.x, location.y, size.width, size.height, null); 
			if(!touchViewAdapter.hideAuthoringHints())
				control.paintAuthoringHints(graphics, showErrors);
			AbstractTouchViewPainter.paintOutOfBoundsIndicator(boundsChecker, control.getBounds(), graphics);
		}
		graphics.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
	}

	private void paintForeground(TableScreen tableScreen, TouchViewControlAdapter parent, Graphics2D graphics) {
		// The parent's control must be a ScrollableCanvas, or this cast throws.
		ScrollableCanvas scrollable = (ScrollableCanvas) parent.getTouchViewControl();
		paintViewableAreaBoundary(scrollable, tableScreen.paintScreenOffset(), graphics);		
	}

	private void paintViewableAreaBoundary(ScrollableCanvas scrollable, int offset, Graphics2D graphics) {
		Dimension viewableArea = scrollable.fetchViewableArea();
		Stroke oldStroke = graphics.getStroke();
		Color oldColor = graphics.getColor();
		graphics.setStroke(DASHED_STROKE);
		graphics.setColor(FRAME_BOUNDARY_COLOR);
		// Shifted by the scroll offsets: offset 20 with x scroll 50 puts the left edge at -30; the
		// minus one keeps the outline inside the area, with rounded corners of arc 10.
		graphics.draw(new RoundRectangle2D.Double(offset - scrollable.fetchXOffset(), offset - scrollable.fetchYOffset(), viewableArea.width - 1, viewableArea.height - 1, 10, 10));
		graphics.setColor(oldColor);
		graphics.setStroke(oldStroke);
	}

	private void paintBackground(TableScreen tableScreen, BufferedImage backgroundImage, Graphics2D graphics, boolean paintingScreen) {
		Color oldColor = graphics.getColor();
		// Screen mode uses the table's paint offset; preview mode uses none.
		int offset = (paintingScreen) ? tableScreen.paintScreenOffset() : PAINT_CONTROL_OFFSET;
		Size tableScreenSize = tableScreen.getSize();
		Color backgroundColor = tableScreen.getBackgroundAsColor();
		Rectangle bounds = new Rectangle(offset, offset, tableScreenSize.getWidth(), tableScreenSize.getHeight());
		// The theme image is tiled first, then the background color is filled over the same
		// bounds.
		tile.paintTile(graphics, bounds, backgroundImage);
		graphics.setColor(backgroundColor);
		graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		// Also left as the current color for the grid and the header buttons below.
		graphics.setColor(new Color(tableScreen.getBorderColor()));
		// Lines sit one unit above each row's top: rows 25 tall put lines at -1, 24 and 49, plus
		// offset.
		int yPosition = -1;
		// In screen mode the grid is always drawn; in preview only when the border is enabled.
		if(tableScreen.getBorderEnabled() || paintingScreen)
			graphics.drawLine(-1 + offset, yPosition + offset, (tableScreenSize.getWidth() - 1) + offset, yPosition + offset);
		for(TableRow row : tableScreen.getTableRows()) {
			// Highlights and icons are drawn before this row's bottom line so the line stays on
			// top.
			if(paintingScreen) {
				paintSelectedCells(row, offset, graphics);
				paintShowHideIndicatorFor(row, yPosition + offset, graphics);
			}
			yPosition += row.getHeight();
			// The height is still added when the line is skipped, keeping later rows aligned.
			if(!tableScreen.getBorderEnabled() && !paintingScreen)
				continue;
			graphics.drawLine(-1 + offset, yPosition + offset, (tableScreenSize.getWidth() - 1) + offset, yPosition + offset);
		}
		if(tableScreen.getBorderEnabled() || paintingScreen)
			paintVerticalCellLines(tableScreen, graphics, offset);
		if(paintingScreen) {
			paintColumnButtons(tableScreen, graphics);
			paintRowButtons(tableScreen, graphics);
		}
		graphics.setColor(oldColor);
	}

	private void paintSelectedCells(TableRow row, int offset, Graphics2D graphics) {
		for(TableCell cell : row) {
			if(cell.isSelected()){
				Color oldColor = graphics.getColor();
				graphics.setColor(CELL_SELECTION_COLOR);
				graphics.fillRect(cell.getLocation().getLeft() + offset, cell.getLocation().getTop() + offset, cell.getWidth(), cell.getHeight());
				graphics.setColor(oldColor);
			}
		}			
	}

	/**
	 * The icon sits 8 units left of x 0 and 4 below the row line; the returned space is icon
	 * height plus 4, or 0 without a conditional.
	 */
	private int paintShowHideIndicatorFor(TableRow row, int yPosition, Graphics2D graphics) {
		int verticalOffset = 4, horizontalOffset = 8;
		int verticalUsed = 0;
		if (row.fetchUsingConditional()) {
			BufferedImage conditionalImage = VbImage.CONDITIONAL_ICON_TOUCHVIEW_10X10.getImage();
			verticalUsed += conditionalImage.getHeight() + verticalOffset;
			graphics.drawImage(conditionalImage, -horizontalOffset, yPosition + verticalOffset, null);
		}
		return verticalUsed;
	}

	/**
	 * Column lines use the first row's widths for the full screen height, so other rows' widths do
	 * not affect them.
	 */
	private void paintVerticalCellLines(TableScreen tableScreen, Graphics2D graphics, int offset) {
		List<TableRow> tableRows = tableScreen.getTableRows();
		if(tableRows.isEmpty())
			return;
		TableRow row = tableRows.get(0);
		int xPosition = -1;
		// The leading line starts at -1 like the top line; the later ones start at the offset.
		graphics.drawLine(xPosition + offset, -1 + offset, xPosition + offset, (tableScreen.getSize().getHeight() - 1) + offset);
		for(TableCell cell : row) {
			xPosition += cell.getSize().getWidth();
			graphics.drawLine(xPosition + offset, offset, xPosition + offset, (tableScreen.getSize().getHeight() - 1) + offset);
		}
	}

	private void paintColumnButtons(TableScreen tableScreen, Graphics2D graphics) {
		for(TableColumnButton button : tableScreen.getTableColumnButtons()) {
			graphics.fill3DRect(button.getRectangle().x, button.getRectangle().y, button.getRectangle().width, button.getRectangle().height, paintPressed(button));
		}
	}

	private void paintRowButtons(TableScreen tableScreen, Graphics2D graphics) {
		for(TableRowButton button : tableScreen.getTableRowButtons()) {
			graphics.fill3DRect(button.getRectangle().x, button.getRectangle().y, button.getRectangle().width, button.getRectangle().height, paintPressed(button));
		}
	}

	private boolean paintPressed(TableButton button) {
		// fill3DRect draws raised when true, so a selected button looks pressed.
		return !button.isSelected();
	}

}
