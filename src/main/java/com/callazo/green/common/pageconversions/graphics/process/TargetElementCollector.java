/*
 * Builds the output document for one page conversion from a shared skeleton: a static initializer
 * parses the flattened skeleton file once, and each instance deep-clones its root so edits never
 * reach the shared copy. The constructor finds the static-traits, runtime-traits, screen body and
 * attachment-info children in that clone and writes the source type and default locale into
 * attachment-info. Callers then fill attachment-info through the property setters, add converted
 * output under the screen body, and add raw-markup resources, which all go into one region that is
 * built on first use. The main method is a separate build step that rewrites the readable source
 * skeleton as the one-line file the initializer reads.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TargetElementCollector implements ITargetCollector
{
    /**
     * The hand-edited skeleton under the product XML directory; only main reads it, to produce
     * skeletonFile beside it.
     */
    private final static File sourceSkeletonFile = new File(CJProductDirectories.getXmlfilesDir(),
            "cjv" + File.separator + "2_0.skeleton.source");
    private final static File  skeletonFile = new File(sourceSkeletonFile.getParentFile(), "2_0.skeleton");
    /**
     * Parsed once by the static initializer and used by every instance as a template; it stays
     * null when the file is missing or unparsable, and every constructor call then throws.
     */
    public static Document skeleton = null;

    /**
     * Compared as strings with the converted width and height; when they match, target-resolution
     * keeps the values the skeleton gives it.
     */
    private static final String DEFAULT_WIDTH = "741";
    private static final String DEFAULT_HEIGHT = "654";
    /**
     * Source types the constructor accepts; any other value, including null, is rejected.
     */
    private static final List allowedTypes;

    /**
     * This collector's private copy of the skeleton root; all the element fields below point into
     * this copy.
     */
    private final Element cjvElement;

    private final Element staticTraits;
    private final Element runtimeTraits;
    private final Element screen;
    private final Element attachmentInfo;
    /**
     * Holds the default locale at index 0, added as the constructor's last step.
     */
    private final List supportedLocales = new ArrayList();

    /**
     * Created by the first addRawMarkupResource call and reused afterwards, so every resource
     * shares one raw-markup element.
     */
    private Element rawMarkupElement;

    static
    {
        Document temp = null;
        try
        {
            // Both parse failures are caught so that class loading still succeeds; the null
            // skeleton then shows up as an exception from each constructor call, while main can
            // still run to regenerate the file.
            temp = new SAXBuilder().build(skeletonFile);
        }
        catch (JDOMException e)
        {
            //  if this happens, the skeleton file is corrupt and DOMs cannot be
            //  built. SHOULD NEVER HAPPEN
        }
        catch (IOException e)
        {
            //  if this happens, the skeleton file is unprocessable
        }

        skeleton = temp;

        allowedTypes = Arrays.asList(new Object[]{"front-page" , "legacy"} );
    }

    public TargetElementCollector(String sourceType, Locale defaultLocale)
    {
        // The type is checked before the skeleton, so a bad type gives IllegalArgumentException
        // even when the skeleton failed to load.
        if (!allowedTypes.contains(sourceType))
        {
            throw new IllegalArgumentException("Invalid source type " + sourceType + " for TargetElementCollector");
        }

        if (skeleton == null)
            throw new NullPointerException(); // SHOULD NEVER HAPPEN

        Element skeletonRoot = skeleton.getRootElement();
        // Element.clone in JDOM is deep, so the theme and locale attributes set below change only
        // this collector's tree.
        cjvElement = (Element)skeletonRoot.clone();

        Element realScreen;

        try
        {
            //  in this case just assume everything is as expected
            this.staticTraits = OutputElementUtilities.getOutputChild(cjvElement, "static-traits");
            this.runtimeTraits = OutputElementUtilities.getOutputChild(cjvElement, "runtime-traits");
            realScreen = OutputElementUtilities.getOutputChild(cjvElement, "screen");
            // The screen field holds the body inside screen, not screen itself; converted content
            // and the raw-markup region are added there.
            this.screen = OutputElementUtilities.getOutputChild(realScreen, "body");
            this.attachmentInfo = OutputElementUtilities.getOutputChild(cjvElement, "attachment-info");

            final Element theme = OutputElementUtilities.getOutputChild(attachmentInfo, "theme");
            theme.setAttribute("type", sourceType);

            final Element supportedLocale = OutputElementUtilities.getOutputChild(attachmentInfo, "supported-locale");
            // Locale.toString gives forms such as en_US, with an underscore.
            supportedLocale.setAttribute("lang", defaultLocale.toString());

            //  use some elements to attempt to validate the skeleton a little

            if (OutputElementUtilities.getOutputChild(attachmentInfo, "target-resolution") == null)
                throw new NullPointerException("missing target-resolution from skeleton");

            // Together with the target-resolution check above, these checks cover the three
            // elements that setAttachmentInfoProperty later edits without null checks of its own.
            if (OutputElementUtilities.getOutputChild(attachmentInfo, "background-color") == null)
                throw new NullPointerException("missing background-color from skeleton");

            if (OutputElementUtilities.getOutputChild(attachmentInfo, "instance") == null)
                throw new NullPointerException("missing instance from skeleton");
        }
        catch (NullPointerException e)
        {
            //  if this happens, then skeleton is not as expected
            throw new CJRuntimeException("DOM problem " + e.getMessage());
        }

        // Added only after every lookup has succeeded; a failed constructor leaves no object, so a
        // live instance always has an entry at index 0.
        supportedLocales.add(defaultLocale);
    }

    public Locale getDefaultLocale()
    {
        // Nothing in this class adds or removes entries after the constructor, so index 0 is
        // always the constructor's locale.
        return (Locale)supportedLocales.get(0);
    }

    public void setAttachmentInfoProperties(Map properties)
    {
        // A null map does nothing, but in a non-null map every key and value must be a String and
        // every value non-empty; otherwise an entry throws partway through, and the entries
        // already applied stay applied.
        if (properties == null)
            return;

        Iterator iterator = properties.entrySet().iterator();

        while(iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            setAttachmentInfoProperty((String)entry.getKey(), (String)entry.getValue());
        }
    }

    public Element getAttachmentInfo()
    {
        return attachmentInfo;
    }

    public void setAttachmentInfoProperty(String name, String value)
    {
        if (value == null)
            throw new NullPointerException( "cannot set attachment info property to null");

        // Empty strings fail here, before any name is matched, even for names that would be
        // ignored.
        if (value.length() == 0)
            throw new IllegalArgumentException( "Cannot set attachment info property to empty");

        // Names match without regard to case, so WIDTH and Width behave the same.
        if (name.equalsIgnoreCase("width"))
        {
            try
            {
                // Any failure, whether in unit conversion or in the element update below, becomes
                // the same IllegalArgumentException naming the raw value.
                String width = String.valueOf(StyleUtilities.convertUnits(value));

                // A value that converts to the default leaves target-resolution untouched,
                // including any width set by an earlier call.
                if (!DEFAULT_WIDTH.equals(width))
                {
                    Element targetResolution = OutputElementUtilities.getOutputChild(attachmentInfo,
                                                                                     "target-resolution");
                    targetResolution.setAttribute("width", width);
                    targetResolution.setAttribute("size", "2");
                }
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Value " + value + " is an invalid width");
            }
        }
        else if (name.equalsIgnoreCase("height"))
        {
            try
            {
                String height = String.valueOf(StyleUtilities.convertUnits(value));

                if (!DEFAULT_HEIGHT.equals(height))
                {
                    Element targetResolution = OutputElementUtilities.getOutputChild(attachmentInfo,
                                                                                    "target-resolution");
                    targetResolution.setAttribute("height", height);
                    targetResolution.setAttribute("size", "2");
                }
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Value " + value + " is an invalid height");
            }
        }
        else if (name.equalsIgnoreCase("background-color"))
        {
            // Unlike width and height, errors from the color lookup are not converted to
            // IllegalArgumentException.
            String color = StyleUtilities.findColorValue(value);
            Element bkcolor = OutputElementUtilities.getOutputChild(attachmentInfo,
                    "background-color");

            bkcolor.setAttribute("value", color);
        }
        else if (name.equalsIgnoreCase("instance"))
        {
            Element instanceElem = OutputElementUtilities.getOutputChild(attachmentInfo,
                    "instance");

            // The value is written as the type attribute exactly as given; the only check on it is
            // the non-empty check above.
            instanceElem.setAttribute("type", value);
        }
        //  else not a recognized property, so just ignore
    }

    public Element getRootElement()
    {
        return cjvElement;
    }

    public Element getScreenElement()
    {
        return this.screen;
    }

    public Element getStaticTraitsElement()
    {
        return this.staticTraits;
    }

    public Element getRuntimeTraitsElement()
    {
        return this.runtimeTraits;
    }

    /**
     * With -flattenSkeleton it reads sourceSkeletonFile line by line, trims each line, joins the
     * lines and writes the result as one line to skeletonFile; with no arguments or any other
     * first argument it does nothing. Trimming removes whitespace at line ends, so text split over
     * two source lines is joined with no space, for example a line ending "a" followed by a line
     * starting "b" gives "ab".
     */
    static public void main(String[] args) throws Exception
    {
        //  generates a 1 line version of 2_0.skeleton.source called 2_0.skeleton
        if ((args.length > 0) && args[0].equals("-flattenSkeleton"))
        {
            BufferedReader reader = null;
            PrintWriter writer = null;
            StringBuffer buffer = new StringBuffer();

            try
            {
                reader = new BufferedReader(new FileReader(sourceSkeletonFile));

                String s = null;
                while((s = reader.readLine()) != null)
                    buffer.append(s.trim());
            }
            finally
            {
                // Closed in finally so the reader is released even if a read fails; the write
                // below starts only after the whole source is in the buffer.
                if (reader != null)
                    reader.close();
            }

            try
            {
                // Overwrites any existing skeleton file.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(skeletonFile)));
                writer.println(buffer.toString());
            }
            finally
            {
                if (writer != null)
                    writer.close();
            }
        }
    }

    /**
     * The first call builds a 1-by-1 region at x and y -25 that holds a raw-markup element whose
     * only child is an empty content element; later calls skip that setup. Each resource is
     * inserted at index 0, so resources come before content in reverse call order: adding A and
     * then B gives B, A, content.
     */
    public void addRawMarkupResource(Element resourceRef)
    {
        if (rawMarkupElement == null)
        {
            final Element region = OutputElementUtilities.generateCjvElement("region");
            getScreenElement().addContent(region);
            region.setAttribute("id", OutputElementUtilities.generateId("region"));
            region.setAttribute("layout", "reflow");
            region.setAttribute("height", "1");
            region.setAttribute("width", "1");
            region.setAttribute("y-position", "-25");
            region.setAttribute("x-position", "-25");

            rawMarkupElement = OutputElementUtilities.generateCjvElement("raw-markup");

            rawMarkupElement.setAttribute("id", OutputElementUtilities.generateId("raw-markup"));
            rawMarkupElement.setAttribute("height", "1");
            rawMarkupElement.setAttribute("width", "1");
            region.addContent(rawMarkupElement);
            rawMarkupElement.addContent(OutputElementUtilities.generateCjvElement("content"));
        }

        final Element resource = OutputElementUtilities.generateCjvElement("resource");
        // Path and bundled are copied from the reference; type is always file, whatever the
        // reference says.
        resource.setAttribute("path", resourceRef.getAttributeValue("path"));
        resource.setAttribute("bundled", resourceRef.getAttributeValue("bundled"));
        resource.setAttribute("type", "file");
        rawMarkupElement.addContent(0, resource);
    }
}
