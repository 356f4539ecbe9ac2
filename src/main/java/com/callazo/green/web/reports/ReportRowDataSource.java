package com.callazo.green.web.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DisplayNameSource;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.enhancedreporting.util.WildcardToPatternMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/*
    This Data source is a translator from a list of equipment dbids (or a control
    program wildcard mask) to a list of point names or trend names of properties
    in the equipment.
    
    DatasourceHds rows:
    <row id='xp2'><cell id="equipChildDisplayName" isRef="false">TL-Example Humidity</cell></row>
    ...
 */
public class ReportRowDataSource extends AbstractDataSource
{

    IdGenerator idGen = new IdGenerator("xp");

    QueryParameters lastQuery;

    Collection trendNames;
    Collection pointNames;

    /**
     * Constructs a new abstract data source.
     *
     * @param valueDefinition the XML from this data source's definition in the
     *                        XData document
     * @param associator the primitive associator for creating
     *        {@link com.callazo.green.web.coreaccess.Association} object
     *        to access core nodes and other CJX data sources
     */
    public ReportRowDataSource(XmlTemplate valueDefinition,
                               PrimitiveAssociator associator  )
    {
        super(valueDefinition, associator);
    }

    /**
     * Reading without query parameters is not supported.
     *
     * @param assocs associator for getting associations to core nodes and other CJX data sources
     * @return null
     * @throws com.callazo.green.core.data.CoreExpressionException
     */ 
    public String getValue(Association assocs) throws CoreExpressionException
    {
        return null;
    }

    /**
     * Reads the value from this data source.  The "querytype" parameter selects
     * which names are listed; the equipment is given either by "equipmentDbids"
     * or by a "cpWildcardMask".
     *
     * @param assocs associator for getting associations to core nodes and other CJX data sources
     * @param qparms query parameters passed by the client
     * @return the data set as pruned XML
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    public String getValue(Association assocs, QueryParameters qparms) throws CoreExpressionException
    {
        HierarchicalDataset ds = getDatasourceHds();

        // The dataset is reset before anything else, so the XML returned on every path, including
        // the early return below, holds only the rows appended during this call.
        ds.reset();

        // With no querytype an empty dataset is returned. Past this point querytype is read at
        // index 0, and this check guarantees that entry exists.
        if (qparms == null || qparms.getParameters("querytype").length <= 0) return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);

        // The cast requires the caller to pass a PrimitiveAssociation.
        PrimitiveAssociation primAssoc = (PrimitiveAssociation) assocs;

        String queryType = qparms.getParameters("querytype")[0].getValue();
        QueryParameter[] parameters = qparms.getParameters("equipmentDbids");

        // The equipment list stays empty when the list did not change or neither parameter
        // applies. Names are computed from it only when the cached lists are null, so an empty
        // list can yield no names.
        List equipment = new ArrayList();

        CoreDataSession sess = primAssoc.getNode().getSession();

        Locale userLocale = sess.getOperator().getUserLocale();

        // equipmentDbids takes precedence. cpWildcardMask is consulted only when no dbid is given,
        // and only when exactly one mask is passed.
        if (parameters.length > 0)
        {
            if(didEquipmentListChange(qparms))
            {
                int i =0;
                long dbid;
                // A do-while is usable because the length was checked above. Each value must parse
                // as a long, or Long.parseLong throws NumberFormatException. Each dbid must also
                // resolve to a CoreEquipmentNode, or the cast fails.
                do
                {
                    QueryParameter parameter = parameters[i];
                    dbid = Long.parseLong(parameter.getValue());
                    i++;

                    try{
                    CoreEquipmentNode equipmentNode
                                   = (CoreEquipmentNode)primAssoc.getNode().getSession().getNode(new Long(dbid));
                    equipment.add(equipmentNode);
                    }catch (CoreNotFoundException e)
                    {
                        // A missing node is wrapped so the read fails as a
                        // CoreExpressionException, like the other errors in this method.
                        throw new CoreExpressionException("Could not find equipment from parameter", e);
                    }

                } while (i < parameters.length);

                //Clear the current cached names list to force it to fetch new one(s) if needed
                pointNames = null;
                trendNames = null;
            }

        }else
        {
            parameters = qparms.getParameters("cpWildcardMask");
            if(parameters.length == 1)
            {
                if(didWildcardedListChange(qparms))
                    {
                    try{
                        Pattern cpPattern = WildcardToPatternMatcher.getCompiledPattern(parameters[0].getValue());
                        // Only equipment under the user's current tree location is matched against
                        // the control-program pattern.
                        CoreNode location = ((PlatformUserSession)sess.getUserSession()).getLocationObject().getTreeLocationNode(sess);
                        equipment = DisplayNameSource.findEquipmentUnderNodeWithMatchingControlProgram(location, cpPattern);
                    } catch (CJException e)
                    {
                        throw new CoreExpressionException("Could not get display-names points or trends in", e);
                    }

                    //Clear the current cached names list to force it to fetch new one(s) if needed
                    pointNames = null;
                    trendNames = null;
                    }
            }

        }
        
        try{
            Collection names = new ArrayList();

            // "allpoints" ignores the equipment and lists every point under the user's tree
            // location. It takes the map's keys, while the other branches take its values.
            if(queryType.equals("allpoints"))
            {
                if((pointNames == null) || queryTypeChaged(qparms))
                {
                    CoreNode location = ((PlatformUserSession)sess.getUserSession()).getLocationObject().getTreeLocationNode(sess);
                    pointNames = DisplayNameSource.getPointDisplayNames(location).keySet();
                }
                // Sorting runs on every call, even when the cached names are reused.
                names = CJIO.localeSensitiveSort(pointNames, userLocale);
            }else if(queryType.equals("wildcardedpoints"))
            {
                if((pointNames == null) || queryTypeChaged(qparms))
                {
                    pointNames = DisplayNameSource.getPointDisplayNames(equipment).values();
                    names = CJIO.localeSensitiveSort(pointNames, userLocale);
                }
            }
            else
            {
                // Point and trend names are fetched together, so switching querytype between
                // "point" and "trend" reuses the cache. Only a changed equipment list or mask
                // nulls both.
                if((pointNames == null) || (trendNames == null))
                {
                    pointNames = DisplayNameSource.getPointDisplayNames(equipment).values();
                    trendNames = DisplayNameSource.getEnabledTrendDisplayNames(equipment).values();
                }

                // Any querytype other than "point" or "trend" leaves the empty list, so no rows
                // are produced.
                if(queryType.equals("point")){
                    names = pointNames;
                } else if(queryType.equals("trend")){
                    names = trendNames;
                }

                names = CJIO.localeSensitiveSort(names, userLocale);
            }

           Iterator iterator = names.iterator();
            while(iterator.hasNext())
            {
                String name = (String)iterator.next();

                ds.getCurrentTable().append(createRow(name, ds));
            }

        } catch (CJException e)
        {
            throw new CoreExpressionException("Could not get display-names points or trends in", e);
        }
        
        return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);
    }

    /**
     * Each name becomes one row with a fresh id from the "xp" generator and a single non-reference
     * "equipChildDisplayName" cell, as in the example row above the class.
     */
    private HierarchicalDatasetRow createRow(String name, HierarchicalDataset ds) {
        HierarchicalDatasetRow tableRow = ds.getCurrentTable().createRow(idGen.generateId());      
        HierarchicalDatasetCell cell = ds.createCell("equipChildDisplayName", false, name);
        tableRow.append(cell);
        return tableRow;
    }

