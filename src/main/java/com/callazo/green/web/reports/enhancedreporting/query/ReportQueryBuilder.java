/*
 * Builds a JDOM query document from a report layout and its metadata, for the report manager to
 * run. buildQuery writes the tree names, then one get- element for the root datasource holding its
 * options, its where clause and a select. The select lists fields, compound lists, field-group
 * datasources and nested datasources, each with its own options, where and select. Where clauses
 * come from createRestriction, which walks the Restrict tree, emits predicate elements and
 * collects localized descriptions that getQueryRestrictions returns. Shared instance state links
 * these steps: the current column, pending expressions, the interval flag and the shift start/end
 * time buffers. Scheduled reports skip the date restrictions and get schedule data injected into
 * the root where clause.
 */
package com.callazo.green.web.reports.enhancedreporting.query;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.Restrict;
import com.callazo.green.report.layout.Where;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ScheduledReportOptionsBuilder;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ValidatedSitesManager;
import com.callazo.green.web.reports.enhancedreporting.util.TimeCalculator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ReportQueryBuilder
{
    private final static CJTrace trace = new CJTrace(ReportQueryBuilder.class);
    /**
     * Prepended to a datasource schema ref to name its query element, so schema ref "x" becomes
     * element "get-x".
     */
    private static final String dsPrefix = "get-";
    /**
     * Single output document; buildQuery attaches the root element to it and returns it.
     */
    private org.jdom.Document queryDocument;
	private ValidatedSitesManager validatedSitesManager;
    private org.jdom.Element queryDocRootElement;
    /**
     * Text summaries of interval, reference-name-path and sample-type restrictions, filled by
     * createRestriction; getQueryRestrictions does not return this list.
     */
    private List queryRestrictions;
    /**
     * Set by the column loop in buildQuery and read by createRestriction, which needs it for the
     * before/after predicates and to detect gql-expression columns. It stays null until the first
     * root column is reached, so the root where clause is built with it null.
     */
    private ReportColumn currentReportColumn;
    /**
     * GQL expression strings gathered from "expression" restrictions. They stay pending until a
     * field-group datasource column writes them into its select, which then clears the list.
     */
    private List expressionList = new ArrayList();
    /**
     * Set once any non-empty interval restriction is emitted and never reset, so a later
     * sample-type restriction in any where clause is emitted only after some interval was seen.
     */
    private boolean hasInterval = false;
    private Locale locale;
    PropertyResource langResource;
    /**
     * Localized description strings built while restrictions are processed; this is the list
     * getQueryRestrictions returns.
     */
    List descriptions;
    /**
     * Receives the raw value of every start-time restriction, or the default, by appending. A
     * continuous or shift start date only uses it if the start-time restriction was processed
     * earlier.
     */
    private StringBuilder dateTimeStringBuilder = new StringBuilder();
    /**
     * Same as the start buffer but for end-time restrictions, read when a continuous or shift end
     * date is built.
     */
    private StringBuilder dateTimeEndStringBuilder = new StringBuilder();
    /**
     * Default shift times in D:H:M:S form; setDateTime drops the last ":"-separated part, so
     * "7:00:00:00" is written as "7:00:00".
     */
    private static final String DEFAULT_SHIFT_START_TIME="7:00:00:00";
    private static final String DEFAULT_SHIFT_END_TIME="15:00:00:00";
	/**
	 * SimpleDateFormat pattern used to format today's date when a date restriction has no value.
	 */
	private static final String DATE_FORMAT = "* dd MMM yyyy";

	/**
	 * Creates the empty document and its "query" root and loads the "main" language resource for
	 * the given locale; the sites manager decides schedule mode throughout.
	 */
	public ReportQueryBuilder(Locale newLocale, ValidatedSitesManager validatedSitesManager)
    {
        queryDocument = new org.jdom.Document();
        queryDocRootElement = new org.jdom.Element("query");
        queryRestrictions = new ArrayList();
        locale = newLocale;
        langResource = new PropertyResource(locale, "main");
        descriptions = new ArrayList();
        this.validatedSitesManager = validatedSitesManager;
    }

    /**
     * Assembles the whole query under the single root element held by this instance and returns
     * the shared document. The cast requires that the metadata passed in is a
     * CoreNodeReportMetaData. Errors raised by createWhereDoclet and createRestriction as
     * BadReportDefinitionException propagate out unchanged.
     */
    public Document buildQuery(ReportLayoutDefinition reportLayout, ReportMetadata reportDefinitionMetadata) throws CJException
    {
        if (trace.general)
            trace.info("buildQuery(): Building up the report query to give the report manager");

        CoreNodeReportMetaData coreReportDefinitionMetadata = (CoreNodeReportMetaData)reportDefinitionMetadata;
        ReportLayoutDefinition coreReportLayout = reportLayout;

        // Declares the report query namespace and version on the root before any content is added.
        queryDocRootElement.addNamespaceDeclaration(CoreNodeReportMetaData.reportQueryNamespace);
        queryDocRootElement.setAttribute("version", "1");
        queryDocument.setRootElement(queryDocRootElement);

        // Writes one "tree" element per allowed tree name, in the metadata's iteration order,
        // ahead of the datasource element.
        Iterator iterator = coreReportDefinitionMetadata.getAllowedTreesInReport().iterator();
        while (iterator.hasNext())
        {
            Element queryDocTreeElement = new org.jdom.Element("tree");
            queryDocTreeElement.addContent((String)iterator.next());
            queryDocRootElement.addContent(queryDocTreeElement);
        }

        DatasourceLayout rootDatasourceLayout = coreReportLayout.getRootLevelDatasource();
        // The root datasource element, named "get-" plus the root schema ref.
        Element queryDocRootDSElement = new org.jdom.Element(dsPrefix + rootDatasourceLayout.getDatasourceSchemaRef());

        // Options are added first, so in the output they come before the where and select children
        // of the datasource element.
        generateQueryOptions(rootDatasourceLayout, reportLayout, queryDocRootDSElement);

        // Throws when the root datasource has no where definition; returns null when that
        // definition is not valid.
        Element queryDocRootWhereElement = createWhereDoclet(rootDatasourceLayout.getRootWhereElement());
        // handle scheduled report data (sites selection and date/time range) if required
        
	if (queryDocRootWhereElement!=null &&  validatedSitesManager.isScheduled())
        {
            // Scheduled data goes into the root where clause only, and only when a where element
            // exists, even if it is still empty at this point.
            injectScheduledValidatedSitesData(queryDocRootWhereElement);
        }
        if (queryDocRootWhereElement != null)
	{
            // An empty where element is dropped so the datasource gets no empty where child.
            if (queryDocRootWhereElement.getChildren().size() > 0)
	    {       
                queryDocRootDSElement.addContent(queryDocRootWhereElement);
            }
        }

        // the select element itself must always be added, even if there isn't anything within it - we need this so that
        // it can catch any datasource inclusions further down the report layout tree
        Element queryDocRootSelectElement = new org.jdom.Element("select");
        // One pass over the root columns. The column's field group class picks one of four paths:
        // datasource reference, compound list, plain fields, or nested datasources.
        for (int colNum = 0; colNum < rootDatasourceLayout.getColumnCount(); colNum++)
        {
            // Stored in the field rather than a local so createRestriction can see the column
            // while building nested where clauses.
            currentReportColumn = rootDatasourceLayout.getReportColumn(colNum);
            String className = currentReportColumn.getFieldGroupClass();

            // The class name is compared ignoring case and may be null, in which case the
            // plain-field or nested-datasource path is taken.
            if (className != null && className.equalsIgnoreCase("datasource"))
            {
                handleFieldGroupDatasourceReference(currentReportColumn, queryDocRootSelectElement);
            } else
            {
                if (className != null && className.equalsIgnoreCase("compound-list"))
                {
                    try
                    {
                        // Looks for a "field" child of the select whose text equals the column's
                        // schema ref. This keeps several compound-list columns sharing one schema
                        // ref from adding the field twice.
                        XPath geoTreeXpath = XPath.newInstance("child::field[. = $schemaRef]");
                        geoTreeXpath.setVariable("schemaRef", currentReportColumn.getSchemaRef());
                        if (geoTreeXpath.selectSingleNode(queryDocRootSelectElement) != null)
                            continue;
                    } catch (JDOMException e)
                    {
                        // The JDOM XPath failure is wrapped in a CJException carrying its message,
                        // which ends the build.
                        throw new CJException("Problem creating query document:[" + e.getMessage() + "]");
                    }

                    org.jdom.Element dsFieldElement = new org.jdom.Element("field");
                    dsFieldElement.addContent(currentReportColumn.getSchemaRef());
                    queryDocRootSelectElement.addContent(dsFieldElement);

                } else
                {
                    // Columns with fields win; nested datasources are only looked at when the
                    // column has no fields.
                    if (currentReportColumn.hasFields())
                    {
                        createFieldSelections(currentReportColumn, queryDocRootSelectElement);
                    } else if (currentReportColumn.hasDatasources())
                    {
                        Iterator iter = currentReportColumn.getDatasource().iterator();
                        while (iter.hasNext())
                        {
                            DatasourceLayout nestedDatasourceLayout = (DatasourceLayout) iter.next();

                            // Implied datasources produce no query element.
                            if (nestedDatasourceLayout.isImplied())
                               continue;
                            
                            Element nestedDsElement = new org.jdom.Element(dsPrefix + nestedDatasourceLayout.getDatasourceSchemaRef());
                            // The name attribute carries the datasource value so its results can
                            // be told apart from other nested datasources with the same schema
                            // ref.
                            nestedDsElement.setAttribute("name", nestedDatasourceLayout.getDatasourceValue());

                            generateQueryOptions(nestedDatasourceLayout, reportLayout, nestedDsElement);

                            // If the nested where is null because the definition is not valid, the
                            // whole nested datasource, including its options, is left out of the
                            // select.
                            Element nestedWhereElement = createWhereDoclet(nestedDatasourceLayout.getRootWhereElement());
                            if (nestedWhereElement != null)
                            {
                                if (nestedWhereElement.getChildren().size() > 0)
                                {
                                    nestedDsElement.addContent(nestedWhereElement);
                                }
                                Element nestedSelectElement = new org.jdom.Element("select");

                                // Only columns of the nested datasource that have fields are
                                // selected; deeper datasource columns inside it are not expanded
                                // here.
                                for (int dsColNum = 0; dsColNum < nestedDatasourceLayout.getColumnCount(); dsColNum++)
                                {
                                    ReportColumn dsColumn = nestedDatasourceLayout.getReportColumn(dsColNum);
                                    if (dsColumn.hasFields())
                                    {
                                        createFieldSelections(dsColumn, nestedSelectElement);
                                    }
                                }
                                nestedDsElement.addContent(nestedSelectElement);
                                // The nested datasource goes inside the root select, not beside
                                // it.
                                queryDocRootSelectElement.addContent(nestedDsElement);
                            }

                        }
                    }
                }
            }
        }
        // Select comes last, after options and where, and is added even when it has no children.
        queryDocRootDSElement.addContent(queryDocRootSelectElement);

        queryDocRootElement.addContent(queryDocRootDSElement);
        return queryDocument;
    }

    /*
     * Adds a get- element for a non-implied field group datasource column, holding its where clause
     * and a select with either its fields or its collected expressions.
     */
    private void handleFieldGroupDatasourceReference(ReportColumn currentReportColumn, Element parentSelectElement) throws CJException
    {
        // Implied field groups produce nothing, and their where clause is not built, so pending
        // expressions stay queued.
        if (currentReportColumn.isImplied())
            return;

        // The column's schema ref names the element, and its group field name, when present,
        // becomes the name attribute.
        org.jdom.Element fieldGrpDatasourceElement = new org.jdom.Element(dsPrefix + currentReportColumn.getSchemaRef());
        if (currentReportColumn.getGroupFieldName() != null)
            fieldGrpDatasourceElement.setAttribute("name", currentReportColumn.getGroupFieldName());

        org.jdom.Element fieldGrpDatasourceSelectElement = new org.jdom.Element("select");
        // For a gql-expression group, field references are ignored and only logged; the select is
        // filled from the expression list below instead.
        if (currentReportColumn.getSchemaRef().equalsIgnoreCase("gql-expression"))
        {
            if (currentReportColumn.getDsFields() != null && currentReportColumn.getDsFields().size() > 0)
            {
                if (trace.general)
                    trace.info("Unexpected field references present - ignoring them.");
            }
        } else
        {
            createFieldSelections(currentReportColumn, fieldGrpDatasourceSelectElement);
        }

        // Built before the expression list is read, so "expression" restrictions in this column's
        // own where clause land in this column's select. Expressions still queued from earlier
        // where clauses are written here too.
        Element queryDocRootWhereElement = createWhereDoclet(currentReportColumn.getFieldGroupwhereClause());

        // Each pending expression becomes an "expression" child of an "expression-set" named
        // "value". For example, two queued strings give one set with two children, and the list is
        // then empty for the next column.
        if (expressionList.size() > 0)
        {
            Element expressionSetElement = new Element("expression-set");
            expressionSetElement.setAttribute("name", "value");
            Iterator iterator = expressionList.iterator();
            while (iterator.hasNext())
            {
                String gqlExpression = (String)iterator.next();
                Element expressionElement = new Element("expression");
                expressionElement.addContent(gqlExpression);
                expressionSetElement.addContent(expressionElement);
            }

            fieldGrpDatasourceSelectElement.addContent(expressionSetElement);
            // Clear out the expressions once they have been added.
            expressionList.clear();
        }

        // The where element is only attached when it has at least one child, and it is added
        // before the select.
        if (queryDocRootWhereElement != null && queryDocRootWhereElement.getChildren().size() > 0)
            fieldGrpDatasourceElement.addContent(queryDocRootWhereElement);

        fieldGrpDatasourceElement.addContent(fieldGrpDatasourceSelectElement);
        parentSelectElement.addContent(fieldGrpDatasourceElement);
    }

    /**
     * Maps aggregate field names to the text "sample"; createFieldSelections uses it to emit such
     * a field as an element named after itself.
     */
    private static HashMap fieldTypeMap = new HashMap();

    static
    {
        fieldTypeMap.put("maximum-value", "sample");
        fieldTypeMap.put("minimum-value", "sample");
        fieldTypeMap.put("average-value", "sample");
        fieldTypeMap.put("total-value", "sample");
        fieldTypeMap.put("first-value", "sample");
        fieldTypeMap.put("last-value", "sample");
    }

    /**
     * Adds one element per field whose includeInQuery is true. A mapped aggregate such as
     * "average-value" gives element average-value with text "sample". A field with no class name,
     * an empty class name or a span list gives field with the name as text. Any other field gives
     * an element named by its class name, with the field name as text.
     */
    private void createFieldSelections(ReportColumn currentReportColumn, Element queryDocSelectElement)
                 throws CJException
    {
        Iterator iter = currentReportColumn.getDsFields().iterator();
        while (iter.hasNext())
        {
            Field dsField = (Field) iter.next();
            if (dsField.includeInQuery())
            {
                String fieldToSelect = (String)fieldTypeMap.get(dsField.getName());
                Element dsFieldElement;
                if (fieldToSelect != null)
                {
                    dsFieldElement = new org.jdom.Element(dsField.getName());
                    dsFieldElement.addContent(fieldToSelect);
                } else
                {
                    if (dsField.getClassName() == null || dsField.getClassName().length() == 0 || dsField.isASpanList())
                    {
                        dsFieldElement = new org.jdom.Element("field");
                        dsFieldElement.addContent(dsField.getName());
                    } else
                    {
                        dsFieldElement = new org.jdom.Element(dsField.getClassName());
                        dsFieldElement.addContent(dsField.getName());
                    }
                }
                queryDocSelectElement.addContent(dsFieldElement);
            }
        }
    }

    /**
     * Resolves an option's value. An enable parameter is checked first: a missing parameter leaves
     * the option enabled, while a bad boolean value disables it. When enabled, the value comes
     * from the named parameter node if one is referenced, else from the node's own value when it
     * has a VALUE attribute. It returns null when disabled, unresolved or valueless.
     */
    private String getOptionValue(CoreNode optionNode, ReportLayoutDefinition layoutDef)
    {
        String valueString = null;

        boolean enabled = true;
        if (optionNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM))
        {
            String paramName = optionNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
            CoreNode paramNode = layoutDef.getParamNode();
            try
            {
                // Assumes the referenced parameter is a boolean node.
                CoreBooleanNode param = (CoreBooleanNode)paramNode.getChild(paramName);
                enabled = param.getValue();

            } catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("option node '" + optionNode + "', references parameter ;" + paramName + "' that does not exist.");
            } catch (CJDataValueException e)
            {
                if (trace.general)
                    trace.error("option node '" + optionNode + "', references parameter ;" + paramName + "' that had a bad value.", e);
                enabled = false;
            }
        }

        if (enabled)
        {
            if (optionNode.hasAttribute(CoreNodeConstants.PARAM))
            {
                String paramName = optionNode.getAttribute(CoreNodeConstants.PARAM);
                CoreNode paramNode = layoutDef.getParamNode();
                try
                {
                    CoreNode param = paramNode.getChild(paramName);
                    valueString = param.getValueString();

                } catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("option node '" + optionNode + "', references parameter ;" + paramName + "' that does not exist.");
                }
            } else
            {
                if (optionNode.hasAttribute(CoreNodeConstants.VALUE))
                {
                    valueString = optionNode.getValueString();

                }
            }
        }
        return valueString;
    }

    /**
     * A missing where definition is treated as a broken report and throws. An invalid one yields
     * null, which callers use to skip the clause or the whole nested datasource. A valid one gives
     * a "where" element that may still have no children.
     */
    private Element createWhereDoclet(Where whereDefinition)
    {
        Element rootWhereElement = null;
        if (whereDefinition == null)
           throw new BadReportDefinitionException("No where element is defined - possible missing rows in custom report");

        if (whereDefinition.isValid())
        {
            rootWhereElement = new org.jdom.Element("where");

            if (whereDefinition != null)
                createRestriction(rootWhereElement, null, whereDefinition.getChildRestrictions(), whereDefinition.getUserSession());
        }
        return rootWhereElement;
    }

    /**
     * Each OPTION_TYPE child of the datasource node becomes an element named by its CLASS
     * attribute. Its text is the referenced parameter's value, or the node's own value when it has
     * a VALUE attribute.
     */
    private void generateQueryOptions(DatasourceLayout datasourceLayout, ReportLayoutDefinition layoutDefinition, Element queryParent)
    {
        CoreNode dataSourceNode = datasourceLayout.getDataSourceRootNode();
        CoreNode paramNode = layoutDefinition.getParamNode();

        // child option nodes of the datasource
        List optionsList = dataSourceNode.getChildrenByType(ReportColumn.OPTION_TYPE);
        String optionValue;
        String optionClass;
        Iterator iterator = optionsList.iterator();
        while (iterator.hasNext())
        {
            optionValue = null;
            optionClass = null;
            try
            {
                CoreNode optionNode = (CoreNode) iterator.next();
                if (optionNode.hasAttribute(CoreNodeConstants.PARAM))
                {
                    // A PARAM reference that does not resolve throws CoreNotFoundException; it is
                    // caught below, so that option is skipped while the others are still
                    // processed.
                    CoreNode optionParam = paramNode.getChild(optionNode.getAttribute(CoreNodeConstants.PARAM));
                    optionValue =  optionParam.getValueString();
                } else
                {
                    if (optionNode.hasAttribute(CoreNodeConstants.VALUE))
                    {
                        optionValue = optionNode.getValueString();
                    }
                }
                optionClass = optionNode.getAttribute(CoreNodeConstants.CLASS);

            } catch (CoreNotFoundException e)
            {
                // Ignore bad references in the option node.
            }
            // Options without a value, whether unreferenced or unresolved, produce no element.
            if (optionValue != null)
            {
                Element maxCountElement = new org.jdom.Element(optionClass);
                maxCountElement.addContent(optionValue);
                queryParent.addContent(maxCountElement);
            }
        }
    }

    /**
     * Adds the schedule's restrictions through ScheduledReportOptionsBuilder. With an existing
     * clause, only an "and" child directly under where receives them, so a clause with other
     * children but no "and" is left as is. With an empty clause, a new "and" is filled and
     * appended. CJException from the options builder is rethrown as BadReportDefinitionException.
     */
    private void injectScheduledValidatedSitesData(Element queryDocRootWhereElement) throws BadReportDefinitionException
    {
        if (validatedSitesManager.isScheduled() && validatedSitesManager.hasScheduleParamNode())
        {
            try
            {
                if (!queryDocRootWhereElement.getChildren().isEmpty())
                {
                    Element booleanElement = queryDocRootWhereElement.getChild("and");
                    if (booleanElement != null)
                    {
                        new ScheduledReportOptionsBuilder().handleScheduledOptions(booleanElement, validatedSitesManager);
                    }
                }
                else
                {
                    Element booleanElement = new Element("and");                    
                    new ScheduledReportOptionsBuilder().handleScheduledOptions(booleanElement, validatedSitesManager);
                     queryDocRootWhereElement.addContent(booleanElement);
                }

            } catch (CJException e)
            {
                if (trace.general)
                    trace.error("Error creating date restriction for scheduled report");
                throw new BadReportDefinitionException("Error creating date restriction for scheduled report", e, 0);
            }
        }
    }

    /**
     * Recursively turns a list of Restrict nodes into predicate elements under parent and returns
     * how many children it counted. Grouping nodes are only attached when their own recursion
     * counts at least one child, so empty and/or groups vanish. Every emitted leaf with a
     * description key also adds a localized description to the shared list.
     */
    private int createRestriction(Element parent, Restrict parentRestrict, List childList, UserSession userSession)
    {
    	// Read once per call; in schedule mode the date and shift-time cases below add nothing,
    	// because the scheduled injection supplies the range.
    	boolean isScheduleMode = validatedSitesManager.isScheduled();
        int childCount = 0;
        int descriptionCount = 0;
        StringBuffer descriptionBuffer = new StringBuffer(100);
        Iterator iterator = childList.iterator();
        while (iterator.hasNext())
        {
            Restrict restrict = (Restrict) iterator.next();
            String descriptionKey = null;
            // A restriction with children becomes an element named by its operation, for example
            // "and" or "or", holding the recursively built children.
            if (restrict.hasChildren())
            {
                Element booleanElement = new org.jdom.Element(restrict.getOperationName());

                {

                    if (createRestriction(booleanElement, restrict, restrict.getChildRestrictions(), userSession) > 0)
                    {
                        parent.addContent(booleanElement);
                        descriptionKey = restrict.getDescriptionKey();
                        childCount++;
                    }
                }
                // Jumps to the next restriction, so the description step at the end of the loop
                // does not run for grouping restrictions.
                continue;
            } else
            {
                // after-date and start-date emit an element named by the class name with
                // field="date" and the start time of the parsed day. A null value adds nothing,
                // and a value that fails to parse throws.
                if (restrict.getOperationName().equals("after-date") || restrict.getOperationName().equals("start-date"))
                {
                	if(!isScheduleMode){
	                    String dateString = restrict.getValue();
	                    CJDateContent dateContent = new CJDateContent();
	                    if (dateString != null)
	                    {
	                        try
	                        {
	                            Date day = dateContent.parse(dateString).toCalendar().getTime();
	                            TimeCalculator tc = new TimeCalculator(day, "day", "0");
	                            Element timePredicateElement = new org.jdom.Element(restrict.getClassName());
	                            timePredicateElement.setText(tc.getStartTime());
	                            timePredicateElement.setAttribute("field", "date");
	                            parent.addContent(timePredicateElement);
	                            descriptionKey = restrict.getDescriptionKey();
	                            childCount++;
	                        } catch (CJDataValueException e)
	                        {
	                            if (trace.general)
	                                trace.error("Error parsing after-date restriciton value=" + dateString);
	                            throw new BadReportDefinitionException("after-date restriction incomplete - missing date in report definition");
	                        }
	                    }
                	}
                }
                else if(restrict.getOperationName().equals("start-time") && !isScheduleMode){
                	
                	// Only records the time; no element is emitted and nothing is counted. The
                	// buffer is read later when a continuous or shift date is built.
                	if(restrict.getValue()==null)
                		dateTimeStringBuilder.append(DEFAULT_SHIFT_START_TIME);
                	else
                		dateTimeStringBuilder.append(restrict.getValue());
                	
                }
                else if (restrict.getOperationName().equals("continuous-start-date") || restrict.getOperationName().equals("shift-start-date"))
                {
                	if(!isScheduleMode){	                
		                // A missing value falls back to today's date.
		                String dateString = fetchingDateAtInitialLoad(restrict);
		                CJDateContent dateContent = new CJDateContent();
		                try
			            {
			                Date day = dateContent.parse(dateString).toCalendar().getTime();
			                TimeCalculator tc = new TimeCalculator(day, "day", "0");
			                Element timePredicateElement = new org.jdom.Element(restrict.getClassName());
			                // Starts from the day's start time and then swaps in the recorded
			                // start-time, or the default shift start, through
			                // getLifeSciencesTimeRangeFilterDate.
			                timePredicateElement.setText(getLifeSciencesTimeRangeFilterDate(tc.getStartTime(),true));                       
			                timePredicateElement.setAttribute("field", "date");
			                parent.addContent(timePredicateElement);
			                descriptionKey = restrict.getDescriptionKey();
			                childCount++;
			            } catch (CJDataValueException e)
			            {
			                if (trace.general)
			                    trace.error("Error parsing continuous-start-date / shift-start-date restriciton value=" + dateString);
			                throw new BadReportDefinitionException("continuous-start-date / shift-start-date restriction incomplete - missing date in report definition");
			            }
                	}
	            } else
                if (restrict.getOperationName().equals("before-date") || restrict.getOperationName().equals("end-date"))
                {
                	if(!isScheduleMode){
	                    String dateString = restrict.getValue();
	                    CJDateContent dateContent = new CJDateContent();
	                    if (dateString != null)
	                    {
	                        try
	                        {
	                            Date day = dateContent.parse(dateString).toCalendar().getTime();
	                            TimeCalculator tc = new TimeCalculator(day, "day", "0");
	                            Element timePredicateElement = new org.jdom.Element(restrict.getClassName());
	                            timePredicateElement.setText(tc.getEndTime());
	                            timePredicateElement.setAttribute("field", "date");
	                            parent.addContent(timePredicateElement);
	                            descriptionKey = restrict.getDescriptionKey();
	                            childCount++;
	
	                        } catch (CJDataValueException e)
	                        {
	                            if (trace.general)
	                                trace.error("Error parsing before-date restriciton value=" + dateString);
	                            throw new BadReportDefinitionException("before-date restriction incomplete - missing date in report definition");
	                        }
	                    }
                	}

                }else if(restrict.getOperationName().equals("end-time") && !isScheduleMode){
                	// Records the shift end time for later continuous or shift end dates, with no
                	// element emitted.
                	if(restrict.getValue()==null)
                		dateTimeEndStringBuilder.append(DEFAULT_SHIFT_END_TIME);
                	else
                		dateTimeEndStringBuilder.append(restrict.getValue());
                }
                else if (restrict.getOperationName().equals("continuous-end-date") || restrict.getOperationName().equals("shift-end-date"))
                {
                	if(!isScheduleMode){	                
		                String dateString = fetchingDateAtInitialLoad(restrict);
		                CJDateContent dateContent = new CJDateContent();
		                try
			            {
			                Date day = dateContent.parse(dateString).toCalendar().getTime();
			                TimeCalculator tc = new TimeCalculator(day, "day", "0");
			                Element timePredicateElement = new org.jdom.Element(restrict.getClassName());
			                // Uses the day's end time with the recorded end-time, or the default
			                // shift end, swapped in.
			                timePredicateElement.setText(getLifeSciencesTimeRangeFilterDate(tc.getEndTime(),false));
			                timePredicateElement.setAttribute("field", "date");
			                parent.addContent(timePredicateElement);
			                descriptionKey = restrict.getDescriptionKey();
			                childCount++;
			            } catch (CJDataValueException e)
			            {
			                if (trace.general)
			                    trace.error("Error parsing continuous-end-date / shift-end-date restriciton value=" + dateString);
			                throw new BadReportDefinitionException("continuous-end-date / shift-end-date restriction incomplete - missing date in report definition");
			            }
                	}
                }
                else if (restrict.getOperationName().equals("ondate"))
                {
                    // ondate emits two predicates on the class-name field: "before" holding the
                    // day's end and "after" holding its start. It counts two children but adds one
                    // description. This runs in schedule mode too.
                    String dateString = restrict.getValue();
                    CJDateContent dateContent = new CJDateContent();
                    if (dateString != null)
                    {
                        try
                        {
                            Date day = dateContent.parse(dateString).toCalendar().getTime();

                            // Determine the date range (from start to end of day)
                            TimeCalculator tc = new TimeCalculator(day, "day", "0");

                            Element timePredicateElement = new org.jdom.Element("before");
                            timePredicateElement.setAttribute("field", restrict.getClassName());
                            timePredicateElement.setText(tc.getEndTime());
                            parent.addContent(timePredicateElement);
                            childCount++;

                            timePredicateElement = new org.jdom.Element("after");
                            timePredicateElement.setAttribute("field", restrict.getClassName());
                            timePredicateElement.setText(tc.getStartTime());
                            parent.addContent(timePredicateElement);

                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;

                        } catch (CJDataValueException e)
                        {
                            if (trace.general)
                                trace.error("Error parsing ondate restriciton value=" + dateString);
                            throw new BadReportDefinitionException("ondate restriction incomplete - missing date in report definition");
                        }

                    }
                }
                else if (restrict.getOperationName().equals("after"))
                {
                    // Relative before/after predicates need a date-aware current column; with no
                    // column, as when the root where is built, they are skipped without error.
                    if (currentReportColumn != null && currentReportColumn.isDateAware())
                    {
                        // A null unit string skips the predicate quietly, while an empty one is
                        // reported as a broken definition.
                        if (restrict.getTimeUnits() != null && restrict.getTimeUnits().length() >= 0)
                        {
                            if (restrict.getTimeUnits().length() == 0)
                               throw new BadReportDefinitionException("After restriction incomplete - possible missing time units in custom report definition");
                            Element timePredicateElement = new org.jdom.Element(restrict.getOperationName());

                                // The calculator derives the start from the units and period,
                                // optionally moved to the restriction's time of day.
                                TimeCalculator tc = new TimeCalculator(restrict.getTimeUnits(), restrict.getTimePeriod());
                                // Support a defined time of day at which the interval begins.
                                if (restrict.getTimeOfDayStart() != null)
                               {
                                    tc.setBeginningTimeOfDay(restrict.getTimeOfDayStart());
                               }
                                timePredicateElement.setText(tc.getStartTime());

                            // Trend calculation columns filter on the "sample" field instead of
                            // the restriction's class name.
                            if (currentReportColumn.getTypeOfData().equalsIgnoreCase("trend_calculation"))
                            {
                                timePredicateElement.setAttribute("field", "sample");
                            } else
                            {
                                timePredicateElement.setAttribute("field", restrict.getClassName());
                            }
                            parent.addContent(timePredicateElement);
                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;
                        }
                    }
                } else if (restrict.getOperationName().equals("before"))
                {
                    if (currentReportColumn != null && currentReportColumn.isDateAware())
                    {
                        if (restrict.getTimeUnits() != null && restrict.getTimeUnits().length() >= 0)
                        {
                            if (restrict.getTimeUnits().length() == 0)
                               throw new BadReportDefinitionException("Before restriction incomplete - possible missing time units in custom report definition");
                            Element timePredicateElement = new org.jdom.Element(restrict.getOperationName());

                            String timePeriod = restrict.getTimePeriod();
                            TimeCalculator tc = new TimeCalculator(restrict.getTimeUnits(), timePeriod);

                            // Support a defined time of day at which the interval ends.
                            if (restrict.getTimeOfDayEnd() != null)
                            {
                                tc.setEndingTimeOfDay(restrict.getTimeOfDayEnd());
                            }
                            // When the period is a day and the end time of day is midnight,
                            // written with one or two hour digits, the end is moved forward one
                            // day.
                            if (restrict.getTimeOfDayEnd() != null && tc.isADay() && (restrict.getTimeOfDayEnd().equals("0:00:00:00") || restrict.getTimeOfDayEnd().equals("00:00:00:00")))
                            {
                                tc.advanceEndOneDay();
                            }
                            timePredicateElement.setText(tc.getEndTime());

                            if (currentReportColumn.getTypeOfData().equalsIgnoreCase("trend_calculation"))
                            {
                                timePredicateElement.setAttribute("field", "sample");
                            } else
                            {
                                timePredicateElement.setAttribute("field", restrict.getClassName());
                            }
                            parent.addContent(timePredicateElement);
                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;

                        }
                    }
                } else
                {
                    // Expressions emit nothing here and are not counted; they wait in
                    // expressionList for the next field-group datasource select.
                    if (restrict.getOperationName().equals("expression"))
                    {
                        expressionList.add(restrict.getValue());
                    } else
                    if (restrict.getOperationName().equals("interval"))
                    {
                        // An empty value skips the interval; a null value would throw here.
                        // Emitted intervals set hasInterval for any later sample-type restriction.
                        if (!restrict.getValue().equals("")){
                            CreateFieldRestriction(restrict, parent, (String) null);
                            queryRestrictions.add(restrict.getClassName() + " [" + restrict.getOperationName() + "] " + restrict.getValue());
                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;
                            hasInterval = true;
                        }
                    } else
                    if(restrict.getOperationName().equals("reference-name-path")){
                        // Emitted only when a location path is set; the path becomes the element
                        // text.
                        if(!restrict.getLocationPath().equals("")) {
                            CreateFieldRestriction(restrict, parent, (String) null);
                            queryRestrictions.add(restrict.getClassName() + " [" + restrict.getOperationName() + "] " + restrict.getLocationPath());
                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;
                        }
                    } else
                    if (restrict.getOperationName().equals("sample-type")){
                        if (hasInterval) {
                            CreateFieldRestriction(restrict, parent, (String) null);
                            queryRestrictions.add(restrict.getClassName() + " [" + restrict.getOperationName() + "] " + restrict.getValue());
                            descriptionKey = restrict.getDescriptionKey();
                            childCount++;
                        }
                    } else
                    if (restrict.getOperationName().equals("link"))
                    {
                        // A link's macro restrictions are added straight into the current parent,
                        // not wrapped, and count as one child however many they add.
                        if (createRestriction(parent, restrict, restrict.getMacroRestrictions(), userSession) > 0){
                            childCount++;
                        }
                    } else if (restrict.getOperationName().equals("pattern-match")){
                        // The value is split on commas, and each piece becomes its own
                        // pattern-match element and counted child. For example, "A,B" gives two
                        // elements with texts "A" and "B".
                        StringTokenizer equDefMasksTokenizer = new StringTokenizer(restrict.getValue(), ",");
                        while(equDefMasksTokenizer.hasMoreTokens()){
                            CreateFieldRestriction(restrict, parent, equDefMasksTokenizer.nextToken());
                            childCount++;
                        }
                    }
                    else{
                        // Handle the case where this would cause an empty restriction. If we had expressions on this column, the
                        // expressions will carry the restrictions through, but they are processed in a different area.
                        if ((currentReportColumn == null || currentReportColumn.getSchemaRef() == null ||
                            !(currentReportColumn.getSchemaRef().equals("gql-expression"))) && !isShiftOrContinuousDateAndTimeReport(restrict))
                        {
                            // List restrictions emit one element per child string value, all under
                            // the same operation. With description type "value-list" each raw
                            // value is also appended to the descriptions.
                            if (restrict.isHasList())
                            {
                                descriptionKey = restrict.getDescriptionKey();
                                String descriptionType = restrict.getDescriptionType();
                                List restrictionValues = restrict.getChildStringValueList();
                                Iterator iterator1 = restrictionValues.iterator();

                                while (iterator1.hasNext())
                                {
                                    String valStr = (String) iterator1.next();
                                    CreateFieldRestriction(restrict, parent, valStr);
                                    childCount++;
                                    if (descriptionType != null && descriptionType.equals("value-list"))
                                    {
                                        descriptions.add(valStr);
                                    }
                                }
                            } else
                            {
                                // A leaf "or" with no children adds nothing.
                                if (!restrict.getOperationName().equalsIgnoreCase("or"))
                                {
                                    // A null value still emits an element with no text, while an
                                    // empty string is skipped.
                                    if (restrict.getValue() == null || !restrict.getValue().equals(""))
                                    {
                                        CreateFieldRestriction(restrict, parent, (String) null);
                                        descriptionKey = restrict.getDescriptionKey();
                                        childCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Prepare for localized descriptions, so we need to check the type.
            String descriptionType = restrict.getDescriptionType();
            if (descriptionKey != null)
            {
                if (descriptionType == null)
                {
                    descriptions.add(langResource.lookup(descriptionKey));
                    descriptionCount++;
                } else if (descriptionType.equals("value"))
                {
                    // "value" descriptions pass the raw restriction value as the single message
                    // argument.
                    descriptions.add(langResource.lookup(descriptionKey, new Object[]{restrict.getValue()}));
                    descriptionCount++;
                } else if (descriptionType.equals("date-value"))
                {
                    // "date-value" descriptions format the date in the user's date and time
                    // formats, using today's date when the value is null. A parse failure drops
                    // the description instead of failing the query.
                    String dateString = restrict.getValue();
                    if (dateString == null)
                    {
                        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                        Date date = new Date();
                        dateString = dateFormat.format(date);
                    }

                    CJDateContent dateContent = new CJDateContent();
                    try
                    {
                        dateContent.parse(dateString);
                        DateFormatter dateFormatter = new DateFormatter(locale, userSession.getDateFormat(),
                                                                        userSession.getTimeFormat());
                        String userDateString = (dateFormatter.toDisplayString(dateContent));
                        descriptions.add(langResource.lookup(descriptionKey, new Object[]{userDateString}));
                        descriptionCount++;
                    } catch (CJDataValueException e)
                    {
                        // Error parsing date - don't add
                    }
                }
            }
        }
        // Callers use this count to decide whether a grouping element is kept, or whether a link
        // counts as one child.
        return childCount;
    }

    /**
     * Returns the restriction value, or, when it is null, today's date formatted with DATE_FORMAT,
     * which the caller then parses with CJDateContent.
     */
    private String fetchingDateAtInitialLoad(Restrict restrict)
    {
        String dateString="";
        if(restrict.getValue() == null)
        {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            Date date = new Date();
            dateString = dateFormat.format(date);
        }else{
        	dateString = restrict.getValue();
        }
        return dateString;
    }

    /**
     * Builds one leaf predicate named by the operation. field-exists carries the class name as
     * text and reference-name-path carries the location path. Other operations get a field
     * attribute when the class name is non-empty, plus text from the override value or the
     * restriction value.
     */
    private void CreateFieldRestriction(Restrict restrict, Element parent, String overrideValue) {
        Element predicateElement = new org.jdom.Element(restrict.getOperationName());

        if (restrict.getOperationName().equals("field-exists")) {
            predicateElement.setText(restrict.getClassName());            
        } else if (restrict.getOperationName().equals("reference-name-path")){
            predicateElement.setText(restrict.getLocationPath());
        } else {
            if (restrict.getClassName() != null && restrict.getClassName().length() > 0){
                predicateElement.setAttribute("field", restrict.getClassName() == null ? "" : restrict.getClassName());
            }
            // intervals are saved either as numbers of seconds or as string values;
            // without an override value the number of seconds is taken from the restrict value,
            // otherwise the override value is used as it is
            if (restrict.getOperationName().equals("interval")) {
                if (overrideValue == null) {
                    // Without an override, the interval value is converted to a number of seconds
                    // through TimeCalculator.
                    overrideValue = String.valueOf(TimeCalculator.intervalStringToSeconds(restrict.getValue()));
                }
                predicateElement.setText(overrideValue);
            } else {
                if (overrideValue == null) {
                    overrideValue = restrict.getValue();
                }

                // When both the override and the restriction value are null, the element is added
                // with no text.
                if (overrideValue!=null){
                    predicateElement.setText(overrideValue);
                }
            }
        }
        parent.addContent(predicateElement);
    }

    /**
     * Returns the shared descriptions list itself, which holds the localized restriction
     * descriptions gathered by the last and any earlier builds.
     */
    public List getQueryRestrictions()
    {
        return descriptions;
    }

    /**
     * Replaces the time of a <continuous/shift>-<start/end>-date value from the query with the specified
     * start or end time, or the default shift time if none was specified.
     * @param sourceDate - date passed from query
     * @param isStartDate - boolean attibute to handle start date and end date separately
     * @return processedDate, or sourceDate if it could not be processed
     */
    public String getLifeSciencesTimeRangeFilterDate(String sourceDate,boolean isStartDate)
    {
    	// Any exception, for example a date with fewer than three space-separated parts or a
    	// recorded time without ":", makes the source date come back unchanged.
    	String processedDate="";
    	try{
    		if(isStartDate){
    			processedDate = setDateTime(sourceDate,DEFAULT_SHIFT_START_TIME,dateTimeStringBuilder.toString());
    		}else{
    			processedDate = setDateTime(sourceDate,DEFAULT_SHIFT_END_TIME,dateTimeEndStringBuilder.toString());
    		}

    	}catch(Exception e){
    		processedDate = sourceDate;
    	}
    	return processedDate;
    }
    /**
     * This method processes date and time attribute from query builder and set default shift time if time is not specified.
     * @param sourceDate
     * @param defaultShiftTime
     * @param dateTimeFormatStringBuilder
     * @return processedDate
     */
    public String setDateTime(String sourceDate, String defaultShiftTime, String dateTimeFormatStringBuilder)
    {
    	// Splits the source on spaces and keeps parts 0 and 2, replacing part 1 with the time
    	// minus its last ":" section. For example, source "A B C" with recorded time "6:30:00:00"
    	// gives "A 6:30:00 C". With nothing recorded, the default shift time is used the same way.
    	String timeString=dateTimeFormatStringBuilder;
    	String processedDate = "";
    	     		String[] timeStringArray = sourceDate.split(" ");
    		if(timeString.isEmpty())
    		{
    			// Replacing the empty pattern in an empty string yields the replacement itself, so
    			// timeString becomes the default shift time.
    			timeString = timeString.replace("",defaultShiftTime);
    			processedDate =timeStringArray[0]+" "+timeString.substring(0,timeString.toString().lastIndexOf(":"))+" "+timeStringArray[2];
    		}else{
    			timeString=dateTimeFormatStringBuilder; //keeping date and time format - D:H:M:S
    			// A buffer holding several appended times, from repeated start-time restrictions,
    			// is cut at its last ":" as a whole.
    			processedDate =timeStringArray[0]+" "+timeString.substring(0,dateTimeFormatStringBuilder.lastIndexOf(":"))+" "+timeStringArray[2];
    		}

    	return processedDate;
    }
    /**
     * return true for any continuous / shift date time based attribute
     * @param restrict
     * @return
     */
    public boolean isShiftOrContinuousDateAndTimeReport(Restrict restrict){
    	// True for start-time, end-time and the four continuous/shift start/end date operations.
    	// These are handled by their own branches, so the generic leaf branch must not emit them
    	// again.
    	boolean isShiftOrContinuousDateAndTimeReport= false;
  	if(restrict.getOperationName().equals("start-time") || restrict.getOperationName().equals("end-time") || restrict.getOperationName().equals("continuous-end-date") || restrict.getOperationName().equals("shift-end-date") || restrict.getOperationName().equals("continuous-start-date") || restrict.getOperationName().equals("shift-start-date")){
  		isShiftOrContinuousDateAndTimeReport = true;
  	}
  	return isShiftOrContinuousDateAndTimeReport;
    }
}
