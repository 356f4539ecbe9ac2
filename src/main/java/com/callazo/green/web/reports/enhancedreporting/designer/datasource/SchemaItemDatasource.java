/*
 * Turns a list of schema items into a flat hierarchical dataset of referenceName and displayName
 * rows for the report designer. Subclasses supply the list through getSchemaItemList. That method
 * receives the tree location resolved at construction and may read qparms, which getValue sets
 * just before the call. Client writes are accepted but change nothing, because setValueImpl is
 * empty.
 */
package com.callazo.green.web.reports.enhancedreporting.designer.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.enhancedreporting.designer.SchemaElementBean;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Iterator;
import java.util.List;

/**
 * This data source provides common functionality for all schema data sources.
 * It will generate the base XML required to define an item within a section of a schema.
 * Only fields, restrictions, and datasources are currently supported.
 *
 */
public abstract class SchemaItemDatasource extends AbstractDataSource{

    /**
     * Stays null when the associator is unhealthy or the location lookup throws, because those
     * exceptions are swallowed; subclasses then receive null.
     */
    private CoreNode treeLocation = null;
    protected QueryParameters qparms = null;

    public SchemaItemDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator){
        super(dataDefinitionTemplate, primAssociator);
        try {
            if(primAssociator.isHealthy()) {
                WebBrowserSession wbs = (WebBrowserSession)primAssociator.getCoreDataSession().getUserSession();
                treeLocation = wbs.getLocationObject().getTreeLocationNode(primAssociator.getCoreDataSession());
            }
        } catch (InvalidLocationException e) {
            //ignore
        } catch(CJException e){
            //ignore
        }
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {

        getDatasourceHds().reset();
        // This must happen before getSchemaItemList runs, because subclasses such as
        // FieldSchemaDatasource read dsRefName from this field.
        this.qparms = qparms;
        getDatasourceHds().setId( getDatasourceId() );

        getDatasourceHds().setRecurse(false);
        // Registers a defaultClone row through appendClone; it has empty referenceName and
        // displayName cells, the same two cells that each item row carries.
        getDatasourceHds().appendClone( getDatasourceHds().createRow("defaultClone").
				append( getDatasourceHds().createCell("referenceName") ).
				append( getDatasourceHds().createCell("displayName") ) );

        List refnames = null;
        try {
            refnames = getSchemaItemList(treeLocation);
        } catch (CoreNotFoundException e) {
            // The exception is converted so it fits the getValue signature; only its message is
            // kept, not the cause.
            throw new CoreExpressionException(e.getMessage());
        }

        int i = 0;
        // The list must not be null. Row ids count up from id0 in list order, so three items
        // produce rows id0, id1 and id2, and an empty list adds no item rows.
        for(Iterator reportInstancesIter = refnames.iterator(); reportInstancesIter.hasNext(); i++ ) {
            // Each element must be a SchemaElementBean, or this cast throws ClassCastException.
            SchemaElementBean datasourceSchemaInstance = (SchemaElementBean)reportInstancesIter.next();
            final HierarchicalDatasetRow hdr = getDatasourceHds().createRow( "id"+i );
            hdr.append( getDatasourceHds().createCell("referenceName").setValue( datasourceSchemaInstance.getReferenceName() )).
                    append( getDatasourceHds().createCell("displayName").setValue( datasourceSchemaInstance.getDisplayName() )).
                    setDelayed( false );
            getDatasourceHds().append( hdr );
        }

        return getDatasourceHds().asPrettyXml();
    }

    /**
     * Returns SchemaElementBean items for the given location, which may be null.
     */
    protected abstract List getSchemaItemList(CoreNode treeLocation) throws CoreExpressionException, CoreNotFoundException;

    /**
     * Left empty, so change sets from the client do not alter this data source.
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
    }
}
