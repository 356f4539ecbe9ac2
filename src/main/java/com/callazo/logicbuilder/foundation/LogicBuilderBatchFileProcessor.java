/*
 * Base for batch processors of logic builder files. The constructor fetches the native-compiled
 * and symbol serializers from the format lord, and a file counts as a candidate when either of
 * them can read it. Subclasses handle each accepted file through processFileAsDataInputter. The
 * remaining helpers read XML entries of an archive through a DataInputter, and they read the file
 * format version from info.xml.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.upgrade.UpgradeService;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class LogicBuilderBatchFileProcessor extends BatchFileProcessor {
    protected NativeCompiledSerializer nativeCompiledSerializer;
    protected SymbolSerializer symbolSerializer;

    public LogicBuilderBatchFileProcessor(BatchFileProcessor.UIInteraction uiInteraction, FormatLord formatLord) {
        super(uiInteraction);
        // Both serializers are looked up once here and reused for every candidate check, so the
        // format lord must already provide them.
        nativeCompiledSerializer = formatLord.getSerializer(NativeCompiledSerializer.class);
        symbolSerializer = formatLord.getSerializer(SymbolSerializer.class);
    }

    protected boolean isPotentiallyProcessedFile(File file) {
        return nativeCompiledSerializer.canSerializeIn(file) || symbolSerializer.canSerializeIn(file);
    }

    protected abstract void processFileAsDataInputter(File file, DataInputter dataInputter);

    /**
     * Returns -1 when info.xml is missing or cannot be parsed. A "file-format-version" of "5.2"
     * yields 5.2f. A non-numeric value makes parseFloat throw NumberFormatException, and an absent
     * attribute (null) makes it throw NullPointerException.
     */
    protected float getVersion(File sourceFile, DataInputter dataInputter) {
        Document infoDoc = getXMLDocument(sourceFile, dataInputter, "info.xml");
        if (infoDoc == null) {
            return -1f;
        } else {
            Element rootDirElement = JDomUtility.getChild(infoDoc.getRootElement(), "DIR", "reference-name", "version-info");
            String versionString = rootDirElement.getAttributeValue("file-format-version");
            return Float.parseFloat(versionString);
        }

    }

    /**
     * Parses the named entry of the file's archive. Returns null when the entry is absent or
     * cannot be parsed; the failure is printed with the file name.
     */
    protected Document getXMLDocument(File sourceFile, DataInputter dataInputter, String entryName) {
        EntryInputStreamInfo info = dataInputter.getInputStream(entryName);
        if (info == null) {
            return null;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // Turning off external general and parameter entities stops the parser from pulling in
            // outside content that the entry's XML refers to.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return builder.build(info.inputStream);
        } catch (Exception e) {
            System.out.println("Failed to read " + entryName + " of " + sourceFile);
            e.printStackTrace();
            return null;
        } finally {
            // The entry stream is closed whether parsing succeeded or failed. A failure to close
            // is ignored, so the parsed document or null is still returned.
            try {
                info.inputStream.close();
            } catch (Exception e) {
                // nothing more to do
            }
        }
    }

    protected void overrideXML(OverridingDataInputter overridingDataInputter, Document documentToOverride, String resourceName) {
        UpgradeService.overrideXML(overridingDataInputter, documentToOverride, resourceName);
    }
}
