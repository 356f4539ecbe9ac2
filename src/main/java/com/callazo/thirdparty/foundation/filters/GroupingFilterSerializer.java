/*
 * Writes a grouping filter to an XML element and reads it back, adding one boolean attribute to
 * what the base serializer handles. It also builds new filters bound to the group lookup it was
 * given.
 */
package com.callazo.thirdparty.foundation.filters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.thirdparty.foundation.GroupLord;

import java.util.List;

import org.jdom.Element;

public class GroupingFilterSerializer extends BasicFilterSerializer<GroupingFilter> {
    private static final String SHOW_ONLY_UNGROUPED = "show-only-ungrouped";
    private GroupLord groupLord;

    public GroupingFilterSerializer(GroupLord groupLord) {
        this.groupLord = groupLord;
    }

    @Override
    protected void writeOutFilterInformation(GroupingFilter basicFilter, Element filterElement, Element rootElement, ErrorInteraction errorInteraction) {
        // The base fields are written first, and the flag attribute is then added to the same
        // element.
        super.writeOutFilterInformation(basicFilter, filterElement, rootElement, errorInteraction);

        JDomUtility.setAttributeAsBoolean(filterElement, SHOW_ONLY_UNGROUPED, basicFilter.isShowOnlyUngroupedObjects());
    }

    @Override
    protected void readInBasicFilter(GroupingFilter basicFilter, List<GroupingFilter> createdFilters, Element filterElement, ErrorInteraction errorInteraction) {
        // The filter's current flag is passed as the third argument, so the read can fall back on
        // it. The flag is set before the base fields are read.
        basicFilter.setShowOnlyUngroupedObjects(JDomUtility.getAttributeAsBoolean(filterElement, SHOW_ONLY_UNGROUPED, basicFilter.isShowOnlyUngroupedObjects()));
        super.readInBasicFilter(basicFilter, createdFilters, filterElement, errorInteraction);
    }

    @Override
    protected GroupingFilter instantiateNewFilter(){
        return new GroupingFilter(groupLord);
    }
}
