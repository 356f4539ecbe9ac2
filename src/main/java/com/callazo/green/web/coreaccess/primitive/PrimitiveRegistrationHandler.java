/*
 * Builds JavaScript into an in-memory writer for one expression registration. Table expressions
 * starting with TABLE:: may carry a ::GQLPATHS:: path list and ":" table variables, and they get a
 * DataTableValueBinder or reuse an existing association. Other expressions are registered through
 * the builder, either as a binder expression or as a path resolved against the location. Success
 * writes a completion call with the association id, and a CJException writes a failure call with
 * localized error text. setParameter later forwards a parameter to an association found by id.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.datatable.util.TableVariableStringParser;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.colormap.DataTableValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.ScriptableUpdater;
import com.callazo.green.web.util.ColorMapItem;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Registers primitives for an expression and writes the script that reports
 * whether the registration completed or failed.
 *
 */
public class PrimitiveRegistrationHandler
{
    /**
     * Marks expressions that register against a data table.
     */
    public static final String TABLE_PREFIX = "TABLE::";
    /**
     * Separates a table expression from its trailing '|'-separated path list.
     */
    private static final String GQL_PATHS = "::GQLPATHS::";

    /**
     * When set, this replaces the DataTableValueBinder built in getTableAssociation.
     */
    private ValueBinder mockValueBinder;


    public PrimitiveRegistrationHandler()
    {
    }

    
    /**
     * The returned string holds the generated script. Exceptions caught as CJException turn into
     * the failure call instead of the completion call.
     */
    public String registerExpression(@NotNull String location, @NotNull String expression,
                                      @NotNull PrimitiveBinder binder)
    {
        CharArrayWriter primWriter = new CharArrayWriter();

        JavaScriptCodeBuilder builder = createCodeBuilder(primWriter);        
        try {
            SingleValuedAssociation association = appendPrimitive(location, expression, binder, builder);            
            appendRegistrationCompleteScript(location, expression, builder, association);
        } catch (CJException e) {
            String error = createErrorMessage(binder, e);
            appendRegistrationFailedScript(location, expression, builder, error);
        }

        return primWriter.toString();
    }
    
    String createErrorMessage(@NotNull PrimitiveBinder binder, CJException e)
    {
        // The error text is localized through the language resource of the user session reached
        // from the binder's node.
        ErrorManager em = binder.getNode().getSession().getUserSession().getErrorManager();
        return ErrorNumber.numberToText(e.getErrorNumber(), em.getUserLanguageResource(), false, e.getArgs()); // TODO: escape the HTML?
    }

    JavaScriptCodeBuilder createCodeBuilder(CharArrayWriter primWriter){
        return new JavaScriptCodeBuilder(primWriter);
    }

    private SingleValuedAssociation appendPrimitive(String location, String expression,
                                                    PrimitiveBinder binder, JavaScriptCodeBuilder builder)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {

        String locationUsed = location;
        String expressionUsed = expression;
        boolean alreadyExists = false;
        // With an empty expression and a non-empty location, the location is used as the
        // expression. For example, location "a/b" with expression "" becomes expression "a/b" with
        // location "".
        if (expressionUsed.isEmpty() && !locationUsed.isEmpty())
        {
            expressionUsed = locationUsed;
            locationUsed = "";
        }



        SingleValuedAssociation association;
        if (expressionUsed.startsWith(TABLE_PREFIX))
        {
            // The suffix is honoured only when found after position 0. For example,
            // "TABLE::t::GQLPATHS::p1|p2" yields items for p1 and p2 and leaves expression
            // "TABLE::t".
            int gqlPathsIndex = expressionUsed.indexOf(GQL_PATHS);
            ColorMapItem[] colorMapItems = null;
            if (gqlPathsIndex > 0)
            {
                colorMapItems = makeColorMapItems( expressionUsed.substring(gqlPathsIndex + GQL_PATHS.length()));
                expressionUsed = expressionUsed.substring(0, gqlPathsIndex);
            }

            Map<String, String> varsMap = extractTableVars(expressionUsed);

            // An existing association is reused and only gets colour map items if it lacks them.
            // alreadyExists stops its primitive script from being appended again.
            Association existingAssociation = binder.getAssociationByExpression(expressionUsed);
            if (existingAssociation == null)
            {
                association = getTableAssociation(expressionUsed, colorMapItems, binder, builder, locationUsed, varsMap);

            } else {
                association = (SingleValuedAssociation) existingAssociation;
                alreadyExists = true;

                if (colorMapItems != null)
                {
                    DataTableValueBinder dataTableValueBinder = (DataTableValueBinder) association.getValueBinder();

                    dataTableValueBinder.setItemArrayIfMissing(colorMapItems);
                }
            }


        } else if (binder.isExpression(expressionUsed)) {
            // An empty location is passed as a null block name.
            association = builder.appendPrimitiveExpression(binder, getBlockName(locationUsed), expressionUsed, null);
        } else {

            // A relative path is joined to the location before registering.
            association = builder.registerHelper(binder, getFullExpression(locationUsed, expressionUsed), null, null, false);

        }


        if (!alreadyExists)
            builder.appendAnyPrimitive(association, binder);
        // These run for reused associations too, so each registration adds another
        // ScriptableUpdater.
        builder.endStatement();
        association.addUpdater(new ScriptableUpdater());
        return association;
    }


