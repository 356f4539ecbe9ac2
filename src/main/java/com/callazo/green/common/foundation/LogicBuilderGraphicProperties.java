/*
 * Reads which microblock properties a logic file offers to graphics, with the summary comment of
 * that list. getGraphicInfo has readSource find and parse source.xml in the ZIP archive, then
 * walks the whole tree once through collectMicroblocks to map microblock unique ids and reference
 * names to definition names. It then reads each property element of the graphic-properties
 * directory and attaches the definition found by id, else by reference name. Instances keep no
 * state between calls; GraphicProperty and Info only carry the results.
 */
package com.callazo.green.common.foundation;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the graphic properties of a logic (equipment) file: the microblock properties its author
 * offered to graphics, from the "graphic-properties" directory of the file's "source.xml" entry,
 * with the file's summary comment.
 */
public class LogicBuilderGraphicProperties
{
    public static final String SOURCE_ENTRY = "source.xml";

    /**
     * The file cannot be read as a logic file.
     */
    public static class InvalidLogicFileException extends Exception
    {
        /**
         * The cause is null when the archive simply lacks source.xml, and the I/O or XML exception
         * otherwise.
         */
        public InvalidLogicFileException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * One offered property.
     */
    public static class GraphicProperty
    {
        private final String microblockReferenceName;
        private final String microblockDefinitionName;
        /**
         * Taken from the gql-path attribute; never null, because properties without it are
         * skipped.
         */
        private final String propertyGQL;
        private final String propertyType;
        private final String viewBuilderControl;
        private final String comment;

        public GraphicProperty(String microblockReferenceName, String microblockDefinitionName, String propertyGQL, String propertyType,
                               String viewBuilderControl, String comment)
        {
            this.microblockReferenceName = microblockReferenceName;
            this.microblockDefinitionName = microblockDefinitionName;
            this.propertyGQL = propertyGQL;
            this.propertyType = propertyType;
            this.viewBuilderControl = viewBuilderControl;
            this.comment = comment;
        }

        public String getMicroblockReferenceName()
        {
            return microblockReferenceName;
        }

        public String getMicroblockDefinitionName()
        {
            return microblockDefinitionName;
        }

        /**
         * @return the expression of the property, relative to the equipment
         */
        public String getPropertyGQL()
        {
            return propertyGQL;
        }

        /**
         * @return the expression a control must have to show the property
         */
        public String getFullPath()
        {
            // Returns the same stored expression as getPropertyGQL and toString.
            return propertyGQL;
        }

        /**
         * @return the editor type of the property (e.g. "chrstr"), null if not stored
         */
        public String getPropertyType()
        {
            return propertyType;
        }

        public String getViewBuilderControl()
        {
            return viewBuilderControl;
        }

        public String getComment()
        {
            return comment;
        }

        public String toString()
        {
            return propertyGQL;
        }
    }

    /**
     * The offered properties of a file and its summary comment (null if none).
     */
    public static class Info
    {
        public final String comment;
        /**
         * The list getGraphicInfo built, handed over without a copy; empty when the file has no
         * graphic-properties directory.
         */
        public final List<GraphicProperty> graphicProperties;

        public Info(String comment, List<GraphicProperty> graphicProperties)
        {
            this.comment = comment;
            this.graphicProperties = graphicProperties;
        }
    }

    /**
     * Joins a control's microblock path and property the way controls name a property: a property
     * starting with '.' is appended as is, another after a '/'; no property gives the path.
     */
    public static String getFullPath(String expression, String property)
    {
        // A null expression counts as empty, so getFullPath(null, "value") gives "/value".
        String path = expression == null ? "" : expression;
        if (property != null && property.length() > 0)
        {
            // E.g. ("mb1", ".value") gives "mb1.value" and ("mb1", "value") gives "mb1/value"; a
            // null or empty property leaves "mb1".
            path += property.startsWith(".") ? property : "/" + property;
        }
        return path;
    }

