package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.xml.CoreXmlParsingException;

public class PageBuilderHelper
{
    public final static String PROPERTY_PAGE_CONTRIB_BLK = "property_pages";
    public final static String PROPERTY_PAGE_CONTRIB_LVL5 = "large";

    /**
     * Returns true only when the page-type child of "property_pages" holds text that
     * Boolean.valueOf reads as true, ignoring case. Any other text, including empty, gives false.
     */
    public static boolean contributeToPropertyPage(CoreNode gcpBlock, String pageType) throws CoreNotFoundException,
                                                                               CoreXmlParsingException
    {
        CoreNode propNode = gcpBlock.getChild(PROPERTY_PAGE_CONTRIB_BLK);
        //TODO: Here it is assumed that all mini blocks involved in a property page contribution have some text value.  That may not always be the case.
        if(Boolean.valueOf(propNode.getChild(pageType).getValueString()))
        {
            return true;
        }
        return false;
    }
}
