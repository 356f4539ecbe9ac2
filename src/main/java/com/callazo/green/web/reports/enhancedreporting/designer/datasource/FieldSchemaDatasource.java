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
 * This data source produces an XML data stream containing a list of field names for the data source name defined by the
 * dsRefName query parameter field.
 *
 */
public class FieldSchemaDatasource extends SchemaItemDatasource{

    public FieldSchemaDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    @Override
    protected List getSchemaItemList(CoreNode treeLocation) throws CoreExpressionException, CoreNotFoundException {
        // qparms is set by getValue before this is called, so calling it outside getValue sees
        // null.
        final QueryParameter[] qParmsArray = qparms.getParameters("dsRefName");
        // Only the first dsRefName value is used. With none given, the list is empty rather than
        // an error.
        return qParmsArray.length>0 ? ReportHelper.getFieldDefs(qParmsArray[0].getValue(), treeLocation) : new ArrayList();
    }
}
