package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceTypeConstants;
import com.callazo.logicbuilder.foundation.test.TestFoundationCreator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;

/*
* A ImageFigure consists of an image.
 */
public class ImageFigure extends Figure {

	/*
	 * The buffered image to draw in paint
	 */
	private BufferedImage image;
	private String imageName;
	private String imageKey;

	/**
	 * Arguments: 0 indent, 1 image data variable, 2 image as string, 3 figure variable base, 4 its
	 * index, 5 foundation, 6 and 7 x and y, 8 image name.
	 */
	private static final String IMAGE_FIGURE_FORMAT = "{0}String {1} = {2};\n{0}ImageFigure {3}{4} = {5}.addImageFigure( new Point( {6}, {7} ), {1}, \"{8}\", controlProgram );";
	private static final String IMAGE_DATA_VARIABLE = "imageData";
	/**
	 * This second format is not used by generateTestSetupCode, which uses IMAGE_FIGURE_FORMAT.
	 */
	private static final String IMAGE_FIGURE_FORMAT2 = "ImageFigure {3}{4} = {5}.addImageFigure( new Point( {6}, {7} ), {8}, \"{9}\", controlProgram );";


	public ImageFigure(Definition definition) {
		super(definition);
	}

	/*
   * Initialize the image and its name. The size will be set to the image size.
   * */
	public void setImage(String imageKey, BufferedImage image, String imageName) {
		this.imageKey = imageKey;
		this.image = image;
		this.imageName = imageName;
		// Bounds take the image's own pixel size; the position is left unchanged, and a later
		// setSize can override the size.
		bounds.setSize(image.getWidth(null), image.getHeight(null));
	}

	/*
   * @return the name of the image
   */
	public String getImageName() {
		return imageName;
	}

	/*
   * Return a copy of the image scaled by the passed in scale factor.
   *
   * @see Figure#getScaledCopy(double)
   */
	public Figure getScaledCopy(double scale) {
		// Scaled sizes are truncated to int; a scale that makes either side zero leads to a
		// BufferedImage with zero width or height, which cannot be created.
		Rectangle scaledBounds = new Rectangle((int) (image.getWidth(null) * scale), (int) (image.getHeight(null) * scale));

		// The copy is always ARGB, whatever the source image type, so transparency survives the
		// redraw.
		BufferedImage scaledImage = new BufferedImage(scaledBounds.width, scaledBounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D scaledGraphics = scaledImage.createGraphics();
		scaledGraphics.drawImage(image, 0, 0, scaledBounds.width, scaledBounds.height, null);
		// The graphics context is released once the scaled draw is done.
		scaledGraphics.dispose();

		ImageFigure scaledImageFigure = new ImageFigure(getDefinition());
		// The copy keeps the same key and name, so it refers to the same image resource as this
		// figure.
		scaledImageFigure.setImage(imageKey, scaledImage, imageName);
		return scaledImageFigure;
	}

	/*
   * Return true if a point falls on a ImageFigure, false otherwise.
   * Any place within the enclosing rectangle falls on a ImageFigure.
   *
   * @see Figure#isOnFigure(Point, double)
   */
	public boolean isOnFigure(Point mouseLocation, double scale) {
		// The scale is ignored; hit testing uses the unscaled bounds.
		return bounds.contains(mouseLocation);
	}

	/*
	 * Return true is the rectangle param intersects the enclosing rectangle of the ImageFigure.
   *
   * @see Figure#intersects(Rectangle)
	 */
	public boolean intersects(Rectangle rectangle) {
		return bounds.intersects(rectangle);
	}

	/*
   * Paint the ImageFigure using the passed in graphic object.
   *
   * @see Figure#paint(Graphics2D, float, DirtyRegion, ValueSetIdentifier)
   */
	public void paint(Graphics2D graphics2D, float magnificationFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
		// The image is stretched to the current bounds, so a setSize that differs from the image
		// size distorts it.
		graphics2D.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
	}


	/*
	 * Get the code needed to recreate this ImageFigure and add it to the list of generator strings.
	 * The addImageFigure method in TestFoundation creates the actual image figure.
   *
	 * @see Figure#generateTestSetupCode(String, String, GeneratorInteraction, LogicBlock)
	 */
	public void generateTestSetupCode(String foundationName, String indentionString, TestSetupGenerator.GeneratorInteraction generator, LogicBlock logicBlock) {
		String variableName;
		if (generator.isSelected(this, logicBlock)) {
			variableName = "selectedImageFigure";
		} else {
			variableName = "imageFigure";
		}
		// Both counters are bumped before their indexes are read, so each generated figure gets
		// fresh names such as imageData1 and imageFigure1.
		generator.incrementVariableIndex(IMAGE_DATA_VARIABLE);
		generator.incrementVariableIndex(variableName);
		String imageDataName = IMAGE_DATA_VARIABLE + generator.getVariableIndex(IMAGE_DATA_VARIABLE);
		// The image name goes inside a quoted literal without escaping, so a quote in the name
		// would break the generated code.
		String imageFigure = MessageFormat.format(IMAGE_FIGURE_FORMAT, new Object[]{generator.getLineIndentionString(), imageDataName,
				TestFoundationCreator.convertImageToString(image), variableName, Integer.toString(generator.getVariableIndex(variableName)),
				foundationName, Integer.toString(bounds.x), Integer.toString(bounds.y), imageName});
		generator.addString(imageFigure);
	}


	public Rectangle getLogicPageBounds() {
		// A new rectangle is returned so callers cannot move the figure by changing it.
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}


	/*
   * Not an overrides.
   */
	/*
	* Set the size of the ImageFigure.
	 */
	public void setSize(Dimension dimension) {
		bounds.setSize(dimension);
	}

	/*
   * @return the image associated with this ImageFigure.
   */
	public BufferedImage getImage() {
		return image;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}


	/**
	 * Overrides Figure
	 * Causes the ImageFigure to traverse its image, adding it to the ImageResource.
	 */
	public void addResources(ResourceDirector resourceDirector) {
		// The image is registered under imageKey; removeResources removes by that same key, so the
		// key must not change between the two calls.
		resourceDirector.addResource(imageKey, getImage(), getImageName(), false, ResourceTypeConstants.USER_IMAGE);
	}

	/**
	 * Overrides Figure
	 * Causes the ImageFigure to traverse its image, removing it from the ImageResource.
	 */
	public void removeResources(ResourceDirector resourceDirector) {
		resourceDirector.removeResource(imageKey);

	}
}
