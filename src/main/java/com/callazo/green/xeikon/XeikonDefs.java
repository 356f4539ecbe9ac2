package com.callazo.green.xeikon;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Gets definitions from an xml file. The file contains the definitions of
 * the InterOp and WebCTRL microblocks and of the objects (pics), which can be
 * looked up by name or number.
 *
 */
public class XeikonDefs {
    public static final String defFileName = "/com/callazo/green/xeikon/xeikon-defs.xml";

    private static Element xeikonDefs;

    // hashmap of MicroblockDef objects
    private static HashMap<String, MicroblockDef> interOpMbDefsByName;  // for intop microblocks

    private static HashMap<String, MicroblockDef> webCtrlMbDefsByName;  // for webctrl microblocks

    // hashmap of ObjectDef objects
    private static HashMap<String, ObjectDef> picDefsByName;
    private static HashMap<Integer, ObjectDef> picDefsByNumber;


    private static void initDefinitions() throws XeikonException {

        // The parsed root is the loaded-once flag, so later calls return at once; no locking
        // guards this check.
        if (xeikonDefs != null)
            return;

        try {
            InputStream in = XeikonDefs.class.getResourceAsStream(defFileName);
            // If loading the maps below then fails, the root stays set and later calls skip
            // loading, leaving the maps null or partly filled.
            xeikonDefs = JDOMHelper.loadXML(in).getRootElement();
        } catch (JDOMException jde) {
            throw new XeikonException("error reading/finding definition file:  \"" + defFileName + "\": " + jde);
        }

        try {
            ListIterator iter;

            // first, initialize the microBlockDefs objects.
            interOpMbDefsByName = new HashMap<String, MicroblockDef>();
            Element microblocksParent = xeikonDefs.getChild("InterOpMicroblocks");
            iter = microblocksParent.getChildren("MicroblockDef").listIterator();
            while (iter.hasNext()) {
                Element microblock = (Element) iter.next();
                // Keys are lowercased here so findMbDef can match names regardless of case; a
                // duplicate name replaces the earlier entry.
                interOpMbDefsByName.put(microblock.getAttributeValue("name").toLowerCase(), new MicroblockDef(microblock));
            }

            webCtrlMbDefsByName = new HashMap<String, MicroblockDef>();
            microblocksParent = xeikonDefs.getChild("WebCTRLMicroblocks");
            iter = microblocksParent.getChildren("MicroblockDef").listIterator();
            while (iter.hasNext()) {
                Element microblock = (Element) iter.next();
                webCtrlMbDefsByName.put(microblock.getAttributeValue("name").toLowerCase(), new MicroblockDef(microblock));
            }

            // initialize all the pic definitions, indexed by number and by name.
            picDefsByNumber = new HashMap<Integer, ObjectDef>();
            picDefsByName = new HashMap<String, ObjectDef>();
            List pics = xeikonDefs.getChildren("ObjectDef");
            iter = pics.listIterator();
            while (iter.hasNext()) {
                Element objectElement = (Element) iter.next();
                ObjectDef objectDef = new ObjectDef(objectElement);
                // Pics are indexed twice; a repeated number or name keeps only the last definition
                // in that map.
                picDefsByNumber.put(objectDef.number, objectDef);
                picDefsByName.put(objectDef.name, objectDef);
            }

        } catch (NullPointerException npe) {
            throw new XeikonException("defs file format error. missing required element or attribute");
        }

    }


    /**
     * This handles the details of finding a definition.
     * <p/>
     * can use either the intop (fileType 1) or webctrl (fileType 2) defs, depending on the fileType.
     * Any part of the symbol name from the first "." on is truncated before the lookup,
     * and the lookup ignores case.
     */
    public static MicroblockDef findMbDef(int fileType, String symbolName) throws XeikonException {

        initDefinitions();

        // Only the text before the first dot is used, e.g. "Alarm.Input" is looked up as "alarm".
        if (symbolName.indexOf(".") != -1)
            symbolName = symbolName.substring(0, symbolName.indexOf("."));

        MicroblockDef result = null;

        // fileType 1 selects InterOp definitions and 2 WebCTRL; any other value fails rather than
        // guessing.
        if (fileType == 1)
            result = interOpMbDefsByName.get(symbolName.toLowerCase());
        else if (fileType == 2)
            result = webCtrlMbDefsByName.get(symbolName.toLowerCase());
        else
            throw new XeikonException("can't determine microblock definition because fileType is not set");

        // Lookups never return null; a missing definition is always thrown as an exception.
        if (result == null)
            throw new XeikonException("microblock definition for " + symbolName + " not found");

        return result;
    }


    // note that objectDefs can be looked up by name or number.

    public static ObjectDef findObjectDef(int picno) throws XeikonException {
        initDefinitions();
        ObjectDef result = picDefsByNumber.get(picno);
        if (result == null)
            throw new XeikonException("pic definition for picno " + picno + " not found");

        return result;
    }

    public static ObjectDef findObjectDef(String name) throws XeikonException {
        initDefinitions();
        // Unlike microblock lookup, pic names are matched exactly, without case folding or dot
        // truncation.
        ObjectDef result = picDefsByName.get(name);
        if (result == null)
            throw new XeikonException("pic definition for picName " + name + " not found");
        return result;
    }

} // end XeikonDefs class
