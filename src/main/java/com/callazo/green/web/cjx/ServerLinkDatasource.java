/*
 * Lists the hierarchical-server nodes under the session's real root as the datasource rows.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.List;

public class ServerLinkDatasource extends CoreDatasource
{
    public ServerLinkDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);
    }

    @Override
    public List getNodeList(CoreNode baseNode)
    {
        // baseNode is used only for its session, so every base node in the same session yields the
        // same list.
        CoreNode hsRoot = HSUtil.getRealRoot(baseNode.getSession());
        return HSUtil.getHSServNodes(hsRoot);
    }
}
