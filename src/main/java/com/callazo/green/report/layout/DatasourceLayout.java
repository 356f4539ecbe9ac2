package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.utility.RequireHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a datasource tree.
 * The key class in the definition of a report is the datasource. It corresponds to the traditional notion of a
 * report, being the list of columns of data with associated labels and possible other decorations.
 * The datasource can have <code>report-column</code> and nested <code>datasource</code> elements, thus allowing
 * a wide variety of data structures to be defined.
 *
 */
public class DatasourceLayout {
    /**
     * Trace used only to log a failed read of the date and time setting.
     */
    private static final CJTrace trace = new CJTrace(DatasourceLayout.class);
    private static final String MODE_PROP_PREFIX = "legacyreport.";
    private static final String MODE_SPLIT_DATE_TIME = "split_date_time";
    private static final String MODE_SHOW_S_NO = "show_s_no";
    private CoreNode dataSourceRootNode = null;
    /**
     * Stays -1 only until loadFieldMetaData runs; a datasource built with the blank-layout
     * constructor never loads, so getColumnCount reads the list size instead.
     */
    private int columnCount = -1;
    private ReportLayoutDefinition reportLayoutDef;
    private String datasourceSchemaRef;
    private String datasourceValue;
    /**
     * Holds only the columns that passed the cloak, show and global require checks, in the sorted
     * order of their nodes.
     */
    private List columnList = new ArrayList();
    private Where rootWhereElement;
    private boolean implied = false;
    private List showColumnBeans;
    /**
     * These restriction fields are built lazily and then cached, so each is created only once per
     * layout object.
     */
    Restrict orRestriction;        //convenience variable for typical report configurations so we don't have to look up the part of the tree every time
    Restrict topRestriction;    //convenience variable for typical report configurations so we don't have to look up the part of the tree every time
    Restrict intervalRestriction;//convenience variable for typical report configurations so we don't have to look up the part of the tree every time
    Restrict startTimeRestriction;
    Restrict endTimeRestriction;
    Restrict sampleTypeRestriction;
    CoreNode trendSampleRestrictNode;


    /**
     * Class reflecting the beans to be displayed on the Show Columns Form.
     */
    public static class ShowColumnBean {

        String displayName;
        String showPrimId;

        /**
         * Creates a ShowColumnBean object.
         *
         * @param displayName The display name of the report column
         * @param showPrimId  The show primary id.
         */
        protected ShowColumnBean(String displayName, String showPrimId) {
            this.displayName = displayName;
            this.showPrimId = showPrimId;
        }

        /**
         * Returns the display name.
         *
         * @return The display name of this report column.
         */
        public String getDisplayName() {
            return this.displayName;
        }

        /**
         * Returns the "show" primary, if any.
         *
         * @return the "show" primary, if any.
         */
        public String getShowPrimId() {
            return this.showPrimId;
        }
    }

    /**
     * Protected constructor to create a datasource given the actual datasource root node.
     *
     * @param dataSourceRootNode The root node of the datasource.
     * @param reportLayoutDef    The layout definition object that this datasource is part of.
     * @throws CJException if some serious error occurs
     */
    protected DatasourceLayout(CoreNode dataSourceRootNode, ReportLayoutDefinition reportLayoutDef) throws CJException {
        this.dataSourceRootNode = dataSourceRootNode;
        this.reportLayoutDef = reportLayoutDef;
        loadFieldMetaData();
    }

    /**
     * Constructor used to create a brand new datasource under the report details.
     * One must then populate it with columns and other data.
     *
     * @param reportLayoutDef the parent {@link ReportLayoutDefinition} that this will belong to
     * @throws CJException on error
     */
    protected DatasourceLayout(ReportLayoutDefinition reportLayoutDef) throws CJException {
        this.reportLayoutDef = reportLayoutDef;
        dataSourceRootNode =
                reportLayoutDef.getReportLayoutElement().getChild("report_details").createChild((short) 57, "ddd");
        // A read-only session can't take the reference name, so the new node stays unnamed there.
        // Then findRootDatasourceNode won't stop at it.
        if (!dataSourceRootNode.getSession().isReadonly()) {
            dataSourceRootNode.setReferenceName("root");
        }
    }

