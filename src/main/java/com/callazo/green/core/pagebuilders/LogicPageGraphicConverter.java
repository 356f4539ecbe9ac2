/*
 * Renders a logic page into an ARGB image and can save it as PNG. A static table, filled once from
 * a microblock XML list, maps symbol names to images read from the classpath; a zip archive then
 * supplies the page XML, whose children are wires, labels and symbols, plus an optional background
 * GIF that sets the canvas size. initMicroblockFiles must fill the table before
 * initEquipmentLogicFile parses the archive into rootXMLElement, logicList and the size fields,
 * and only then does the private drawLogicImage paint the background and hand each child to its
 * drawing method. Failures are traced and posted by number to the root data session, and the init
 * steps signal them by returning false.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Extends Component to act as the ImageObserver passed to getWidth, getHeight and drawImage, to
 * give MediaTracker a component, and to reach the AWT toolkit through getToolkit.
 */
public class LogicPageGraphicConverter extends Component {

    /**
     * Errors reach this tracer only when its general flag is set, while postError reports to the
     * data session regardless.
     */
    private static final CJTrace trace = new CJTrace(LogicPageGraphicConverter.class);

    /**
     * Keyed by each element name in the microblock XML and holding the decoded image, not a file
     * name. Static, so it is filled once per JVM and shared by every instance; initMicroblockFiles
     * loads only while it is empty, and a later element with the same name replaces the earlier
     * image.
     */
    private static Hashtable<String, Image> hashOfSymbolNameToFileName = new Hashtable<String, Image>();
    private BufferedImage canvasImg;
    /**
     * Reset to null at the start of each initEquipmentLogicFile, so a page without an img element
     * draws no background.
     */
    private Image backgroundImg;
    /**
     * Set by initEquipmentLogicFile and read by getBackgroundImageFileName, so that lookup must
     * come after parsing.
     */
    private Element rootXMLElement = null;
    private String theEquipmentName;
    /**
     * Set only after initEquipmentLogicFile succeeds; the public drawLogicImage then skips
     * initMicroblockFiles, which would return early anyway while the shared table is filled.
     */
    private boolean didMBinitOccur = false;

    /**
     * Gray paints wires, labels and symbol side text; black paints OCL rows and alert inputs; red
     * paints the OCL title.
     */
    private Color EIKON_GRAY = new Color (173,173,173);
    private Color EIKON_BLACK = new Color (0,0,0);
    private Color EIKON_RED = new Color (124,0,0);

    /**
     * The 7-point font serves OCL and alert row text, the 9-point one the text beside symbols, and
     * LABEL_FONT the labels.
     */
    private Font MICROBLOCK_FONT = new Font("Lucida Console", Font.PLAIN, 7);
    private Font MICROBLOCK_FONT_LARGE = new Font("Lucida Console", Font.PLAIN, 9);
    private Font LABEL_FONT = new Font("Lucida Console", Font.PLAIN, 7);

    /**
     * Side of the square marker drawn at wire ends and beside labels; wire ends offset it by 1 so
     * the 3-pixel square is centred on the point.
     */
    private int EIKON_BOX_HEIGT_AND_WIDTH = 3;
    /**
     * Archive name relative to the programs directory, extension included; set from -f in main or
     * by the public drawLogicImage.
     */
    private String logicPageZipFileName = "";

    /**
     * Canvas size, set only when a background image is loaded; otherwise they keep their earlier
     * values.
     */
    int imageWidth,
        imageHeight;

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Children of the page root in document order; drawLogic paints them in that order, so later
     * elements cover earlier ones.
     */
    List logicList = null;

