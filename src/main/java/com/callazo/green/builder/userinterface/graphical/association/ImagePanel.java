package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlordObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.MapPainter;
import com.callazo.green.builder.foundation.association.SelectionObserver;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.graphical.association.editors.Editable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * This panel displays the Window content (an image or something that contains an image)
 * for the image association tool.  It includes the mechanics of overlaying the List
 * of ImageAssociations on top of the image within the Window content.
 *
 */
public class ImagePanel extends JComponent implements ImageAssociationOverlordObserver, ImageAssociationObserver, SelectionObserver, MapPainter.Interaction
{
	public ImagePanel()
	{
		// The no-argument constructor always throws, so the panel can only be built with its
		// overlord, selection overlord and editables supplied.
		throw new RuntimeException("Cannot instantiate default constructor for this class!");
	}

    /**
     * Creates a new ImagePanel using the information provided.
     * Notice that possible null Draggables are been provided to this panel.  This allows
     * this panel to provide the page creator visual information about how changes that they
     * make affect their system.
     *
     * @param backgroundTextureFile is the background image to use for this ImagePanel
     * @param possibleDraggables is the List of Draggables to use for this ImagePanel
     */
    public ImagePanel(File backgroundTextureFile, ImageAssociationOverlord overlord, ImageAssociationSelectionOverlord selectionOverlord, List possibleDraggables)
	{
		this.overlord = overlord;
		this.selectionOverlord = selectionOverlord;
		this.possibleEditables = possibleDraggables;
		mapPainter = new MapPainter(overlord, this);
		// Registering here means every add, remove or change the overlord reports triggers
		// update() or updateSize() on this panel from construction onward.
		overlord.addObserver(this, true);	// get information about when the Overlord adds or removes an ImageAssociation
		overlord.setResultsDisplayComponent(this);

		// Any non-null text registers the component with the tool tip manager; the shown text is
		// then supplied per mouse position by getToolTipText(MouseEvent).
		setToolTipText("j");	// turn on the tool tips;  try a "j" make sure they work

		String path = backgroundTextureFile.getAbsolutePath();
		// Backslashes are turned into forward slashes before the path is handed to ImageIcon, so a
		// Windows path such as C:\a\b.png becomes C:/a/b.png.
		path = path.replace('\\', '/');
		backgroundTexture = new ImageIcon(path);
	}

	public double getScaleFactor()
	{
		return mapPainter.getScaleFactor();
	}


	/**
	 * This method changes the size of the Dimension based on the input scaleFactor and
	 * make sure that no listener's are notified unless the input value is different than
	 * the current value.
	 *
	 * @param scaleFactor is the new percentage size of Dimension
	 */
	public void setScaleFactor(double scaleFactor)
	{
		// Returning early on an equal factor avoids a relayout of the scroll pane parent and a
		// repaint when nothing changed.
		if(mapPainter.getScaleFactor() == scaleFactor)
		{
			return;
		}

		mapPainter.setScaleFactor(scaleFactor);
		updateSize();		// method resized JComponent and notify any necessary listeners
		repaint();
	}

	/**
	 * Updates the size of the JComponent so it can display the panel background and
	 * it let's its JScrollPane parent know that its size has been updated.
	 */
	public void updateSize()
	{
		// The painter must recompute its sizes first; the scaled page size read below depends on
		// it.
		mapPainter.updateSize();

		Dimension scaledPageSize = mapPainter.getScaledPageSize();
		// Preferred, maximum and minimum are all set to the same size so layout managers cannot
		// stretch or shrink the panel away from the scaled page.
		setPreferredSize(scaledPageSize);
		setMaximumSize(scaledPageSize);
		setMinimumSize(scaledPageSize);

		// Let the JScrollPane upstairs know that the size of its viewport component has changed.
		Component parent = getParent();		// parent may be non-null even if not shown
		if(parent != null)					// should be a JViewport
		{
			// Invalidating then validating the parent forces the enclosing viewport to re-layout
			// at once, so scroll bars reflect the new scaled size.
			parent.invalidate();
			parent.validate();
		}
		repaint();
	}
	/**
	 * Updates the content of this ImagePanel based on the current state of the
	 * ImageAssociations and the current view.
	 */
	public void update()
	{
		mapPainter.update();
		repaint();
	}

