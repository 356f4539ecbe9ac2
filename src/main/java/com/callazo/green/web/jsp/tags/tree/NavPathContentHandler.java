/*
 * Supplies, under a configured key, an encoded location URI that navigates to a tree entry.
 * getData builds a UrlBean through the static createUrlBean and encodes it with LocationRequest.
 * Entries that are not core entries yield null. The value does not depend on attributes and cannot
 * be edited: no expressions are watched and setData does nothing.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.Collections;
import java.util.List;

public class NavPathContentHandler implements ContentHandler {
    private static final CJTrace trace = new CJTrace(NavPathContentHandler.class);

    private String key;

    public NavPathContentHandler(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Object getData(DataEntry entry, Item context) {
        UrlBean url = createUrlBean(entry,context);
        if(url != null)
            return LocationRequest.encodeLocationUri(url);
        else
            return null;
    }

    /**
     * @param entry The data entry
     * @param context Any context created during tree construction and traversal
     * @return A UrlBean object to navigate to the given entry or null on error/not supported
     */
    public static UrlBean createUrlBean(DataEntry entry, Item context)
    {
        if (!(entry instanceof CoreDataEntry))
            return null;

        CoreNode node = ((CoreDataEntry)entry).getCoreNode();
        // The context must carry a "linkParentage" list of ids. An empty list sends only the
        // node's own id.
        List<Long> linkParentage = (List<Long>)context.getAttribute("linkParentage");
        UrlBean url = new UrlBean();
        url.setGqlPath(node.getPath());
        if (linkParentage.size() == 0)
            url.setDbids(new Long[]{node.getDbidObject()});
        else
        {
            // The node's id comes first, followed by the parentage ids in list order. For example,
            // node 10 with parentage [5, 2] gives [10, 5, 2].
            Long[] parentageArr = new Long[1+linkParentage.size()];
            int i=0;
            parentageArr[i++] = node.getDbid();
            for(Long nextParent : linkParentage)
                parentageArr[i++] = nextParent;
            url.setDbids(parentageArr);
        }
        return url;

    }


    public List getChangeExpressions(DataEntry entry) {
        return Collections.EMPTY_LIST;
    }

    public boolean isChangeImportant(DataEntry entry, DataAttribute attributeChanged) {
        return false;
    }

    public void setData(DataEntry entry, Object value) throws CJException {
    }

    public boolean isEditable(DataEntry entry) {
        return false;
    }
}