    /**
     * Dash pattern of 3 pixels drawn then 1 skipped, used for digital wires.
     */
    Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {3,1}, 0);
    /**
     * Captured from the fresh canvas graphics in drawLogicImage so drawWire can put the solid
     * stroke back after a dashed wire.
     */
    Stroke defaultStroke;

    /**
     * Command-line entry: reads the archive name after -f, runs both init steps, draws, and saves
     * the PNG; the JVM then exits with status 0 whatever happened.
     */
    public static void main( String []args ) {
        LogicPageGraphicConverter logicPageGraphicConverter = new LogicPageGraphicConverter();

        for (int i = 0; i < args.length; i++) {

            String argument = args[i];

            // -f takes the next argument as the archive name and i skips past it; other arguments
            // are ignored, and a later -f overrides an earlier one.
            if (argument.startsWith("-f")) {
                String fileName = args[i+1];
                logicPageGraphicConverter.logicPageZipFileName = fileName;
                i++;
            }

        }

        try {
            // Short-circuit: the page archive is not opened when the microblock table cannot be
            // loaded. Each init posts its own error before returning false, so nothing more is
            // reported here.
            if (logicPageGraphicConverter.initMicroblockFiles() && logicPageGraphicConverter.initEquipmentLogicFile()) {

                BufferedImage logicImage = logicPageGraphicConverter.drawLogicImage();

                String userDir = System.getProperty("user.dir");
                File systemDir = Core.getSystemDirectory();
                String useThislogicDir;
                // Mirrors the fallback in initEquipmentLogicFile: with a system directory the PNG
                // goes to its logic/lvl5 folder, otherwise to the working directory.
                if (systemDir != null)
                    useThislogicDir = systemDir.getPath() + File.separator + "logic" + File.separator + "lvl5" + File.separator;
                else
                    useThislogicDir = userDir + File.separator;

                // Uses the equipment name derived during init, so archive ahu1.zip yields
                // ahu1.png.
                File imageFile = new File(useThislogicDir + logicPageGraphicConverter.theEquipmentName + ".png");
                logicPageGraphicConverter.saveImageAsFile(logicImage, imageFile);
            }
        } catch (CJMissingImageFileException e) {
            // Only the missing background GIF lands here; other init failures return false and
            // skip saving.
            System.out.println("Image file was missing - not creating Logic page.");
        }
        System.exit(0);
    }

    /**
     * Turns the error number and inserted arguments into text and logs it at level 2 on the root
     * data session; every failure path in the class reports through this.
     */
    private void postError(int errorNumber, String[] argsToInsertInMessage) {
        final String message = ErrorNumber.numberToText(errorNumber, true, argsToInsertInMessage);
        final CoreDataSession session = CoreDataSession.getRootSession();
        session.logError(2,message);
    }

    /**
     * Returns true when the shared symbol table is already filled or was loaded now; on an
     * IOException it traces, posts error 8100 and returns false.
     */
    private boolean initMicroblockFiles() {

        // If the XML names no resource that can be found, the table stays empty and the file is
        // read again on the next call.
        if (hashOfSymbolNameToFileName.isEmpty()) {
            // make a note of where the microblock image .gif files are located
            String microblockXMLFileName = CJProductDirectories.getXmlfilesDir() + File.separator + "interop_microblocks.xml";

            InputStream microblockInputStream;
            try {
                microblockInputStream = new FileInputStream(microblockXMLFileName);

                // initXMLFile reports a parse failure itself and returns null; turning null into
                // an IOException adds error 8100 and the false result.
                Element rootElement = initXMLFile(microblockInputStream);
                if (rootElement == null)
                    throw new IOException("Can not find root element of microblock xml file in " + microblockXMLFileName);

                loadMicroblockImageFileHashtable(rootElement);

            } catch (IOException ioe) {
                if (trace.general)
                    trace.error(ioe.getMessage());
                postError(8100, new String[] {});
                return false;
            }
        }
        return true;
    }

    /**
     * Derives the equipment name from logicPageZipFileName, opens the archive in the programs
     * directory, parses <name>_logic.xml into rootXMLElement and logicList, and loads
     * <name>_logic_background.gif when the page names a background. IOExceptions are traced,
     * posted as 8101 and give false; a missing background entry throws
     * CJMissingImageFileException.
     */
    private boolean initEquipmentLogicFile() throws CJMissingImageFileException {

        String useThisProgramDir = "";
        String userDir = System.getProperty("user.dir");

        try {
            File systemDir = Core.getSystemDirectory();
            // Without a system directory the archive is looked for in the working directory.
            if (systemDir != null)
                useThisProgramDir = systemDir.getPath() + File.separator + "programs" + File.separator;
            else
                useThisProgramDir = userDir + File.separator;

            //for the given xml file name, find the equipment name, open the zip file,
            // and initialize the root element with the logic.xml file inside the zip

            // does the xml file name seem ok?
            if (logicPageZipFileName == null || logicPageZipFileName.length()==0)
                throw new IOException("The Given logic page xml file name is in error!");

            String equipmentName = logicPageZipFileName;
            
            // strip off the file extension
            StringBuffer equipmentNameBuffer = new StringBuffer(equipmentName);
            
            // find the file extension
            int startOfFileExtension = equipmentName.indexOf('.');
            // Everything from the first dot on is dropped, so ahu1.zip gives ahu1 and ahu1.v2.zip
            // also gives ahu1; the entry names below are built from this result.
            equipmentNameBuffer.delete(startOfFileExtension, equipmentName.length());
            equipmentName = equipmentNameBuffer.toString();
            theEquipmentName = equipmentName;
            
            ZipFile zipFile = null;
            try {

                zipFile = new ZipFile(useThisProgramDir + logicPageZipFileName);

                //Get the logic element structure
                String entryName = theEquipmentName + "_logic.xml";
                // Entry names come from the equipment name, e.g. ahu1_logic.xml; the archive's own
                // name only selects the archive.
                ZipEntry entry = zipFile.getEntry(entryName);
                if (entry == null)
                    throw new IOException("Can not find " + entryName + " in " + zipFile.getName());

                InputStream logicInputStream = zipFile.getInputStream(entry);
                rootXMLElement = initXMLFile(logicInputStream);
                if (rootXMLElement == null)
                    throw new IOException("Can not find root element of logic xml file in " + zipFile.getName());

                logicList = rootXMLElement.getChildren();

                //Get the logic background image
                String backgroundImageFileName = getBackgroundImageFileName();
                backgroundImg = null;
                // The src value only decides whether a background exists; the entry read is always
                // <name>_logic_background.gif whatever src holds.
                if (backgroundImageFileName!=null && backgroundImageFileName.length() > 0) {
                    entryName = theEquipmentName + "_logic_background.gif";
                    entry = zipFile.getEntry(entryName);
                    if (entry == null) {
                        trace.error("Image File is missing from the " + equipmentName + ".  Logic page will not be created");
                        throw new CJMissingImageFileException("Can not find " + entryName + " in " + zipFile.getName());
                    }

                    InputStream imageInputStream = zipFile.getInputStream(entry);
                    // The image is decoded before the finally closes the archive, since
                    // getImageFromInputStream copies the bytes and waits on a MediaTracker.
                    backgroundImg = getImageFromInputStream(imageInputStream, entry);

                    // The canvas takes exactly the background's size, read after the MediaTracker
                    // wait so the dimensions are known.
                    imageWidth = backgroundImg.getWidth(this);
                    imageHeight = backgroundImg.getHeight(this);
                }

            } finally {
                // Runs on success and on every exception, after all entries have been read.
                IOUtils.closeQuietly(zipFile);
            }

        } catch (IOException ioe) {
            if (trace.general)
                trace.error(ioe.getMessage() + " - " + useThisProgramDir + logicPageZipFileName);
            postError(8101, new String[] {});
            return false;
        }

        // Reached only when every step above succeeded.
        didMBinitOccur = true;
        return true;
    }

    /**
     * For each child of the microblock root, resolves its file attribute as a classpath resource
     * from the root and stores the decoded image under the element's name. Elements without the
     * attribute, or whose resource is absent, are skipped; an IOException from ImageIO stops the
     * loop with the table partly filled and is reported by the caller.
     */
    private static void loadMicroblockImageFileHashtable(Element rootElement) throws IOException {
        List microblockList = rootElement.getChildren();

        for (int i = 0; i < microblockList.size(); i++) {
            Element element = (Element) microblockList.get(i);
            String name = element.getName();

            Attribute att = element.getAttribute("file");
            if (att != null) {
                String value = att.getValue();

                final URL url = LogicPageGraphicConverter.class.getResource("/"+value);
                if(url != null) { // missing images are skipped
                    Image mbImage = ImageIO.read(url);
                    hashOfSymbolNameToFileName.put(name,mbImage);
                }
            }
        }
    }

    /**
     * Public entry for one archive: records the name, fills the shared symbol table if no earlier
     * page was initialised, always re-reads the archive, then draws. Returns null when either init
     * step fails, after that step has posted its error.
     */
    public BufferedImage drawLogicImage(String equipmentLogicXMLFileName) throws CJMissingImageFileException {

        logicPageZipFileName = equipmentLogicXMLFileName;

        // make a note of where the microblock image .gif files are located
        if (!didMBinitOccur) {
            if (!initMicroblockFiles())
                return null;
        }

        // popluate the root element and get background image.
        if (!initEquipmentLogicFile())
            return null;

        return drawLogicImage();
    }

    /**
     * Order matters: clear to black, lay the background, save the stroke, then draw elements over
     * it; saving the stroke after drawLogic could keep a dashed one.
     */
    private BufferedImage drawLogicImage() {
        canvasImg = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D canvasGraphics = canvasImg.createGraphics();

        //set colors to be used in drawing program objects
        canvasGraphics.setBackground(Color.black);
        // Clearing with a black background makes any area the background image does not cover
        // opaque black rather than transparent.
        canvasGraphics.clearRect(0, 0, imageWidth, imageHeight);
        canvasGraphics.setColor(Color.green.darker());
        // A null observer is enough because the background was fully loaded through the
        // MediaTracker.
        canvasGraphics.drawImage(backgroundImg, 0, 0, null);

        //get default stroke
        defaultStroke = canvasGraphics.getStroke();

        //do most of the work!
        drawLogic(canvasGraphics);

        return canvasImg;
    }

    /**
     * Parses the stream with JDOM and returns its root; any exception is traced, posted as 8104,
     * printed and gives null, which each caller turns into its own IOException.
     */
    private Element initXMLFile(InputStream logicInputStream) {

        //Get the logic element structure
        Element rootElement = null;

        try {
            Document doc = XMLHelper.JDOMParse(logicInputStream);
            rootElement   = doc.getRootElement();
        } catch (Exception exception){
            if (trace.general)
                trace.error(exception.getMessage());
            postError(8104, new String[] {});
            exception.printStackTrace();
        }

        return rootElement;
    }

    /**
     * Returns the src of the first img child of the page root, or null when there is no img child
     * or it has no src.
     */
    private String getBackgroundImageFileName() {

        String value = null;

        Element element = rootXMLElement.getChild("img");
        if (element == null)
            return value;

        Attribute att = element.getAttribute("src");
        if (att != null) {
            value = att.getValue();
        }
        return value;
    }

    //BUILD AN IMAGE FROM AN INPUT STREAM
    private Image getImageFromInputStream(InputStream imageInputStream, ZipEntry zipEntry) throws IOException {
        // Reads the entry's declared size in bytes into a buffer and decodes it through the AWT
        // toolkit, waiting on a MediaTracker so the image is complete before the archive closes.
        // An entry of unknown size (getSize gives -1) or zero length is rejected; an interrupted
        // wait is only printed and the image is returned as it stands.
        int imageSize = (int) zipEntry.getSize();
        if (imageSize < 1)
            throw new IOException("Invalid image in zip file.");

        byte[] imageBytes = new byte[imageSize];
        BufferedInputStream in = new BufferedInputStream(imageInputStream);
        in.read(imageBytes, 0, imageSize);

        // Get an image from the bit stream
        MediaTracker tracker = new MediaTracker(this);
        Image imageRetrieved = getToolkit().createImage(imageBytes);
        tracker.addImage(imageRetrieved, 0);

        // Wait for its load, and trace any errors.
        try {
            tracker.waitForAll();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return imageRetrieved;
    }

    //Internal method to draw the logic page object elements
    private void drawLogic (Graphics2D g2) {

        // Dispatches each page element by name, compared ignoring case, to the wire, label or
        // symbol drawing; other names are traced when tracing is on and otherwise skipped.
        Iterator it = logicList.iterator();

        while (it.hasNext()) {
            Element element = (Element) it.next();
            String name = element.getName();

            if (name.compareToIgnoreCase("wire")==0)
                drawWire(element, g2);
            else if (name.compareToIgnoreCase("label")==0)
                drawLabel(element, g2);
            else if (name.compareToIgnoreCase("symbol")==0)
                drawSymbol(element, g2);
            else if (trace.general)
                trace.error("FYI '" + element.toString() + "' is an unrecognized element.");

        }
    }

    /**
     * Builds a polyline from the coordinate children, adding one corner between any two points
     * that differ in both x and y so every segment is horizontal or vertical, then draws it in
     * gray with a square at each end. Digital wires use the dashed stroke.
     */
    private void drawWire(Element element, Graphics2D g2) {

        int x;
        int y = 0;
        Point point = null;
        Point prevPoint = null;
        Point startPoint = null;
        Point endPoint = null;
        List listOfCoordinates;
        
        // Type is dashed for digital element
        Attribute att = element.getAttribute("type");
        String value = att.getValue();
        if (value.compareToIgnoreCase("digital") == 0)
            g2.setStroke(dashedStroke);
        
        try {
            
            // get the direction that the line right angles are pointing
            att = element.getAttribute("direction");
            // Bit mask read one bit per segment, lowest bit first: a set bit puts the corner at
            // (previous x, new y), going vertical first; a clear bit puts it at (new x, previous
            // y), going horizontal first.
            int directionRightAngleStarts = att.getIntValue();
           
            // get the vertices of the wire line
            Vector vectorOfPoints = new Vector();
            listOfCoordinates = element.getChildren();
            
            if (!listOfCoordinates.isEmpty()) {  
            
                // do the first point which does not require a right angle.
                Element coordinateElement = (Element) listOfCoordinates.get(0);
                att = coordinateElement.getAttribute("x");
                x = att.getIntValue();
                att = coordinateElement.getAttribute("y");
                y = att.getIntValue();

                prevPoint = new Point(x, y);
                vectorOfPoints.add(prevPoint);
            }

            // Example with direction 1 and points (10,10), (30,40), (50,60): the first step reads
            // bit 1 and adds corner (10,40); the mask shifts to 0, so the second adds (50,40),
            // giving five vertices.
            for (int i = 1; i < listOfCoordinates.size(); i++) {   
                
                //right angle starts with first point
                Element coordinateElement = (Element) listOfCoordinates.get(i);
                att = coordinateElement.getAttribute("x");
                x = att.getIntValue();
                att = coordinateElement.getAttribute("y");
                y = att.getIntValue();

                point = new Point(x, y);
                
                // Points sharing x or y already form a straight segment, so no corner is added.
                if (point.x == prevPoint.x || point.y == prevPoint.y) {
                    // ignore; no corner to draw, base case.
                }
                else {
                    // add a "corner" when drawing if line is not vertical or horizontal
                    if ((directionRightAngleStarts & 0x01) == 1) 
                        vectorOfPoints.add(new Point(prevPoint.x, point.y));
                    else
                        vectorOfPoints.add(new Point(point.x, prevPoint.y));
                }

                vectorOfPoints.add(point);
                prevPoint = point;
                // Unsigned shift brings the next segment's bit down; once the set bits run out,
                // every later bend goes horizontal first.
                directionRightAngleStarts = directionRightAngleStarts >>> 1;
            }

            
            // A wire of line has three or more points and so they will be drawn as two or more line segments
            // else the wire has two points and will be drawn as a single line segment.
            // ---------------------------------------
            if (vectorOfPoints.isEmpty()) {
            }
            else {
                // The arrays hold the vertices, corners included, in drawing order.
                int[] xS = new int[vectorOfPoints.size()];
                int[] yS = new int[vectorOfPoints.size()];
                
                startPoint = (Point)vectorOfPoints.firstElement();
                endPoint = (Point)vectorOfPoints.lastElement();
                
                for (int i = 0; i <vectorOfPoints.size(); i++) {
                    point = (Point)vectorOfPoints.get(i);
                    xS[i] = point.x;
                    yS[i] = point.y;
                }

                g2.setColor (EIKON_GRAY); 

                //draw wire in between the start and end points
                g2.drawPolyline(xS, yS, xS.length);

                //draw the start and end elements
                g2.fillRect(startPoint.x -1, startPoint.y -1, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);
                // Subtracting 1 centres the 3-pixel square on the end, e.g. end (50,60) fills x 49
                // to 51 and y 59 to 61.
                g2.fillRect(endPoint.x -1, endPoint.y -1, EIKON_BOX_HEIGT_AND_WIDTH, EIKON_BOX_HEIGT_AND_WIDTH);

                //restore the default stroke
                g2.setStroke(defaultStroke);
            }
             // ---------------------------------------
            
        } catch (org.jdom.DataConversionException e) {
            if (trace.general)
                trace.error(e.getMessage());
            // On a bad integer the wire is not drawn, error 8103 names the wire, and the rest of
            // the page continues.
            postError(8103, new String[] {"wire"});
        }
    }

    /**
     * Draws a label's name with a small square: output labels put the square at the left edge with
     * the text after it, other types right-align the text ahead of a square at the right edge.
     * Both are centred vertically between top and bottom; a bad number posts 8103 for label.
     */
    private void drawLabel(Element element, Graphics2D g2) {

        //get the label type - input or output
        Attribute att = element.getAttribute("type");
        String typeValue = att.getValue();

        //get the name of the label
        att = element.getAttribute("name");
        String nameValue = att.getValue();

        int pixel_buffer_between_text_block = 8;

        try {
            // get the position bottom and x right
            att = element.getAttribute("position-top");
            int top = att.getIntValue();

            att = element.getAttribute("position-left");
            int left = att.getIntValue();

            att = element.getAttribute("position-right");
            int right = att.getIntValue();

            att = element.getAttribute("position-bottom");
            int bottom = att.getIntValue();

            g2.setColor (EIKON_GRAY);
            int labelHeight = bottom-top;

            g2.setFont(LABEL_FONT);
            FontMetrics fontMetrics = g2.getFontMetrics();
            int stringWidth = fontMetrics.stringWidth(nameValue);

            // Paint mode makes the label overwrite pixels rather than XOR them.
            g2.setPaintMode();

            // Example with top 100 and bottom 120: height 20 gives textUpFromBottom (20-7)/2+1 =
            // 7, baseline 113, and boxUpFromBottom (20-3)/2+3 = 11, so the square starts at y 109.
            int textUpFromBottom = (labelHeight-LABEL_FONT.getSize())/2 + 1;
            int boxUpFromBottom = (labelHeight-EIKON_BOX_HEIGT_AND_WIDTH)/2 + 3;


            if (typeValue.compareToIgnoreCase("output") == 0) {
                // With left 50 the square starts at x 51 and the text at 50+8+3 = 61, leaving a
                // gap after the square.
                g2.fillRect(left+1, bottom - boxUpFromBottom, EIKON_BOX_HEIGT_AND_WIDTH,EIKON_BOX_HEIGT_AND_WIDTH);
                g2.drawString(nameValue, left + pixel_buffer_between_text_block + EIKON_BOX_HEIGT_AND_WIDTH, bottom - textUpFromBottom);
            }
            else {
                // With right 200 and a name 30 wide the text starts at 200-30-8-3 = 159 and ends 8
                // pixels before the square at 197.
                g2.drawString(nameValue, right - stringWidth - pixel_buffer_between_text_block - EIKON_BOX_HEIGT_AND_WIDTH, bottom - textUpFromBottom);
                g2.fillRect((right-EIKON_BOX_HEIGT_AND_WIDTH), bottom - boxUpFromBottom, EIKON_BOX_HEIGT_AND_WIDTH,EIKON_BOX_HEIGT_AND_WIDTH);
            }
            
        } catch (org.jdom.DataConversionException e) {
            if (trace.general)
                trace.error(e.getMessage());
            postError(8103, new String[] {"label"});
        }
    }

    /**
     * Strips an M$ prefix, sends ocl and alert to their stacked drawings, and otherwise draws the
     * table image at its position and natural size. A name with no image in the table is skipped
     * without a message; lookingFor names the attribute being read so error 8103 can say which one
     * failed.
     */
    private void drawSymbol(Element element, Graphics2D g2) {

        String lookingFor="null";

        //get the component type
        Attribute att = element.getAttribute("name");
        String value = att.getValue();
        if (value.startsWith("M$"))
            value = value.substring(2);

        // draw the symbol for the component type
        if (value.equals("ocl")) {
            drawOCL(element, g2);

        } else if (value.equals("alert")) {
            drawAlertEvent(element, g2);

        } else {

            Image mbImage = getImageForSymbolName(value);
            if (mbImage != null) {
                try {
                    // get the position top and  x left
                    lookingFor = "position-left";
                    att = element.getAttribute("position-left");
                    int left = att.getIntValue();

                    lookingFor = "position-top";
                    att = element.getAttribute("position-top");
                    int top = att.getIntValue();

                    // Drawn at the image's own width and height, so a given name always has the
                    // same footprint.
                    g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);

                    //hot dogs have ancillary text
                    if ((value.equals("threq"))     ||
                            (value.equals("threqa"))    ||
                            (value.equals("trreq"))     ||
                            (value.equals("tcreq"))     ||
                            (value.equals("tcreqa"))    ||
                            (value.equals("fm"))        ||
                            (value.equals("ver"))) {

                        // The listed names get extra text placed relative to the image box, so
                        // position and size are passed on.
                        drawHotDogLabel (element, g2, new Point(left, top), new Dimension (mbImage.getWidth(this), mbImage.getHeight(this)));
                    }

                } catch (org.jdom.DataConversionException e) {
                    if (trace.general)
                        trace.error(e.getMessage());
                    postError(8103, new String[] {"microblock symbol (" + lookingFor +  ")"});
                }
            }
        }
    }

    /**
     * Centres the initial-source text in a 65-pixel band starting 7 pixels right of the symbol's
     * left edge, baseline 4 pixels above its bottom. Example: left 100 and text 35 wide give x =
     * 100+7+(65-35)/2 = 122; text wider than 65 starts left of the band. Without the attribute
     * nothing is drawn, though font and color are already set on g2.
     */
    private void drawHotDogLabel (Element element, Graphics2D g2, Point point, Dimension dimension) {

        //draw the ancillary information label
        final int bufferSpaceUpBottomOfGraphicToBaseline = 4;
        final int bufferSpaceRightOfGraphicToStartOfLabel = 7;
        final int variableTextSpaceWidth = 65;                                        // we will center variable text

        g2.setFont(MICROBLOCK_FONT_LARGE);

        FontMetrics fontMetrics = g2.getFontMetrics();
        g2.setColor (EIKON_GRAY);

        Attribute att;
        att = element.getAttribute("initial-source");
        if (att == null)
            return;

        int stringWidth = fontMetrics.stringWidth(att.getValue());

        int leftStartPosForLabel = point.x + bufferSpaceRightOfGraphicToStartOfLabel + (variableTextSpaceWidth-stringWidth)/2;
        // centered over the variable text block

        // bottom of text
        // -------------------
        int textBaseline = point.y + dimension.height - bufferSpaceUpBottomOfGraphicToBaseline;

        g2.drawString(att.getValue(), leftStartPosForLabel, textBaseline);

    }

    /**
     * Builds a stack of table images from the element's position: a top piece with the centred
     * title, one row per index pairing the index-th input with the index-th output, and a bottom
     * piece chosen by the last row. Each piece goes at the previous piece's top plus its height.
     * Missing images or attributes surface as NullPointerException and post 8103 naming the piece
     * in lookingFor; with no inputs or outputs nothing is drawn.
     */
    private void drawOCL(Element element, Graphics2D g2) {

        String lookingFor="null";
        try {
            // get the position top and  x left
            lookingFor = "position-left";
            Attribute att = element.getAttribute("position-left");
            int left = att.getIntValue();

            lookingFor = "position-top";
            att = element.getAttribute("position-top");
            int top = att.getIntValue();

            lookingFor = "input";
            List listOfInputs = element.getChildren("input");

            lookingFor = "output";
            List listOfOutputs = element.getChildren("output");

            int inputOutputLoopCount;
            // Row count is the longer list, e.g. 3 inputs and 1 output give row 0 with both, rows
            // 1 and 2 input only, and an input bottom.
            if (listOfInputs.size() > listOfOutputs.size())
                inputOutputLoopCount = listOfInputs.size();
            else
                inputOutputLoopCount = listOfOutputs.size();

            // an OCL is always drawn but the number of inputs and outputs can vary!
            // loop through each input/output and find the best combo to be drawn for each
            if (inputOutputLoopCount > 0 ) {
                Image mbImage = null;
                Element inputChildElement = null;
                Element outputChildElement = null;
                // Starts as INPUT_OUTPUT_BOTTOM, but the loop always runs at least once here and
                // overwrites it.
                int bottomType = 0;
                final int INPUT_OUTPUT_BOTTOM = 0;
                final int INPUT_BOTTOM = 1;
                final int OUTPUT_BOTTOM = 2;

                final int mbTextSpacerFromLeft = 12;
                int testBaseline;
                FontMetrics fontMetrics = null;
                int stringWidth = 0;
                String textToBeDrawn = "";

                g2.setFont(MICROBLOCK_FONT);
                fontMetrics = g2.getFontMetrics();
                g2.setColor (EIKON_RED);


                // top of OCL
                // -----------------------
                lookingFor = "ocl_top";
                mbImage = getImageForSymbolName("ocl_top");
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                            mbImage.getHeight(this), this);

                //add title - cenetered over the symbol
                lookingFor = "title";
                att = element.getAttribute("title");

                stringWidth = fontMetrics.stringWidth(att.getValue());
                // Centred over the top piece: a piece 80 wide and a title 30 wide put the title at
                // left + 25.
                int leftStartPosForTitle = left + (mbImage.getWidth(this) - stringWidth)/2;

                // Baseline sits 2 pixels above the bottom of the top piece.
                testBaseline = top + mbImage.getHeight(this)-2;

                g2.drawString(att.getValue(), leftStartPosForTitle , testBaseline);


                //per loop through the inputs and outputs drawing the appropriate OCL symbols
                g2.setColor (EIKON_BLACK);

                for (int index=0; index< inputOutputLoopCount; index++) {

                    // A list shorter than the row count throws here, and null then marks that side
                    // as absent for this row.
                    try {
                        inputChildElement = (Element)listOfInputs.get(index);
                    }catch (IndexOutOfBoundsException iobe) {
                        inputChildElement = null;
                    }
                    try {
                        outputChildElement = (Element)listOfOutputs.get(index);
                    }catch (IndexOutOfBoundsException iobe) {
                        outputChildElement = null;
                    }

                    // mbImage still holds the previous piece when a branch starts, so its height
                    // advances top before the row image is drawn.
                    if (inputChildElement !=null && outputChildElement !=null ) {
                        // input and input and output at same position
                        // -------------------------------------------

                        //spacer
                        top = top + mbImage.getHeight(null);

                        lookingFor = "ocl_input_and_output";
                        mbImage = getImageForSymbolName("ocl_input_and_output");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                               mbImage.getHeight(this), this);

                        //add name of input label
                        textToBeDrawn = inputChildElement.getAttribute("name").getValue();
                        // Names are cut to 4 characters, e.g. SPACE becomes SPAC.
                        if (textToBeDrawn.length() > 4)
                            textToBeDrawn = textToBeDrawn.substring(0, 4);

                        testBaseline = top + mbImage.getHeight(this);
                        g2.drawString(textToBeDrawn, left + mbTextSpacerFromLeft, testBaseline);

                        //add name of output label  - over to right justify
                        textToBeDrawn = outputChildElement.getAttribute("name").getValue();
                        if (textToBeDrawn.length() > 4)
                            textToBeDrawn = textToBeDrawn.substring(0, 4);
                        stringWidth = fontMetrics.stringWidth(textToBeDrawn);
                        int right = left + mbImage.getWidth(this);

                        testBaseline = top + mbImage.getHeight(this);
                        // Right-justified to end 12 pixels inside the row's right edge, matching
                        // the input name's 12-pixel left inset.
                        g2.drawString(textToBeDrawn, right - stringWidth - mbTextSpacerFromLeft, testBaseline);


                        //spacer
                        top = top + mbImage.getHeight(null);

                        // Each row is followed by a spacer of the matching kind, whose height then
                        // steps top for the next row.
                        lookingFor = "ocl_input_and_output_spacer";
                        mbImage = getImageForSymbolName("ocl_input_and_output_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                                mbImage.getHeight(this), this);

                        // Remembered so the bottom piece matches the kind of the last row only.
                        bottomType = INPUT_OUTPUT_BOTTOM;
                    }
                    else if (inputChildElement !=null ) {
                        // input at this position
                        // ------------------

                        //spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input";
                        mbImage = getImageForSymbolName("ocl_input");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                               mbImage.getHeight(this), this);

                        //add name of input label
                        textToBeDrawn = inputChildElement.getAttribute("name").getValue();
                        if (textToBeDrawn.length() > 4)
                            textToBeDrawn = textToBeDrawn.substring(0, 4);

                        testBaseline = top + mbImage.getHeight(this);
                        g2.drawString(textToBeDrawn , left + mbTextSpacerFromLeft, testBaseline);


                        //spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_input_spacer";
                        mbImage = getImageForSymbolName("ocl_input_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                                mbImage.getHeight(this), this);

                        bottomType = INPUT_BOTTOM;
                    }
                    else if (outputChildElement !=null ) {
                        // output at this position
                        // -----------------------

                        //spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_output";
                        mbImage = getImageForSymbolName("ocl_output");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                               mbImage.getHeight(this), this);

                        //add name of output label  - over to right justify
                        textToBeDrawn = outputChildElement.getAttribute("name").getValue();
                        if (textToBeDrawn.length() > 4)
                            textToBeDrawn = textToBeDrawn.substring(0, 4);

                        stringWidth = fontMetrics.stringWidth(textToBeDrawn);
                        int right = left + mbImage.getWidth(this);

                        testBaseline = top + mbImage.getHeight(this);
                        g2.drawString(textToBeDrawn, right - stringWidth - mbTextSpacerFromLeft , testBaseline);


                        //spacer
                        top = top + mbImage.getHeight(null);
                        lookingFor = "ocl_output_spacer";
                        mbImage = getImageForSymbolName("ocl_output_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                                mbImage.getHeight(this), this);
                        bottomType = OUTPUT_BOTTOM;
                    }
                }

                //bottom of OCL
                if (bottomType == INPUT_OUTPUT_BOTTOM) {
                    lookingFor = "ocl_input_and_output_bottom";
                    mbImage = getImageForSymbolName("ocl_input_and_output_bottom");
                }
                else if (bottomType == INPUT_BOTTOM) {
                    lookingFor = "ocl_input_bottom";
                    mbImage = getImageForSymbolName("ocl_input_bottom");
                }
                else if (bottomType == OUTPUT_BOTTOM) {
                    lookingFor = "ocl_output_bottom";
                    mbImage = getImageForSymbolName("ocl_output_bottom");
                }
                // top is not advanced after the loop, so the bottom piece is drawn at the last
                // spacer's top and covers it.
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
            }

        } catch (org.jdom.DataConversionException e) {
            if (trace.general)
                trace.error(e.toString());
            postError(8103, new String[] {"microblock symbol (" + lookingFor +  ")"});
            
        } catch (NullPointerException npe) {
            // Catches a missing table image or a missing title or name attribute; whatever was
            // drawn before the failure stays on the canvas.
            if (trace.general)
                trace.error(npe.toString());
            postError(8103, new String[] {"microblock symbol (" + lookingFor +  ")"});
        } 
    }

    /**
     * Draws a vertical stack: a top piece, then for each used input one spacer per unused input
     * seen since the last used one, the input row with its full name, and a jagged spacer; a
     * bottom piece ends it. Unused inputs after the last used one draw nothing, and with no inputs
     * nothing is drawn. Errors post 8103 naming the piece in lookingFor.
     */
    private void drawAlertEvent(Element element, Graphics2D g2) {
        
        String lookingFor="null";
        try {
            // get the position top and  x left
            lookingFor = "position-left";
            Attribute att = element.getAttribute("position-left");
            int left = att.getIntValue();

            lookingFor = "position-top";
            att = element.getAttribute("position-top");
            int top = att.getIntValue();

            int unusedInputCount = 0;
            int mbTextSpacerFromLeft = 12;
            lookingFor = "input";
            List listOfInputs = element.getChildren("input");

            if (listOfInputs.size() > 0 ) {
                // top
                // -----------------------

                lookingFor = "alert_event_top";
                Image mbImage = getImageForSymbolName("alert_event_top");
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                           mbImage.getHeight(this), this);

                g2.setColor (EIKON_BLACK);
                g2.setFont(MICROBLOCK_FONT);

                //loop for each input and decide the best microblock to draw
                for (int index=0; index< listOfInputs.size(); index++) {

                    // Example with inputs unused, used, unused, unused: after the top comes one
                    // spacer, then the used row and its jagged spacer; the two trailing unused
                    // inputs add no spacer.
                    Element childElement = (Element)listOfInputs.get(index);
                    lookingFor = "type";
                    att = childElement.getAttribute("type");

                    // A child without a type attribute throws NullPointerException here, handled
                    // below.
                    if (att.getValue().equalsIgnoreCase("unused")) {
                        unusedInputCount++;
                    }
                    else {
                        // Unused inputs are only counted until a used one follows, so their gaps
                        // appear as plain spacers just above it.
                        if (unusedInputCount > 0) {
                            // add a spacer for each unused input
                            for (int count=0; count< unusedInputCount; count++) {

                                //spacer
                                top = top + mbImage.getHeight(null);

                                lookingFor = "alert_event_spacer";
                                mbImage = getImageForSymbolName("alert_event_spacer");
                                g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                        mbImage.getHeight(this), this);
                            }
                            // Reset so each gap is drawn once.
                            unusedInputCount = 0;
                        }

                        // input at this position
                        // ------------------

                        //spacer
                        top = top + mbImage.getHeight(null);

                        lookingFor = "alert_event_input";
                        mbImage = getImageForSymbolName("alert_event_input");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                               mbImage.getHeight(this), this);

                        //add name of input label
                        att = childElement.getAttribute("name");
                        // Unlike OCL names the full name is drawn, its baseline at the bottom of
                        // the input image.
                        g2.drawString(att.getValue(), left + mbTextSpacerFromLeft, top + mbImage.getHeight(this));

                        //spacer
                        top = top + mbImage.getHeight(null);

                        lookingFor = "alert_event_jagged_spacer";
                        mbImage = getImageForSymbolName("alert_event_jagged_spacer");
                        g2.drawImage(mbImage, left, top, mbImage.getWidth(this),
                                                mbImage.getHeight(this), this);
                    }
                }

                //bottom of event
                lookingFor = "alert_event_bottom";
                mbImage = getImageForSymbolName("alert_event_bottom");
                // As with OCL, top is not advanced first, so the bottom piece covers the last
                // jagged spacer.
                g2.drawImage(mbImage, left, top, mbImage.getWidth(this), mbImage.getHeight(this), this);
            }

        } catch (org.jdom.DataConversionException e) {
            if (trace.general)
                trace.error(e.getMessage());
            e.printStackTrace();
            postError(8103, new String[] {"microblock symbol (" + lookingFor +  ")"});
        } catch (NullPointerException npe) {
            if (trace.general)
                trace.error(npe.toString());
            npe.printStackTrace();
            postError(8103, new String[] {"microblock symbol (" + lookingFor +  ")"});
        }
    }

    /**
     * Returns null for a name the microblock XML did not supply or whose image was not found;
     * drawSymbol skips null, while the OCL and alert drawings fall into their NullPointerException
     * handlers.
     */
    private Image getImageForSymbolName(String symbolName) {
        return hashOfSymbolNameToFileName.get(symbolName);
    }

    /**
     * Writes the image as PNG to the given file; a null file does nothing, and a write failure is
     * traced and posted as 8102 with the equipment name. FileNotFoundException is an IOException,
     * so both handlers act the same.
     */
    public void saveImageAsFile(BufferedImage imageToEncode, File imageFile)
    {
        if (imageFile != null) {
            try {
                ImageIO.write(imageToEncode, "png", imageFile);
            } catch (FileNotFoundException fnfe) {
                if (trace.general)
                    trace.error("", fnfe);
                postError(8102, new String[] {theEquipmentName});
            } catch (IOException ioe) {
                if (trace.general)
                    trace.error("", ioe);
                postError(8102, new String[] {theEquipmentName});
            }
        }
    }
}