    /**
     * @return the offered properties (those without an expression are left out)
     * @throws InvalidLogicFileException if the file has no readable source entry
     */
    public Info getGraphicInfo(File logicFile) throws InvalidLogicFileException
    {
        Element root = readSource(logicFile);
        // Both maps are filled before any property is read, because a property may refer to a
        // microblock anywhere in the tree, not only earlier ones.
        Map<String, String> definitionsById = new HashMap<String, String>();
        Map<String, String> definitionsByName = new HashMap<String, String>();
        collectMicroblocks(root, definitionsById, definitionsByName);

        List<GraphicProperty> properties = new ArrayList<GraphicProperty>();
        Element directory = JDomUtility.getChild(root, "DIR", "reference-name", "graphic-properties");
        if (directory == null)
        {
            // No directory is not an error: the result has no comment and an empty list.
            return new Info(null, properties);
        }
        for (Iterator i = directory.getChildren("property").iterator(); i.hasNext(); )
        {
            Element property = (Element) i.next();
            String gqlPath = property.getAttributeValue("gql-path");
            // Properties without gql-path have no expression to show, so they are dropped rather
            // than kept with a null one.
            if (gqlPath == null)
            {
                continue;
            }
            String referenceName = property.getAttributeValue("microblock-reference-name");
            String id = property.getAttributeValue("id");
            // A known unique-id wins; otherwise the reference name is tried, and the definition is
            // null if neither matches, also when the reference name is null, since no null key is
            // ever stored.
            String definition = id != null && definitionsById.containsKey(id) ? definitionsById.get(id) : definitionsByName.get(referenceName);
            properties.add(new GraphicProperty(referenceName, definition, gqlPath, property.getAttributeValue("type"),
                    property.getAttributeValue("view-builder-control"), property.getAttributeValue("comment")));
        }
        // The directory's own comment attribute is the summary comment, null if absent.
        return new Info(directory.getAttributeValue("comment"), properties);
    }

    private static void collectMicroblocks(Element element, Map<String, String> definitionsById, Map<String, String> definitionsByName)
    {
        // Only microblock elements that name a definition are recorded; every element is still
        // searched below.
        if (element.getName().equals("microblock") && element.getAttributeValue("definition") != null)
        {
            String id = element.getAttributeValue("unique-id");
            if (id != null)
            {
                // A later microblock with the same unique-id overwrites an earlier one.
                definitionsById.put(id, element.getAttributeValue("definition"));
            }
            String name = element.getAttributeValue("reference-name");
            // For names the first one met in document order is kept, so a repeated reference-name
            // resolves to its first microblock.
            if (name != null && !definitionsByName.containsKey(name))
            {
                definitionsByName.put(name, element.getAttributeValue("definition"));
            }
        }
        // The recursion visits every descendant, so nested microblocks are found at any depth.
        for (Iterator i = element.getChildren().iterator(); i.hasNext(); )
        {
            collectMicroblocks((Element) i.next(), definitionsById, definitionsByName);
        }
    }

    private static Element readSource(File logicFile) throws InvalidLogicFileException
    {
        try (ZipFile zipFile = new ZipFile(logicFile))
        {
            ZipEntry sourceEntry = null;
            // There is no preferred top-level lookup here: the first entry in archive order named
            // source.xml or ending in "/source.xml" is taken.
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && sourceEntry == null; )
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals(SOURCE_ENTRY) || entry.getName().endsWith("/" + SOURCE_ENTRY))
                {
                    sourceEntry = entry;
                }
            }
            if (sourceEntry == null)
            {
                throw new InvalidLogicFileException("No " + SOURCE_ENTRY + " in " + logicFile, null);
            }
            try (InputStream in = zipFile.getInputStream(sourceEntry))
            {
                SAXBuilder builder = new SAXBuilder();
                // External entities are disabled so parsing reads only what the entry holds.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document document = builder.build(in);
                // The archive closes after this return, but the JDOM tree stays usable because it
                // is fully built in memory.
                return document.getRootElement();
            }
        }
        catch (IOException | JDOMException e)
        {
            // Both I/O and XML failures become the one checked exception callers handle.
            throw new InvalidLogicFileException("Cannot read logic file " + logicFile, e);
        }
    }
}
