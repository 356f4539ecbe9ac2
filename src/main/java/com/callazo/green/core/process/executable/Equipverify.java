/*
 * Checks a legacy equipment or driver archive for child elements that share a reference name.
 * builtinMain reads the name and an optional "d" flag, and getStreamOutOfFile loads the archive's
 * XML entry into memory. The lookup helpers then walk from the root through legacy_fb and data to
 * pgrp. verifySpace collects colliding children of the parameters and status spaces, plus ospace
 * for equipment files. displayList prints each pair through displayElement, which recurses into
 * nested children. Every path returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class Equipverify extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Verifies Integrity for Legacy Equipment files by checking for duplicate mbcodes.";
        info.usage = "equipverify <name>  ............ Opens the specified .equipment and verifies integrity\r\n" +
                "equipverify <name> d .............. Opens the specified .driver and verifies integrity\r\n";

    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            String fileName = nextStringArg(null);

            if (fileName == null)
            {
                stderr.println("Must supply an equipment name");
                return 0;
            }

            // Any second argument other than "d" (case ignored), or none at all, selects the
            // equipment form, so "equipverify ahu1 x" reads programs/ahu1.equipment.
            String ext = nextStringArg("");
            boolean driver = ext.equalsIgnoreCase("d");

            InputStream inStream = null;
            try
            {
                inStream = getStreamOutOfFile(fileName, driver);
            }
            catch (IOException e)
            {
                // Every IOException from opening the archive or copying its entry lands here, so
                // an archive that is present but unreadable also reports "not found".
                if (driver)
                    stderr.println("Driver File " + fileName + " not found. ");
                else
                    stderr.println("Equipment File " + fileName + " not found. ");

                return 0;
            }

            Document doc = XmlDataExtractor.loadDocument(inStream);

            // legacy_fb and data are matched by reference-name and pgrp by element name, taking
            // the first match. A missing one throws CJException into the outer catch.
            Element parent = doc.getRootElement();
            //look for the legacy_fb element
            Element lfb = findRefChild(parent, "legacy_fb");
            //is there a data child?
            Element data = findRefChild(lfb, "data");
            //look for the pgrp child
            Element pgrp = findChildByTag(data, "pgrp");
            //verify these spaces for duplicates
            List parList = verifySpace("parameters", pgrp);
            displayList("Parameters", parList);
            List statList = verifySpace("status", pgrp);
            displayList("Status", statList);

            if (!driver) //logic program only
            {
                List ospaceList = verifySpace("ospace", pgrp);
                displayList("Logic", ospaceList);
            }
            stdout.println("Done");
        }
        catch (Exception e)
        {
            // Any later failure prints this one line instead of a stack trace. That includes a
            // missing entry, an XML parse error or a failed lookup.
            stderr.println("Error: " + e);
        }

        return 0;
    }

    /**
     * Returns colliding children as adjacent pairs, newer element first. TreeMap.put returns the
     * element previously stored under that name, so children A1, B, A2 yield [A2, A1]. A further
     * A3 adds [A3, A2], since the map then holds A2. A child without a reference-name attribute
     * makes getValue throw.
     */
    private List verifySpace(String space, Element parent) throws CJException
    {
        //Go down the tree and find the space element
        Element ParentSpace = findRefChild(parent, space);
        List dupList = new ArrayList();
        TreeMap tmap = new TreeMap(); //store the nodes to expose duplicates
        //get the point or mbcode children of this node
        List children = ParentSpace.getChildren();
        //cycle through the children
        //look for duplicates and save off the nodes
        Iterator iter = children.iterator();
        while (iter.hasNext())
        {
            Element child = (Element) iter.next();
            //get its reference name
            Attribute refName = child.getAttribute("reference-name");
            //save the name to the map with its node
            String mbcode = refName.getValue();
            Object result = tmap.put(mbcode, child);
            //if we have a collision, save off the colliding pair
            if (result != null)
            {
                dupList.add(child);
                dupList.add(result);
            }
        }
        return dupList;
    }

    /**
     * The heading prints only when duplicates exist, so an empty list prints nothing.
     */
    private void displayList(String space, List dupList)
    {
        if (dupList.size() > 0)
            stdout.println("Duplicates found in " + space + " space");
        //display results of verification.
        Iterator iter = dupList.iterator();
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            displayElement(e, "\t");
        }
    }

    private void displayElements(List children, String indent)
    {
        Iterator iter = children.iterator();
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            displayElement(e, indent);
        }
    }

    /**
     * A seq element prints as an mbcode header at a fixed single tab, with its children at two
     * tabs. Any other element prints its indent and name, then "=value" when it has a value
     * attribute, then a tab and a type label. Its children print one tab deeper through
     * displayElements.
     */
    private void displayElement(Element e, String indent)
    {
        String tag = e.getName();
        String refName = e.getAttribute("reference-name").getValue();
        if (tag.equals("seq")) //mbcode
        {
            stdout.println("\tmbcode " + refName);
            List seqChildren = e.getChildren();
            displayElements(seqChildren, "\t\t");
        }
        else //point
        {
            StringBuffer buf = new StringBuffer();
            buf.append(indent);
            buf.append(refName);
            Attribute value = e.getAttribute("value");
            if (value != null)
            {
                buf.append("=");
                buf.append(value.getValue());
            }
            buf.append("\t");
            try
            {
                // The tag maps to a node type and then to a data type. An unrecognised tag throws
                // NodeTypeException and gets the UNKNOWN TYPE label instead of aborting the
                // display.
                short val = NodeType.toNodeType(tag);
                short dataType = DataType.getDataType(val);
                // data types 8 and 7 get no analog/digital label
                if ((dataType == 8) || (DataType.getDataType(val) == 7))
                    buf.append("");
                else
                {
                    if (DataType.isNumericDataType(dataType))
                        buf.append("ANALOG");
                    else
                        buf.append("DIGITAL");
                }
            }
            catch (NodeType.NodeTypeException ex)
            {
                buf.append("UNKNOWN TYPE");
            }
            stdout.println(buf.toString());
            List ispaceChildren = e.getChildren();
            displayElements(ispaceChildren, indent + "\t");
        }
    }

    /**
     * Searches only direct children, in document order. No match throws CJException naming the
     * parent.
     */
    private Element findChildByTag(Element parent, String tag)
            throws CJException
    {
        List list = parent.getChildren();
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element) list.get(i);
            String tagName = element.getName();
            if (tag.equals(tagName))
            {
                return element;
            }
        }
        throw new CJException("Child with tag=\"" + tag + "\" not found for parent=" + parent);
    }

    private Element findRefChild(Element parent, String value)
            throws CJException
    {
        return findChildByAttribute(parent, "reference-name", value);
    }

    /**
     * Children lacking the key attribute are skipped rather than failing. The first exact match is
     * returned, and no match throws CJException.
     */
    private Element findChildByAttribute(Element parent, String key, String value)
            throws CJException
    {
        List list = parent.getChildren();
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element) list.get(i);
            Attribute attr = element.getAttribute(key);
            String testValue = attr == null ? null : attr.getValue();
            if (testValue != null && testValue.equals(value))
            {
                return element;
            }
        }
        throw new CJException("Child with attribute=\"" + value + "\" kry=\"" + key + "\" not found for parent=" + parent);
    }

    /**
     * Resolves path/fileName under the system directory, so ("drivers", "x.driver") looks for
     * drivers/x.driver. The file must pass assertDescendency before existence is checked.
     */
    private File openFile(String path, String fileName) throws FileNotFoundException
    {
        File file = null;
        Core.getSystemDirectory();
        String pathFileName = path + File.separator + fileName;
        file = new File(Core.getSystemDirectory(), pathFileName);
        assertDescendency(Core.getSystemDirectory(), file);
        if (!file.exists())
            throw new FileNotFoundException("Can't find " + pathFileName + " in directory " + Core.getSystemDirectory());
        return file;
    }

    /**
     * Both forms are ZIP archives whose XML entry is named after the bare name. For example,
     * "ahu1" reads ahu1.xml from programs/ahu1.equipment.
     */
    private InputStream getStreamOutOfFile(String fileName, boolean driver) throws IOException
    {
        // Open file.
        File file;

        if (driver)
            file = openFile("drivers", fileName + ".driver");
        else
            file = openFile("programs", fileName + ".equipment");

        // Create a ZipFile object.
        ZipFile zf = new ZipFile(file);
        try
        {
            // Look up the XML entry named after the file.
            ZipEntry ze = zf.getEntry(fileName + ".xml");
            // getEntry returns null when the archive has no "<name>.xml" entry. The entry is read
            // into memory so the ZipFile can be closed before returning.
            InputStream inStream = zf.getInputStream(ze);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The entry is copied in 4096-byte chunks until read returns -1. The finally block
            // closes the archive on success and failure alike.
            byte[] buf = new byte[4096];
            int n;
            while ((n = inStream.read(buf)) != -1)
                out.write(buf, 0, n);
            return new ByteArrayInputStream(out.toByteArray());
        }
        finally
        {
            zf.close();
        }
    }

}
