/*
 * Reads a CJV view document, checks its root namespace and version attributes, and records these,
 * along with its meta section, in a CjvActionInfo. For the newer format it then runs an XSL
 * transform once per supported UI type to write a page file, plus language property files and a
 * generated stylesheet beside it. setOwnerFile and setCjvFilePath must be called first, because
 * the view file name gates validity and appears in error messages. generatePages parses the
 * stream, fills the meta information through setCjvMetaInformation and loops over the UI types,
 * collecting per-UI failures into one exception. Documents in the older namespace only get a
 * version cache file and no pages; the static escape helpers are independent string utilities.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.BuilderVersion;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Native2Ascii;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.XslTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * In charge of actually generating the jsp display
 * pages from the cjv file.
 *
 * The class handles the various versions of cjv files
 *
 */
public class CjvDisplayGenerator
{
    private static final CJTrace trace = new CJTrace(CjvDisplayGenerator.class);

    private static final String OLD_CJV_NAMESPACE_URI = "http://www.callazo.com/cjv1.0";
    private static final String CJV_NAMESPACE_URI     = "http://www.callazo.com/cjv2.0";

    /**
     * Points into the product base directory's jspcache/org/apache/jsp tree; deleteGeneratedFiles
     * appends databaseGraphicsDir and an encoded view name to it to remove a view's cached
     * compiled pages.
     */
    private static final String cacheJspDirectory = CJProductDirectories.getBaseDir() +
                                                    File.separator       +
                                                    "jspcache"           +
                                                    File.separator       +
                                                    "org"                +
                                                    File.separator       +
                                                    "apache"             +
                                                    File.separator       +
                                                    "jsp";

    /**
     * Only the last name segment of the system directory is used, so this is a relative path of
     * the form "<system>/generated/graphics", meant to be appended to cacheJspDirectory rather
     * than resolved on its own.
     */
    private static final String databaseGraphicsDir = Core.getSystemDirectory().getName() +
                                                      File.separator                     +
                                                      "generated"                        +
                                                      File.separator                     +
                                                      "graphics";

    /**
     * Root namespaces accepted by setCjvMetaInformation: the old one maps to version id 0 and the
     * new one to version id 1, and any other namespace is recorded as a version mismatch.
     */
    private static final List<String> supportedNamespaces = new ArrayList<String>();

    static
    {
        supportedNamespaces.add(OLD_CJV_NAMESPACE_URI);
        supportedNamespaces.add(CJV_NAMESPACE_URI);
    }

    /**
     * Fallback locale list used when the meta section names no supported locales.
     */
    private static final ArrayList<String> baseSupportedLocales = new ArrayList<String>();

    static
    {
        baseSupportedLocales.add("en");
    }

    /**
     * Both XSL paths are relative to the product's xml files directory and are made absolute when
     * the transformers are built.
     */
    private static final String cjvTransformPath      = "xsl" + File.separator + "cjv2_0transform.xsl";
    private static final String cjvStyleTransformPath = "xsl" + File.separator + "lvl5" + File.separator + "cjv" + File.separator + "style-output.xsl";


    /**
     * Per-instance state filled in by setOwnerFile, setCjvFilePath and setCjvMetaInformation and
     * read by every generation step; a new generator starts with it not yet marked valid.
     */
    private CjvActionInfo cjvActionInfo = new CjvActionInfo();
    private File ownerFile;


    /**
     * Reads meta information only: it builds a throwaway generator, parses the stream and returns
     * the instance retrieveCjvMetaInformation result, so no pages are written. XPath failures
     * while reading the meta section surface as CJInvalidFileException.
     */
    public static CjvActionInfo retrieveCjvMetaInformation(File file, String cjvFilePath, InputStream in) throws CJInvalidFileException
    {
        try
        {
            CjvDisplayGenerator dg = new CjvDisplayGenerator();

            dg.setCjvFilePath(cjvFilePath);

            dg.setOwnerFile(file);

            Document baseDoc = dg.retrieveValidDocument(in);

            dg.setCjvMetaInformation(baseDoc);

            return dg.retrieveCjvMetaInformation();
        }
        catch (TransformerException te)
        {
            if (trace.general)
            {
                trace.error(te.getMessage(), te);
            }
            throw new CJInvalidFileException(te.getMessage());
        }
    }