    /**
     * Appends a report option to the datasource.
     * These options can be checked for (and therefore interpreted) by subclasses of {@link com.callazo.green.web.reports.enhancedreporting.formatter.BaseFormatter}.
     *
     * @param referenceName the reference name of the new option node
     * @param className     the class value of the new node
     * @param value         the value of the node
     * @throws CJDataValueException on error (probably a problem in the provided arguments)
     */
    public void addReportOptionValue(String referenceName, String className, String value) throws CJDataValueException {
        // Each option is a type 65 child of the datasource root, with its class and value set
        // right after it is created.
        CoreNode optionChild = dataSourceRootNode.createChild(ReportColumn.OPTION_TYPE, referenceName);
        optionChild.setAttribute(CoreNodeConstants.CLASS, className);
        optionChild.setValueString(value);
    }

    /**
     * Populates the datasources meta data from the core node passed in.
     *
     * @throws CJException if some serious error occurs
     */
    private void loadFieldMetaData() throws CJException {
        try {
            // With a schema_ref attribute the node value is the expression and the attribute is
            // the schema. Without one, the single value string serves as both.
            if (dataSourceRootNode.hasAttribute(CoreNode.SCHEMA_REF)) {
                datasourceValue = dataSourceRootNode.getValueString();
                datasourceSchemaRef = dataSourceRootNode.getAttribute(CoreNode.SCHEMA_REF);
            } else {
                datasourceSchemaRef = dataSourceRootNode.getValueString();
                datasourceValue = dataSourceRootNode.getValueString();
            }
            // A missing implied attribute gives null, and new Boolean(null) is false, so implied
            // defaults to false.
            implied = (new Boolean(dataSourceRootNode.getAttribute(CoreNodeConstants.IMPLIED))).booleanValue();
            columnCount = 0;
            // Type 58 children are the report columns. They are sorted first so that columnList
            // keeps the display order.
            List reportColumns = dataSourceRootNode.getChildrenByType(ReportColumn.COLUMN_TYPE);
            CoreNode.sort(reportColumns);
            // The where element is built before the columns so that it exists even when every
            // column is filtered out.
            rootWhereElement = new Where(dataSourceRootNode, reportLayoutDef.getParamNode(), reportLayoutDef.getReportLayoutElement());
            Iterator fieldIter = reportColumns.iterator();
            while (fieldIter.hasNext()) {
                CoreNode columnNode = (CoreNode) fieldIter.next();
                if (!isColumnCloaked(columnNode) && showColumn(columnNode))    //a column is only available if it's appropriately set to show *and* its global requires are met
                {
                    // Global requires are checked only after the cheaper cloak and show tests have
                    // passed.
                    if (RequireHelper.checkGlobalRequires(columnNode, true) && RequireHelper.checkRestrictedGlobalRequires(columnNode))
                        columnList.add(loadFrom(columnNode));
                }
            }
            columnCount = columnList.size();
            return;
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            // Only the message is kept in the wrapped exception, so the stack trace is printed
            // here first.
            throw new CJException(e.getMessage());
        }
    }


    /**
     * Gets the report column from a core node and appends it to the list.
     *
     * @param columnCoreNode The core node from which to construct the report column.
     * @return The report column just read from the core node.
     * @throws CJException if some serious error occurs
     */
    private ReportColumn loadFrom(CoreNode columnCoreNode) throws CJException {
        ReportColumn nextColumn = new ReportColumn(columnCoreNode, reportLayoutDef);
        setStyleProperties(columnCoreNode, nextColumn);
        // A column may hold nested type 57 datasources. Each one is loaded recursively through the
        // protected constructor, which filters its columns the same way.
        List datasourceChildren = columnCoreNode.getChildrenByType((short) 57);
        if (datasourceChildren.size() > 0) {
            Iterator dsIter = datasourceChildren.iterator();
            while (dsIter.hasNext()) {
                CoreNode dsNode = (CoreNode) dsIter.next();
                if (isChildDatasourceAllowed(dsNode))
                    nextColumn.addDatasource(new DatasourceLayout(dsNode, reportLayoutDef));
            }
        }
        return nextColumn;
    }


