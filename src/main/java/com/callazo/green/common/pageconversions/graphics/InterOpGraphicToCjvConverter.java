/*
 * Converts a packaged .graphic file, a zip archive. createDom parses the first XML entry as the
 * document and extracts every other file entry into a _temp directory beside the archive. It then
 * rewrites src attributes that name an extracted entry so they point to the _temp path, and moves
 * every element into the interop namespace. processDocument does nothing, so the rewritten
 * document is the whole result. IO and parse errors are printed, not thrown, and resultDoc stays
 * null if no XML was read.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Parent;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class InterOpGraphicToCjvConverter extends PageConverter {

    List sourceElements;

    public InterOpGraphicToCjvConverter(File source, Locale defaultLocale) throws CJFatalGraphicsConversionException {
        this.sourceElements = new ArrayList();
        this.source = source;
        this.memory = new ProcessMemory("legacy", defaultLocale, source);
    }

    protected void createDom() {
        ZipFile graphic = null;
        try {
            graphic = new ZipFile(source);
            InputStream in;
            ZipEntry nextEntry;
            Map imageMap = new HashMap();
            // One _temp directory serves every archive in the same folder; an existing directory
            // is reused.
            File tempDir = new File(source.getParentFile(), "_temp");
            if (!tempDir.exists()) tempDir.mkdir();
            for (Enumeration entries = graphic.entries(); entries.hasMoreElements();) {
                nextEntry = (ZipEntry) entries.nextElement();
                if (!nextEntry.isDirectory()) {
                    // The resultDoc null test makes only the first .xml entry the document; any
                    // later .xml entries fall to the else branch and are extracted like images.
                    if (nextEntry.getName().endsWith(".xml") && (resultDoc == null)) {
                        in = graphic.getInputStream(nextEntry);
                        SAXBuilder builder = new SAXBuilder();
                        // keep external entities in the packaged XML from being resolved
                        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        resultDoc = builder.build(in);
                    } else {
                        String entryName = nextEntry.getName();
                        ZipUtils.extractZipFile(graphic, nextEntry, tempDir);
                        // Maps the entry name, for example "img/a.png", to "_temp/img/a.png", the
                        // relative path later written into matching src attributes.
                        imageMap.put(entryName, new StringBuffer("_temp/").append(entryName).toString());
                    }
                }
            }
            for (Iterator iterator = imageMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry imageEntry = (Map.Entry) iterator.next();
                // Selects every element anywhere in the document whose src attribute equals the
                // entry name exactly.
                List interopXMLElements = XPath.selectNodes(resultDoc.getRootElement(),
                        new StringBuffer("//*[@src='").append(imageEntry.getKey()).append("']").toString());
                for (Iterator xmlElementIter = interopXMLElements.iterator(); xmlElementIter.hasNext();) {
                    Element element = (Element) xmlElementIter.next();
                    element.setAttribute("src", (String) imageEntry.getValue());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JDOMException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so a document parsed before a later failure still gets its
            // namespace rewritten.
            if (resultDoc != null) {
                alterElementsNamespace(resultDoc);
            }
            // Closes the archive on every path; closeQuietly also accepts the null left when
            // opening the zip failed.
            IOUtils.closeQuietly(graphic);
        }
    }

    /**
     * Recursively sets the interop namespace on the given element and on all its descendant
     * elements. A Document argument is not itself changed, only the elements below it.
     */
    private void alterElementsNamespace(Parent parent) {
        if (parent instanceof Element) {
            ((Element) parent).setNamespace(Namespace.getNamespace("interop", "http://www.product.example/interop"));
        }
        for (Iterator iterator = parent.getContent(new Filter() {
            public boolean matches(Object o) {
                return o instanceof Element;
            }
        }).iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            alterElementsNamespace(element);
        }
    }

    protected void processDocument() {
        return;
    }
}