    /**
     * Refuses to hand out the info until setCjvMetaInformation has marked it valid; the caller
     * gets a new CjvActionInfo built from the current one rather than the field itself.
     */
    public CjvActionInfo retrieveCjvMetaInformation() throws CJInvalidFileException
    {
        if (!cjvActionInfo.isValid())
        {
            throw new CJInvalidFileException("Meta information not initialized completely.");
        }
        return new CjvActionInfo(getCjvMetaInformation());
    }

    public Document retrieveValidDocument(InputStream in) throws CJInvalidFileException
    {
        try
        {
            DocumentBuilderFactory factory = CoreXml.getDocumentBuilderFactory();
            // Namespace awareness is required because setCjvMetaInformation picks the format from
            // the root element's namespace URI, which a non-aware DOM parser leaves null, so every
            // file would then count as unsupported.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        }
        catch (IOException | ParserConfigurationException | SAXException e)
        {
            trace.error(e.getMessage());
            throw new CJInvalidFileException(e.getMessage());
        }
    }

    /**
     * Writes the pages for each UI type listed in the view; existing pages are kept unless
     * writeOver is true. Any failure, including the per-UI transform errors collected during the
     * loop, ends as a single PageNotMadeException naming the view file.
     */
    public void generatePages(InputStream in, boolean writeOver) throws PageNotMadeException
    {
        // Checked first because getCjvFileBase reads the view file that setOwnerFile stores, and
        // the error messages below rely on it.
        if (ownerFile == null)
            throw new PageNotMadeException("Missing bundle name");
        if (getCjvFileBase() == null)
            throw new PageNotMadeException("Missing cjv file cjvActionInfo name");

        try
        {
            Document cjvDoc = retrieveValidDocument(in);

            setCjvMetaInformation(cjvDoc);

            // determine what version of cjv file we are using
            int cjvVersion = cjvActionInfo.getVersionId();

            // Version id 0 means the root used the older namespace: only the version cache file is
            // written, next to the path the meta information gives for the "wap" UI and "en"
            // locale, and no pages are generated.
            if (cjvVersion != 1)           //v1 version
            {
                File outputDirectory = PlatformUtility.getFileFromPortablePath(getCjvMetaInformation().getRelativeUri("wap", "en")).getParentFile();
                outputDirectory.mkdirs();
                ViewInfoCache.writeVersionFile(ownerFile, cjvActionInfo, outputDirectory);
                return;
            }

            // set up the xsl transformer
            String xslFilename = CJProductDirectories.getXmlfilesDir().getCanonicalPath() + File.separator + cjvTransformPath;

            // One transformer serves the whole loop; its parameters are set again for each UI type
            // before it runs.
            XslTransformer transformer =  new XslTransformer(xslFilename,1);

            // loop on the supported uis and create a page for each of them
            StringBuffer errorMessages = new StringBuffer(100);

            Iterator types = cjvActionInfo.getUiTypes().iterator();

            // Grandparent directories already wiped during this call; each is cleared at most
            // once, so a later UI type sharing it does not delete pages written for an earlier
            // one.
            List<File> cleanedDirectories = new ArrayList<File>();

            while (types.hasNext())
            {
                // UI type names are compared in lower case; types the platform does not support
                // are skipped without an error.
                String uiType = ((String) types.next()).toLowerCase();

                if (!PlatformUtility.isUISupported(uiType))
                    continue;

                transformer.setParameter("ui-type", uiType);

                // always default to a system wide language type
                String systemLocale = CoreLanguageManager.getSystemLocale().toString();
                transformer.setParameter("system-locale",systemLocale);

                File outputDirectory = null;

                // True only when a mismatch was recorded and the action info says its error is to
                // be shown.
                transformer.setParameter("version-mismatch-error",
                                         String.valueOf(cjvActionInfo.hasVersionMismatch() && cjvActionInfo.showVersionMismatchError()));

                // The locale is passed with '-' turned into '_'. For a multilingual view every
                // occurrence of "_" plus the locale is then removed, e.g. with locale "en" a
                // subpath ending in "view_en.jsp" becomes "view.jsp".
                String subpath = getCjvMetaInformation().getRelativeUri(uiType, systemLocale.replace('-', '_'));

                if (cjvActionInfo.isMultiLingual())
                    subpath = subpath.replace("_"+ systemLocale, "");

                Writer writer = null;
                File cssFile = null;
                
                try
                {
                    File destination = PlatformUtility.getFileFromPortablePath(subpath);

                    File destinationDirectory = destination.getParentFile();


                    // A page is produced only when it does not exist yet or writeOver is set;
                    // otherwise outputDirectory stays null, so no version file or stylesheet is
                    // written for this UI type either.
                    if (!destination.exists() || writeOver)
                    {
                        // delete any older versions of generated driver templates directories in (from now unsupported, file versions)
                        if (!cleanedDirectories.contains(destinationDirectory.getParentFile()))
                        {
                            cleanedDirectories.add(destinationDirectory.getParentFile());
                            deleteGeneratedFiles(destination, subpath);
                        }

                        // create a file and stream to write the page content to
                        if (outputDirectory == null)
                            outputDirectory = destinationDirectory;

                        destinationDirectory.mkdirs();

                        // The stylesheet name must be fixed before the transform because the page
                        // receives it through the "css-stylesheet" parameter; the current time in
                        // milliseconds gives each generation a new name.
                        cssFile = new File(outputDirectory,
                                             "embeddedstyles" + new Date().getTime() + ".css");

                        if (cjvVersion == 1)
                        {
                            transformer.setParameter("system-name", Core.getSystemDirectory().getName());
                            transformer.setParameter("css-stylesheet", cssFile.getName());
                        }
                        if (cjvVersion == 1)
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination), "UTF-8"));

                        // if multi-lingual file, the side file for the language translations and set the transform param.
                        if (cjvActionInfo.isMultiLingual())
                        {
                            // Language property files are written before the transform, and the
                            // transform is told through the "multilingual" parameter.
                            writeLanguageFiles(cjvDoc, outputDirectory);
                            transformer.setParameter("multilingual", "true");
                        }

                        // send the converted cjv file to the transformer
                        String relPath = ViewFileInfo.retrieveViewNameRelativeToSystemDirectory(cjvActionInfo.getViewFile());
                        transformer.setParameter("view-filepath",relPath);
                        transformer.setParameter("view-filename",cjvActionInfo.getViewFile().getName());
                        
                        // Transform and I/O errors for this UI type are caught below and appended
                        // as "<ui> : <message>" lines, so the remaining UI types are still
                        // processed.
                        transformer.transform(cjvDoc, writer);
                    }
                }
                catch (TransformerException te)
                {
                    // remember the error message and any other errors which have occurred up to this point
                    errorMessages.append(uiType + " : " + te.getMessage() + "\n");
                }
                catch (IOException ioe)
                {
                    // remember the error message and any other errors which have occurred up to this point
                    errorMessages.append(uiType + " : " + ioe.getMessage() + "\n");
                }
                finally
                {
                    // close the streams (if any)
                    if (writer != null)
                    {
                        try
                        {
                            writer.close();
                        }
                        catch (IOException e)
                        {
                            // can't do anything about this
                        }
                    }
                }
                
                // update the cjv version cache file (if successful in creating a ui page)
                if (outputDirectory != null)
                {
                    // The destination is chosen for writing before the transform runs, so this
                    // block also runs when the transform for this UI type recorded an error.
                    ViewInfoCache.writeVersionFile(ownerFile, cjvActionInfo, outputDirectory);
                    
                    if (cjvVersion == 1)
                    {
                        FileFilter existingEmbeddedStyleCssFilter = new FileFilter()
                        {
                            
                            @Override
                            public boolean accept(File pathname)
                            {
                                return pathname.getName().startsWith("embeddedstyles") && pathname.getName().endsWith(".css");
                            }
                        };
                        
                        
                        
                        // Old embeddedstyles*.css files are deleted before the new one is written,
                        // so afterwards only the stylesheet named in this page's transform
                        // remains; listFiles gives null when the directory cannot be listed.
                        File[] existingEmbeddedStyleCssFiles  = outputDirectory.listFiles(existingEmbeddedStyleCssFilter);
                        
                        if (existingEmbeddedStyleCssFiles != null) 
                        {
                            for (int i = 0; i < existingEmbeddedStyleCssFiles.length; i++)
                            {
                                File existingEmbeddedStyleCssFile = existingEmbeddedStyleCssFiles[i];
                                existingEmbeddedStyleCssFile.delete();
                            }
                        }
                        
                        // The same parsed document is transformed a second time, with the style
                        // stylesheet, into the file named above.
                        writeCSSFile(cssFile, cjvDoc);
                    }
                }
            }