    // one color map item per '|'-separated path
    private ColorMapItem[] makeColorMapItems(String pathList)
    {
        // String.split drops trailing empty strings, so "a|b|" gives two items, while "a||b" gives
        // an empty middle path.
        String[] paths = pathList.split("\\|");

        ColorMapItem[] colorMapItems = new ColorMapItem[paths.length];

        for (int i = 0; i < paths.length; i++)
            colorMapItems[i] = new ColorMapItem(null, paths[i], null, null);

        return colorMapItems;
    }


    private Map<String, String> extractTableVars(String expression)
    {
        int varsPosition = findVarsPosition(expression);

        // The text after the first ':' following the prefix is parsed as table variables, and no
        // such colon gives an empty map.
        if (varsPosition > 0)
        {
            return new TableVariableStringParser().extractTableVars(expression.substring(varsPosition + 1));

        }
        else
        {
            return new HashMap<String, String>();
        }
    }
    
    private String removeVars(String expression){
        int varsPosition = findVarsPosition(expression);

        if (varsPosition > 0)
        {
            return expression.substring(0, varsPosition);

        }
        else
        {
            return expression;
        }
    }

    private int findVarsPosition(String expression)
    {
        // The search starts after the prefix so its own colons are skipped, and the result is an
        // index into the full expression or -1. For example, "TABLE::t:x=1" gives base "t:x=1",
        // pos 1, result 8; the variables are then "x=1" and the table name is "t".
        final String base = expression.substring(TABLE_PREFIX.length());
        final int pos = base.indexOf(':');
        return pos == -1 ? pos : pos + TABLE_PREFIX.length();
    }


    private SingleValuedAssociation getTableAssociation(
        String expression, 
        ColorMapItem[] colorMapItems, 
        PrimitiveBinder binder,
        JavaScriptCodeBuilder builder, 
        String locationUsed, Map<String, String> varsMap) throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        
        // The table name excludes the variables, but registration uses the full expression, which
        // is the same string appendPrimitive looks up with getAssociationByExpression.
        String useExpression = removeVars(expression);
        String tableName = useExpression.substring(TABLE_PREFIX.length());

        SingleValuedAssociation association;

        ValueBinder usebinder = (mockValueBinder != null) ? 
                                    mockValueBinder :
                                    new DataTableValueBinder(locationUsed, 
                                                             tableName, 
                                                             colorMapItems, 
                                                             binder.getNode().getSession().getOperator(),
                                                             varsMap);

        association = builder.registerHelper(binder, expression, null, usebinder, false);


        return association;
    }

    private void appendRegistrationCompleteScript(String location, String expression, JavaScriptCodeBuilder builder, SingleValuedAssociation association)
    {
        // Reports the caller's original location and expression, not the swapped values used in
        // appendPrimitive.
        builder.append("PrimitiveRequestManager.registrationComplete(");
        builder.addParameterNoComma(expression, true);
        builder.addParameter(location, true);
        builder.addParameter(association.getId(), true);
        builder.append(")");
        builder.endStatement();
    }

    private void appendRegistrationFailedScript(String location, String expression, JavaScriptCodeBuilder builder, String error)
    {
        // The failure call has the same shape as the completion call, with the error text in place
        // of the association id.
        builder.append("PrimitiveRequestManager.registrationFailed(");
        builder.addParameterNoComma(expression, true);
        builder.addParameter(location, true);
        builder.addParameter(error, true);
        builder.append(")");
        builder.endStatement();
    }

    private String getBlockName(String location)
    {
        return (location.isEmpty()) ? null : location;
    }

    private String getFullExpression(String location, String expression)
    {
        String fullExpression;
        // For example, location "a" with expression "b" gives "a/b", while "/b" or an empty
        // location leaves the expression unchanged.
        if (!location.isEmpty() && !isAbsolutePath(expression))
            fullExpression = location + "/" + expression;
        else
            fullExpression = expression;
        return fullExpression;
    }

    private boolean isAbsolutePath(String expression)
    {
        return expression.startsWith("/");
    }

    // For unit testing
    void setMockValueBinder(ValueBinder mockValueBinder)
    {
        this.mockValueBinder = mockValueBinder;
    }

    public void setParameter(PrimitiveBinder binder, String primid, String param)
    {
    	// An unknown id is ignored.
    	Association assoc = binder.getAssociationById(primid);
		if (assoc != null) {
			assoc.setParameter(param);
		}
    }
}