    /**
     * The dbid lists are compared without regard to order. They count as unchanged when the
     * lengths match and every requested value appears in the previous query. Because duplicates
     * are not tracked, ["1","1"] against ["1","2"] counts as unchanged.
     */
    private boolean didEquipmentListChange(QueryParameters qparams) {
        if(lastQuery == null) return true;

        QueryParameter[] requestedEquipmentDbids = qparams.getParameters("equipmentDbids");
        QueryParameter[] originalEquipmentDbids = lastQuery.getParameters("equipmentDbids");

        if(requestedEquipmentDbids.length != originalEquipmentDbids.length) return true;

        for (int i = 0; i < requestedEquipmentDbids.length; i++)
        {
            String requested = requestedEquipmentDbids[i].getValue();
            boolean found = false;
            for (int j = 0; j < originalEquipmentDbids.length; j++)
            {
                if(originalEquipmentDbids[j].getValue().equals(requested))
                {
                    found = true;
                    break;
                }
            }
            if(!found) return true;
        }
        return false;
    }

    /**
     * A mask count other than exactly one, on either side, counts as a change. Mask text is
     * compared exactly and case-sensitively.
     */
    private boolean didWildcardedListChange(QueryParameters qparams) {
        if(lastQuery == null) return true;

        QueryParameter[] requestedCpWildcardMask = qparams.getParameters("cpWildcardMask");
        QueryParameter[] originalCpWildcardMask = lastQuery.getParameters("cpWildcardMask");

        if(originalCpWildcardMask.length != 1) return true;
        if(requestedCpWildcardMask.length != 1) return true;

        return !(originalCpWildcardMask[0].getValue().equals(requestedCpWildcardMask[0].getValue()));
    }

    /**
     * The current query is known to carry querytype, but lastQuery must also carry one, or the
     * index 0 access fails.
     */
    private boolean queryTypeChaged(QueryParameters qparams) {
        if(lastQuery == null) return true;

        return !(qparams.getParameters("querytype")[0].getValue().equals(lastQuery.getParameters("querytype")[0].getValue()));
    }

    /**
     * Setting not supported!
     *
     * @param assocs associator for getting associations to core nodes and other CJX data sources
     * @param changeSetFromClient the list of all changes for the subtree rooted at this
     *                            data source
     * @throws AbstractDataSourceException
     */
    protected void setValueImpl(Association assocs, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException
    {
        //does nothing
    }

}
