/*
 * Renders a JSP color-map control as JavaScript. The mapinfo attribute is split into
 * ColorMapItems, and each item's color is matched to a palette index in the GIF or PNG named by
 * theimg. getMapping registers each item's primitive, or when a table name is set, one data-table
 * primitive for the whole map. It returns a JavaScript array that pairs each color index with a
 * primitive id, a name or null. generateCode_lvl5 must call getMapping before it writes the
 * constructor parameters, because getMapping sets colorMapTableValueBinder and tablePrimId, which
 * decide the extra table parameters. doEndTag and doRelease clear the per-use state.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ui.GIFUtils.GIFImage;
import com.callazo.green.common.ui.GIFUtils.GIFInputStream;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.datatable.util.TableVariableStringParser;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.colormap.DataTableValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;
import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;
import com.callazo.green.web.servlets.lvl5.colormap.PNGUtils.PngIndexProcessor;
import com.callazo.green.web.util.ColorMapItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Controlcolormap
 */
public class TagColorMap extends TagBase {
    private static final CJTrace trace = new CJTrace(TagColorMap.class);

    /**
     * Holds the path already rewritten by processImagePath, so it is either absolute or resolved
     * against the requesting page's directory.
     */
    private String theimg;          // attributes for Icon
    private String width;
    private String height;
    private String usemap;          // attributes for Map
    private String mapinfo;
    private String usecolor;        // for backward compatibility; not used anymore
    private String processvalue;    // another attribute for Icon
    /**
     * When non-null, and the session has no trend data session, getMapping routes values through a
     * DataTableValueBinder, and registerItemAsPrimitive stops adding the "/~color" suffix.
     */
    private String tablename;
    private String colorColumnName;
    /**
     * Created lazily by getColorMapValueBinder and reused for the rest of this tag use; cleared in
     * doEndTag. When it is a DataTableValueBinder, generateCode_lvl5 emits three extra table
     * parameters and getMapping falls back to primitive names.
     */
    private ValueBinder colorMapTableValueBinder;
    /**
     * Set by getMapping when the table primitive is registered, and read afterwards as the first
     * extra constructor parameter.
     */
    private String tablePrimId;
    private String tableColumnLocalVariable;
    /**
     * Appended after a ":" to the table primitive name, and also parsed by
     * TableVariableStringParser into the table variables passed to the DataTableValueBinder.
     */
    private String tableVariables;

    public TagColorMap() {
        setControlinfo("colormap");
    }

    public void setTheimg(String value) {
        // The path is resolved here from pageContext's request URI, so it relies on the JSP
        // container setting the page context before it sets attributes.
        theimg = processImagePath(value);
    }

    public void setWidth(String value) {
        width = value;
    }

    public void setHeight(String value) {
        height = value;
    }

    public void setUsemap(String value) {
        usemap = value;
    }

    public void setMapinfo(String value) {
        mapinfo = value;
    }

    public void setUsecolor(String value) {
        usecolor = value;
    }

    public void setProcessvalue(String value) {
        processvalue = value;
    }

    public void setTablename( String value )
    {
        tablename = value;
    }

    public void setTablecolumn( String value )
    {
        colorColumnName = value;
    }

    public void setTablecolumnvariable( String value )
    {
        tableColumnLocalVariable = value;
    }
    
    public void setTablevariables( String value )
    {
        tableVariables = value;
    }
    

