package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MetaMicroblockDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.data.ResourceProcessor;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

@SuppressWarnings("unused")
public class PropertyPageBuilder_lvl5 extends JspPageBuilder
{
	private static final CJTrace trace = new CJTrace(PropertyPageBuilder_lvl5.class);
	private static final File webrootDir = CJProductDirectories.getWebrootDir();
    /**
     * This ResourceProcessor is used to process strings in gcp nodes, see
     * {@link #getBlockText(com.callazo.green.core.data.CoreNode, String)}
     */
    private ResourceProcessor resourceProcessor = new ResourceProcessor();
    /** The path to the properties folder, relative to the webroot */
    private String pathToPropertiesFolder;

    // the JSPTemplateContexts of the microblocks in the control program that have a block path
    private List allJSPTemplateContexts = null;
    // used to get information about microblocks from their definition files (GBT or GBM)
    private EquipmentDefinitionBuilder defBuilder;
    // this is used to access the microblocks in the proper order
    private MicroblockOrderHelper mbOrderHelper;

    public PropertyPageBuilder_lvl5()
    {
        super();
    }

    public PropertyPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper)
    {
        super();
        this.defBuilder = defBuilder;
        this.mbOrderHelper = mbOrderHelper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionInfo getActionInfo(String baseFileName)
    {
    	StringBuffer filePath=new StringBuffer("properties");
    	filePath.append(File.separator);
    	filePath.append("lvl5");
    	filePath.append(File.separator);
    	filePath.append(baseFileName);
    	URLUtilities.addJSPSuffix(filePath);
    	File file = new File(Core.getSystemDirectory().getAbsolutePath(),filePath.toString());
        return new JspActionInfo("properties", "default",
                "default", "view", PlatformUtility.makePortablePath(file), false,"lvl5");
    }

    /**
     * {@inheritDoc}
     * Microblocks without a block path are left out of the list.
     * @throws com.callazo.green.core.pagebuilders.InvalidGCPNodeException
     */
    @Override
    protected List getAllJSPTemplateContexts() throws InvalidGCPNodeException
    {
        // This is set on every build and used later by getBlockPath to shorten paths, so the
        // template contexts must be built here before any block path is worked out.
        pathToPropertiesFolder = "/" + Core.getSystemDirectory().getName() + "/properties/lvl5/";
        if(trace.detail)
			trace.info("creating property file using ui type=lvl5.");

        // if the MBOrderHelper hasn't been initialized, do it here
        if(mbOrderHelper == null)
            mbOrderHelper = new MicroblockOrderHelper(gcpNode);

        // get the CoreNodes in display order
        List<CoreNode> mbs = mbOrderHelper.getMBsInDisplayOrder();

        // construct the JSPTemplateContexts from the nodes
        allJSPTemplateContexts = new ArrayList<JSPTemplateContext>(mbs.size());
        for (CoreNode block : mbs)
        {
            JSPTemplateContext context = getJSPTemplateContext(block);
            // A null path comes from getBlockPath's "no template" result, from a block that is
            // kept off the large property page, or from an exception caught while building the
            // context.
            if(context.getBlockPath() == null || context.getBlockPath().length() == 0)
                continue; //ignore blocks without a block path

            allJSPTemplateContexts.add(context);
        }

        return  allJSPTemplateContexts;
    }

    /**
     * {@inheritDoc}
     *
     * @throws com.callazo.green.core.pagebuilders.InvalidGCPNodeException
     */
    @Override
    protected String getHeader() throws InvalidGCPNodeException
    {
        return "<%@ include file=\"/_common/lvl5/includes/properties_header.jsp\" %>\r\n\r\n";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFooter()
    {
        StringBuilder builder = new StringBuilder();

        // validate that the text microblocks are in balanced order
        TextMicroblockMatcherChecker checker = new TextMicroblockMatcherChecker(gcpNode);
        if(!checker.validate())
            builder.append("<SCRIPT>throw new CJException.PageBuildFailure('Text microblocks are not in balanced order. Please edit control program to fix problem.');</SCRIPT>\r\n");

        // include the properties_footer.jsp file
        builder.append("<%@ include file=\"/_common/lvl5/includes/properties_footer.jsp\" %>\r\n\r\n");
        return builder.toString();
    }

    /**
     * This method takes a CoreNode and converts it into a {@link PropertyPageBuilder_lvl5.JSPTemplateContext}
     *
     * @param gcpBlock The microblock to take info from
     * @return The new {@link PropertyPageBuilder_lvl5.JSPTemplateContext}
     */
    private JSPTemplateContext getJSPTemplateContext(CoreNode gcpBlock)
    {
        JSPTemplateContext context = new JSPTemplateContext();

        try
        {
            context.setBlockName(gcpBlock.getReferenceName());
            context.setBlockPath(getBlockPath(getBlockText(gcpBlock, equipmentName), gcpBlock, equipmentName));
            // Blocks with a property_pages child that do not contribute to the "large" page get a
            // null path, which drops them even if a template exists.
            if(gcpBlock.hasChild("property_pages") && !PageBuilderHelper.contributeToPropertyPage(gcpBlock, "large"))
                context.setBlockPath(null);
        }
        catch(Throwable t)
        {
            if (trace.verbose)
                trace.info("Error creating line in property file: " + t.toString());
        }

        return context;
    }

    /**
     * Takes the JSPTemplateContext element passed as a parameter and creates a microblock property block for an lvl5
     * property screen out of it.
     *
     * @param context The JSPTemplateContext that defines the microblock property block
     * @return the microblock property block
     */
    @Override
    protected String getMicroBlockMethod(JSPTemplateContext context)
    {
        StringBuffer output = new StringBuffer();

        // include the microblock's property template, or the "not found" page if the template file doesn't exist
        if(context.getBlockPath() != null && context.getBlockPath() != "")
        {
            File file = null;
            ActionInfo info = this.getActionInfo(equipmentName);
            File path = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
            // A leading "/" means the path is rooted at the webroot; otherwise it is relative to
            // the folder of this equipment's generated property page.
            if(context.getBlockPath().startsWith("/"))
                file = new File(webrootDir.getPath() + context.getBlockPath());
            else
            {
                path = path.getParentFile();
                file = new File(path + File.separator + context.getBlockPath());
            }
            output.append("<% pageContext.setAttribute(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.controls.MicroBlockContext(loc, pageContext, ");
            output.append("mbName");
            output.append("), PageContext.REQUEST_SCOPE);");
            output.append("%>\r\n");
            // The missing path is handed to the not-found page as a scriptlet variable, so it can
            // be reported there.
            if(!file.exists())
                output.append("<%String blockPath = \"" + context.getBlockPath().replace("\\", "\\\\").replace("\"", "\\\"").replace("%>", "%\\>") + "\";%> \r\n");
            output.append("<%@ include file=\"");
            if(file.exists())
                output.append(context.getBlockPath());
            else
                output.append("/_common/lvl5/includes/include_not_found.jsp");
            output.append("\" %>\r\n\r\n");
        }
        else
        {
            if(trace.verbose)
                trace.info("Not using microblock property template found for " + context.getBlockName());
        }
        return output.toString();
    }

    /**
     * Gets the block text for a given block from the control program XML.
     *
     * @param gcpBlock      The microblock to extract text from
     * @param equipmentName The equipment name
     * @return The block text (first look for 'gcptext' attr and use resourceProcessor to return the converted key,
     * then look for 'text')
     * @throws CoreXmlParsingException If the 'gcptext' key can't be converted
     */
    private String getBlockText(CoreNode gcpBlock, String equipmentName) throws CoreXmlParsingException
    {
        try
        {
            CoreNode textNode = gcpBlock.getChild("text");

            // gcptext takes precedence over plain text, and is translated for the system locale.
            if(textNode.hasAttribute(CoreNode.GCP_TEXT))
                return resourceProcessor.convertKey(textNode, textNode.getAttribute(CoreNode.GCP_TEXT), equipmentName,
                                                    LanguageManager.getSystemLocale().toString());
            else if(textNode.hasAttribute(CoreNode.TEXT))
                return textNode.getAttribute(CoreNode.TEXT);
        }
        catch(CoreNotFoundException e)
        {
            /* We are not worried about this... */
        }

        return "";
    }

    /**
     * Gets the block path for a given block.  This first looks for established microblock paths ("^#blah"), and if one
     * of those paths isn't found, then it goes to the GBT or GBM definition to find it, and after it is found, it inits
     * the translation files and adds the necessary driver JSP page wrappers.
     *
     * @param blockText     the text extracted from the block
     * @param gcpBlock      The CoreNode mircoblock
     * @param equipmentName The equipment name
     * @return The block path extracted from the GBT/GBM and from any specially formatted messages (^#)
     * @throws CoreNotFoundException When the GBT/GBM definitions file isn't found
     * @throws CoreExpressionException When the microblock definition can't be evaluated
     */
    private String getBlockPath(String blockText, CoreNode gcpBlock, String equipmentName) throws CoreNotFoundException,
                                                                                                 CoreExpressionException
    {
        String blockPath = "";

        // The prefix "^#" marks an explicit template in the block text; the length check keeps
        // charAt(2) in range, so "^#" alone falls through to the definition lookup.
        if(blockText.length() > 2 && blockText.charAt(0) == '^' && blockText.charAt(1) == '#')
        {
            // "^##" with nothing after it means no template at all; any trailing text selects the
            // plain text template instead.
            if(blockText.charAt(2) == '#')
            {
                if(blockText.length() <= 3)
                    return null;
                blockPath = "/_common/lvl5/properties/equip_templates/mb_text_plain";
            }
            else
            {
                // The path runs from index 2 up to the next '#', if there is one; for
                // "^#abc#label" that is "abc", and for "^#abc" it is the rest of the text.
                int indexOfSecondPound = blockText.indexOf('#', 2);

                if(indexOfSecondPound > 2)
                    blockPath = blockText.substring(2, indexOfSecondPound);
                else
                    blockPath = blockText.substring(2);

                blockPath = getAlternateMicroblock(blockPath, equipmentName);
            }
        }

        // Reached when there was no "^#" prefix, or when the alternate lookup returned an empty
        // path; either way the block's cbs definition decides.
        if(blockPath.length() == 0)
        {
            if(defBuilder == null)
                defBuilder = new EquipmentDefinitionBuilder(gcpBlock.getSession());

            // make sure the meta microblock definitions exist
            MetaMicroblockDefinitionBuilder.initialize();

            // get the cbs definition of this microblock
            CoreNode cbsBlock = defBuilder.getCbsDef(gcpBlock);

            // if the microblock definition has a propertytemplate defined, then return that, else don't return anything.
            if(cbsBlock.hasChild("propertytemplate"))
            {
                // An empty propertytemplate is treated like no template, so the block gets no
                // block path and is dropped from the page.
                blockPath = cbsBlock.getChild("propertytemplate").getValueString();
                if(blockPath.length() == 0)
                {
                    if(trace.verbose)
                        trace.info("Empty HTML microblock property template found for " + cbsBlock.getReferenceName());
                    return null;
                }
            }
            else
                return null;
        }

        // Guards the case where getAlternateMicroblock returned an empty string even though the
        // text had a "^#" prefix.
        if(blockPath.length() == 0)
            return null;

        // build a url from the path from the path that was found and remove any parts from the path that aren't necessary for jsps
        blockPath = URLUtilities.buildURL(blockPath, "properties", "lvl5",
                                          Core.getSystemDirectory().getName(), ".jsp");

        // this case will happen only when core url is used
        if(blockPath.startsWith("/" + Core.getSystemDirectory().getName()))
        {

            // filter this jsp file here to link to translation files
            DriverJSPFilter filter = new DriverJSPFilter();
            // The built URL begins with the system directory name, so it resolves against that
            // directory's parent to reach the real file.
            File file = new File(Core.getSystemDirectory().getParentFile(), blockPath);

            // The file is filtered before the path is shortened, because the filter needs the full
            // location on disk.
            filter.filter(file);

            // Paths inside properties/lvl5 become relative to the generated page; other paths go
            // up two levels (out of properties/lvl5) and drop the leading "/<systemdir>/" segment.
            if(blockPath.startsWith(pathToPropertiesFolder))
                blockPath = blockPath.substring(pathToPropertiesFolder.length());
            else
                blockPath = "../../" + blockPath.substring(Core.getSystemDirectory().getName().length() + 1);

        }
        return blockPath;
    }

    /**
     * Resolves a "^#" template name to a URL rooted at the webroot, extracting the file from the
     * equipment archive first. On a path or URL error it returns the name unchanged.
     */
    private String getAlternateMicroblock(String alternateMB, String equipmentName)
    {
        //check if given microblock found in the equipment
        File mbFile;
        try
        {
            mbFile = getMBFileFromEquipment(alternateMB, equipmentName);
            if(trace.detail)
                trace.info("The alternate template file is: " + mbFile.toString());
        }
        catch(IOException ioex)
        {
            trace.error("Error: path \"" + alternateMB + "\" is not valid ", ioex);
            return alternateMB;
        }

        try
        {
            String fullpath = Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
            ZippedFile zfile = new ZippedFile(fullpath);

            try
            {

                // The entry is looked up by the bare file name, so any folders in the requested
                // path are ignored inside the archive.
                ZipEntry zentry = zfile.getEntry(mbFile.getName());

                if(zentry == null)    //doesn't exist
                {
                    trace.error("Error: file \"" + mbFile + "\" does not exist either alone or in \"" + equipmentName + ".equipment\". ");
                }
                else
                {
                    zfile.extractEntry(mbFile, mbFile.getName(), Core.getSystemDirectory());
                }
            }
            finally
            {
                zfile.close();
            }
        }
        catch(IOException ioex)
        {
            trace.error("Error: file \"" + mbFile + "\" does not exist either alone or in \"" + equipmentName + ".equipment\". ", ioex);
        }
        try
        {
            // Cutting at the webroot URL's trailing '/' keeps a leading "/"; for a webroot of
            // file:/w/ and a file at file:/w/a/b.jsp the result is "/a/b.jsp".
            int indexOfWebrootEnd = webrootDir.getCanonicalFile().toURL().toString().length() - 1;  //index of the trailing '/' of the webroot url, kept so the result starts with '/'
            return mbFile.getCanonicalFile().toURL().toString().substring(indexOfWebrootEnd);
        }
        catch(Exception ex)
        {
            trace.error("Could not translate the file \"" + mbFile + "\" to a url", ex);
            return alternateMB;
        }


    }

    /**
     * Adds the JSP suffix and the "<equipment>." prefix to the file name when they are missing;
     * for equipment "ahu" and "x", the file is properties/lvl5/ahu.x plus the suffix.
     */
    private File getMBFileFromEquipment(String addToEquipmentName, String equipmentName) throws IOException
    {
        if(!addToEquipmentName.endsWith(URLUtilities.getJSPSuffix()))
            addToEquipmentName += URLUtilities.getJSPSuffix();
        StringBuffer newName = new StringBuffer();
        // Throws StringIndexOutOfBoundsException on an empty name only if the suffix is empty,
        // since the suffix is appended first.
        if(addToEquipmentName.charAt(0) == '/')    //starts with "/", means that it's an absolute path from webroot, just return it as a file
        {
            newName.append(addToEquipmentName);
            URLUtilities.replacePathEscapes(newName, "lvl5",Core.getSystemDirectory().getName());
            return new File(webrootDir, newName.toString());
        }
        //if it doesn't start with the equipment name, then add it!
        int index = addToEquipmentName.lastIndexOf("/");
        if(index == -1)
        {
            if(!addToEquipmentName.startsWith(equipmentName + "."))
            {
                newName.append(equipmentName);
                newName.append(".");
            }
            newName.append(addToEquipmentName);
        }
        else
        {
            // The prefix check starts at the last '/', so only the file name part is tested, not
            // the folders.
            if(addToEquipmentName.indexOf(equipmentName + ".", index) < 0)
            {
                newName.append(addToEquipmentName.substring(0, index + 1));
                newName.append(equipmentName);
                newName.append(".");
                newName.append(addToEquipmentName.substring(index + 1));
            }
            else
                newName.append(addToEquipmentName);
        }

        URLUtilities.replacePathEscapes(newName, "lvl5", Core.getSystemDirectory().getName());

        //resolve the file in the properties folder; it must lie within the webroot
        StringBuffer baseDir=new StringBuffer("properties");
        baseDir.append(File.separator);
        baseDir.append("lvl5");
        baseDir.append(File.separator);
        File mbFile = new File(new File(Core.getSystemDirectory(),baseDir.toString()), newName.toString());
        // Rejects names whose ".." segments would resolve outside the webroot; the caller reports
        // the IOException and uses the raw name.
        if(mbFile.getCanonicalPath().startsWith(webrootDir.getCanonicalPath()))
            return mbFile;
        throw new IOException("Path did not evaluate to a file within the " + webrootDir + " folder");
    }
}
