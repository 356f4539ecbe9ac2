package com.callazo.green.web.reports.enhancedreporting.designer.datasource;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.ReportHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This data source produces an XML data stream containing a list of restriction names for the data source name defined by the
 * dsRefName query parameter field.
 *
 */
public class RestrictionSchemaDatasource extends SchemaItemDatasource{

    /**
     * The tree location is resolved by the superclass constructor and may stay null.
     */
    public RestrictionSchemaDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    protected List getSchemaItemList(CoreNode treeLocation) throws CoreExpressionException, CoreNotFoundException {
        // qparms is assigned in getValue just before this method runs.
        final QueryParameter[] qParmsArray = qparms.getParameters("dsRefName");
        // Only the first dsRefName value is used. With none given, an empty list is returned and
        // only the clone template is produced.
        return qParmsArray.length>0 ? ReportHelper.getRestrictionDefs(qParmsArray[0].getValue(), treeLocation) : new ArrayList();
    }
}
