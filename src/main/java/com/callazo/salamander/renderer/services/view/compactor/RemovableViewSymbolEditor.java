/*
 * Loads symbol entries from an XML file and wraps each in an EditableRemovableSymbol, which loads
 * its image and builds a preview. A UI can then add, re-point, retune and delete entries, and save
 * writes the list back to the same file. Paths are stored as "resources/..." strings and mapped to
 * files under the webroot's _common folder and back. Each change to an entry regenerates its
 * preview and reports it through SymbolSpacerEditorInteraction, while list changes call
 * repopulateSymbolList, so the interaction must exist before any entry is built.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.salamander.renderer.services.view.compactor.RemovableViewSymbol.SymbolDirection;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.dom4j.Element;
import org.dom4j.Node;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class RemovableViewSymbolEditor
{
	/**
	 * Stored paths begin with this prefix; convertResourceToFile strips it and resolves the rest
	 * against the webroot.
	 */
	private static final String RESOURCES_PREFIX = "resources/";
	private static final String DIRECTION = "direction";
	private static final String Y_OFFSET = "move-by-y";
	private static final String X_OFFSET = "move-by-x";
	private static final String SYMBOL_PATH = "symbol-path";
	private static final String HORIZONTAL = "horizontal";
	private static final String VERTICAL = "vertical";
	private File symbolInfoFile;
	private SymbolSpacerEditorInteraction interaction;
	/**
	 * This order is the order seen through getSymbolAt and deleteSymbol's index, and the order
	 * save writes.
	 */
	private List<EditableRemovableSymbol> symbols = new ArrayList<EditableRemovableSymbol>();
	private File commonDirectory;
	private File startingDirectory;

	/**
	 * Editable entry that caches its decoded image, an icon of it and a preview; each setter
	 * refreshes the cache and notifies the outer editor's interaction, so that field must already
	 * be set when an entry is created.
	 */
	public class EditableRemovableSymbol
	{
		private File file;
		private String resourcePath;
		private int moveByX;
		private int moveByY;
		private SymbolDirection symbolDirection;
		private BufferedImage symbolImage;
		private Icon symbolAsIcon;
		private BufferedImage previewImage;
		private String name;

		public EditableRemovableSymbol(File file, String resourcePath, int moveByX, int moveByY,
			SymbolDirection symbolDirection)
		{
			this.file = file;
			this.resourcePath = resourcePath;
			this.moveByX = moveByX;
			this.moveByY = moveByY;
			this.symbolDirection = symbolDirection;
			// updateImages already calls back with this entry before updateName runs, so during
			// that first callback toString still returns null.
			updateImages();
			updateName();
		}

		private void updateName()
		{
			if (file != null)
				name = file.getName();
			else
				name = "[unknown]";
		}

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * Draws three copies of the image, each stepped back by the move offsets from the one
		 * before, into an image 30 pixels larger and shifted 10 pixels in. Example: a 20x10 image
		 * with moveByX 20 and moveByY 0 gives overall 60x10, copies at x 40, 20 and 0, and a 90x40
		 * result.
		 */
		private BufferedImage generatePreview()
		{
			if (symbolImage == null)
				return null;

			int imageWidth = symbolImage.getWidth();
			int imageHeight = symbolImage.getHeight();

			int overallWidth = imageWidth + (moveByX * 2);
			int overallHeight = imageHeight + (moveByY * 2);
			// Starting at twice the offsets puts the first copy farthest out, so the third lands
			// at the origin.
			int x = overallWidth - imageWidth;
			int y = overallHeight - imageHeight;

			int[] locationX = new int[3];
			int[] locationY = new int[3];

			BufferedImage finalImage = new BufferedImage(overallWidth + 30, overallHeight + 30, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = (Graphics2D) finalImage.getGraphics();
			graphics.translate(10, 10);
			for (int index = 0; index < 3; index++) {
				graphics.drawImage(symbolImage, x, y, null);
				locationX[index] = x;
				locationY[index] = y;

				x -= moveByX;
				y -= moveByY;
			}

			drawDirectionIndicator(graphics, locationX, locationY, imageWidth, imageHeight, overallWidth, overallHeight);
			graphics.dispose();

			return finalImage;
		}

		/**
		 * The line joins the centers of the third and first copies, stretched to the full preview
		 * width or height along the chosen axis; its color shows whether that line really runs
		 * mostly along the chosen direction.
		 */
		private void drawDirectionIndicator(Graphics2D graphics, int[] locationX, int[] locationY, int imageWidth,
			int imageHeight, int overallWidth, int overallHeight)
		{
			int halfImageWidth = imageWidth / 2;
			int halfImageHeight = imageHeight / 2;
			int startingX;
			int startingY;
			int endingX;
			int endingY;

			if (symbolDirection == SymbolDirection.Horizontal)
			{
				// We want to draw a line straight to the right.
				startingX = 0;
				startingY = locationY[2] + halfImageHeight;
				endingX = overallWidth;
				endingY = locationY[0] + halfImageHeight;
				if (imageHeight < 10)
				{
					// shift the line down if the image is too short.
					startingY += 10;
					endingY += 10;
				}
			}
			else
			{
				// We want to draw a line from the top to the bottom.
				startingX = locationX[2] + halfImageWidth;
				startingY = 0;
				endingX = locationX[0] + halfImageWidth;
				endingY = overallHeight;
				if (imageWidth < 10)
				{
					// shift the line to the right if the image is too narrow.
					startingX += 10;
					endingX += 10;
				}
			}

			boolean directionMatchesResult = doesDirectionMatchResult(startingX, startingY, endingX, endingY);
			if (directionMatchesResult)
			{
				graphics.setColor(Color.green);
			}
			else
			{
				graphics.setColor(Color.red);
			}

			Stroke stroke = new BasicStroke(3f);
			Stroke oldStroke = graphics.getStroke();
			graphics.setStroke(stroke);
			graphics.drawLine(startingX, startingY, endingX, endingY);
			// Heads go at both ends, and each drawArrow call also redraws the shaft.
			drawArrow(graphics, endingX, endingY, startingX, startingY, 10, 10);
			drawArrow(graphics, startingX, startingY, endingX, endingY, 10, 10);
			graphics.setStroke(oldStroke);
		}

		private boolean doesDirectionMatchResult(int startingX, int startingY, int endingX, int endingY)
		{
			int height = Math.abs(endingY - startingY);
			int width = Math.abs(endingX - startingX);
			if (symbolDirection == SymbolDirection.Horizontal)
				return width > height;
			else
				return height > width;
		}

		/**
		 * Draws the shaft from (x1, y1) to (x2, y2) and two head strokes from (x2, y2), each set
		 * back headLength along the shaft and offset sideways by headwidth. atan only covers -pi/2
		 * to pi/2, so pi is added when deltaX is negative to keep the head pointing toward (x2,
		 * y2).
		 */
		private void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int headLength, int headwidth)
		{
			int deltaX = x2 - x1;
			int deltaY = y2 - y1;
			double theta = (Math.atan((double) deltaY / (double) deltaX));
			double theta2;
			if (deltaX < 0)
				theta2 = theta + Math.PI;
			else
				theta2 = theta;
			int lengthdeltaX = -(int) (Math.cos(theta2) * headLength);
			int lengthdeltaY = -(int) (Math.sin(theta2) * headLength);
			int widthdeltaX = (int) (Math.sin(theta2)*headwidth);
			int widthdeltaY = (int) (Math.cos(theta2) * headwidth);

			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x2 + lengthdeltaX + widthdeltaX, y2 + lengthdeltaY - widthdeltaY);
			g.drawLine(x2, y2, x2 + lengthdeltaX - widthdeltaX, y2 + lengthdeltaY + widthdeltaY);
		}

		/**
		 * Returns null when there is no file, when reading throws, or when ImageIO has no reader
		 * for the file; the icon and preview then stay null as well.
		 */
		private BufferedImage readSymbolImage()
		{
			if (file == null)
				return null;
			try
			{
				return ImageIO.read(file);
			}
			catch (IOException e)
			{
				System.out.println("File in question: " + file.getAbsolutePath());
				e.printStackTrace();
			}
			return null;
		}

		private void updateImages()
		{
			symbolImage = readSymbolImage();
			symbolAsIcon = symbolImage != null ? new ImageIcon(symbolImage) : null;
			previewImage = generatePreview();
			interaction.updateSymbolProperties(this);
		}

		private void updatePreview()
		{
			previewImage = generatePreview();
			interaction.updateSymbolProperties(this);
		}

		public String getResourcePath()
		{
			return resourcePath;
		}

		private void setFile(File file)
		{
			// The resource path is null when the chosen file lies outside the _common directory,
			// and save then writes no symbol-path attribute for this entry.
			resourcePath = convertFileToResource(file);
			this.file = file;
			updateName();
			updateImages();
		}

		public int getMoveByX()
		{
			return moveByX;
		}

		public void setMoveByX(int moveByX)
		{
			this.moveByX = moveByX;
			updatePreview();
		}

		public int getMoveByY()
		{
			return moveByY;
		}

		public void setMoveByY(int moveByY)
		{
			this.moveByY = moveByY;
			updatePreview();
		}

		public SymbolDirection getSpacerDirection()
		{
			return symbolDirection;
		}

		public void setSpacerDirection(SymbolDirection symbolDirection)
		{
			this.symbolDirection = symbolDirection;
			updatePreview();
		}

		public BufferedImage getSymbolImage()
		{
			return symbolImage;
		}

		public Icon getSymbolAsIcon()
		{
			return symbolAsIcon;
		}

		public BufferedImage getPreviewImage()
		{
			return previewImage;
		}

		public File getFile()
		{
			return file;
		}
	}


	public static interface SymbolSpacerEditorInteraction
	{
		void updateSymbolProperties(EditableRemovableSymbol symbolSpacer);

		void reportError(String errorText);

		void repopulateSymbolList();
	}

	public static interface EditSymbolPathInteraction
	{
		File promptForFile(File startingDirectory);
	}


	public RemovableViewSymbolEditor(File symbolInfoFile, SymbolSpacerEditorInteraction interaction)
	{
		this.symbolInfoFile = symbolInfoFile;
		this.interaction = interaction;
		// convertSymbols runs before commonDirectory is assigned; it only uses
		// convertResourceToFile, which resolves against the webroot directly, so
		// convertFileToResource must not be reached from it.
		convertSymbols();
		this.commonDirectory = new File(SalamanderServiceProvider.instance().provide().getWebrootDirectory(), "_common");
		// Default folder for file prompts, used when an entry has no file of its own.
		startingDirectory = new File(commonDirectory, File.separator+"lvl5"+File.separator+"graphics"+File.separator+"image-library");
	}

	/**
	 * Convert symbols from ones loaded from XML into editable ones.
	 * This will involve determining the true path of these symbols, which will be necessary to determine the images to show.
	 */
	private void convertSymbols()
	{
		List<RemovableViewSymbol> removableViewSymbols = RemovableViewSymbolEditor.readXML(symbolInfoFile);
		for (Iterator<RemovableViewSymbol> iterator = removableViewSymbols.iterator(); iterator.hasNext(); )
		{
			RemovableViewSymbol removableViewSymbol = iterator.next();
			// Null when the stored path is empty, missing or lacks the resources/ prefix; the
			// entry is still kept, just without an image.
			File file = convertResourceToFile(removableViewSymbol.getPath());

			EditableRemovableSymbol editableSymbolSpacer = new EditableRemovableSymbol(file, removableViewSymbol.getPath(),
				removableViewSymbol.getMoveByX(), removableViewSymbol.getMoveByY(), removableViewSymbol.getDirection());
			symbols.add(editableSymbolSpacer);
		}
	}

	/**
	 * Attempts to read xml from file.
	 * Returns RemovableViewSymbols parsed from the file. Returns an empty list if no file or error.
	 */
	public static List<RemovableViewSymbol> readXML(File symbolInfoFile)
	{
		// A file that is given but does not exist yields the empty list without any parsing.
		if (symbolInfoFile == null || symbolInfoFile.exists())
		{
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try
			{
				Document document = builder.build(symbolInfoFile);
				return RemovableViewSymbolEditor.parseXMLJDom(document.getRootElement());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return new ArrayList<RemovableViewSymbol>();
	}

	/**
	 * Same mapping as parseXMLJDom but for a dom4j tree, where non-element content such as text is
	 * skipped. Integer.parseInt throws NumberFormatException for a missing or non-numeric offset,
	 * and any direction other than "horizontal", including none, becomes Vertical.
	 */
	public static List<RemovableViewSymbol> parseXMLDom4J(Element rootElement)
	{
		List<RemovableViewSymbol> removableViewSymbols = new ArrayList<RemovableViewSymbol>();
		for (Iterator iterator = rootElement.content().iterator(); iterator.hasNext(); )
		{
			Node node = (Node) iterator.next();
			if (node instanceof Element)
			{
				Element element = (Element) node;
				String path = element.attributeValue(SYMBOL_PATH);
				String xOffsetText = element.attributeValue(X_OFFSET);
				String yOffsetText = element.attributeValue(Y_OFFSET);
				String directionText = element.attributeValue(DIRECTION);
				int xOffset = Integer.parseInt(xOffsetText);
				int yOffset = Integer.parseInt(yOffsetText);
				SymbolDirection symbolDirection;
				if (HORIZONTAL.equals(directionText))
					symbolDirection = SymbolDirection.Horizontal;
				else
					symbolDirection = SymbolDirection.Vertical;

				RemovableViewSymbol removableViewSymbol = new RemovableViewSymbol(path, xOffset, yOffset, symbolDirection);
				removableViewSymbols.add(removableViewSymbol);
			}
		}
		return removableViewSymbols;
	}

	public static List<RemovableViewSymbol> parseXMLJDom(org.jdom.Element rootElement)
	{
		List<RemovableViewSymbol> removableViewSymbols = new ArrayList<RemovableViewSymbol>();
		// getChildren yields only child elements, so text between them never reaches the cast.
		for (Iterator iterator = rootElement.getChildren().iterator(); iterator.hasNext(); )
		{
			org.jdom.Element element = (org.jdom.Element) iterator.next();
			String path = element.getAttributeValue(SYMBOL_PATH);
			String xOffsetText = element.getAttributeValue(X_OFFSET);
			String yOffsetText = element.getAttributeValue(Y_OFFSET);
			String directionText = element.getAttributeValue(DIRECTION);
			int xOffset = Integer.parseInt(xOffsetText);
			int yOffset = Integer.parseInt(yOffsetText);
			SymbolDirection symbolDirection;
			if (HORIZONTAL.equals(directionText))
				symbolDirection = SymbolDirection.Horizontal;
			else
				symbolDirection = SymbolDirection.Vertical;

			RemovableViewSymbol removableViewSymbol = new RemovableViewSymbol(path, xOffset, yOffset, symbolDirection);
			removableViewSymbols.add(removableViewSymbol);
		}
		return removableViewSymbols;
	}

	public int getSize()
	{
		return symbols.size();
	}

	public EditableRemovableSymbol getSymbolAt(int index)
	{
		return symbols.get(index);
	}

	/**
	 * moveByX is set to the image width so the copies sit edge to edge horizontally; if the image
	 * cannot be read, both offsets stay 0.
	 */
	public void addNewSymbol(EditSymbolPathInteraction editSymbolPathInteraction)
	{
		File file = editSymbolPathInteraction.promptForFile(startingDirectory);
		if (file == null)
			return;

		String path = convertFileToResource(file);
		EditableRemovableSymbol symbolSpacer = new EditableRemovableSymbol(file, path, 0, 0, SymbolDirection.Horizontal);
		BufferedImage image = symbolSpacer.getSymbolImage();
		if (image != null)
			symbolSpacer.setMoveByX(image.getWidth());
		symbols.add(symbolSpacer);
		interaction.repopulateSymbolList();
	}

	private String convertFileToResource(File file)
	{
		if (file == null)
			return null;
		String absolutePath = file.getAbsolutePath();
		String commonPath = commonDirectory.getAbsolutePath();
		// Example with "/" separators: commonDirectory /web/_common and file
		// /web/_common/lvl5/a.png give relative path /lvl5/a.png and result
		// resources/_common/lvl5/a.png, which convertResourceToFile maps back to the same file.
		// Paths that do not begin with the common directory's path give null.
		if (absolutePath.startsWith(commonPath) == false)
			return null;
		String relativePath = absolutePath.substring(commonPath.length());
		if (relativePath.startsWith(File.separator) == false)
			relativePath = File.separator + relativePath;
		return RESOURCES_PREFIX + commonDirectory.getName() + relativePath;
	}

	private File convertResourceToFile(String resourcePath)
	{
		if (resourcePath == null || resourcePath.isEmpty())
			return null;
		if (resourcePath.startsWith(RESOURCES_PREFIX) == false)
		{
			System.out.println("Unknown path structure. Expected it to start with 'resources/'.\n" + resourcePath);
			return null;
		}
		String subpath = resourcePath.substring(RESOURCES_PREFIX.length());
		// Resolved against the webroot rather than commonDirectory, since paths built by
		// convertFileToResource keep the _common folder name after the prefix.
		File file = new File(SalamanderServiceProvider.instance().provide().getWebrootDirectory(), subpath);
		return file;
	}

	public void editSymbolPath(EditableRemovableSymbol symbolSpacer, EditSymbolPathInteraction editSymbolPathInteraction)
	{
		if (symbolSpacer == null)
			return;

		// The prompt opens in the folder of the entry's current file when it has one.
		File startingDirectoryForEdit = startingDirectory;
		if (symbolSpacer.getFile() != null)
			startingDirectoryForEdit = symbolSpacer.getFile().getParentFile();

		File file = editSymbolPathInteraction.promptForFile(startingDirectoryForEdit);
		// A null result, such as a cancelled prompt, leaves the entry unchanged; otherwise setFile
		// recomputes the path, name, image and preview.
		if (file == null)
			return;
		symbolSpacer.setFile(file);
	}

	public void deleteSymbol(int index)
	{
		// List.remove throws IndexOutOfBoundsException for an index outside the list, and the UI
		// is then not refreshed.
		symbols.remove(index);
		interaction.repopulateSymbolList();
	}

	/**
	 * Writes a root element with one symbol element per entry, using the attribute names readXML
	 * parses, and returns false after reporting through the interaction when there is no file or
	 * writing throws.
	 */
	public boolean save()
	{
		if (symbolInfoFile == null)
		{
			interaction.reportError("No save file");
			return false;
		}

		org.jdom.Element rootElement = new org.jdom.Element("root");
		for (Iterator<EditableRemovableSymbol> iterator = symbols.iterator(); iterator.hasNext(); )
		{
			EditableRemovableSymbol spacer = iterator.next();
			org.jdom.Element element = new org.jdom.Element("symbol");
			if (spacer.getResourcePath() != null)
				element.setAttribute(SYMBOL_PATH, spacer.getResourcePath());
			String xOffsetText = Integer.toString(spacer.getMoveByX());
			element.setAttribute(X_OFFSET, xOffsetText);
			String yOffsetText = Integer.toString(spacer.getMoveByY());
			element.setAttribute(Y_OFFSET, yOffsetText);
			if (spacer.getSpacerDirection() == SymbolDirection.Horizontal)
				element.setAttribute(DIRECTION, HORIZONTAL);
			else
				element.setAttribute(DIRECTION, VERTICAL);
			rootElement.addContent(element);
		}
		try
		{
			Document document = new Document(rootElement);

			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

			// Closing the buffered stream flushes it and also closes the file stream.
			FileOutputStream fileOutputStream = new FileOutputStream(symbolInfoFile);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			try
			{
				// The FileOutputStream truncated the file when it opened it, so an exception
				// during output leaves the file incomplete.
				outputter.output(document, bufferedOutputStream);
			}
			finally
			{
				bufferedOutputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			interaction.reportError("Failed to save.");
			return false;
		}
		return true;
	}
}
