/*
 * Loads, once per class load, a list of known microblock properties from an XML file into a static
 * map keyed by microblock definition name, each entry holding a set of compiled GQL properties and
 * a set of editor property paths. The static initializer parses the file and fills the map through
 * loadMicroblocks and loadPropertyList; the two public lookups then only read that map. Nothing is
 * reloaded, so edits to the file are seen only by a new class loader.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.green.common.DirectoryLocator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class provides access to defined properties of microblocks.
 *
 * The properties are partitioned into 2 categories: compile and editor.
 *
 * The properties are defined in the XML file existing-mb-properties.xml
 * in the logicbuilder test directory.
 *
 * The format is:
 *
 *   <mb name="...">
 *     <compiled-properties>
 *       <property value="THIS.TVARS.input"/>
 *     </compiled-properties>
 *
 *     <editor-properties>
 *       <property value="TREND-MI.INPUT.out-of-service"/>
 *     </editor-properties>
 *   </mb>
 */
public class ExistingMicroblockProperties
{
    /**
     * Keys are the mb element's name attribute exactly as written, so lookups by definition are
     * case-sensitive.
     */
    private static Map<String, MbInfo> mbProperties = new HashMap<String, MbInfo>();

    /**
     * Runs before any lookup can be called, so both public methods can rely on the map being
     * filled.
     */
    static
    {
        File file = new File(DirectoryLocator.getTestDirectory("logicbuilder"), "existing-mb-properties.xml");
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try
        {
            Element rootElement = builder.build(file).getRootElement();
            List<Element> microblocks = rootElement.getChildren("mb");
            loadMicroblocks(microblocks);
        }
        catch(Exception e)
        {
            // Any failure here, such as a missing or malformed file, aborts class initialization;
            // Java then reports an ExceptionInInitializerError and the class cannot be used for
            // the rest of the run.
            throw new RuntimeException("Failed to read '" + file.getAbsolutePath() + "'");
        }
    }

    private static void loadMicroblocks(List<Element> microblocks)
    {
        for (Element microblock : microblocks)
        {
            String name = microblock.getAttributeValue("name");
            // computeIfAbsent makes repeated mb elements with the same name merge their properties
            // into one entry instead of replacing the earlier one.
            MbInfo mbInfo = mbProperties.computeIfAbsent(name, n -> new MbInfo());
            loadPropertyList(microblock, "compiled-properties", mbInfo.compiledProperties);
            loadPropertyList(microblock, "editor-properties", mbInfo.editorProperties);
        }
    }

    private static void loadPropertyList(Element parent, String listNodeName, Set<String> destination)
    {
        // JDOM's getChild returns only the first matching child, so a second list element of the
        // same name under one mb is not read.
        Element listElement = parent.getChild(listNodeName);
        if (listElement == null)
        {
            // nothing defined
            return;
        }

        List<Element> properties = listElement.getChildren("property");
        for (Element property : properties)
        {
            String value = property.getAttributeValue("value");
            // Duplicate values collapse in the set; a property element with no value attribute
            // adds null.
            destination.add(value);
        }
    }

    /**
     * Returns true only for an exact, case-sensitive match; an unknown definition yields false
     * rather than an error.
     */
    public static boolean isExistingCompiledProperty(String microblockDefinition, String gql)
    {
        MbInfo mbInfo = mbProperties.get(microblockDefinition);
        if (mbInfo == null)
        {
            return false;
        }

        return mbInfo.compiledProperties.contains(gql);
    }

    public static boolean isExistingEditorProperty(String microblockDefinition, String targetPath, String targetAttribute)
    {
        MbInfo mbInfo = mbProperties.get(microblockDefinition);
        if (mbInfo == null)
        {
            return false;
        }

        // Joins with a dot to match the stored form, e.g. path TREND-MI.INPUT and attribute
        // out-of-service give TREND-MI.INPUT.out-of-service.
        String path = targetPath + "." + targetAttribute;
        return mbInfo.editorProperties.contains(path);
    }

    private static class MbInfo
    {
        private Set<String> compiledProperties = new HashSet<String>();
        private Set<String> editorProperties = new HashSet<String>();

        public boolean isEmpty()
        {
            return compiledProperties.isEmpty() && editorProperties.isEmpty();
        }
    }
}