    /**
     * Adds a blank report column to the report.
     *
     * @return The report column just created.
     */
    public ReportColumn add() {
        // This appends only to the in-memory list; nothing here commits to the session.
        ReportColumn newColumn = new ReportColumn(dataSourceRootNode);
        columnList.add(newColumn);
        return newColumn;
    }

    /**
     * Adds a blank report column to the report.
     *
     * @return The report column just created.
     */
    public ReportColumn add(String columnName) {
        ReportColumn newColumn = new ReportColumn(dataSourceRootNode, columnName);
        columnList.add(newColumn);
        return newColumn;
    }


    /**
     * Tests if the column should be shown in the report.
     * A fixed value on the "show" child decides directly; otherwise the column is hidden if the report is not in
     * the required mode, or else the Boolean value of the referenced "show" parameter decides.
     *
     * @param columnNode The column to be tested for its showing status.
     * @return A Boolean stating whether or not this column was set to visible.
     */
    private boolean showColumn(CoreNode columnNode) {
        boolean showColumn = true;    //default is to show the column.
        if (columnNode.hasChild("show")) {
            try {
                CoreNode showNode = columnNode.getChild("show");
                if (showNode.hasAttribute(CoreNodeConstants.VALUE)) {
                    // A fixed value attribute takes priority over both the mode test and the
                    // parameter lookup.
                    showColumn = showNode.getBooleanAttribute(CoreNodeConstants.VALUE);
                } else {
                    String refName = showNode.getAttribute(CoreNodeConstants.PARAM);
                    // A null mode counts as a match, so a show node without a mode falls through
                    // to the parameter.
                    if (!isMode(showNode.getAttribute(CoreNodeConstants.SHOW_IN_MODE)))      //not the mode we are in, so hide the column
                        showColumn = false;
                    else if (reportLayoutDef.getParametersNode() != null) {
                        // Any missing node in this chain throws CoreNotFoundException. That is
                        // swallowed below, so a lookup failure leaves the column shown.
                        showColumn = reportLayoutDef.getParametersNode().getChild("show").getChild(refName).getBooleanAttribute(CoreNodeConstants.VALUE);
                    }
                }
            } catch (CoreNotFoundException e) {
            }
        }
        return showColumn;
    }

    private boolean isMode(String mode) {
        // No mode restriction means the column is allowed in every mode.
        if (mode == null)
            return true;

        boolean invert = false;
        // A leading "!" inverts the test. For example, "!show_s_no" is true only when that
        // property is off.
        if (mode.startsWith("!")) {
            invert = true;
            mode = mode.substring(1);
        }

        boolean result = getModeValue(mode);

        return invert ? !result : result;
    }

    private boolean getModeValue(String mode) {
        try {
            if (MODE_SPLIT_DATE_TIME.equalsIgnoreCase(mode)) {
                // For split_date_time, a missing setting or "1" means false and "2" means true.
                // Any other value falls through and ends up true.
                String use_split_date_time = CoreDataSession.getAttribute("/trees/config/system/reports_date_and_time", CoreNode.VALUE);
                if (use_split_date_time == null || use_split_date_time.equals("1")) {
                    return Boolean.FALSE;
                } else if (use_split_date_time.equals("2")) {
                    return Boolean.TRUE;
                }
            }
        } catch (CoreDatabaseException ex) {
            if (trace.general)
                trace.error("Could not get reports_date_time because of exception. ", ex);
            // A failed read is logged and treated as mode off.
            return Boolean.FALSE;
        }

        if (MODE_SHOW_S_NO.equalsIgnoreCase(mode))
            return CJProduct.getBooleanProperty(MODE_PROP_PREFIX + MODE_SHOW_S_NO, false);

        // Unknown mode names always count as active.
        return true;
    }


    /**
     * Tests if the column is cloaked or not.
     * If its cloaked, the column is not shown.
     *
     * @param columnNode The column to be tested.
     * @return True if the column is cloaked, else false.
     */
    private boolean isColumnCloaked(CoreNode columnNode) {
        boolean isCloaked = false;
        if (columnNode.hasAttribute(CoreNodeConstants.CLOAKED)) {
            isCloaked = columnNode.getBooleanAttribute(CoreNodeConstants.CLOAKED);
        }
        return isCloaked;
    }


