/*
 * Static helpers for the logic builder foundation. They snap diagram coordinates to an 8-pixel
 * grid, render a logic block into a PNG file, and convert colors to and from strings. They also
 * split file names into base and extension, position AWT windows and rectangles, compare two logic
 * lists, print JDOM elements for diagnostics, and log with a console fallback. The image path runs
 * dumpLogicBlockImage (canvas sizing, paintGrid, then the block and editor paints) into
 * writeOutImage. compareLogicLists drives two visitor passes of compareLogicListsInternally, whose
 * lookups all report into one shared SuccessContainer flag.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.FileLogger;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Parent;

public class Utility {

    /**
     * Each diagram is made up of (0,0) points in at upper left corner of diagram, and is measured in pixels along X, Y axes.
     * To make things look nicer and easier to deal with, we snap everything to a conceptual grid.
     * We use the conceptual grid to impose an artificial coordinate system on an image of size X by Y.
     * "Container Y-Coordinates 0" gets mapped to "Grid Y-Coordinate 0"; "Container Y-Coordinate 8" will be mapped to "Grid Y-Coordinate 1"; etc.
     */
    public static final int GRID_SIZE = 8;
    /**
     * Defined as GRID_SIZE itself, so changing the grid size changes both values.
     */
    public static final int OLD_GRID_SIZE = GRID_SIZE;
    public static final double SELECTION_MARGIN_OF_ERROR = 4.0;
    public static final double AUTO_CONNECTION_DISTANCE = 6.0;
    // When drawing our handles in our drawing, we have to know the size of the handle that will be drawn.
    // When editing, our handle is bigger than when we are done editing.
    public static final int HANDLE_SIZE = 3;
    public static final int EDITED_HANDLE_SIZE = 5;

    /**
     * Holds whatever System.out was when this class was initialized; a later System.setOut does
     * not update it, and being public and non-final it can be reassigned by any caller.
     */
    public static PrintStream STANDARD_OUT = System.out;

    /**
     * Rounds to the nearest grid line, with exact halves going toward zero, because integer
     * division truncates toward zero. With GRID_SIZE 8: 13 gives 8 plus a difference of 5, above
     * 4, so 16. 12 has a difference of exactly 4, so it stays 8. -13 gives -8 with a difference of
     * -5, so -16.
     */
    public static int snapToGrid(int xOrY) {
        int evenDivisions = xOrY / GRID_SIZE;
        int exactPoint = evenDivisions * GRID_SIZE;
        int difference = xOrY - exactPoint;
        if (difference > (GRID_SIZE / 2)) {
            return exactPoint + GRID_SIZE;
        } else if (difference < -(GRID_SIZE / 2)) {
            return exactPoint - GRID_SIZE;
        } else {
            return exactPoint;
        }
    }


    /**
     * Plain truncation toward zero: 13 gives 8 and 15 gives 8, while -13 gives -8, which for
     * negative input moves toward zero rather than down.
     */
    public static int snapToGridWithoutRoundingUp(int xOrY)
    {
        int evenDivisions = xOrY / GRID_SIZE;
        return evenDivisions * GRID_SIZE;
    }

    /**
     * Mutates the given point in place; callers that need the original coordinates must copy it
     * first.
     */
    public static void snapPointToGrid(Point point) {
        point.x = snapToGrid(point.x);
        point.y = snapToGrid(point.y);
    }

    /**
     * The parent folder must already exist; when it does not, the method returns without writing
     * anything. An IOException from ImageIO is only printed, never passed on, so callers cannot
     * tell whether the write succeeded.
     */
    public static void writeOutImage(File file, BufferedImage image) {
        File rootFile = file.getParentFile();
        if (!rootFile.exists())
            return;

        // The check ignores case, so "Diagram.PNG" is kept as is, while "diagram" becomes
        // "diagram.png".
        if (!file.getName().toLowerCase().endsWith(".png"))
            file = new File(file.getPath() + ".png");

        try {
            ImageIO.write(image, "PNG", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructs an image of the supplied logicBlock, with the optional editor painted on top of it,
     * rendered at a 1:1 scale.
     */
    public static BufferedImage dumpLogicBlockImage(LogicBlock logicBlock, DefinitionableEditor editor, ValueSetIdentifier valueSetIdentifier) {
        BufferedImage image = null;
        Graphics2D g = null;
        // A null rectangle stands for an empty diagram and gets a small placeholder image instead
        // of a rendering.
        Rectangle rectangle = logicBlock.getLogicList().calculateSmallestRectangle(false);
        if (rectangle == null) {
            image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            g = (Graphics2D) image.getGraphics();
            g.drawString("Nothing to paint!", 10, 10);  // shown when the diagram is empty.
        } else {
            // When the content starts right of or below the origin, the canvas is widened to reach
            // its far edge, because painting happens at 1:1 from (0,0). For x=100 and width=200
            // the width becomes 300, and with the margin 350.
            int width = rectangle.width;
            int height = rectangle.height;
            if (rectangle.x > 0) {  // 50 should be enough to protect against negative overhang
                width = rectangle.x + rectangle.width;
            }
            if (rectangle.y > 0) {
                height = rectangle.y + rectangle.height;
            }
            // A fixed 50-pixel margin is added on the right and bottom in both cases.
            width = width + 50;
            height = height + 50;

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            g = (Graphics2D) image.getGraphics();
            // The grid is painted before the block so the block's drawing lies on top of the dots;
            // TYPE_INT_RGB starts zero-filled, so the background is black.
            paintGrid(g, new Dimension(width, height));

            logicBlock.paint(g, 1.0f, null /*selected*/, valueSetIdentifier);

            // The editor is painted last so it overlays the block.
            if (editor != null) {
                editor.paint(g, 1.0f, null /*selectedPin*/, valueSetIdentifier);
            }
        }
        // Reached from both branches, so the Graphics is released whether or not anything was
        // drawn.
        g.dispose();
        return image;
    }

    /**
     * The file name is resolved against the process working directory (user.dir), so writeOutImage
     * only succeeds when that name's parent folder exists there.
     */
    public static void dumpLogicBlockImage(String fileName, ControlProgram controlProgram, LogicBlock logicBlock, DefinitionableEditor editor, ValueSetIdentifier valueSetIdentifier) {
        File imageRootFolder = new File(System.getProperty("user.dir"), fileName);
        BufferedImage image = dumpLogicBlockImage(logicBlock, editor, valueSetIdentifier);
        writeOutImage(imageRootFolder, image);
        // Flushing after the write releases the image's cached resources; the image is not
        // returned, so nothing uses it afterward.
        image.flush();
    }

    /**
     * Renders the program's top logic block with no editor overlay and writes it to the given
     * file, with the same ".png" and missing-folder rules as writeOutImage.
     */
    public static void dumpControlProgramImage(File file, ControlProgram controlProgram, ValueSetIdentifier valueSetIdentifier) {
        BufferedImage image = dumpLogicBlockImage(controlProgram.getLogicBlock(), null, valueSetIdentifier);
        writeOutImage(file, image);
        image.flush();
    }

    /**
     * Draws a single-pixel gray dot (a zero-length line) at every grid intersection inside the
     * size, e.g. 44 by 44 dots for a 350 by 350 canvas. It leaves the Graphics color set to gray.
     */
    public static void paintGrid(Graphics g, Dimension size) {
        g.setColor(Color.GRAY);
        for (int x = 0; x < size.width; x += GRID_SIZE) {
            for (int y = 0; y < size.height; y += GRID_SIZE) {
                g.drawLine(x, y, x, y);
            }
        }
    }


    /**
     * Fills a HANDLE_SIZE square starting one pixel up and left, so a 3-pixel handle is centered
     * on (x, y); it uses whatever color the Graphics currently has.
     */
    public static void paintHandle(Graphics2D g, int x, int y) {
        g.fillRect(x - 1, y - 1, HANDLE_SIZE, HANDLE_SIZE);
    }

    public static String convertColorToHex(Color color) {
        long rgb = color.getRGB();//assuming color is java.awt.color
        //remove alpha-channel from color:
        rgb = rgb & 0xFFFFFF;
        String colorString = "0x" + Long.toHexString(rgb);
        return colorString;
    }

    /**
     * Accepts text with or without a lowercase "0x" prefix and always yields an opaque color, so
     * "0xff" round-trips to blue. Text that is not hex throws NumberFormatException to the caller.
     */
    public static Color convertHexToColor(String colorString) {
        if (colorString.startsWith("0x")) {
            colorString = colorString.substring(2);
        }
        int color = Integer.parseInt(colorString, 16);
        return new Color(color);
    }

    /**
     * Reads the "[r=..,g=..,b=..]" layout that Color.toString produces, e.g.
     * "java.awt.Color[r=255,g=0,b=0]". Any exception, whether from missing markers, non-numbers or
     * out-of-range values, yields null instead.
     */
    public static Color convertRGBToColor(String colorString) {
        Color representedColor = null;
        try {
            int r = Integer.valueOf(colorString.substring(colorString.indexOf("r=") + 2, colorString.indexOf(",g")));
            int g = Integer.valueOf(colorString.substring(colorString.indexOf("g=") + 2, colorString.indexOf(",b")));
            int b = Integer.valueOf(colorString.substring(colorString.indexOf("b=") + 2, colorString.indexOf("]")));
            representedColor = new Color(r, g, b);
        } catch (Exception e) {
            representedColor = null;
        }
        return representedColor;
    }

    /**
     * Expects exactly three comma-separated integers such as "255,128,0". StringTokenizer skips
     * empty tokens, so "1,,2,3" still counts as three. Spaces around numbers, a wrong count, or a
     * value outside 0..255 return null.
     */
    public static Color convertRGBValuesToColor(String colorString) {
        Color representedColor = null;
        try {
            StringTokenizer st = new StringTokenizer(colorString, ",");
            if (st.countTokens() == 3) {
                int r = Integer.parseInt(st.nextToken());
                int g = Integer.parseInt(st.nextToken());
                int b = Integer.parseInt(st.nextToken());
                representedColor = new Color(r, g, b);
            }
        } catch (Exception e) {
            representedColor = null;
        }
        return representedColor;
    }

    /**
     * Counterpart of convertRGBValuesToColor; alpha is dropped.
     */
    public static String convertColorToRGBValues(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Yields the nearest grid line at or to the right of leftMostX: 13 snaps to 16 and is kept, 11
     * snaps to 8 and is pushed to 16, and 16 stays 16.
     */
    public static int getSuitableXLocationForInputReceptacle(int leftMostX) {
        int suitableXLocation = snapToGrid(leftMostX);
        if (suitableXLocation < leftMostX)
            suitableXLocation += GRID_SIZE;
        return suitableXLocation;
    }

    /**
     * A fresh object on each call, with antialiasing off and every quality hint set to its speed
     * or off value, so drawings come out pixel-exact.
     */
    public static RenderingHints getRenderingHints() {
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        rh.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        rh.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        rh.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        rh.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        rh.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        rh.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        return rh;
    }

    /**
     * The walk starts at the parent, so the component itself is never returned even if it is a
     * Frame. The loop has no stop other than finding a Frame, so the component must have one among
     * its ancestors.
     */
    public static Frame getRootFrame(Component component)
    {
        Component parent = component.getParent();
        while (!(parent instanceof Frame))
            parent = parent.getParent();
        return (Frame)parent;
    }

    /**
     * Returns a new rectangle grown by the amount on every side and leaves the argument untouched:
     * (10,10,20,20) by 4 gives (6,6,28,28). A negative amount shrinks it.
     */
    public static Rectangle expandRectangle(Rectangle rectangle, int amountToExpandBy) {
        int x = rectangle.x;
        int y = rectangle.y;
        int width = rectangle.width;
        int height = rectangle.height;

        return new Rectangle(x - amountToExpandBy, y - amountToExpandBy, width + (amountToExpandBy * 2), height + (amountToExpandBy * 2));
    }

    /**
     * Yields the nearest grid line at or to the left of rightMostX: 13 snaps to 16, which is too
     * far, so it becomes 8; 11 snaps to 8 and is kept.
     */
    public static int getSuitableXLocationForOutputReceptacle(int rightMostX) {
        int suitableXLocation = snapToGrid(rightMostX);
        if (suitableXLocation > rightMostX)
            suitableXLocation -= GRID_SIZE;
        return suitableXLocation;
    }

    /**
     * Reuses the caller's rectangle as a 1 by 1 box at the point, overwriting its previous bounds.
     */
    public static void setCollisionRectangle(Point point, Rectangle rectangle) {
        rectangle.setRect(point.x, point.y, 1, 1);
    }

    /**
     * Works in screen coordinates, so the parent must be showing on screen for getLocationOnScreen
     * to succeed. A 400 by 300 parent at (100,100) has its center at (300,250), so a 200 by 100
     * child is placed at (200,200).
     */
    public static void centerOnParent(Component parent, Component child)
    {
        Point parentUpperLeft = parent.getLocationOnScreen();
        int parentCenterX = parentUpperLeft.x + (parent.getWidth() / 2);
        int parentCenterY = parentUpperLeft.y + (parent.getHeight() / 2);
        Point childUpperLeft = new Point(parentCenterX - (child.getWidth() / 2), parentCenterY - (child.getHeight() / 2));
        child.setLocation(childUpperLeft);
    }

    /**
     * Returns file name minus the extension.
     * @param fileName
     * @return fileName - extension
     */
    public static String getFileNameMinusExtension(String fileName) {
        String nameMinusExtension = fileName;
        int extensionIndex = fileName.lastIndexOf('.');
        // The last dot anywhere in the string counts: "a.b.c" gives "a.b". Requiring index > 0
        // leaves names that start with their only dot, such as ".hidden", unchanged.
        if (extensionIndex > 0)
            nameMinusExtension = fileName.substring(0, extensionIndex);
        return nameMinusExtension;
    }

    /**
     * Returns the extension.
     * @param fileName
     * @return extensionOfFileName
     */
    public static String getFileNameExtension(String fileName) {
        String extension = fileName;
        int extensionIndex = fileName.lastIndexOf('.');
        // Without a usable dot the whole name comes back, not an empty string: "readme" returns
        // "readme", and "archive.tar.gz" returns "gz".
        if (extensionIndex > 0)
            extension = fileName.substring(extensionIndex + 1, extension.length());
        return extension;
    }

    /**
     * Returns the extension including the dot. e.g. returns .tmp
     * @param fileName
     * @return extensionOfFileName
     */
    public static String getFileNameExtensionWithDot(String fileName) {
        String extension = fileName;
        int extensionIndex = fileName.lastIndexOf('.');
        // Same rules as getFileNameExtension, but the dot is kept; a name with no dot after the
        // first character is returned whole.
        if (extensionIndex > 0)
            extension = fileName.substring(extensionIndex, extension.length());
        return extension;
    }
    
    /**
     * Returns the extension in Lower Case.
     * @param fileName
     * @return extensionOfFileName
     */
    public static String getFileNameExtensionInLowerCase(String fileName) {
        return Utility.getFileNameExtension(fileName).toLowerCase();
    }

    /**
     * A mutable holder so the anonymous visitor can clear the flag despite capturing only final
     * variables. It starts true and is only ever set to false.
     */
    private static class SuccessContainer {
        boolean success = true;
    }

    /**
     * Compares the two logic lists in both directions, reporting every mismatch to the interaction.
     *
     * @return true if both lists contain matching elements
     */
    public static boolean compareLogicLists(LogicList logicListA, final LogicList logicListB, final Point offset, final LogicListCompareInteraction interaction)
    {
        final SuccessContainer successContainer = new SuccessContainer();

        // The first pass finds elements of A with no counterpart in B at the offset position.
        compareLogicListsInternally(successContainer, logicListA, logicListB, offset, interaction);
        if (successContainer.success) {
            // The reverse pass negates the offset to find elements of B missing from A. It runs
            // only when the first pass matched, so the mismatches reported after a failure all
            // come from the A to B pass.
            Point reverseOffset = new Point(-offset.x, -offset.y);
            compareLogicListsInternally(successContainer, logicListB, logicListA, reverseOffset, interaction);
        }

        // The nested multiblock comparisons are full compareLogicLists calls, so success can be
        // reported once for each matching inner pair as well as for the top level.
        if (successContainer.success)
            interaction.sucess();


        return successContainer.success;
    }

    private static void compareLogicListsInternally(final SuccessContainer successContainer, LogicList logicListA, final LogicList logicListB, final Point offset, final LogicListCompareInteraction interaction)
    {
        // Each callback looks for a counterpart in logicListB at the position shifted by offset
        // and clears the shared flag on failure. Scanning continues after a mismatch, so every
        // mismatch in this pass gets reported.
        logicListA.visitElements(15, new LogicListVisitor()
        {
            public void visitingMicroblock(Microblock microblockA)
            {
                // A counterpart must sit at exactly the shifted location and also pass
                // Microblock.equals with all three flags set.
                Microblock microblockB = getMicroblockAtLocation(logicListB, microblockA, offset);

                if (microblockB == null) {
                    successContainer.success = false;
                    interaction.reportMismatch("Microblock mismatch found. Failed to locate microblock " + microblockA.getReferenceName());
                } else {
                    // Only the case where A's block is a multiblock is checked here; a B
                    // multiblock matched by a plain A block is caught as a mismatch in the reverse
                    // pass.
                    if (microblockA.isMultiblock()) {
                        if (!microblockB.isMultiblock()) {
                            successContainer.success = false;
                            interaction.reportMismatch("Microblock A is a multiblock and the matching microblock B is not!");
                        } else {
                            Multiblock multiblockA = (Multiblock) microblockA;
                            Multiblock multiblockB = (Multiblock) microblockB;
                            // Inner logic lists are compared with a zero offset, in both
                            // directions, with their mismatches reported to the same interaction.
                            if (!compareLogicLists(multiblockA.getLogicBlock().getLogicList(), multiblockB.getLogicBlock().getLogicList(), new Point(0, 0), interaction))
                                successContainer.success = false;
                        }
                    }

                }
            }

            public void visitingWire(final Wire sourceWire)
            {
                // Wires are matched through Wire.equals, which receives the offset itself instead
                // of a single shifted location.
                Wire foundWire = getWire(logicListB, sourceWire, offset);

                if (foundWire == null) {
                    successContainer.success = false;
                    interaction.reportMismatch("Wire mismatch found. Failed to locate wire " + sourceWire.getReferenceName() + " -- " + sourceWire.getCopyOfJoints());
                }
            }

            public void visitingLabel(Label label)
            {
                Label matchingLabel = getLabelAtLocation(logicListB, label, offset);

                if (matchingLabel == null) {
                    successContainer.success = false;
                    interaction.reportMismatch("label mismatch found. Failed to locate label " + label.getReferenceName());
                }
            }

            public void visitingFigure(Figure figure)
            {
                Figure matchingFigure = getFigure(logicListB, figure, offset);
                if (matchingFigure == null) {
                    successContainer.success = false;
                    String failMessage;
                    // Text figures add their text to the message so the mismatch can be
                    // identified.
                    if (figure instanceof TextFigure) {
                        failMessage = "figure mismatch found. Failed to locate text figure " + figure.getReferenceName() + " " + ((TextFigure)figure).getText();
                    } else {
                        failMessage = "figure mismatch found. Failed to locate figure " + figure.getReferenceName();
                    }
                    interaction.reportMismatch(failMessage);
                }
            }
        });
    }

    /**
     * A linear scan that stops at the first element both at the shifted location and equal by
     * Microblock.equals. A non-matching candidate is reset to null so the loop continues. A block
     * at (16,24) with offset (8,0) is sought at (24,24); null means no match.
     */
    private static Microblock getMicroblockAtLocation(LogicList logicList, Microblock soughtMicroblock, Point offset)
    {
        Point soughtLocation = soughtMicroblock.getLocation();
        soughtLocation = new Point(soughtLocation.x + offset.x, soughtLocation.y + offset.y);

        Microblock foundMicroblock = null;
        for (Iterator i = logicList.getMicroblocks().iterator();i.hasNext() && (foundMicroblock == null);) {
            foundMicroblock = (Microblock)i.next();
            Point location = foundMicroblock.getLocation();
            if (!soughtLocation.equals(location) || !foundMicroblock.equals(soughtMicroblock, true, true, true))
                foundMicroblock = null;
        }

        return foundMicroblock;
    }


    /**
     * Same scan as getMicroblockAtLocation, for labels, with the two-flag Label.equals.
     */
    private static Label getLabelAtLocation(LogicList logicList, Label soughtLabel, Point offset)
    {
        Point soughtLocation = soughtLabel.getLocation();
        soughtLocation = new Point(soughtLocation.x + offset.x, soughtLocation.y + offset.y);

        Label foundLabel = null;
        for (Iterator i = logicList.getLabels().iterator();i.hasNext() && (foundLabel == null);) {
            foundLabel = (Label)i.next();
            Point location = foundLabel.getLocation();
            if (!soughtLocation.equals(location) || !foundLabel.equals(soughtLabel, true, true))
                foundLabel = null;
        }

        return foundLabel;
    }

    /**
     * Same scan as getMicroblockAtLocation, for figures, with the two-flag Figure.equals.
     */
    private static Figure getFigure(LogicList logicList, Figure soughtFigure, Point offset)
    {
        Point soughtLocation = soughtFigure.getLocation();
        soughtLocation = new Point(soughtLocation.x + offset.x, soughtLocation.y + offset.y);

        Figure foundFigure = null;
        for (Iterator i = logicList.getFigures().iterator();i.hasNext() && (foundFigure == null);) {
            foundFigure = (Figure)i.next();
            Point location = foundFigure.getLocation();
            if (!soughtLocation.equals(location) || !foundFigure.equals(soughtFigure, true, true))
                foundFigure = null;
        }

        return foundFigure;
    }

    /**
     * Returns the first wire in the list that equals the sought wire under the offset, or null.
     */
    private static Wire getWire(LogicList logicList, Wire soughtWire, final Point offset)
    {
        Wire foundWire = null;
        for (Iterator i = logicList.getWires().iterator(); i.hasNext() && (foundWire == null);) {
            foundWire = (Wire) i.next();
            if (!foundWire.equals(soughtWire, true, offset))
                foundWire = null;
        }
        return foundWire;
    }

    /**
     * The extension argument must include the dot and is compared ignoring case: "a.PNG" matches
     * ".png" but not "png". A name with no dot gives false, and a leading dot counts here, so
     * ".png" matches ".png".
     */
    public static boolean hasExtension(String interestingFilename, String extension)
    {
        int index = interestingFilename.lastIndexOf('.');
        if (index < 0)
            return false;

        String interestingExtension = interestingFilename.substring(index, interestingFilename.length());
        return extension.equalsIgnoreCase(interestingExtension);
    }

    /**
     * True as soon as any extension of any filter matches, under the dotted rule above; an empty
     * filter list gives false.
     */
    public static boolean hasExtension(String interestingFilename, java.util.List<FileFilterEx> filterExList)
    {
        for (FileFilterEx filterEx : filterExList) {
            String[] extensions = filterEx.getExtensions();
            for (int j = 0; j < extensions.length; j++) {
                String extension = extensions[j];
                if (hasExtension(interestingFilename, extension))
                    return true;
            }
        }

        return false;
    }

    /**
     * Renders only the element's own tag and attributes as one self-closing line, leaving out
     * children and text; a null element gives the text "null".
     */
    public static String getElementText(Element element)
    {
        if (element == null)
            return "null";

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append('<').append(element.getName()).append(' ');


        // Doing a little sorting so the output "looks" better:
        List attributes = new ArrayList(element.getAttributes());
        // Sorting a copy leaves the element's own attribute order untouched. Names are compared
        // ignoring case, so id="3" name="a" prints as <pin id="3" name="a" />.
        Collections.sort(attributes, new Comparator()
        {
            public int compare(Object objectLeft, Object objectRight)
            {
                Attribute attributeLeft = (Attribute)objectLeft;
                Attribute attributeRight = (Attribute)objectRight;

                return attributeLeft.getName().compareToIgnoreCase(attributeRight.getName());
            }
        });

        for (Iterator i = attributes.iterator();i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            // Values are appended as they are, without XML escaping, so the output is for reading
            // and not for parsing back.
            stringBuilder.append(attribute.getName()).append("=\"").append(attribute.getValue()).append("\" ");
        }

        stringBuilder.append("/>");

        return stringBuilder.toString();
    }

    /**
     * Prints the chain from the topmost ancestor element down to the given element, one line each,
     * every level indented three more spaces. A null element gives "[null element]".
     */
    public static String getElementHeritageText(Element element)
    {
        if (element == null)
            return "[null element]";

        StringBuilder stringBuilder = new StringBuilder();

        int indentLevel = 0;
        List<Element> elementList = getHeritage(element);
        for (Iterator<Element> i = elementList.iterator();i.hasNext();) {
            Element currentElement = i.next();
            buildIndention(stringBuilder, indentLevel);
            String elementText = getElementText(currentElement);
            stringBuilder.append(elementText).append("\n");
            indentLevel++;
        }

        return stringBuilder.toString();
    }

    private static List<Element> getHeritage(Element element)
    {
        // Get ourself all the way up to the top:
        // Have to go backwards so the lowest elements are at the bottom
        // of the stream of heritage elements:
        List<Element> elementList = new ArrayList<Element>();
        elementList.add(element);
        Parent parent = element.getParent();

        while (parent != null && parent instanceof Element) {
            // Inserting each ancestor at the front makes the list root-first. The walk ends at the
            // first parent that is not an Element, such as the Document.
            elementList.add(0, (Element)parent);
            parent = parent.getParent();
        }

        return elementList;
    }

    /**
     * Three spaces per level, so level 2 adds six spaces.
     */
    private static void buildIndention(StringBuilder stringBuilder, int indentLevel)
    {
        for (int index=0;index<indentLevel;index++)
            stringBuilder.append("   ");
    }

    /**
     * If fetching the foundation's logger or writing to it throws IOException, the message still
     * reaches the console with a "Failed to log message" prefix.
     */
    public static void logMessage(String messageToLog)
    {
        try {
            Foundation.getFileLogger().println(messageToLog);
        } catch (IOException e) {
            System.out.println("Failed to log message: " + messageToLog);
        }

    }

    /**
     * A null logger prints the message unprefixed, while a write IOException prints it with the
     * failure prefix.
     */
    public static void logMessage(FileLogger fileLogger, String messageToLog)
    {
        try {
            // The foundation goes on without its log file when that cannot be opened.
            if (fileLogger == null) {
                System.out.println(messageToLog);
                return;
            }
            fileLogger.println(messageToLog);
        } catch (IOException e) {
            System.out.println("Failed to log message: " + messageToLog);
        }

    }

    /**
     * Queries the local graphics environment on every call and matches family names ignoring case,
     * so "arial" finds "Arial".
     */
    public static boolean doesFontExist(String fontName)
    {
        boolean foundFont = false;

        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontList[] = graphicsEnvironment.getAvailableFontFamilyNames();

        if (fontList != null && fontList.length != 0) {
            for (int i = 0; i < fontList.length; i++) {
                String currentFontName = fontList[i];
                if (currentFontName.equalsIgnoreCase(fontName)) {
                    foundFont = true;
                    break;
                }
            }
        }

        return foundFont;
    }

    /**
     * Prints one line per element via its toString, straight to System.out.
     */
    public static void printList(java.util.List list)
    {
        for (Object object : list)
            System.out.println(object);
    }
}
