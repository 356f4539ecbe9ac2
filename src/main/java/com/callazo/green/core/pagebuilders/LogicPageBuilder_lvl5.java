package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.data.MetaMicroblockDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.apache.tools.ant.DirectoryScanner;

public class LogicPageBuilder_lvl5 extends JspPageBuilder
{
    private static final CJTrace trace = new CJTrace(LogicPageBuilder_lvl5.class);

    public static final int       DEFAULT_IMAGE_LIMIT = 4;
    private static final LogicPageImageProcessor  IMAGE_PRINT_PROCESSOR = new LogicPageImageProcessor( );

    private static final String PNG_EXTENTION   = ".png"   ;
    private static final String JSP_EXTENTION   = ".jsp"   ;

    /** Width of the logic image */
    private int   imageWidth          = 0;
    /** Height of the logic image */
    private int   imageHeight         = 0;

    /**
     * Accumulates renderArea calls from getJSPTemplateContext calls; getHeader clears it at the
     * start of each page build.
     */
    private StringBuffer hotSpotBuffer      = new StringBuffer();
    /**
     * This is the list of JspPageBuilder.JSPTemplateContext ordered by the MicrobBlockOrderHelper
     */
    private List          allJSPTemplateContexts = null;
    /**
     * The object responsible for building the Equipment definitions
     */
    private EquipmentDefinitionBuilder defBuilder;

    /**
     * The object responsible for determining microblock display order.
     */
    private MicroblockOrderHelper mbOrderHelper;

    public LogicPageBuilder_lvl5()
    {
    }