    /**
     * Reads the styling information for the report column.
     * This is going to be read in from the Style-ref from the equipment layout, or the Header-style-ref from the equipment layout.
     * If neither exist, then the default report style is used if present, otherwise the normal cell and bold cell
     * styles from the report fonts.
     * These style values will then be used within the generated report.
     *
     * @param columnNode    The reference node in the equipment layout for the report column.
     * @param currentColumn The actual report column that is being created.
     */
    private void setStyleProperties(CoreNode columnNode, ReportColumn currentColumn) {
        CoreNode styleNode = null;
        CoreNode reportLayoutNode = reportLayoutDef.getReportLayoutElement();
        try {
            if (columnNode.hasChild("style-ref")) {
                // An explicit style-ref expression wins. Otherwise the report default style is
                // used, then the normal cell font. Any lookup failure leaves styleNode null.
                styleNode = columnNode.evalToNode(columnNode.getChild("style-ref").getValueString());
            } else {
                if (reportLayoutNode.hasChild("report_styles") && reportLayoutNode.getChild("report_styles").hasChild("default")) {
                    styleNode = reportLayoutNode.evalToNode("report_styles/default");
                } else {
                    styleNode = reportLayoutNode.evalToNode("#report_fonts/normal_cell");
                }
            }
        } catch (CoreExpressionException e) {
        } catch (CoreNotFoundException e) {
        }
        // Font type 1 is the body style here and 2 is the header style.
        setFontStyle(styleNode, currentColumn, 1);

        // The node is reset so that a failed header lookup can't reuse the body style node.
        styleNode = null;
        try {
            if (columnNode.hasChild("header-style-ref")) {
                styleNode = columnNode.evalToNode(columnNode.getChild("header-style-ref").getValueString());
            } else {
                if (reportLayoutNode.hasChild("report_styles") && reportLayoutNode.getChild("report_styles").hasChild("default")) {
                    // This path matches the one for the body style, so both use the same default
                    // style when it exists.
                    styleNode = reportLayoutDef.getReportLayoutElement().evalToNode("report_styles/default");
                } else {
                    styleNode = reportLayoutNode.evalToNode("#report_fonts/bold_cell");
                }
            }
        } catch (CoreExpressionException e) {
        } catch (CoreNotFoundException e) {
        }
        setFontStyle(styleNode, currentColumn, 2);
    }

