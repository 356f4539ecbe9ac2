/*
 * Lists the datasource definitions found at the caller's tree location. SchemaItemDatasource turns
 * each one into a referenceName and displayName row.
 */
package com.callazo.green.web.reports.enhancedreporting.designer.datasource;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.reports.ReportHelper;

import java.util.List;

/**
 * Stores information related to a report Datasource Definition.
 *
  */
public class DatasourceSchemaDatasource extends SchemaItemDatasource{

    public DatasourceSchemaDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
        super(dataDefinitionTemplate, primAssociator);
    }

    /**
     * Unlike the field and restriction variants, this one ignores the query parameters. Each list
     * element must be a SchemaElementBean, because getValue casts every item.
     */
    @Override
    protected List getSchemaItemList(CoreNode treeLocation) throws CoreExpressionException {
        return ReportHelper.getDatasourceDefs(treeLocation);
    }
}