    public LogicPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbHelper)
    {
        this.defBuilder = defBuilder;
        this.mbOrderHelper = mbHelper;
    }


    /**
     * Whether or not underlying exceptions should be sent to client.
     *
     * @return true if exceptions should be sent.
     */
    @Override
    public boolean sendError()
    {
        return true;
    }

    /**
     * Get the ActionInfo object that will, upon execution, launch the Logic Page generated
     * by this builder.
     *
     * @param logicPageFilename a logic page filename (no path) as returned by getTemplateFile()
     *
     * @return an ActionInfo for the given Logic Template file.
     */
    @Override
    public ActionInfo getActionInfo(String logicPageFilename)
    {
        StringBuffer filePath = new StringBuffer( "logic" );
        filePath.append( File.separator );
        filePath.append( "lvl5" );
        filePath.append( File.separator );
        filePath.append( logicPageFilename );
        URLUtilities.addJSPSuffix( filePath );

        File file = new File(Core.getSystemDirectory(), filePath.toString());
         return new JspActionInfo( "logic",
                                   "default", "default",
                                   "view",
                                   PlatformUtility.makePortablePath( file ), false, "lvl5" );
    }

    /**
     * Gets all of the the JspPageBuilder.JSPTemplateContext objects for the build
     * of the logic page
     * @return a list of ALL JspPageBuilder.JSPTemplateContext objects
     * @throws InvalidGCPNodeException An exception occurred trying to extract the context
     */
    protected List getAllJSPTemplateContexts() throws InvalidGCPNodeException
    {
        return allJSPTemplateContexts;
    }

    /**
     * For the given equipment reference name, get the file that should contain the
     * logic image.  Note that this method does not imply that the image file exists,
     * only that the file is expected to exist once it is created.
     *
     * @param equipmentReferenceName the equipment reference name
     * @return the file that may contain the logic image.
     */
    public File getImageFile(String equipmentReferenceName)
    {
        String relPath = "logic/lvl5/" + equipmentReferenceName + PNG_EXTENTION;
        return new File(Core.getSystemDirectory(), relPath );
    }

    public File getTimestampedImageFile(String equipmentReferenceName)
    {
        CJTimeStamp ts = new CJTimeStamp( new Date() );
        StringBuffer filename = new StringBuffer( equipmentReferenceName );
        filename.append( "@" );
        filename.append( getPaddedValue( ts.getTimeContent().hour )  );
        filename.append( getPaddedValue( ts.getTimeContent().minute ) );
        filename.append( getPaddedValue( ts.getTimeContent().second ) );
        return getImageFile( filename.toString()   );
    }

    public String getPaddedValue( int val)
    {
        // Pads single digits to two characters so 9 becomes "09"; negative values are also
        // prefixed with "0".
        return ( ( val >= 10 )? ( "" + val ) : "0" + val );

    }
    /**
     * 
     * @param equipmentReferenceName the equipment reference name
     * @return the files of that match the given equipmentReferenceName.
     */
    private File[] getOldImageFiles(String equipmentReferenceName)
    {
            DirectoryScanner ds = new DirectoryScanner();
            ds.setIncludes( new String[] {equipmentReferenceName + "@*" + PNG_EXTENTION});
            File imageDir   = new File(Core.getSystemDirectory(), "logic/lvl5" );
            ds.setBasedir ( imageDir.getAbsolutePath() );
            ds.setCaseSensitive(false);
            ds.scan();
            String[] filenames = ds.getIncludedFiles();
            if ( ( filenames != null ) && ( filenames.length > 0 ) )
            {
                String imageURL;
                File   imageFile;
                File[]  files    = new File[filenames.length];
                for ( int i = 0; i < filenames.length; ++i )
                {
                    imageURL  = "logic/lvl5/" + ( filenames[ i ] );
                    imageFile = new File(Core.getSystemDirectory(), imageURL );
                    files[ i ] = imageFile;
                }
             return files;
            }
            return new File[ 0 ];
    }

    /**
     * For the given equipment reference name, get the file that should contain the
     * logic page.  Note that this method does not imply that the file exists,
     * only that the file is expected to exist once it is created.
     *
     * @param equipmentReferenceName the equipment reference name
     * @return the file that may contain the logic page
     */
    public File getLogicFile(String equipmentReferenceName)
    {
        String relPath = "logic/lvl5/" + equipmentReferenceName + JSP_EXTENTION;
        return new File(Core.getSystemDirectory(), relPath );
    }

    /**
     * Gets the header code for the logic page including the default background code
     * and logic background image code.
     * @return the header code for the logic page
     * @throws InvalidGCPNodeException error getting the logic image
     */
    protected String getHeader() throws InvalidGCPNodeException
    {
        CoreNode imageNode = null;
        File     imageFile = null;
        try
        {
            imageNode = gcpNode.getChild( "logicimage" );
            imageFile = verifyImageFile( imageNode, equipmentName );
            setImageURL( imageNode, imageFile );
        }
        catch (Exception cnfex)
        {
            // A missing image is rethrown as its own type so callers can tell it apart from other
            // failures, which all become InvalidGCPNodeException.
            if ( cnfex instanceof CJMissingImageFileException )
                throw new CJMissingImageFileException( cnfex.getMessage() );
            throw new InvalidGCPNodeException( "Error creating the image file: " + cnfex.toString() );
        }

        StringBuffer output=new StringBuffer(
                        "<%@ include file=\"/_common/lvl5/includes/logic_header.jsp\" %>\r\n\r\n"
                );

        // The logic container is made 500 pixels wider than the stored image width; the height is
        // used as stored.
        imageWidth  = imageNode.getIntAttribute( CoreNode.WIDTH  );        
        imageWidth+=500;
        imageHeight = imageNode.getIntAttribute( CoreNode.HEIGHT );

        output.append( "<div id=\"cjLogicOuter\" style=\"position:relative; width:" );
        output.append( imageWidth                                                  );
        output.append( "px; height:"  );
        output.append( imageHeight                                                 );
        output.append( "px;\">\r\n"   );

        output.append( getLogicImageCode( imageFile ) );
        output.append( "\r\n"   );

        output.append( "<SCRIPT>\r\nmain.actionScrollWindow.setEnable( true );\r\n" );
        output.append( "var cjOuter = document.getElementById(\"cjOuter\");\r\n" );
        output.append( "cjOuter.style.height = \"" + imageHeight + "px\";\r\n" );
        output.append( "cjOuter.style.width = \"" + imageWidth   + "px\";\r\n" );
        output.append( "main.actionScrollWindow.setElements( main.actionContent, cjOuter);\r\n" );
        output.append( "main.actionScrollWindow.handleResize();\r\n</SCRIPT>" );

        output.append( "\r\n"   );

        mapBuffer = new StringBuffer();
        hotSpotBuffer.setLength(0);
        List mbs;
        // The cached helper is reused only when it was built for this same gcpNode (compared by
        // identity); otherwise a new one is made so the display order matches the page being
        // built.
        if(mbOrderHelper == null || mbOrderHelper.getGcpNode() != gcpNode)
        {
            mbOrderHelper = new MicroblockOrderHelper(gcpNode);
        }

        mbs = mbOrderHelper.getMBsInDisplayOrder();

        // Only microblocks that have a non-empty logic template path are kept;
        // getJSPTemplateContext leaves the path unset when the definition has no "logictemplate"
        // child or when it fails.
        allJSPTemplateContexts = new ArrayList(mbs.size());
        JSPTemplateContext context;
        for(Iterator children = mbs.iterator(); children.hasNext();)
        {
            context = getJSPTemplateContext((CoreNode)children.next());
            if (context.getBlockPath() != null && context.getBlockPath().length() != 0)
            {
                allJSPTemplateContexts.add(context);
            }
        }
        // The renderArea and renderAllAreas methods are only emitted when at least one block has a
        // template; getFooter applies the same test before calling renderAllAreas, so the two must
        // stay in step.
        if(!allJSPTemplateContexts.isEmpty())
        {
            mapBuffer.append(getHotAreas());
        }

        output.append( "      <IMG border=\"0\" ");
        output.append( " SRC=\"/_common/lvl5/graphics/main/blank.gif\" "                   );
        output.append( " style=\"position:absolute; top:0px; left:0px; width:");
        output.append( imageWidth                                                                  );
        output.append( "px; height:"       );
        output.append( imageHeight                                                                 );
        output.append( "px; z-index:2;\"><SCRIPT>gPE();</SCRIPT>\r\n" );

        output.append( "          <div id=\"logicgraphic\" style=\"position:absolute; z-index:1; left: 0px; top: 0px; display:none;\">\r\n"      );

        output.append( "          <!-- Begin Centered Content Here -->\r\n"       );

        return output.toString();
    }
    
    private String getLogicImageCode( File imageFile )
    {
        return getLogicImageInSections(imageFile);
    }
    
    /**
     * Gets the code snippet for generating the HTML logic image.
     * If the image is large enough it is cropped into 2M pixel segments and reassembled
     * in JavaScript
     * @param logicImage the file w/ the image
     * @return the code snippet to add to the HTML
     */
    public static String getLogicImageInSections( File logicImage )
    {
        // this method assumes the file name is encoded and the image is transparent

        //TODO CJIO.urlQuery may be overkill since a logic image should have already been encoded
        String imageFileName = CJIO.urlQuery(logicImage.getName());
        BufferedImage image;
        try
        {
            image = ImageIO.read(logicImage);
            int w = image.getWidth();
            int h = image.getHeight();
            // The product is computed in int before widening to long, so images over about 2^31
            // pixels overflow; the division truncates, so a 4.9-megapixel image counts as 4 and is
            // not split under the default limit of 4.
            long megaPix = (image.getHeight()*image.getWidth())/1000000;

            int limit = CoreProduct.getIntProperty( "ui.logic.imagelimit", DEFAULT_IMAGE_LIMIT );
            // A limit of zero or less turns splitting off; the image is split only when its
            // whole-megapixel count is strictly greater than the limit.
            if ( limit > 0 && megaPix > limit )
            {
                StringBuilder preHtml = new StringBuilder();
                StringBuilder postHtml = new StringBuilder();
                postHtml.append( "<script>\n" );

                int chopHeight    = getChopSize( w, limit );

                // break up image into chopHeight x image width
                int part = 1;
                int top   = 0;
                while ( top < h )
                {
                    int height = chopHeight;
                    // The last strip is shortened so it ends at the image bottom; top still
                    // advances by the full chop height, so the loop stops after it.
                    if ( top + height > h )
                    {
                        height = h - top;
                    }
                    // The part number in the query string is 1-based and matches getPartialImage's
                    // part parameter.
                    String imageUrl = imageFileName + "?pt=" + part;
                    String id  = "multiPartLogicImage" + part;

                    preHtml.append( "<img id=\"" + id + "\" src=\"" + imageUrl
                                    + "\" style=\"position:absolute; top:" + top
                                    + "px; left:0px; z-index:0; visibility:hidden; width:" + w + "px; height:"+height+"px;\" />" );

                    postHtml.append( "multiPartLogicImages.push(document.getElementById('" + id + "'));\n" );

                    top  += chopHeight;
                    part += 1;
                }

                // The page script receives the same chop height used for the strip offsets so it
                // can place the parts.
                postHtml.append( " var LOGIC_IMG_CHOP_SIZE=" + chopHeight + ";\n" );
                postHtml.append( " startMutipartImageView() \n" );    
                postHtml.append( "</script>" );

                return preHtml.toString() + postHtml.toString();
            }
        }
        catch ( IOException e )
        {
            // give up on chopping up image
        }

        return "<img border=\"0\" src=\"" + imageFileName
               + "\" style=\"position:absolute; z-index:0; left: 0; top: 0\" >\r\n";
    }

    /**
     * Gets the Y length for chopping up the image into multiple parts
     * @param w the with of the image
     * @param limit the approx image size
     * @return  the chop size
     */
    private static int getChopSize(long w, long limit)
    {
        // A zero or negative width would divide by zero below, so a fixed 1000-row strip is used
        // instead.
        if (w <= 0) return 1000;
        // Each strip holds about half the limit in megapixels: with limit 4 and width 2000, 4 *
        // 500000 / 2000 = 1000 rows, and with width 500 it is 4000 rows. Strips are never shorter
        // than 1000 rows, so wide images give strips larger than the target.
        return (int)Math.max(1000, (limit * 500000) / w); // constrain to at least 1000 PX
    }
    
    /**
     * Gets the partial sub-image for the given part. The part number starts at 1.
     * @param pngFile           the file with the image
     * @param part  the 1 based part number
     * @return  the sub-image for given part
     * @throws Exception asked for an offfset beyond the length of the original image
     */
    public static BufferedImage getPartialImage( File pngFile, int part ) throws Exception
    {
        BufferedImage image = ImageIO.read(pngFile);
        int w               = image.getWidth ();
        int h               = image.getHeight();
        int limit           = CoreProduct.getIntProperty( "ui.logic.imagelimit", DEFAULT_IMAGE_LIMIT );
        int chopHeight      = getChopSize( w, limit );
        int newHeight       = chopHeight;
        // This must use the same property and getChopSize as getLogicImageInSections, or the
        // "?pt=" part numbers in the page would map to different rows than those served here. Part
        // 1 starts at row 0; part 3 with a 1000-row chop starts at row 2000.
        int offset          = ( part - 1 ) * chopHeight  ;

        // Offsets at or past the image height mean the part number is beyond the last strip; a
        // part of zero or less gives a negative offset, which passes this check and is handed to
        // getSubimage.
        if ( offset < h )
        {
            // The last strip is cut to the rows that remain, matching the height written for it in
            // the page.
            if ( ( offset + newHeight ) > h )
            {
                newHeight = h - offset;
            }
        }
        else
        {
            throw new Exception( "Requested offset of " + offset +
                                 " exceeded the length " + h    +
                                 " of the image.")   ;
        }

        return image.getSubimage( 0, offset, w, newHeight );
    }

    private void setImageURL(CoreNode imageNode, File imageFile) throws CJException
    {
        CoreDataSession cs = null;

        try
        {
            CoreNode nodeForSet = imageNode;
            // A read-only session cannot take the URL attribute, so a separate session is opened,
            // the matching node is updated there and committed; the finally block always closes
            // that session, even when the set or commit fails.
            if(imageNode.getSession().isReadonly())
            {
                cs = CoreDataSession.open(imageNode.getSession().getUserSession(), 1);
                nodeForSet = cs.getCorrespondingCoreNode(imageNode);
            }

            nodeForSet.setAttribute(CoreNode.URL, imageFile.getName());
            if(cs != null)
                cs.commit();
        }
        finally
        {
            if(cs != null)
                cs.close();
        }
    }

    /**
     * Gets the footer code for the logic page
     * @return the footer code for the logic page
     */
    protected String getFooter()
    {
        StringBuffer output = new StringBuffer();

        // Must match the emptiness test in getHeader, which is what declares renderAllAreas in the
        // page; getHeader must therefore run before this method.
        if (!allJSPTemplateContexts.isEmpty())
        {
            output.append( "         <% wrapper.renderAllAreas(); %>");
        }

        output.append        ( "          </div></div>\r\n" );

        output.append( "<script> document.getElementById('logicgraphic').style.display = 'block'; </script>"   );
        output.append( "<%@ include file=\"/_common/lvl5/includes/logic_footer.jsp\" %>\r\n\r\n"   );

        return output.toString();
    }


    /**
     * Gets the JspPageBuilder.JSPTemplateContext for the given microblock
     * @param gcpBlock the microblock node
     * @return the JspPageBuilder.JSPTemplateContext for the given microblock
     */
    private JSPTemplateContext getJSPTemplateContext(CoreNode gcpBlock)
    {
        JSPTemplateContext context = new JSPTemplateContext();

        try
        {
            context.setBlockName( getMicroblockPath( gcpBlock.getReferenceName() ) );

            String extentText = gcpBlock.getChild("extents").getValueString();
            StringTokenizer  extentTokenizer = new StringTokenizer( extentText, "," );
            // Extents are expected as four comma-separated integers, left then top first; the last
            // two are parsed only to reject malformed text. Any bad or missing token throws, is
            // caught below, and leaves the block without a template path, so it is dropped from
            // the page.
            if ( extentTokenizer.hasMoreTokens() )
            {
                context.setLeft( Integer.parseInt(extentTokenizer.nextToken()) );
                context.setTop ( Integer.parseInt(extentTokenizer.nextToken()) );

                Integer.parseInt(extentTokenizer.nextToken());
                Integer.parseInt(extentTokenizer.nextToken());
            }

            if(defBuilder == null)
                defBuilder = new EquipmentDefinitionBuilder(gcpBlock.getSession());

            // need to make sure the meta microblock trees are created  before calling getCBSDef
            MetaMicroblockDefinitionBuilder.initialize();
            CoreNode cbsBlock = defBuilder.getCbsDef( gcpBlock );
             //Grab the html template in the cbs file if there is one.
            if (cbsBlock.hasChild("logictemplate"))
                context.setBlockPath( cbsBlock.getChild("logictemplate").getValueString() );
            else
            {
                // MAYBE A METABLOCK
                if ( trace.verbose )
                {
                    trace.info( "No HTML microblock logic template found for " + cbsBlock.getReferenceName() );
                }
            }

            // Only blocks whose definition carries the logic popup attribute get a hot area; the
            // raw extent text is emitted verbatim as arguments of the generated renderArea call.
            addMapArea(gcpBlock, cbsBlock, extentText);

        }
        catch (Exception e)
        {
            if( trace.verbose )
            {
                trace.info("Error creating line in logic file: " + e.toString());
            }
        }

        return context;
    }

    /**
     * subclasses can override by adding additional string to blocks name
     * @param microBlockName microblock path
     * @return name that is used by jsp rendering
     */
    protected String getMicroblockPath(String microBlockName)
    {
        return microBlockName;
    }

    /**
     * Gets a string of code for including microblock html into the logic page for the given
     * microblock.
     * @param context the microblock's JspPageBuilder.JSPTemplateContext
     * @return a string of code for including microblock html into the logic page for the given          microblock
     */
    protected String getMicroBlockMethod(JSPTemplateContext context)
    {
        if (context.getBlockPath().length() == 0 )// no template
        {
            // could create one from scratch
            // put some comments in the log file for now.
        }

        StringBuffer output = new StringBuffer();

        //Evaluate the context
        String blockPath = URLUtilities.buildURL( context.getBlockPath(), "", "lvl5", Core.getSystemDirectory().getName(), ".jsp" );

        output.append( "            <DIV style=\"position:absolute; left:" );
        output.append( "<%= left %>" );
        output.append( "px; top:" );
        output.append( "<%= top %>" );
        output.append( "px; z-index:1; \">\r\n" );
        output.append( "              <% pageContext.setAttribute(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.controls.MicroBlockContext(binder,pageContext," );
        output.append( "mbName" );
        output.append( ",\"\"), PageContext.REQUEST_SCOPE);%>\r\n" );
        output.append( "              <%@ include file=\"" );
        output.append( blockPath );
        output.append( "\"%>\r\n" );

        output.append( "            </DIV>\r\n\r\n" );

        return output.toString();
    }

    /**
     * Deletes the old logic images and extracts the logic image from the .gcp file
     * into a new timestamped image file.
     * @param imageNode the image node in the gcp tree
     * @param equipmentName name of equipment
     * @return the image file
     * @throws InvalidGCPNodeException If the image cannot be created
     */
    protected File verifyImageFile(CoreNode imageNode, String equipmentName)
        throws InvalidGCPNodeException
    {
        try
        {
            // Old images are removed first, then a new name carrying the current hour, minute and
            // second is made, so a new file name is produced on each rebuild.
            deleteImageFiles(equipmentName);
            File logicImageFile = getTimestampedImageFile(equipmentName); // always a new file

            GcpFile gcpFile = new GcpFile(equipmentName, false);
            try
            {

                BufferedImage image;
                try
                {
                    image = ImageIO.read( gcpFile.getLogicImageInputStream() );

                }
                catch (CJException e)
                {
                    String msg = "Error: cannot extract logic image from \"" + gcpFile.getRelativeFilePath() + "\". Logic page will not be created.";
                    trace.error( msg );
                    throw new CJMissingImageFileException( msg );
                }

                // opaque black is made transparent
                BufferedImage transparentImage  = processImageForPrintability( logicImageFile.getName(), image, 0xFF000000 );
                ImageIO.write(transparentImage, "png", logicImageFile );
            }
            finally
            {
                // The gcp archive is closed whether or not extraction and writing succeed.
                gcpFile.closeZipFileQuiet();
            }
            return logicImageFile;
        }
        catch (IOException ioex)
        {
            throw new InvalidGCPNodeException(ioex.getMessage());
        }
    }

    /**
     * Removes the old logic images if they exist.
     * @param equipmentName the name of the equipment
     */
    public void deleteImageFiles(String equipmentName)
    {
        // The untimestamped image name is deleted as well as all timestamped ones.
        File imageFile = getImageFile(equipmentName);
        if (imageFile != null)
            imageFile.delete();
        File[] imageFiles = getOldImageFiles( equipmentName );
        File   logicImageFile;
        for ( int i = 0; i < imageFiles.length; i++ )
        {
            logicImageFile = imageFiles[ i ];
            if( logicImageFile.exists() )
            {
                logicImageFile.delete();
            }
        }

    }

    /**
     * Post processes the image for printing.
     * @param imageName the image file name, used in the fault log
     * @param originalImage the image to process
     * @param transparentColor the color to make transparent
     * @return the processed image, or the original image if processing failed
     */
    protected BufferedImage processImageForPrintability(String imageName, BufferedImage originalImage, int transparentColor)
    {
        try
        {
            return IMAGE_PRINT_PROCESSOR.processImage(originalImage, transparentColor);
        }
        catch (Throwable e)
        {
            CoreProduct.logFault("Failed to process logic image " + imageName + " for printing", e);
            return originalImage; // just return original image
        }
    }

    

    private void addMapArea( CoreNode node, CoreNode cbsNode, String parentExtent )
    {
        if ( cbsNode.hasAttribute( CoreNodeConstants.LOGIC_POPUP_SET ) )
        {
            String refName        = node.getReferenceName();
            hotSpotBuffer.append("                 renderArea(\"");
            hotSpotBuffer.append( refName              );
            hotSpotBuffer.append( "\", \"");
            hotSpotBuffer.append( parentExtent         );
            hotSpotBuffer.append( "\");\r\n");
        }

    }
    /**
     * Deletes the logic page and logic image file for the given gcp node
     * @param equipmentName name of the equipment
     */
    public void removeLogicFiles(String equipmentName)
    {
        File logicFile = getLogicFile(equipmentName);
        if (logicFile.exists())
            logicFile.delete();

        deleteImageFiles(equipmentName);
    }

    private String getHotAreas()
    {
        StringBuffer output = new StringBuffer();

        output.append("              boolean isFirstItem = true;\r\n");
        output.append("              public void renderArea (String refName, String extentText) throws Exception, JspException \r\n");
        output.append("              {   \r\n");

        output.append("                 CoreNode blocksNode;\r\n");
        output.append("                 try\r\n");
        output.append("                 {\r\n");
        output.append("                    blocksNode = " + getFindBlocksCode() );
        output.append("                 }\r\n");
        output.append("                 catch (com.callazo.green.core.data.CoreNotFoundException ex)\r\n");
        output.append("                 {\r\n");
        output.append("                    blocksNode    = null;\r\n");
        output.append("                 }\r\n");
        output.append("                 if (blocksNode == null)\r\n");
        output.append("                 {\r\n");
        output.append("                    this.location.getSession().getUserSession().notifyUserOfError(ErrorNumber.EQUIPMENT_OPERATION_FAILED,\"Definition is invalid for node \"+refName);\r\n");
        output.append("return;\r\n");
        output.append("                 }\r\n");

        output.append("                 if (blocksNode.hasChild(refName))\r\n");
        output.append("                 { \r\n");

        // The generated page reads the popup set from the live definition, so a block listed at
        // build time is skipped at render time if that child or attribute is gone.
        output.append("                    String actionSet = blocksNode.getChild(refName).getCoreNodeAttribute(CoreNode.DEFINITION).getAttribute(CoreNode.LOGIC_POPUP_SET);\r\n");
        output.append("                    if (actionSet != null) \r\n");
        output.append("                    { \r\n");
        output.append("                       CoreNode actionSetNode = location.evalToNode(actionSet);\r\n");

        // The first rendered area gets no leading comma so the emitted JavaScript array literal
        // stays valid.
        output.append("                       if(isFirstItem)\r\n");
        output.append("                       {\r\n");
        output.append("                          isFirstItem = false;\r\n");
        output.append("                       }\r\n");
        output.append("                       else\r\n");
        output.append("                       {\r\n");
        output.append("                          out.println(\",\");\r\n");
        output.append("                       }\r\n");
        output.append("                       out.print(\" new MbObj(\\\"\"+refName+\r\n");
        output.append("                                       \"\\\",\"+extentText+\r\n");
        output.append("                                       \",\\\"\"+LocationRequest.encodeLocationUri("+getJumpLocationCode()+", null, null, null, null)+\r\n");
        output.append("                                       \"\\\",\\\"\"+actionSetNode.getAttribute(CoreNode.WIDTH)+\r\n");
        output.append("                                       \"\\\",\\\"\"+actionSetNode.getAttribute(CoreNode.HEIGHT)+\r\n");
        output.append("                                       \"\\\" )\");\r\n");
        output.append("                    } \r\n");
        output.append("                 }\r\n");
        output.append("              }   \r\n\r\n");

        output.append("              public void renderAllAreas () throws Exception, JspException \r\n");
        output.append("              {   \r\n");
        output.append("                 out.println(\"  <script>var mbObjArray=new Array(\");\r\n");

        output.append(hotSpotBuffer.toString());
        
        output.append("                 out.println(\"); </script>\");\r\n");
        output.append("                 out.flush();\r\n");
        output.append("              }   \r\n\r\n");

        return output.toString();
    }

    /**
     * code that finds the blocks node of the location's definition
     * @return the code snippet
     */
    String getFindBlocksCode()
    {
        // Subclasses in the package can override this and getJumpLocationCode to change where the
        // generated page looks up blocks and jump targets.
        return "this.location.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION).getChild(\"blocks\");\r\n";
    }
    
    String getJumpLocationCode()
    {
        return "location.getChild(refName), \"logic-popup-set\"";
    }
}