    /**
     * Paints and overlay of ImageAssociations over the image centered on the user.
     *
     * @param g is the Graphics object for this component
     */
    protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;

		Dimension size = getSize();
		// view is only set by initialize(), so painting before initialize() is called will fail on
		// this line.
		g2.setColor(view.getBackgroundColor());
		g2.fillRect(0, 0, size.width, size.height);	// clear background to appropriate color

		mapPainter.paintComponent(g);
	}

    public boolean showOriginal()
    {
		return mapPainter.showOriginal();
	}

    public void showOriginal(boolean showOriginal)
	{
		mapPainter.showOriginal(showOriginal);
	}

    public boolean showOutput()
	{
		return mapPainter.showOutput();
	}

    public void showOutput(boolean showOutput)
	{
		mapPainter.showOutput(showOutput);
    }

    public boolean showLabels()
	{
		return mapPainter.showLabels();
	}

    public void showLabels(boolean showLabels)
	{
		mapPainter.showLabels(showLabels);
	}

	public void setCurrentEditable(Editable currentEditable)
	{
		this.currentEditable = currentEditable;
	}

	public Editable getCurrentEditable()
	{
		return currentEditable;
	}

	public boolean showOriginalPoints()
	{
		return mapPainter.showOriginalPoints();
	}

    public void showOriginalPoints(boolean showOriginalPoints)
	{
		mapPainter.showOriginalPoints(showOriginalPoints);
	}

	/**
	 * Provides the size of the page for the scale image.
     *
     * @return Dimension object containing the size of the page
     */
    public Dimension getScaledPageSize()
	{
        return mapPainter.getScaledPageSize();
    }

    public void setScaledPageSize(Dimension scaledPageSize)
	{
		mapPainter.setScaledPageSize(scaledPageSize);
    }

	public Dimension getScaledImageOffset()
	{
		return mapPainter.getScaledImageOffset();
	}

	public void setScaledImageOffset(Dimension scaledImageOffset)
	{
		mapPainter.setScaledImageOffset(scaledImageOffset);
	}

	// **************************************************************************************
    // **************************************************************************************
    //							Events Methods
    // **************************************************************************************
    // **************************************************************************************

    /**
	 * Notification that overlord image has changed.  Update size of this panel so
	 * newly created content will be viewable if the new image is larger than the
	 * original image.
	 */
	public void imageChanged()
	{
		updateSize();
	}

	public void associationMapChanged()
	{
		update();
	}

    public void associationCreated(ImageAssociation association, Object createdBy)
	{
		update();
	}

    public void associationRemoved(ImageAssociation association, Object removedBy)
	{
		update();
    }

    public void associationModified(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint)
    {
		// only re-draw when the regions have changed
		if(hint.hasVariableColorRegionChanged())
		{
			update();
		}
	}

	public void selectionChanged(ImageAssociation newFocusedAssociation, Object changedBy)
	{
		update();
	}

    public void allAssociationsRemoved(Object removedBy)
	{
		update();
	}

	/**
	 * Scales both axes by the same factor and picks speed-oriented hints (no antialiasing,
	 * nearest-neighbor interpolation) so zoomed pixels stay sharp; the returned transform includes
	 * the new scale.
	 */
	public static AffineTransform scale(Graphics2D g2, double scaleFactor)
	{
		g2.scale(scaleFactor, scaleFactor);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,		RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, 			RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 		RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING, 			RenderingHints.VALUE_DITHER_DISABLE);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, 	RenderingHints.VALUE_COLOR_RENDER_SPEED);
		return g2.getTransform();
	}

	// **************************************************************************************
	// **************************************************************************************
	// 						Overrides of JComponent Methods
	// **************************************************************************************
	// **************************************************************************************

	// support hover text for ImageAssociationWithNode
	public String getToolTipText(MouseEvent mouseEvent)
	{
		// The hit test may reuse the previous association, so moving within one region does not
		// query the overlord again.
		lastAssociation = getAssociationAtPoint(mouseEvent.getPoint());
		if(lastAssociation == null)
		{
			return null;
		}

		// Assumes every association found at a point is an ImageAssociationWithNode; any other
		// kind causes a ClassCastException here.
		String hoverText = ((ImageAssociationWithNode)lastAssociation).getHoverText(currentLocale);
		// Null or empty hover text falls back to the association's label text.
		if ((hoverText == null) || (hoverText.equals("")))
		{
			return lastAssociation.getLabelText(currentLocale);
		}
		return hoverText;
	}


	// reuse the last association while the point stays inside it
	private ImageAssociation getAssociationAtPoint(Point p)
	{
		// If the point is still inside the cached association it is returned as is; otherwise, or
		// when nothing is cached, the overlord is asked and the cache is replaced, possibly with
		// null.
		if(lastAssociation != null)
		{
			if(!lastAssociation.navigationContains(p))
			{
				lastAssociation = overlord.getAssociationFromUsersPerspectiveAt(p, true);
			}
		}
		else
		{
			lastAssociation = overlord.getAssociationFromUsersPerspectiveAt(p, true);
		}

		return lastAssociation;
	}


	private ImageAssociation lastAssociation = null;
	private Locale currentLocale;

	/**
	 * Tell Swing to position the tip 20 pixels a what was clicked.
	 *
	 * @param mouseEvent is the MouseEvent that triggered this tool tip
	 * @return the location in the view coordinates to display the tip
	 */
	public Point getToolTipLocation(MouseEvent mouseEvent)
	{
		Point p = mouseEvent.getPoint();
		// Moves the tip 20 pixels right and down from the pointer so it does not sit under the
		// cursor.
		p.translate(20, 20);
		return p;
	}

	public boolean isFocusable()
	{
		return true;
	}

	public void setLocale(Locale currentLocale)
	{
		this.currentLocale = currentLocale;
		mapPainter.setLocale(currentLocale);

		// Before initialize() there is no view to paint against, so only the locale is stored.
		if(view != null)
		{
			update();
		}
		// update display, especially if tool tips are active
	}

	// **************************************************************************************
	// **************************************************************************************
	// 								Selection Methods
	// **************************************************************************************
	// **************************************************************************************

	public List getSelectedAssociations()
	{
		return selectionOverlord.getSelectedAssociations();
	}


	private GraphicView view;
	private ImageAssociationSelectionOverlord selectionOverlord;
	private ImageAssociationOverlord overlord;
	private Editable currentEditable = null;
	private List possibleEditables = null;
	private ImageIcon backgroundTexture;
	private MapPainter mapPainter;

	public void postPaintComponentBuffer(BufferedImage backBuffer)
	{
		// Color editable associations over background image.  Do not use imagePanel's
		// graphics context because transforms have already been set to take care of scaling.
		if(possibleEditables != null)
		{
			Graphics2D g2 = (Graphics2D)backBuffer.getGraphics();
			for (Iterator i = possibleEditables.iterator(); i.hasNext();)
			{
				Editable draggable = (Editable) i.next();
				// The current editable is skipped here because paintEditable() draws it separately
				// with its highlight flag set.
				if(draggable != currentEditable)	// don't paint currentEditable over itself
				{
					draggable.paint(g2, false);
				}
			}
			// The graphics context was obtained from the back buffer here, so it must be disposed
			// here.
			g2.dispose();		// dispose of graphics context so dialogs that appear below will work
		}
	}

	public boolean paintEditable(Graphics2D g2)
	{
		// Returns false when there is no current editable so the caller knows nothing was drawn.
		if(currentEditable == null)
		{
			return false;
		}

		currentEditable.paint(g2, true);
		return true;
	}


	public void cleanSweep(BufferedImage backBuffer, Graphics2D g2D, Color backgroundColor)
	{
		g2D.setColor(backgroundColor);
		g2D.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}


	public void initialize(GraphicView view, boolean showWorkspace)
	{
		this.view = view;
		mapPainter.setView(view);
		mapPainter.showWorkspace(showWorkspace);
	}

	public GraphicView getView()
	{
		return view;
	}

	public void setBackgroundImage(BufferedImage currentTexture, Point pictureOffset)
	{
		mapPainter.setBackgroundImage(currentTexture, pictureOffset);
		update();
	}
}