    public String getTheimg() {
        return theimg;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getUsemap() {
        return usemap;
    }

    public String getMapinfo() {
        return mapinfo;
    }

    public String getUsecolor() {
        return usecolor;
    }

    public String getProcessvalue() {
        return processvalue;
    }

    public String getTablename( )
    {
        return tablename;
    }

    public String getTablecolumn( )
    {
        return colorColumnName;
    }

    public String getTablecolumnvariable( )
    {
        return tableColumnLocalVariable;
    }

    public String getTablevariables( )
    {
        return tableVariables;
    }

    /**
     * Each leading "../" removes one directory from the page's directory. Example: request URI
     * "/app/pages/sub/view.jsp" with "../img/a.gif" gives base "/app/pages/sub", then one loop
     * pass gives "/app/pages" and "img/a.gif", and the result is "/app/pages/img/a.gif".
     */
    private String processImagePath(String origPath) {
        // A null, empty or absolute path is returned unchanged.
        if (origPath == null || origPath.length() < 1 || origPath.charAt(0) == '/')
            return origPath;
        // A leading "./" means the current directory, so it is simply dropped.
        if (origPath.length() > 1 && (origPath.charAt(0) == '.' && origPath.charAt(1) == '/'))
            origPath = origPath.substring(2);
        String basepath = CJIO.urlPathToString(((HttpServletRequest)pageContext.getRequest( )).getRequestURI());
        // Drops the page file name, leaving the directory that relative paths are resolved
        // against.
        basepath = basepath.substring(0, basepath.lastIndexOf('/'));
        int newEnd = basepath.lastIndexOf('/');
        // The loop also stops once no '/' is left in basepath, so extra "../" segments cannot
        // climb above the first path segment.
        while (origPath.indexOf("../") != -1 && newEnd != -1) {
            basepath = basepath.substring(0, newEnd);
            origPath = origPath.substring(3);
            newEnd = basepath.lastIndexOf('/');
        }
        return basepath + "/" + origPath;
    }

    /*
     * Create the array of ColorMapItems out of the mapinfo attribute
     */
    protected ColorMapItem[] getColorMapItems() {
        // Stays empty if mapinfo is null or parsing fails; the image lookup below then receives an
        // empty list.
        ColorMapItem[] itemArray = new ColorMapItem[0];
        StringTokenizer maptokens;
        String itemString;
        String primname;
        String primid;
        String indexString;
        int lastpos;    // last position of comma
        int nextpos;    // next position of comma
        int i = 0;  // index to add items
        try {
            if (mapinfo != null ) {
                maptokens = new StringTokenizer(mapinfo, ";");
                if (trace.verbose)
                    trace.info("Found " + maptokens.countTokens() + " items in the mapinfo attribute");
                // A LinkedHashMap keeps the first-seen order of the ";"-separated entries and
                // collapses duplicates. Example: "a,1,3;a,1,3;b,2,5" yields two entries.
                Map itemHash = new LinkedHashMap();
                // the map prevents duplicates
                while (maptokens.hasMoreTokens())
                    itemHash.put((String)maptokens.nextElement(), null);
                if (trace.verbose)
                    trace.info("itemHash has " + itemHash.size() + " entries");
                // Sized by the number of distinct entries. Entries that are skipped or fail to
                // parse leave null slots, because i only advances on success. getMapping reports
                // those slots as error 3023.
                itemArray = new ColorMapItem[itemHash.size()];
                Iterator iter = itemHash.keySet().iterator();
                while (iter.hasNext()) {
                    itemString = (String)iter.next();
                    try {
                        // separate itemString into the ColorMapItem parts
                        lastpos = 0;
                        // Entries have the form name,id,index. A leading comma means there is no
                        // name.
                        nextpos = itemString.indexOf(',');
                        if (lastpos == nextpos)
                            primname = "";
                        else 
                        {
                            // An "~addr" part carries its own commas, so the name cannot end at
                            // the first comma.
                            int tildeAddr = itemString.indexOf( "~addr", lastpos );
                            if ( tildeAddr == -1 )
                            	primname = itemString.substring(lastpos, nextpos);
                            else {
                            	boolean foundPrimname = false;
                            	// From each "~addr", three commas are skipped, and the name ends
                            	// at the fourth. Example: "X~addr,1,2,3,id7,4" yields the name
                            	// "X~addr,1,2,3", the id "id7" and the index "4". A later "~addr"
                            	// repeats the scan from that point.
                            	while ( !foundPrimname ) {
                            		int addrStart = tildeAddr;
                            		tildeAddr = itemString.indexOf( ',', tildeAddr );
                            		tildeAddr = itemString.indexOf( ',', tildeAddr + 1 );
                            		tildeAddr = itemString.indexOf( ',', tildeAddr + 1 );
                            		nextpos = itemString.indexOf( ',', tildeAddr + 1 );
                            		tildeAddr = itemString.indexOf( "~addr", tildeAddr );
                            		// The check at or before addrStart catches a later search that
                            		// fails to move past the current "~addr". This can happen once
                            		// comma searches return -1 and restart near the start. The
                            		// exception is caught per item, so only this entry is dropped.
                            		if ( tildeAddr == -1 )
                            			foundPrimname = true;
                            		else if ( tildeAddr <= addrStart )
                            			throw new IllegalArgumentException( "incomplete ~addr in mapinfo entry" );
                            		else
                            			nextpos = itemString.indexOf( ',', tildeAddr );
                            	}
                            	primname = itemString.substring(lastpos, nextpos);
                            }
                        }
                        lastpos = nextpos + 1;
                        nextpos = itemString.indexOf(',', lastpos);
                        // only the substring from lastpos to nextpos is taken
                        // for the primitive id, not the rest of the itemString
                        primid = itemString.substring(lastpos, nextpos);
                        lastpos = nextpos + 1;
                        nextpos = itemString.indexOf(',', lastpos);
                        // Everything after the id is the index text, even if it contains more
                        // commas.
                        indexString = itemString.substring(lastpos);
                        // An entry whose index is "null" or empty is skipped and leaves a null
                        // slot.
                        if (!indexString.equals("null") && !indexString.equals("")) {
                            // A name or id of "null" or "" becomes a real null. getMapping then
                            // uses the id directly when only the id is present.
                            if (primname == null || primname.equals("null") || primname.equals(""))
                                primname = null;
                            if (primid == null || primid.equals("null") || primid.equals(""))
                                primid = null;
                            itemArray[i] = new ColorMapItem(null, primname, primid, new ColorChange(indexString, null));
                            i++;
                        }
                    } catch (Exception e) {
                        // A bad entry is logged and the remaining entries are still parsed.
                        trace.error("problem adding colormapitem: " + e.toString());
                    }
                }
            }
        } catch (Exception ex) {
            trace.error("problem creating colormap: " + ex.toString());
        }
        // need to reverse array to put colors in same order as in designer
        Collections.reverse(Arrays.asList(itemArray));

        // Look up the palette index of each color change in the image
        List colorChanges = new ArrayList(itemArray.length);
        // Null slots are skipped, so only parsed items get palette indexes.
        for (i = 0; i < itemArray.length; i++) {
            if (itemArray[i] != null)
                colorChanges.add(itemArray[i].getColorChange());
        }
        // The extension test ignores case. For any other format the ColorChanges keep whatever
        // index they already had.
        if (getTheimg().toLowerCase().endsWith("gif"))
            setGifIndexes(getTheimg(), colorChanges);
        else if (getTheimg().toLowerCase().endsWith("png"))
            setPngIndexes(getTheimg(), colorChanges);
        return itemArray;
    }

    /**
     * PngIndexProcessor reads the PNG and fills in the indexes of the given ColorChanges. A read
     * failure is logged, and the indexes stay as they were.
     */
    private void setPngIndexes(String imageName, List colorChanges) {
        InputStream inStream = null;
        try {
            PngIndexProcessor processor = new PngIndexProcessor();
            processor.setColorChanges(colorChanges);
            File systemParent = Core.getSystemDirectory().getParentFile();
            // theimg starts with '/', so joining it to the parent of the system directory forms a
            // file path under that parent.
            inStream = new FileInputStream(systemParent + imageName);
            processor.processImage(inStream, null);
        } catch (IOException e) {
            trace.error("Error processing image " + imageName, e);
        } finally {
            try {
                // The stream is closed whether or not processing failed, and close errors are
                // ignored.
                if (inStream != null)
                    inStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
    
    /**
     * Loads the GIF and sets each ColorChange that has no index yet to the palette index of its
     * old color. Changes that already have an index are left alone.
     */
    private void setGifIndexes(String imageName, List colorChanges) {
        GIFInputStream gis = null;
        FileInputStream fis = null;
        try {
            File systemParent = Core.getSystemDirectory().getParentFile();
            File imageFile = new File(systemParent + imageName);
            fis = new FileInputStream(imageFile);
            gis = new GIFInputStream(fis);
            GIFImage gi = new GIFImage(gis, false);
            Iterator iterator = colorChanges.iterator();
            while (iterator.hasNext()) {
                ColorChange colorChange = (ColorChange) iterator.next();
                if (!colorChange.hasIndex())
                    colorChange.setIndex(gi.getIndexOfColor(colorChange.getOldColor()));
            }
        } catch (IOException e) {
            trace.error("Error processing image " + imageName, e);
        } finally {
            // Both the GIF stream and the underlying file stream are closed, because either may be
            // open when an exception occurs.
            try {
                if (gis != null)
                    gis.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    @Override
    public void setParameters( Hashtable params )
    {
    	super.setParameters( params );
    }

    /*
     * Method creates the JavaScript equivalent of the tag.
     */
    @Override
    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
        ArrayList errorList = new ArrayList();
        String iconHelper = null;

        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);

        builder.beginScript();

        // Parsing and image lookup happen before mapping, so each item's color index is known when
        // the mapping array is written.
        ColorMapItem[] itemArray = getColorMapItems();
        // This call may write primitive declarations into the script, and must come before
        // beginControl. It also sets tablePrimId and colorMapTableValueBinder, which the parameter
        // block below reads.
        String mapping = getMapping(itemArray, errorList, builder, primBinder);

        String controlid = getControlid();

        builder.beginControl(controlid, "ControlColorMap");

        iconHelper = JavaScriptCodeBuilder.buildIcon(theimg, width, height);

        builder.addParameterNoComma(iconHelper, false);      // this and the following parameters are
        builder.addParameter(mapping, false);                //   relative to the "start" of the constructor,
        builder.addParameter(usemap, true);                  //   which starts after controldata.
        builder.addParameter(processvalue, false);           //
        // The three table parameters are added only when getMapping built a data-table binder, so
        // the constructor's argument count depends on tablename.
        if ( colorMapTableValueBinder != null && colorMapTableValueBinder instanceof DataTableValueBinder )
        {
            builder.addParameter( tablePrimId, true );
            builder.addParameter( colorColumnName, true );
            builder.addParameter( tableColumnLocalVariable, true );
        }

        builder.endControl(controlid);

        // Finish handling any errors that occurred during processing
        if (!errorList.isEmpty()) {
            // Error 3024 names the image, and each item error follows on its own indented line.
            // The error is written after the control, so the control is still emitted.
            StringBuilder errorMessage = new StringBuilder (tagHelper.getErrorMsgText(3024, new String[]{getTheimg()}));
            Iterator iter = errorList.iterator();
            while ( iter.hasNext() ) {
                errorMessage.append( "\n    " );
                errorMessage.append( (String)iter.next( ) );
            }
            builder.invalidValueError( errorMessage.toString() );
        }
        builder.endScript();
    }


    /**
     * Builds a JavaScript array literal of color-index/primitive pairs. Example: items with
     * indexes 3 and 7, where only the first has id "p1", yield ["3", "p1", "7", null].
     * Registration errors are added to errorList instead of being thrown.
     */
    private String getMapping(ColorMapItem[] itemArray, ArrayList errorList, JavaScriptCodeBuilder builder, PrimitiveBinder primBinder) {
        String mapping = null;
        SingleValuedAssociation primAssociation = null;
        String idOfPrimitive;
        String primName;
        ValueBinder valueBinder = null;

        PlatformUserSession pus = (PlatformUserSession)primBinder.getCoreDataSession( ).getUserSession( );
        String locationToUse = pus.getCurrentLocation( ).getPath( );
        // The table binder is not used without a table name or when a trend data session is
        // present; valueBinder then stays null.
        boolean dontUseTableValueBinder =
            tablename == null || primBinder.getCoreDataSession( ).hasTrendDataSession( );
        valueBinder = dontUseTableValueBinder ? null :
            getColorMapValueBinder( locationToUse, itemArray, primBinder.getCoreDataSession().getOperator( ) );
        StringBuffer mapping_temp = new StringBuffer("[");
        if (itemArray != null) {
            for (int index = 0; index < itemArray.length; index++) {
                idOfPrimitive = null;
                primAssociation = null;
                // A null slot, from a skipped or malformed entry, adds no pair to the array, only
                // an error message.
                if (itemArray[index] == null) {
                    errorList.add(tagHelper.getErrorMsgText(3023, null) );
                }
                else {
                    // An item with only an id is used as-is, without registration. primAssociation
                    // stays null, so isValueValid accepts it.
                    if ( itemArray[index].getPrimitiveName() == null &&
                            itemArray[index].getPrimitiveId() != null) {
                     idOfPrimitive = itemArray[index].getPrimitiveId();
                    }
                    else { // keep running for each item in itemArray.
                        if (primBinder.isExpression(itemArray[index].getPrimitiveName())) {
                            try {
                                primAssociation = builder.appendPrimitiveExpression(primBinder, itemArray[index].getBlockName(), itemArray[index].getPrimitiveName(), null, false, valueBinder);
                                idOfPrimitive = primAssociation.getId();
                            } catch (CJPrimitiveRegistrationException prex) {
                                errorList.add(tagHelper.getErrorMsgText(prex.getErrorNumber(), prex.getErrorMessageParameters()));
                            } catch (PrimitiveAssociator.SkipExpression sx) {
                                // swallow it
                            }
                            // The script block is closed and reopened after every expression item,
                            // including ones that failed or were skipped.
                            builder.endScript();
                            builder.beginScript();
                        } else if (valueBinder != null && valueBinder instanceof DataTableValueBinder ) {
                            // just need to register the table once, it bundles all of the rest of the operations
                            // in.
                            if ( index == itemArray.length - 1 ) {
                                try {
                                    StringBuilder tablePrimitiveName =
                                        new StringBuilder ( makeUniqueTablePrimitiveId( primBinder, tablename ) );
                                    if ( tableVariables != null && tableVariables.length() > 0 )
                                        tablePrimitiveName.append( ":" ).append( tableVariables );
                                    primAssociation = tagHelper.registerPrimitive( primBinder, null, tablePrimitiveName.toString(), tablePrimitiveName.toString(), valueBinder );
                                    // Stored for generateCode_lvl5, which emits it as the first
                                    // table parameter after getMapping returns.
                                    tablePrimId = primAssociation.getId();
                                    addPrimitive(primAssociation, builder, primBinder);
                                    // don't need the idOfPrimitive at this point.
                                } catch (CJPrimitiveRegistrationException prex) {
                                    errorList.add(tagHelper.getErrorMsgText(prex.getErrorNumber(), prex.getErrorMessageParameters()));
                                } catch (PrimitiveAssociator.SkipExpression sx) {
                                    // swallow it
                                }
                            }
                        } else { // if expression else if datatable
                            try {
                                primAssociation = registerItemAsPrimitive(itemArray[index], primBinder, valueBinder);
                                idOfPrimitive = addPrimitive(primAssociation, builder, primBinder);
                            } catch (CJPrimitiveRegistrationException prex) {
                                errorList.add(tagHelper.getErrorMsgText(prex.getErrorNumber(), prex.getErrorMessageParameters()));
                            } catch (PrimitiveAssociator.SkipExpression sx) {
                                // swallow it
                            }
                        } // if table or expression else
                    } // if primitiveName or id non-null else

                    if (index > 0)
                        mapping_temp.append(", ");
                    // The color index comes from the GIF or PNG lookup in getColorMapItems.
                    int colorIndex = itemArray[index].getColorChange().getIndex();
                    // Only use the primitive id if there is one and its value is valid
                    // when running in virtual time.
                    if ( idOfPrimitive != null && isValueValid(primAssociation, primBinder) ) {
                        mapping_temp.append("\"");  // need quotes around color index
                        mapping_temp.append(colorIndex);
                        mapping_temp.append("\", \"");
                        mapping_temp.append(idOfPrimitive);
                        mapping_temp.append("\"");
                    } else {
                        // if the color map is pointing into a table, we'll allow any kind of column extracted.
                        if ( colorMapTableValueBinder != null && colorMapTableValueBinder instanceof DataTableValueBinder ) {
                            mapping_temp.append("\"");  // need quotes around color index
                            mapping_temp.append(colorIndex);
                            mapping_temp.append("\", \"");
                            primName = itemArray[index].getPrimitiveName();
                            // Cuts the name before the character that precedes its last "~".
                            // Example: "col/~color" has its last "~" at 4, giving substring(0, 3)
                            // = "col".
                            primName = primName.indexOf( "~" ) >= 0 ?
                                primName.substring( 0, primName.lastIndexOf( "~" ) - 1 ) : primName;
                            mapping_temp.append( primName );
                            mapping_temp.append( "\"" );
                        }
                        else {
                            // the item goes into the mapping list without a primitive.
                            mapping_temp.append("\"");  // need quotes around color index
                            mapping_temp.append(colorIndex);
                            mapping_temp.append("\", null");
                        }
                    }
                }  // if itemArray[index] is null else
            }
        }
        mapping_temp.append("]");
        mapping = mapping_temp.toString();
        return mapping;
    }

    /**
     * Adds an increasing "~n" suffix until the id is free. Example: if "TABLE::orders" and
     * "TABLE::orders~1" are taken, it returns "TABLE::orders~2".
     */
    private String makeUniqueTablePrimitiveId( PrimitiveBinder primBinder, String baseId )
    {
        int uniqueNumber = 0;
        String tryId = "TABLE::" + baseId;
        while ( primBinder.getAssociationById( tryId ) != null )
        {
            uniqueNumber++;
            tryId = "TABLE::" + baseId + "~" + uniqueNumber;
        }

        return tryId;
    }
    /**
     * The binder is built only on the first call of a tag use; the table variables are parsed on
     * every call but used only when the binder is created.
     */
    private ValueBinder getColorMapValueBinder( String locationToUse, ColorMapItem[] itemArray, Operator operator ) {
        Map< String, String > tableVars = new TableVariableStringParser().extractTableVars( tableVariables );
        if ( colorMapTableValueBinder == null )
            colorMapTableValueBinder = new DataTableValueBinder( locationToUse, tablename, itemArray, operator, tableVars );
        return colorMapTableValueBinder;
    }
    
    /**
     * The check applies only when the time machine is started and there is an association. It
     * builds a faded-state updater from the association's microblocks and treats the value as
     * valid when that state is not faded. Otherwise it returns true.
     */
    private boolean isValueValid( SingleValuedAssociation primAssociation, PrimitiveBinder primBinder ) {
    	
    	if ( getUserSession().isTimeMachineStarted() && primAssociation != null ) {
        	StateStyleUpdater fadedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.faded, null);
        	fadedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
        	return !(fadedUpdater.getState());
        } else
        	return true;
    }
    /**
     * Without a table name, the item is first registered under name + "/~color", falling back to
     * the plain name if that fails. With a table name both attempts use the plain name. A failure
     * of the second attempt propagates to getMapping.
     */
    private SingleValuedAssociation registerItemAsPrimitive( ColorMapItem item, PrimitiveBinder primBinder, ValueBinder valueBinder )
        throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        SingleValuedAssociation primAssociation;
        // Try the name with the ~color attribute first, falling back to the plain name.
        try {
        	String primName = item.getPrimitiveName() + ( tablename == null ? "/~color" : "" );
            primAssociation = tagHelper.registerPrimitive( primBinder, item.getBlockName(), primName, item.getPrimitiveId(), valueBinder );
        }
        catch ( CJPrimitiveRegistrationException prex ) {
        	primAssociation = tagHelper.registerPrimitive( primBinder, item.getBlockName(), item.getPrimitiveName(), item.getPrimitiveId(), valueBinder );
        }
        catch( PrimitiveAssociator.SkipExpression sx ) { throw new PrimitiveAssociator.SkipExpression( sx.getMessage() ); }
        return primAssociation;
    }
    
    private String addPrimitive( SingleValuedAssociation primAssociation, JavaScriptCodeBuilder builder, PrimitiveBinder primBinder ) 
        throws CJPrimitiveRegistrationException 
    {
        String idOfPrimitive;
        // The JavaScript primitive class chosen for the association's value type decides which
        // declaration is written.
        String primType = builder.getPrimitiveType(primAssociation.getValueType());
        if (primType == "PrimitiveEnum") {
            SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
            builder.appendPrimitiveEnum(primAssociation, setDefReg);
        }
        else if (primType == "PrimitiveBoolean") {
            // A boolean is still declared if its set definition cannot be registered.
            try {
                SetDefinitionAssociation setDefReg = tagHelper.registerSetDefinition(primBinder, primAssociation, null, null);
                builder.appendPrimitiveSetDefinition(setDefReg);
            } catch (CJPrimitiveRegistrationException prex) {
                // ignored; the boolean is appended without a set definition
            }
            builder.appendPrimitiveBoolean(primAssociation);
        } else if (primType == "PrimitiveNumber") {
            builder.appendPrimitiveNumber(primAssociation);
        } else if (primType == "PrimitiveString") {
            builder.appendPrimitiveCharStr(primAssociation);
        } else if (primType == "PrimitiveDataTable") {
            builder.appendPrimitiveDataTable(primAssociation, true);
        } else {
            // An unrecognized type writes nothing and returns null. getMapping then leaves the
            // item without a primitive id.
            return null;  
        }

        // Each declaration written above is ended here, before the association's id is returned.
        builder.append(";\n");
        idOfPrimitive = primAssociation.getId();
        return idOfPrimitive;
    }

    @Override
    public int doEndTag( ) throws JspException
    {
        // The parent's end handling runs first. The table state is then cleared so that a reused
        // tag instance builds a new DataTableValueBinder for its next table.
        int rval = super.doEndTag( );
        tablename = null;
        colorColumnName = null;
        colorMapTableValueBinder = null;
        tableColumnLocalVariable = null;
        return rval;        
    }

    @Override
    protected void doRelease() {
        // Clears the image and map attributes that doEndTag leaves in place.
        theimg = null;
        width = null;
        height = null;
        usemap = null;
        mapinfo = null;
        usecolor = null;
        processvalue = null;
    }

}