            // The collected per-UI messages are raised as one exception, which the catch below
            // turns into PageNotMadeException with the view name prefixed.
            if (errorMessages.length() > 0)
                throw new CJException(0, errorMessages.toString());
        }
        catch (RuntimeException e)
        {
            // Catch problem and throw error to be displayed
            String msg = "Errors creating jsp pages for \"" + getCjvFileBase() + ".cjv\" : " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new PageNotMadeException(msg);
        }
        catch (Exception e)
        {
            // Catch problem and throw error to be displayed
            String msg = "Errors creating jsp pages for \"" + getCjvFileBase() + ".cjv\" : " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new PageNotMadeException(msg);
        }
    }

    /**
     * Deletes leftovers from earlier generations: first the destination's grandparent directory,
     * then the matching entry in the compiled-page cache. Each step ignores its own IOException,
     * so a missing directory does not stop generation.
     */
    private void deleteGeneratedFiles(File destination, String subpath) throws IOException
    {
        try
        {
            File destinationDirectory = destination.getParentFile();
            File destinationDirectoryParent = destinationDirectory.getParentFile();
            if (destinationDirectoryParent != null)
                CJFileUtils.delete(destinationDirectoryParent);
        }
        catch (IOException e)
        {
            // do nothing (already and older version)
        }
        
        try
        {
            String cacheDirectoryPath = cacheJspDirectory + File.separator + databaseGraphicsDir;
            
            // The view name is the subpath's grandparent, taken after the last backslash (the
            // whole string when there is none), then "_" becomes "_005f" and "." becomes "_".
            // Example: "x\my_view.cjv\wap\page.jsp" gives "my_view.cjv", then "my_005fview_cjv";
            // swapping the two replacements would also encode the '_' made from '.'.
            String subFile = new File(new File(subpath).getParent()).getParent();
            String viewName = subFile.substring(subFile.lastIndexOf("\\") + 1);
            viewName = viewName.replace("_", "_005f").replace('.', '_');
                        
            File cacheFile = new File(cacheDirectoryPath, viewName);
            if (cacheFile != null)
                CJFileUtils.delete(cacheFile);

        }
        catch (IOException e)
        {
            // do nothing (already and older version)
        }        
    }

    /**
     * Rebuilds languages/translation_<lang>.properties under outputDirectory: each variant of each
     * inline-text adds one "id=text" line to the file of its xml:lang. Example: id "greet" with
     * variants en "Hello" and fr "Bonjour" gives "greet=Hello" in translation_en.properties and
     * "greet=Bonjour" in translation_fr.properties. Any exception is reported as
     * PageNotMadeException.
     */
    private void writeLanguageFiles(Document cjvDoc, File outputDirectory) throws Exception
    {
        Writer writer = null;

        try
        {
            File languageDir = new File(outputDirectory, "languages");
            // The files below are opened in append mode, so old files must be deleted first or
            // each run would add duplicate keys.
            if (languageDir.exists())
            {
                File[] languageFiles = languageDir.listFiles();
                for (int i = 0; i < languageFiles.length; i++)
                {
                    languageFiles[i].delete();
                }
            }

            languageDir.mkdirs();

            NodeList textNodeList = cjvDoc.getElementsByTagName("inline-text");
            for (int s = 0; s < textNodeList.getLength(); s++)
            {
                Node textNode = textNodeList.item(s);
                // An inline-text without an id attribute fails here, and that exception ends up as
                // PageNotMadeException through the outer catch.
                String textKeyId = textNode.getAttributes().getNamedItem("id").getNodeValue();
                if (textNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element thisTextNodeElement = (Element) textNode;
                    NodeList variantNodeList = thisTextNodeElement.getElementsByTagName("variant");
                    for (int x =0; x < variantNodeList.getLength(); x++)
                    {
                        Element thisVariantElement = (Element) variantNodeList.item(x);

                        // determine the language
                        String lang = thisVariantElement.getAttribute("xml:lang");

                        if ("".equals(lang))
                        {
                            // we must specify a language at this point, log a warning and skip this view and continue
                            trace.info("Warning: cannot determine language - 'xml:lang' attribute is not set for inline-text id = " + textKeyId);
                        }
                        else
                        {
                            // write out each of the language files
                            File langFile = new File(languageDir, "translation_" + lang + ".properties");

                            // Canonical paths resolve ".." and separators inside the language
                            // value, e.g. "../x" lands outside languageDir and is skipped, so only
                            // values naming a file directly in that folder are written.
                            File langFileParent = langFile.getCanonicalFile().getParentFile();
                            if (langFileParent == null || !langFileParent.equals(languageDir.getCanonicalFile()))
                            {
                                // the language must name a file directly inside the languages folder, log a warning and skip it
                                trace.info("Warning: invalid 'xml:lang' attribute value for inline-text id = " + textKeyId);
                                continue;
                            }

                            try
                            {
                                // Opened in append mode and closed after each line, so variants
                                // sharing a language accumulate in one file, each line ending in
                                // CRLF. The text is the variant's first child; an empty variant
                                // has none, and that failure is reported through the outer catch.
                                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(langFile, true), "UTF-8"));
                                writer.write(textKeyId + "=" + Native2Ascii.convertString(thisVariantElement.getFirstChild().getNodeValue(), false));
                                writer.write("\r\n");
                            }
                            finally
                            {
                                if (writer != null)
                                {
                                    try
                                    {
                                        writer.close();
                                    }
                                    catch (IOException e)
                                    {
                                        // can't do anything about this
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
               String msg = "Errors creating language files for \"" + getCjvFileBase() + ".cjv\" : " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new PageNotMadeException(msg);
        }
    }

    /**
     * Writes the second transform of the view document as UTF-8 into cssFile; the writer is closed
     * even when the transform fails, and that failure propagates to generatePages.
     */
    private void writeCSSFile(File cssFile, Document source) throws Exception
    {
        XslTransformer transformer =  new XslTransformer(CJProductDirectories.getXmlfilesDir().getCanonicalPath() + File.separator + cjvStyleTransformPath);
        
        Writer writer = null;

        try
        {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cssFile), "UTF-8"));

            transformer.transform(source, writer);        
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    // can't do anything about this
                }
            }
        }

    }

    public File getOwnerFile()
    {
        return ownerFile;
    }

    /**
     * Also stores the file as the view file in the action info, which getCjvFileBase reads, so
     * this must be called before generatePages or setCjvMetaInformation.
     */
    public void setOwnerFile(File owner)
    {
        ownerFile = owner;
        cjvActionInfo.setViewFile(owner);
    }

    /**
     * Name of the view file, used in error messages and as the condition for marking the info
     * valid.
     */
    public String getCjvFileBase()
    {
        return cjvActionInfo.getViewFile().getName();
    }

    /**
     * The given path is stored as the action info's base URL.
     */
    public void setCjvFilePath(String fileBase)
    {
        cjvActionInfo.setBaseUrl(fileBase);
    }

    /**
     * Fills cjvActionInfo from the parsed document: version id and any mismatch from the root
     * namespace and version attributes, entries from the meta section, the locale default and the
     * multilingual flag. It ends by marking the info valid when the view file name is available.
     */
    private void setCjvMetaInformation(Document cjv) throws TransformerException
    {
        // start by verifying the file version is supported
        String supportsVersion = CJProduct.getSystemViewVersion();


        // get root element and namespace id
        Element root = cjv.getDocumentElement();
        String namespace = root.getNamespaceURI();

        // An unknown namespace is not rejected: it is recorded as a mismatch with "?" as the
        // required version and then processed like the newer format.
        if (!supportedNamespaces.contains(namespace))
        {
            cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo("?", supportsVersion, true));
            cjvActionInfo.setVersionId(1);
        }
        else
        {
            //
            // set up version id based on which namespace is being used - cjv1.0 as default
            //
            cjvActionInfo.setVersionId((CJV_NAMESPACE_URI.equals(namespace)) ? 1 : 0);

            // check the attributes to see what version is being used
            Attr mustHaveVersionAttr = root.getAttributeNode("must-have-version");
            Attr versionSupportingAllFeaturesAttr = root.getAttributeNode("version-supporting-all-features");
            boolean isSupported = true;
            // A must-have version above the supported one records a mismatch with true as its
            // third argument; the all-features attribute is checked only when that passed, and
            // uses false, so at most one mismatch is recorded here. Example: supported "5.0",
            // must-have "4.0" and all-features "6.0" give the false mismatch.
            if ((mustHaveVersionAttr != null) && (!isVersionSupported(supportsVersion, mustHaveVersionAttr.getValue())))
            {
                cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo(mustHaveVersionAttr.getValue(), supportsVersion, true));
                isSupported = false;
            }

            if (isSupported && versionSupportingAllFeaturesAttr != null && !isVersionSupported(supportsVersion, versionSupportingAllFeaturesAttr.getValue()))
                cjvActionInfo.setVersionMismatchInfo(new CjvVersionMismatchInfo(versionSupportingAllFeaturesAttr.getValue(), supportsVersion, false));
        }

         // get the list of urls from the meta-inf section

        Node metaInfNode = root.getElementsByTagName((cjvActionInfo.getVersionId()==0) ? "meta-inf" : "attachment-info").item(0);

        // The meta section is "meta-inf" in the old format and "attachment-info" otherwise; only
        // the first such element is read, and each of its element children is passed to setInfo
        // under its tag name.
        NodeList metaInfChildren = XPathAPI.selectNodeList(metaInfNode,"child::*");

        /**  Loop through all children of meta-inf section (uis, title, locales, etc)
         *   no matter what is it called, find those (uis and such) that we know about
         *   and ignore the rest
         */
        int childrenTotal = metaInfChildren.getLength();

        for (int i=0;i < childrenTotal;i++)
        {

            Node infNode = metaInfChildren.item(i);

            if ( infNode instanceof Element )
            {

                String tagName = ((Element) infNode).getTagName();
                cjvActionInfo.setInfo(tagName, (Element)infNode);

            }
        }

        // set default supported-locales to "en" unless otherwise specified
        if (cjvActionInfo.getSupportedLocales().isEmpty())
            cjvActionInfo.setSupportedLocales(baseSupportedLocales);


        // check for multi-language
        try
        {
            // Matches variant elements in any namespace by local name and counts their distinct
            // non-empty xml:lang values; two or more make the view multilingual, e.g. "en", "fr",
            // "en" and "" give {en, fr} and true, while only "en" gives false.
            NodeList variantElements = XPathAPI.selectNodeList(root, "descendant::*[local-name()='variant']");

            TreeSet<String> ts = new TreeSet<String>();

            for (int i = 0; i < variantElements.getLength(); i++)
            {
                ts.add(((Element)variantElements.item(i)).getAttribute("xml:lang"));
            }
            ts.remove(""); // ignore entries without a language defined

            cjvActionInfo.setMultiLingual(ts.size() > 1);

            trace.info("Multi-lingual view = " + cjvActionInfo.isMultiLingual());
        }
        catch(Exception ex)
        {
            trace.info("Problem determining if view is multi-lingual or not - defaulting to single language");
        }


         // The valid flag depends only on the view file name, not on the version checks above, so
         // a file with a version mismatch can still be valid.
         if (getCjvFileBase() != null)
             cjvActionInfo.setValid(true);
    }

    /**
     * True when featureVersion is not greater than currentVersion under BuilderVersion ordering,
     * so equal versions count as supported; e.g. current "5.0" and feature "5.5" give false.
     */
    boolean isVersionSupported(String currentVersion, String featureVersion)
    {
        BuilderVersion current = new BuilderVersion(currentVersion);
        BuilderVersion feature = new BuilderVersion(featureVersion);
        return !(feature.isGreaterThan(current));
    }

    private CjvActionInfo getCjvMetaInformation()
    {
        return cjvActionInfo;
    }

    /**
     * With flowEntityCreated only one leading and one trailing space become "&amp;nbsp;";
     * otherwise every space becomes "&#160;" or "&amp;nbsp;" depending on useEntityForSpace.
     * Example: "a b " gives "a&#160;b&#160;" with useEntityForSpace, and "a b&amp;nbsp;" with
     * flowEntityCreated.
     */
    public static String escapeCjvTextualComponents(String s, boolean useFirstEscape, boolean useEntityForSpace, boolean flowEntityCreated)
    {
        // Both the "&#10;" entity and the literal two characters backslash-n become "<br/>"; this
        // result is used only when useFirstEscape is set.
        String firstEscape = singleStringEscape(singleStringEscape(s, "&#10;", "<br/>" ), "\\n", "<br/>");

        String stringToEscape = (useFirstEscape) ? firstEscape : s;

        if (flowEntityCreated)
            return replaceLeadingTrailingString(stringToEscape, " ", "&amp;nbsp;", true, true);

        else
            return singleStringEscape(stringToEscape, " ", ((useEntityForSpace) ? "&#160;" : "&amp;nbsp;"));
    }

    /**
     * Replaces every non-overlapping occurrence of orig, left to right, by recursing on the text
     * after the first match; e.g. "a b c" with " " to "_" gives "a" + "_" + "b_c". A null string
     * is returned as is, and a match at the very end stops the recursion with an empty rest.
     */
    private static String singleStringEscape(String s, String orig, String repl)
    {
        if (s == null || !s.contains(orig))
            return s;

        int firstIndex = s.indexOf(orig);
        String rest = (firstIndex + orig.length() < s.length()) ? singleStringEscape(s.substring(firstIndex + orig.length()), orig, repl) : "";
        return s.substring(0, firstIndex) + repl + rest;
    }

    /**
     * Replaces at most one occurrence at the start and one at the end, leaving inner ones alone;
     * e.g. "  a " with " " to "X" gives "X a" followed by "X". For s equal to orig, the leading
     * replacement already removes it, so only one replacement happens.
     */
    private static String replaceLeadingTrailingString(String s, String orig, String rep, boolean replaceLeading, boolean replaceTrailing)
    {
        if (s == null || !s.contains(orig))
            return s;

        if (replaceLeading && s.startsWith(orig))
            s = rep + s.substring(orig.length());

        if (replaceTrailing && s.endsWith(orig))
            s = s.substring(0, s.length() - orig.length()) + rep;

        return s;
    }

    /**
     * Looks for the two-character text backslash-n at the end, not a newline character; e.g. the
     * Java literal "line\\n" gives true and "line\n" gives false.
     */
    public static boolean endsWithCarriageReturn(String s)
    {
        return (s.endsWith("\\n") || s.endsWith("\\r\\n"));
    }

    /**
     * Writes straight to standard output rather than through trace.
     */
    public static void debug(String s)
    {
        System.out.println(s);
    }

}
