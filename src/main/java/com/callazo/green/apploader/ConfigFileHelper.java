/*
 * Reads the clipping's configuration CSV and applies it to the fragment document and the database.
 * parseData sorts each line by its first field into par, stat, save and unattach lists or flags.
 * buildFieldMap then resolves every par row to an XPath in the fragment, creating empty OVERRIDE
 * elements for equip and driver rows, and keeps xpathFieldList index-aligned with csvParData.
 * getUseValue and insertParData read and write fragment text through those paths, and
 * unattachIfNeeded detaches listed equipment in its own database session. loadCsvData must run
 * before buildFieldMap, and buildFieldMap before any value access.
 */
package com.callazo.green.apploader;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ConfigFileHelper extends CsvFileHelper
{
    /**
     * Par rows keep all six fields: parts[1] is the type, parts[2] the expression, parts[4] the
     * default and parts[5] the always-use-default flag.
     */
    private List<String[]> csvParData          = new ArrayList<String[]>();
    private List<String[]> csvStatData         = new ArrayList<String[]>();
    /**
     * Holds only equip and driver par rows whose expression splits into a reference and a
     * remainder.
     */
    private List<String[]> csvEditData         = new ArrayList<String[]>();
    private List<String[]> csvUnassignData     = new ArrayList<String[]>();
    private List<String>   preserveObjectIds   = new ArrayList<String>();
    /**
     * Set by a saveall row; makes hasObjectIds true even with no save rows.
     */
    private boolean preserveAllObjectIds       = false;
    /**
     * Stays true unless a unitary_object_names row says otherwise.
     */
    private boolean unitaryObjectNames         = true;
    
    /**
     * Index i matches csvParData index i; rows skipped in buildFieldMap hold null.
     */
    List<String> xpathFieldList = new ArrayList<String>(); // xpath expressions of the par entries in the fragment

    /**
     * Set by buildFieldMap; every XPath lookup in this class reads it.
     */
    Document fragmentDoc;

    private static final String PAR_ERROR           = "Expected 6 parts (par,key,path,label,default,flag) in CSV file: ";
    private static final String STAT_ERROR          = "Expected 3 parts (stat,label,expression) in CSV file: ";
    private static final String SAVE_ERROR          = "Expected 2 parts (save,objectid) in CSV file: ";
    private static final String UNITARY_ERROR       = "Expected 2 parts (unitary_object_names,true/false) in CSV file: ";
    private static final String UNASSIGN_ERROR      = "Expected 2 parts (unattach,eqpath) in CSV file: ";

    List<String[]> getEditData()   { return csvEditData; }
    List<String[]> getParData()   { return csvParData; }
    List<String[]> getStatData() { return csvStatData; }
    List<String[]> getUnassignData() { return csvUnassignData; }
    List<String> getObjectIds()  { return preserveObjectIds; }
    boolean getUnitaryObjectNames() { return unitaryObjectNames; }

    boolean hasEditData()      { return !csvEditData.isEmpty(); }
    boolean hasParData()       { return !csvParData.isEmpty(); }
    boolean hasObjectIds()     { return (!preserveObjectIds.isEmpty() || preserveAllObjectIds); }
    boolean hasStatData()      { return !csvStatData.isEmpty(); }

    public ConfigFileHelper() {
    }

    /**
     * Reads the named entry from the clipping archive. If that throws IOException, it falls back
     * to a file of the same name in the working directory. If that is missing too, the reader
     * stays null.
     */
    public void loadCsvData(String clipping, String csv) throws IOException {
        Reader reader = null;

        try {
            ZippedFile zipFile = new ZippedFile(clipping);
            reader = zipFile.getReader(csv);
        } catch (IOException e) {
            try {
                reader = new FileReader(csv);
            } catch (FileNotFoundException e1) {
            }
        }

        loadCsvData(reader);
    }

    @Override
    void parseData(String line, String[] parts) {
        CsvEntry entry;
        try {
            // Row kinds are case-insensitive: "Par" and "PAR" both map to PAR; an unknown kind is
            // reported and the row dropped.
            entry = CsvEntry.valueOf(parts[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            write("Invalid line in CSV file: " + line);
            return;
        }

        switch (entry) {
            case PAR:
                // Field counts must match exactly, so "stat,Temp" with two fields is reported and
                // skipped; saveall accepts any count.
                if (checkLength(parts.length, 6, PAR_ERROR + line)) {
                    csvParData.add(parts);
                }
                break;
            case STAT:
                if (checkLength(parts.length, 3, STAT_ERROR + line)) {
                    csvStatData.add(parts);
                }
                break;
            case SAVE:
                if (checkLength(parts.length, 2, SAVE_ERROR + line)) {
                    preserveObjectIds.add(parts[1]);
                }
                break;
            case SAVEALL:
                preserveAllObjectIds = true;
                break;
            case UNITARY_OBJECT_NAMES:
                if (checkLength(parts.length, 2, UNITARY_ERROR + line)) {
                    // parseBoolean gives true only for "true" in any case; "yes" yields false.
                    unitaryObjectNames = Boolean.parseBoolean(parts[1]);
                }
                break;
            case UNASSIGN:
                if (checkLength(parts.length, 2, UNASSIGN_ERROR + line)) {
                    csvUnassignData.add(parts);
                }
                break;
        }
    }

    private boolean checkLength(int length, int expected, String err) {
        if (length == expected) {
            return true;
        } else {
            write(err);
            return false;
        }
    }

    private String ensureOverride(String baseXpath, String expr)
    {
        // Example: base ".../MPX-EQUIPMENT-PARAMETERS" with expr "speed" yields
        // ".../MPX-EQUIPMENT-PARAMETERS/OVERRIDE[@expression='speed']".
        String ovrPath = "OVERRIDE[@expression='" + expr + "']";
        String fullPath = baseXpath + "/" + ovrPath;
        try {
            Object baseElem = XPath.selectSingleNode(fragmentDoc, baseXpath);
            // An empty OVERRIDE is appended only when the base exists and lacks one, so repeated
            // calls add no duplicate. The full path is returned even if the base is absent, and
            // later lookups on it then find nothing.
            if (baseElem instanceof Element) {
                Object result = XPath.selectSingleNode(baseElem, ovrPath);
                if (!(result instanceof Element)) {
                    Element e = new Element("OVERRIDE");
                    e.setAttribute("expression", expr);
                    e.setText("");
                    Element parent = (Element) baseElem;
                    parent.addContent(e);
                }
            }
        }
        catch (JDOMException e) {
            write("Cannot find element:" + baseXpath);
        }

        return fullPath;
    }

    void buildFieldMap(Document fragmentDoc) {
        this.fragmentDoc = fragmentDoc;

        // Each branch adds exactly one xpathFieldList entry, null for unusable rows, so index i
        // still refers to par row i.
        for(String[] parts : csvParData) {
            ParType type;
            try {
                type = ParType.valueOf(parts[1].toUpperCase());
            } catch (IllegalArgumentException e) {
                write("Invalid CSV entry of type \"" + parts[1] + "\"");
                xpathFieldList.add(null);
                continue;
            }
            if (type == ParType.XPATH) {
                xpathFieldList.add(parts[2]);
                continue;
            }
            String path = null;
            String fullExpr = parts[2];

            int sepPos = fullExpr.indexOf('/');
            // Needs a nonempty reference before the first slash and text after it: "pump/speed"
            // splits into "pump" and "speed", while "/speed" or "pump/" is reported and leaves a
            // null path.
            if (sepPos > 0 && sepPos + 1 < fullExpr.length()) {
                String ref = fullExpr.substring(0, sepPos);
                String expr = fullExpr.substring(sepPos + 1);
                if (type == ParType.EQUIP) {
                    path = ensureOverride("//MPX-EQUIPMENT[@reference-name='" + ref + "']/MPX-EQUIPMENT-PARAMETERS", expr);
                } else
                if (type == ParType.DRIVER) {
                    // Example: "dev1/drv/baud" gives ref "dev1" and then "baud"; with no further
                    // slash indexOf gives -1 and expr is kept whole.
                    expr = expr.substring(expr.indexOf('/') + 1); // drop the first remaining path segment

                    String driverParams = "/MPX-DRIVER[@reference-name='driver']/MPX-DRIVER-PARAMETERS";
                    String device = "//MPX-DEVICE[@reference-name='" + ref + "']" + driverParams;
                    String router = "//MPX-ROUTER[@reference-name='" + ref + "']" + driverParams;
                    // A device with this reference name is tried first, then a router. Otherwise
                    // the unqualified driver-parameters path gets an override keyed by the whole
                    // original expression.
                    if (getFragmentElement(device) != null) {
                        path = ensureOverride(device, expr);
                    } else if (getFragmentElement(router) != null) {
                        path = ensureOverride(router, expr);
                    } else {
                        path = ensureOverride(driverParams, fullExpr);
                    }
                }

                csvEditData.add(parts);
            }
            else write("Invalid \"" + type.name().toLowerCase() + "\" CSV entry, expression=\"" + fullExpr + "\"");
            xpathFieldList.add(path);
        }


    }

    public void insertParData(List<String> values) {
        // With no par rows nothing is written and values is left untouched.
        if (csvParData.isEmpty()) return;

        // An empty list is filled in place with each row's use value, so the caller sees the
        // values that were applied.
        if (values.isEmpty()) {
            for(int i = 0; i < csvParData.size(); i++) {
                String[] parts = csvParData.get(i);

                String value = getUseValue(i, parts);
                values.add(value);
            }
        }

        // values must not be longer than xpathFieldList; example: [" 12 ", "", null] writes "12"
        // to the first path and skips the other two.
        for(int i = 0; i < values.size(); i++) {
            String xpath = xpathFieldList.get(i);
            String value = values.get(i);
            // Values are trimmed; blank or null values and skipped rows leave the fragment unchanged.
            if (value != null) value = value.trim();

            if (xpath != null && value != null && value.length() >0) setValueUsingPath(xpath, value);
        }

    }

    public String getUseValue(int i, String[] parts) {
        String xpathAttr = xpathFieldList.get(i);

        // A flag of "yes" in any case, or a row with no resolved path, always returns the default
        // in parts[4].
        if (parts[5].equalsIgnoreCase("yes") || xpathAttr == null) {
            // always use default
            return parts[4];
        }

        String value = getValueUsingPath(xpathAttr);

        // A freshly created OVERRIDE has empty text, so its row reports the default until a value
        // is written.
        return value == null || value.equals("") ? parts[4] : value;
    }

    public String getValueUsingPath(String xpathExpression) {
        Element result = getFragmentElement(xpathExpression);
        return result == null ? null : result.getText();
    }

    public boolean setValueUsingPath(String xpathExpression, String value) {
        Element result = getFragmentElement(xpathExpression);
        if (result == null) {
            write("Invalid xpath: \"" + xpathExpression+ "\"");
            return false;
        }

        result.setText(value);
        return true;
    }

    private Element getFragmentElement(String xpathExpression)
    {
        try {
            XPath xpath = XPath.newInstance(xpathExpression);
            // The expression is evaluated against the root element; a result that is not an
            // Element, such as an attribute or text node, counts as not found.
            Object result = xpath.selectSingleNode(fragmentDoc.getRootElement());

            if (!(result instanceof Element)) return null;

            return(Element)result;
        } catch (JDOMException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void unattachIfNeeded() throws CoreDatabaseException {
        // With no unattach rows no session is opened.
        if (csvUnassignData.isEmpty()) {
            return;
        }

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);

            for(String[] data : csvUnassignData) {
                String eqPath = data[1];

                try {
                    CoreNode node = session.getRoot().evalToNode(eqPath);

                    // Only attached equipment is detached, from the device it belongs to; other
                    // nodes are reported and skipped.
                    if (node instanceof CoreEquipmentNode) {
                        CoreEquipmentNode eqNode = (CoreEquipmentNode)node;
                        if (eqNode.isAttached()) {
                            CoreHWDevice deviceNode = (CoreHWDevice) node.findMyDevice();
                            eqNode.detachFromDevice(deviceNode, true);
                        }
                    } else {
                        write("Cannot unattach \""+eqPath+"\", not an equipment: "+node.toStringVerbose());
                    }
                } catch (CoreExpressionException e) {
                    write("Cannot unattach - invalid path: \""+eqPath+"\"");
                }
            }
            // One commit covers all detaches; an exception other than a bad path skips it, and the
            // finally block still closes the session.
            session.commit();
        }
        finally {
            if (session != null) session.close();
        }
    }

    //
    // Write methods
    //

    private void write(String msg) {
        Apploader.outputText(msg);
    }

    //
    // Private enumeration types
    //

    private enum CsvEntry {
        /**
         * Matched against the first CSV field upper-cased, e.g. "unitary_object_names".
         */
        PAR, STAT, SAVEALL, SAVE, UNITARY_OBJECT_NAMES, UNASSIGN
    }

    private enum ParType {
        /**
         * Matched against the second field of a par row, upper-cased.
         */
        XPATH, DRIVER, EQUIP
    }
}
