/*
 * Places an image figure onto a logic block, either at a point given by the caller or after
 * interactive moves. The editor builds its own ImageFigure from the definition, and setImage or
 * startInteractiveEditing loads the picture into it. setWayPoint moves the figure and repaints the
 * union of its old and new bounds. setLocation or createImage then ends the edit, handing the
 * figure to AddService with the undo list and optionally selecting it. A size stored by setSize is
 * applied only by those two finishing methods.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.SimpleInternationalizedText;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Add Image Editor
 */
public class AddImageEditor implements DefinitionableEditor {
	private EditorInteraction interaction;
	private UndoList undoLord;
	private LogicBlock logicBlock;
	private Modifiable modifiable;
	private ImageFigure imageFigure;
    private Dimension size;
	/**
	 * Bounds repainted on the previous move; they are joined with the new bounds so the area the
	 * figure just left is also redrawn.
	 */
	private Rectangle lastDirtyRegionBounds = new Rectangle();
	private Rectangle currentDirtyRegionBounds = new Rectangle();
	/**
	 * One region object is reused for every repaint request instead of allocating one per move.
	 */
	private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
	private ServiceDirector serviceDirector;
	private boolean selectAfterAdding;

    private ResourceDirector resourceDirector;
    private GraphicPropertyService.GraphicInfo graphicInfo;

    /**
	 * Make an Add Image Editor
	 */
	public AddImageEditor(ServiceDirector serviceDirector,
			              boolean selectAfterAdding,
			              EditorInteraction interaction,
			              UndoList undoLord,
			              LogicBlock logicBlock,
			              Modifiable modifiable,
			              ImageFigureDefinition definition,
                          ResourceDirector resourceDirector,
                          GraphicPropertyService.GraphicInfo graphicInfo) {
		this.serviceDirector = serviceDirector;
		this.selectAfterAdding = selectAfterAdding;
		this.interaction = interaction;
		this.undoLord = undoLord;
		this.logicBlock = logicBlock;
		this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
        this.imageFigure = new ImageFigure(definition);
	}

	/**
	 * The block is painted first so the pending figure, which is not yet in the block's list,
	 * draws on top.
	 */
	public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
		logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
		imageFigure.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
	}

	/**
	 * If the location is specified, the image figure doesn't need
	 * interactive moving.  So, this sets the image figure
	 */
	public void setLocation(Point location) {
		imageFigure.setLocation(location);
		// size stays null unless setSize was called, in which case the figure keeps its own size.
		if (size != null) {
			imageFigure.setSize(size);
		}
		currentDirtyRegionBounds.setBounds(imageFigure.getBounds());
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
		// setLocation both places and commits the figure, so no further moves follow it.
		endEdit();
	}
	
	/** 
	 * If the size is specified, the image figure doesn't need 
	 * interactive resizing.  So, this sets the image figure size
	 */
	public void setSize(Dimension size) {
		// Only stored here; createImage and setLocation apply it after positioning.
		this.size = size;
	}

	public void setWayPoint(Point point, boolean snap) {
		if (snap) {
			// With snap false the point is used exactly as given.
			Utility.snapPointToGrid(point);
		}
		imageFigure.setLocation(point);
		currentDirtyRegionBounds.setBounds(imageFigure.getBounds());
		dirtyRegion.setBounds(currentDirtyRegionBounds);
		dirtyRegion.add(lastDirtyRegionBounds);
		interaction.needsRepainting(dirtyRegion);
		lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
	}

	/**
	 * Commits the figure through AddService with the undo list, then optionally selects it, and
	 * always ends editing with the current dirty region.
	 */
	private void endEdit() {
		AddService addService = serviceDirector.getService(AddService.class);
		addService.addFigure(undoLord, logicBlock.getLogicList(), imageFigure, modifiable, logicBlock, resourceDirector, graphicInfo);
		if (selectAfterAdding) {
			SelectionService selectService = serviceDirector.getService(SelectionService.class);
			selectService.selectObject(imageFigure,
		                               logicBlock.getLogicList(),
		                               logicBlock.getSelectionLord(),
		                               interaction,
		                               this);
			selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
			selectService.selectObject(imageFigure,
                                       logicBlock.getLogicList(),
                                       logicBlock.getSelectionLord(),
                                       interaction,
                                       this);
			// The region is enlarged by 10 before being reported, so the repaint after selection
			// covers a margin around the figure.
			dirtyRegion.expand(10);
		}
		// The region passed here is the one left by the last placement; cancelEditing passes null
		// instead.
		interaction.editingStopped(dirtyRegion);
	}

	/**
	 * Set the image to the specified buffered image
	 * @param image the image
	 * @param fileName the desired file Name
	 */
	public void setImage(BufferedImage image,
			String fileName) {
		// The file name serves both as the image key and as the file name.
		imageFigure.setImage(fileName, image, fileName);
	}

	/**
	 * Set the image to the specified buffered image
	 * @param keyName a name that uniquely identifies this image
	 * @param image the image
	 * @param fileName the desired file name
	 */
	public void setImage(String keyName,
			BufferedImage image,
			String fileName) {
		imageFigure.setImage(keyName, image, fileName);
	}
    
	/** 
	 * Create the image figure without interactive editing
	 */
    public ImageFigure createImage(Point location, boolean snapToGrid) {
    	// The dirty bounds are computed here from the figure before the stored size is applied on
    	// the next line.
    	setWayPoint(location, snapToGrid);
    	if(size!=null){
    		imageFigure.setSize(size);
    	}
        endEdit();
        return imageFigure;
    }

    public void cancelEditing() {
		interaction.editingStopped(null);
	}
	
	public void setInteraction(EditorInteraction interaction) {
		this.interaction = interaction;
	}
	
	/**
	 * Callbacks that startInteractiveEditing uses to ask for a file and to report one that cannot
	 * be read.
	 */
	public static interface ImageInteraction {
	    public File promptForImageFile(FileFilterEx filterEx);
		public void reportInvalidImage(Exception e);
	}

    private static final String[] extensions = new String[] {
            ".png", ".bmp", ".jpeg", ".jpg", ".gif"
    };
	/**
	 * Only loads the image; the figure is still placed by a later setWayPoint, setLocation or
	 * createImage call.
	 */
	public void startInteractiveEditing(ImageInteraction interaction) {
		FileFilterEx filterEx = new FileFilterEx(
                new SimpleInternationalizedText("image-files-description"),
                null,
                extensions
		);
		File file = interaction.promptForImageFile(filterEx);
		// A null file ends the edit with no figure added.
		if (file == null) {
			cancelEditing();
			return;
		}
		
		BufferedImage image;
		try {
            // ImageIO.read returns null when no installed reader recognises the file format, and
            // throws IOException when reading fails.
            image = ImageIO.read(file);
        } catch (IOException e) {
            e.printStackTrace();
	        interaction.reportInvalidImage(e);
	        // The method calls itself to prompt again, so it returns only once a readable image is
	        // chosen or the prompt returns null.
	        startInteractiveEditing(interaction);
            return;
        }
		if (image == null) {
	        // A null exception is reported when the file was read but could not be decoded as an
	        // image.
	        interaction.reportInvalidImage(null);
	        startInteractiveEditing(interaction);
            return;
		}
		setImage(image, file.getName());
	}
}
