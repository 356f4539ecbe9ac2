package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.green.xeikon.Xeikon;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.Extents;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonUtility;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Another utility class that helps the overlying project serialize with xml.
 * It reads an eiw file and writes the offsets of its microblock icons
 * into another little xml file.
 * <p/>
 * The file is used to populate the offsets.xml in the resources directory.
 *
 */
public class MicroblockOffSetBuilder {
    /**
     * reads the eiw at inpath, adding offsets of all the enclosed mbicons to an
     * xml doc as it goes. Writes that file to the outPath as a side effect.
     *
     * @param eiwFilePath a file in the eiw format
     * @param outputPath  file name
     */
    public void create(String eiwFilePath, String outputPath) {
        Xeikon xeikon = new Xeikon();

        try {
            //Convert binary to xml
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
            // The eiw binary is converted to XML in memory, so no temporary file is needed.
            xeikon.convertBinaryToXML(eiwFilePath, byteOutStream );

            ByteArrayInputStream byteInStream = new ByteArrayInputStream(byteOutStream.toByteArray());
            readAndWriteStream(byteInStream, outputPath);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects one MBICON entry with its offset for each MBICON under Objects, then writes the
     * result. Any parse or missing-element error is printed, and nothing is written.
     */
    private void readAndWriteStream(InputStream inputStream, String outputPath) {
        SAXBuilder saxBuilder = new SAXBuilder();
        Document outputDocument = new Document(new Element("Offsets"));

        try {
            Document inputDocument = saxBuilder.build(inputStream);
            Element level1 = inputDocument.getRootElement();
            Element objects = level1.getChild("Objects");
            List microblocks = objects.getChildren("MBICON");
            Iterator microIter = microblocks.iterator();

            while (microIter.hasNext()) {
                Element mbIcon = (Element) microIter.next();
                createOffSet(mbIcon, outputDocument);
            }
            write(outputPath, outputDocument);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calculates the offset distance between the mbicons symbolName's top left corner
     * and its origin. ( with respect to the x-y plane). Then adds the new offset
     * to the document.
     * @param mbIcon   MBICON element from eiw xml
     * @param document building the new document as we go
     */
    private void createOffSet(Element mbIcon, Document document) {
        Element mbIconElem = new Element("MBICON");
        Element offsetElem = new Element("Offset");
        Element symbol = mbIcon.getChild("SymbolName");
        Element originElem = mbIcon.getChild("Origin");
        Element extentsElem = mbIcon.getChild("Extents");
        Point origin = XeikonUtility.getPoint(originElem);
        Extents extents = XeikonUtility.getExtents(extentsElem);

        // distance between top left corner of SymbolName and its origin.
        Point offset = new Point(origin.x - extents.topLeft.x, origin.y - extents.topLeft.y);
        XeikonUtility.addPoint(offsetElem, offset);

        // The symbol name becomes an attribute. An MBICON without a SymbolName child throws here.
        mbIconElem.setAttribute("SymbolName", symbol.getText());
        mbIconElem.addContent(offsetElem);
        document.getRootElement().addContent(mbIconElem);
    }

    /**
     * Writes the document to a file at outputpath.
     * @param outputPath where to make the rudimentary xml document
     * @param document   detailing mbicon offsets used to render eiws graphically
     */
    private void write(String outputPath, Document document) {
        try {
            File file = new File(outputPath);
            // The stream is not closed here.
            FileOutputStream outFile = new FileOutputStream(file);
            XMLOutputter xmlOut = new XMLOutputter();
            xmlOut.output(document, outFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String args[]) {
        String outPath = "C:\\Workspace\\webctrl\\logicbuilder\\resources\\offsets.xml";
        String inpath = "C:\\Workspace\\webctrl\\logicbuilder\\test resources\\many.eiw";

        MicroblockOffSetBuilder mosb = new MicroblockOffSetBuilder();
        mosb.create(inpath, outPath);

    }
}