    /**
     * Sets the styling information from the Equipment Layout into the ReportColumn.  If there isn't any support
     * in the Equipment Layout for this information being provided then the methods of ReportColumn will set
     * defaults for these areas.
     *
     * @param styleNode     The node containing the styling information.
     * @param currentColumn The ReportColumn to set the style information in.
     * @param fontType      Set whether this is for the header style, or the normal style.
     */
    private void setFontStyle(CoreNode styleNode, ReportColumn currentColumn, int fontType) {
        String font = null;
        String weight = null;
        String color = null;
        String size = null;
        // Attributes that are absent stay null, and ReportColumn is left to apply its own
        // defaults.
        if (styleNode != null) {
            if (styleNode.hasChild("font")) {
                try {
                    font = styleNode.getChild("font").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-weight")) {
                try {
                    weight = styleNode.getChild("font-weight").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-color")) {
                try {
                    color = styleNode.getChild("font-color").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-size")) {
                try {
                    size = styleNode.getChild("font-size").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
        }
        currentColumn.setFontStyle(fontType, font, weight, color, size);
    }

    /**
     * Returns the number of columns in the report.
     *
     * @return The number of columns.
     */
    public int getColumnCount() {
        // This counts the live list, so columns added or deleted after loading are included; the
        // columnCount field is not.
        return columnList.size();
    }

    /**
     * The schema reference to use for evaluating the data source value
     *
     * @return The schema reference value.
     */
    public String getDatasourceSchemaRef() {
        return datasourceSchemaRef;
    }

    /**
     * setDatasourceSchemaRef Sets the schema reference name of the datasource
     *
     * @param schemaRef The new schema reference name of the datasource
     * @throws CJDataValueException should never occur
     */
    public void setDatasourceSchemaRef(String schemaRef) throws CJDataValueException {
        // The node is written first and the cached field second, so the cache is never ahead of
        // the node.
        dataSourceRootNode.setAttribute(CoreNodeConstants.SCHEMA_REF, schemaRef);
        datasourceSchemaRef = schemaRef;
    }

    /**
     * The expression value of the datasource rooted at this node.  This should be used for building
     * a report only. Reporting based on this definition should use the datasource references.
     * The expression value should be evaluated for a current object whose schema matches that given by the reference
     * name from this datasource.
     *
     * @return The value of the datasource.
     */
    public String getDatasourceValue() {
        return datasourceValue;
    }

    /**
     * Sets the datasource expression. This does NOT save to core but when it is saved the caller
     * must ensure that a schema_ref attribute is also set.  This is done using the setDatasourceSchemaRef method.
     *
     * @param value The value of the datasource.
     * @throws CJDataValueException should never occur
     */
    public void setDatasourceValue(String value) throws CJDataValueException {
        // This writes the value attribute on the root node only. The caller must also set the
        // schema ref before saving.
        dataSourceRootNode.setAttribute(CoreNodeConstants.VALUE, value);
        datasourceValue = value;
    }

    /**
     * Returns the list of report columns.
     *
     * @return The list of report columns in the order that they are supposed to be shown.
     */
    public List getColumnList() {
        // The live list is returned, so changes made through it affect this layout directly.
        return columnList;
    }

    /**
     * Retrieves a report column from the datasource.
     *
     * @param colPosition The position of the column required.
     * @return The report column at that position.
     */
    public ReportColumn getReportColumn(int colPosition) {
        return (ReportColumn) columnList.get(colPosition);
    }


    private void deleteColumnFromCore(ReportColumn columnToDelete) throws CoreDatabaseException {
        // This deletes the child whose reference name equals the column name and commits at once.
        // That commit takes in any other pending changes in the session too.
        dataSourceRootNode.getChild(columnToDelete.getName()).delete();
        dataSourceRootNode.getSession().commit();
    }

    /**
     * Finds the <code>ReportColumn</code> with the specified name in this datasource.
     *
     * @param columnName the name of the column to find
     * @return the <code>ReportColumn</code> or the {@link ReportColumn#EmptyColumn} if not found
     */
    public ReportColumn getColumnByName(String columnName) {
        for (Object aColumnList : columnList) {
            ReportColumn reportColumn = (ReportColumn) aColumnList;
            // Names match ignoring case. The first match wins, so duplicate names hide later
            // columns.
            if (reportColumn.getName().equalsIgnoreCase(columnName))
                return reportColumn;
        }
        // A shared sentinel is returned instead of null. Callers compare against it by identity.
        return ReportColumn.EmptyColumn;
    }

    public ReportColumn deleteColumnByName(String columnName) throws CoreDatabaseException {
        ReportColumn columnToDelete = getColumnByName(columnName);
        if (columnToDelete != ReportColumn.EmptyColumn) {
            // The core node is deleted and committed before the list entry is removed. If the
            // delete throws, the list stays unchanged.
            deleteColumnFromCore(columnToDelete);
            columnList.remove(columnToDelete);
        }
        return columnToDelete;
    }

    /**
     * Returns the reporting definition that this datasource is a part of.
     *
     * @return The parent ReportingLayoutDefintion object.
     */
    public ReportLayoutDefinition getReportLayoutDef() {
        return reportLayoutDef;
    }

    /**
     * Returns the where clause XML element that comes under the "report_details" element of the datasource.
     *
     * @return the root where element of this datasource
     */
    public Where getRootWhereElement() {
        return rootWhereElement;
    }

    /**
     * Returns the data source root node for the datasource.
     *
     * @return the root node for this datasource.
     */
    public CoreNode getDataSourceRootNode() {
        return dataSourceRootNode;
    }

    public boolean isImplied() {
        return implied;
    }

    /**
     * Adds a source restriction link whose target has value sourceValue to the locations node.
     *
     * @param sourceValue the name of the source in the equipment layout that must be in focus to run this report.
     * @throws CoreNotFoundException    shouldn't happen
     * @throws CJDataValueException
     */
    public void addSourceRestriction(String sourceValue) throws CoreNotFoundException, CJDataValueException {
        // The and/or restriction skeleton is made sure to exist before a source link is added.
        createWhereSkeleton();
        CoreNode locationsNode = reportLayoutDef.getLocationsNode();
        if (locationsNode != null) {
            // Type 3 children are links. makeUniqueRefName keeps repeated calls from clashing on
            // "equsource".
            CoreNode newLinkNode = locationsNode.createChild(CoreReferenceNode.NODE_TYPE, locationsNode.makeUniqueRefName("equsource"));
            newLinkNode.setAttribute(CoreNodeConstants.TARGET, sourceValue);
        }
    }

    /**
     * Sets the sort attribute of the Locations Restrictions child with the given target to the value of the necessary ordinal.
     *
     * @param sourceValue  The path of the links in the equiment layout
     * @param ordinalValue the value of the sort attribute loaded with this
     * @throws CoreNotFoundException
     */
    public void setSourceRestrictionOrder(String sourceValue, int ordinalValue) throws CoreNotFoundException {
        CoreNode locationsNode = reportLayoutDef.getLocationsNode();
        if (locationsNode != null) {
            // This picks the child whose target matches sourceValue and gives it the new sort
            // ordinal.
            CoreNode sourceRestrictionNode = locationsNode.getChildByAttribute(CoreNodeConstants.TARGET, sourceValue);
            sourceRestrictionNode.setSort(ordinalValue);
        }
    }

    private void createTrendSampleRestrictions() {
        try {
            if (trendSampleRestrictNode == null)
                trendSampleRestrictNode = reportLayoutDef.getReportLayoutElement().evalToNode("trend-sample-restrictions");
            if (startTimeRestriction == null)
                startTimeRestriction = new Restrict(trendSampleRestrictNode.getChild("after"), null, reportLayoutDef.getReportLayoutElement());
            if (endTimeRestriction == null)
                endTimeRestriction = new Restrict(trendSampleRestrictNode.getChild("before"), null, reportLayoutDef.getReportLayoutElement());
            if (intervalRestriction == null)
                intervalRestriction = new Restrict(trendSampleRestrictNode.getChild("interval"), null, reportLayoutDef.getReportLayoutElement());
            if (sampleTypeRestriction == null)
                sampleTypeRestriction = new Restrict(trendSampleRestrictNode.getChild("sample-type"), null, reportLayoutDef.getReportLayoutElement());
        } catch (CoreExpressionException e) {
        } catch (CoreNotFoundException e) {
        } catch (RestrictionInstantiationException e) {
        }
    }

    private void createWhereSkeleton() throws CJDataValueException {
        if (rootWhereElement == null)
            rootWhereElement = new Where(dataSourceRootNode, reportLayoutDef.getReportLayoutElement());
        getOrRestriction();
        if (topRestriction == null) {
            // The skeleton is a top "and" restriction holding a single "or" child.
            // getOrRestriction expects this same shape.
            topRestriction = new Restrict(rootWhereElement.getRootWhereNode(), null, null, "and", null);
            rootWhereElement.addRestriction(topRestriction);
        }
        if (orRestriction == null) {
            orRestriction = new Restrict(topRestriction.getRestrictNode(), null, null, "or", null);
            topRestriction.addRestriction(orRestriction);
        }
    }

    public List getSourceRestrictions() {
        return reportLayoutDef.getLocationsList();
    }

    /**
     * Deletes the location restrictions whose target matches the given value.
     *
     * @param restrictionValue the target of the link
     */
    public void deleteSourceRestriction(String restrictionValue) {
        List locationsList = new ArrayList();
        if (reportLayoutDef.getLocationsNode() != null) {
            // The matches are deleted without a commit, so the change is saved only when the
            // session is later committed.
            List locationNode = reportLayoutDef.getLocationsNode().getSortedChildren();
            Iterator iterator = locationNode.iterator();
            while (iterator.hasNext()) {
                CoreNode node = (CoreNode) iterator.next();
                String refNamePath = node.getAttribute(CoreNodeConstants.TARGET);
                // A link without a target gives a null target and would throw here.
                if (refNamePath.equalsIgnoreCase(restrictionValue)) {
                    try {
                        node.delete();
                    } catch (CoreDatabaseException e) {
                    }
                }
            }
        }
    }


    private Restrict getOrRestriction() {    //assume structure is "and" which has a single child "or" restriction
        if (orRestriction == null) {
            try {
                // This relies on the first child being "and" and its first child being "or". Any
                // other shape, or an empty list, returns null.
                Restrict top = (Restrict) rootWhereElement.getChildRestrictions().get(0);
                orRestriction = (Restrict) top.getChildRestrictions().get(0);
                topRestriction = top;
            } catch (Exception e) {
                return null;
            }
        }
        return orRestriction;
    }

    public void setPeriodicOrSample(String periodicOrSample) throws CJDataValueException {
        createTrendSampleRestrictions();
        // "sample" clears the interval. "periodic" keeps the current interval or defaults to "30
        // minutes". Any other value changes nothing.
        if (periodicOrSample.equals("sample")) {
            intervalRestriction.setValue("");
        } else if (periodicOrSample.equals("periodic")) {
            String interval = getPeriodicInterval();
            if (interval == null || interval.length() < 1)
                interval = "30 minutes";
            intervalRestriction.setValue(interval);
        }
    }

    public String getPeridoicOrSample() {
        createTrendSampleRestrictions();
        if (intervalRestriction == null)
            return null;
        else {
            // An empty interval means sample mode; any text means periodic.
            if (intervalRestriction.getValue().length() != 0)
                return "periodic";
            else return "sample";
        }

    }

    public void setPeriodicInterval(String periodicInterval, String periodicIntervalUnit) throws CJDataValueException {
        createTrendSampleRestrictions();
        // The stored form is number then unit, separated by a space, for example "15 minutes".
        intervalRestriction.setValue(periodicInterval + " " + periodicIntervalUnit);
    }

    public String getPeriodicInterval() {
        createTrendSampleRestrictions();
        String retVal = null;
        if (intervalRestriction != null && intervalRestriction.getValue() != null && intervalRestriction.getValue().length() != 0) {
            retVal = intervalRestriction.getValue();
        }
        // A value with no space can't be in number-unit form, so it is reported as null.
        if (retVal != null && retVal.indexOf(" ") == -1)
            retVal = null;
        return retVal;
    }


    public void setSampleType(String sampleType) throws CJDataValueException {
        createTrendSampleRestrictions();
        sampleTypeRestriction.setValue(sampleType);
    }

    public String getSampleType() {
        createTrendSampleRestrictions();
        String retVal = null;
        if (sampleTypeRestriction != null && sampleTypeRestriction.getValue() != null && sampleTypeRestriction.getValue().length() != 0) {
            retVal = sampleTypeRestriction.getValue();
        }
        return retVal;
    }

    public void setTimeUnit(String timeUnit) throws CJDataValueException, CoreNotFoundException {
        createTrendSampleRestrictions();
        // Both ends share one unit and one period, so they are always written together.
        startTimeRestriction.setTimeUnits(timeUnit);
        endTimeRestriction.setTimeUnits(timeUnit);
    }

    public String getTimeUnit() {
        createTrendSampleRestrictions();
        String retVal = null;
        // The start restriction is read as the source for both restrictions.
        if (startTimeRestriction != null)
            retVal = startTimeRestriction.getTimeUnits();
        return retVal;
    }

    public void setTimePeriod(String timePeriod) throws CJDataValueException {
        createTrendSampleRestrictions();
        startTimeRestriction.setTimePeriod(timePeriod);
        endTimeRestriction.setTimePeriod(timePeriod);
    }

    public String getTimePeriod() {
        createTrendSampleRestrictions();
        String retVal = null;
        if (startTimeRestriction != null)
            retVal = startTimeRestriction.getTimePeriod();
        return retVal;
    }

    public void setBeginningTime(String beginningTime) throws CJDataValueException {
        createTrendSampleRestrictions();
        if (startTimeRestriction != null)
            startTimeRestriction.setTimeOfDayStart(beginningTime);
    }

    public String getBeginningTime() {
        createTrendSampleRestrictions();
        String retVal = null;
        if (startTimeRestriction != null)
            retVal = startTimeRestriction.getTimeOfDayStart();
        return retVal;
    }

    public void setEndingTime(String endingTime) throws CJDataValueException {
        createTrendSampleRestrictions();
        endTimeRestriction.setTimeOfDayEnd(endingTime);
    }

    public String getEndingTime() {
        createTrendSampleRestrictions();
        String retVal = null;
        if (endTimeRestriction != null)
            retVal = endTimeRestriction.getTimeOfDayEnd();
        return retVal;
    }

    /**
     * Tests if the child datasource should be used in the report.
     * If the datasource names an enabling parameter, the Boolean value of that parameter decides whether the
     * datasource is used; if the parameter can't be found or read, the datasource is not used.
     *
     * @param childDSNode The datasource to be tested for its use.
     * @return A Boolean stating whether or not this datasource is allowed.
     */
    private boolean isChildDatasourceAllowed(CoreNode childDSNode) {
        boolean allowDatasource = true; //default is to show this datasource.
        if (childDSNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM)) {
            String enableParamName = childDSNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
            try {
                // This climbs three parents above the root datasource to reach
                // parameter_list/param. It depends on that exact tree depth.
                CoreNode paramNode = findRootDatasourceNode().getParent().getParent().getParent().getChild("parameter_list").getChild("param");
                // The Object cast gets past the compile-time type check. A parameter that isn't
                // boolean throws ClassCastException, which is not caught.
                CoreBooleanNode enablingParamNode = (CoreBooleanNode)(Object) paramNode.getChild(enableParamName);
                allowDatasource = enablingParamNode.getValue();
            } catch (CoreNotFoundException e) {
                // A parameter that is missing or unreadable disables the datasource.
                allowDatasource = false;
            } catch (CJDataValueException e) {
                allowDatasource = false;
            }
        }
        return allowDatasource;
    }

    /**
     * Finds the root datasource for the datasource.
     * Walks up the parents from this datasource's node until a datasource node named "root" is found.
     *
     * @return - the core node in the metadata that represents the root of the datasource
     * @throws com.callazo.green.core.data.CoreNotFoundException
     */
    private CoreNode findRootDatasourceNode() throws CoreNotFoundException {
        CoreNode testNode = dataSourceRootNode;
        boolean found = false;
        while (!found) {
            // The first type 57 ancestor named "root" is returned, starting with this node itself.
            if (testNode.getNodeType() == 57 && testNode.getReferenceName().equals("root"))
                return testNode;
            if (testNode.isRootNode())
                throw new CoreNotFoundException("Can't find root datasource node");
            testNode = testNode.getParent();
        }
        return testNode;
    }


    /**
     * implements similar accessor as getColumns except that the name and the primary id for the "show" parameter is exposed
     * used to provide the required info for the Form configurator
     */
    public synchronized List getShowColumnBeans() {
        // The list is built once under synchronization and then cached. It is not sorted, so its
        // order may differ from columnList.
        if (showColumnBeans == null) {
            showColumnBeans = new ArrayList();
            List reportColumns = dataSourceRootNode.getChildrenByType(ReportColumn.COLUMN_TYPE);
            Iterator fieldIter = reportColumns.iterator();
            while (fieldIter.hasNext()) {
                CoreNode columnNode = (CoreNode) fieldIter.next();
                if (!isColumnCloaked(columnNode)) {
                    // Columns without a show parameter get an empty id.
                    String showPrimId = "";
                    if (columnNode.hasChild("show")) {
                        try {
                            showPrimId = columnNode.getChild("show").getAttribute(CoreNodeConstants.PARAM);
                        } catch (CoreNotFoundException e) {

                        }
                    }
                    ShowColumnBean showColumnBean = new ShowColumnBean(columnNode.getDisplayName(), showPrimId);
                    showColumnBeans.add(showColumnBean);
                }
            }
        }
        return showColumnBeans;
    }
}
