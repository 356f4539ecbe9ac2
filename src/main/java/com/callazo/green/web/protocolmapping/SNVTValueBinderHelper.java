package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreNode;

public class SNVTValueBinderHelper
{
    public static final int FIRST_LIST = 0;
    /**
     * FIRST_LIST and LAST_LIST bound the SNVT list suffixes, 0 to 14, with SNVTS_PER_PAGE records
     * on each list.
     */
    public static final int LAST_LIST = 14;
    public static final String LIST_REF_NAME_PREFIX = "ipd_lonw_snvt";
    public static final String SNVT_NAME = "achnvname";
    public static final String SNVT_TYPE = "bsnvttype";
    public static final int SNVTS_PER_PAGE = 20;
    public static final String REC_REF_NAME_PREFIX = "rec";

    /**
     * Get the index of the current SNVTS section from the specified page number.
     * The value of the attach point path is set to this index.
     * The path looks like this:  PATH/IPD_LONW_SNVT15
     *
     * @param mappingNode      The current mapping node.
     * @param currentLocation  The location of the currently selected mapping node.
     * @return The section index.
     */
    public static String getListSuffix(CoreNode mappingNode, CoreNode currentLocation)
    {
        String retVal = "0";
        int index = getIndex(currentLocation, mappingNode);
        if (index > 0)
        {
            int linkIndex = getListIndex(index);
            retVal = ""+linkIndex;
        }
        return retVal;
    }

    /**
     * A 1-based index maps to a 0-based list: 1–20 give 0, 21–40 give 1, and so on (for example 40
     * gives 1 and 41 gives 2).
     */
    public static int getListIndex(int index)
    {
        // Normalize the page number with 0 denoting the first page.
        if (index == 0)
            return 0;
        else
            return (index%SNVTS_PER_PAGE == 0) ? index/SNVTS_PER_PAGE-1 : index/SNVTS_PER_PAGE;
    }

    /**
     * Get the index of the current SNVTS record from the specified page number.
     * The value of the attach point path is set to this index.
     * The path looks like this:  PATH/IPD_LONW_SNVT15/REC3
     *
     * @param mappingNode      The current mapping node.
     * @param currentLocation  The location of the currently selected mapping node.
     * @return The record index.
     */
    public static String getRecSuffix(CoreNode mappingNode, CoreNode currentLocation)
    {
        String retVal = "0";
        int index = getIndex(currentLocation, mappingNode);
        if (index > 0)
        {
            int linkIndex = getRowIndex(index);
            retVal = ""+linkIndex;
        }
        return retVal;
    }

    /**
     * A 1-based index maps to a 0-based row within its list: 1 gives 0, 20 gives 19, 21 gives 0,
     * 45 gives 4.
     */
    public static int getRowIndex(int index)
    {
        // Normalize the page number with 0 denoting the first page.
        if (index == 0)
            return 0;
        else
            return (index%SNVTS_PER_PAGE == 0) ? SNVTS_PER_PAGE-1 : (index%SNVTS_PER_PAGE)-1;
    }

    /**
     * Get the index from the SNVTS current location.
     *
     * @param currentLocation  The current location of this mapping node.  This is the mapping node not the SNVT node.
     * @param mappingNode      The current node.
     * @return The pointers index value.
     */
    public static int getIndex(CoreNode currentLocation, CoreNode mappingNode)
    {
        CoreNode snvtIndexNode = currentLocation.getExpectedChild("lonworks").getExpectedChild(mappingNode.getReferenceName()).getExpectedChild("lonw_snvt_index");
        // Throws NumberFormatException if the stored index is blank or not a number.
        return Integer.parseInt(snvtIndexNode.getValueString());
    }

    /**
     * Get the index of the SNVTS section from the navigation paths.
     * The path looks like this:  /nwdrop/devices/INET.LON_4/networkpoints/IPD_LONW_SNVT4
     *
     * @param target The Lonworks path.
     * @return The index of the SNVTS page at the end of the path.
     */
    public static int parseOutListIndex(CoreNode target)
    {
        return parseOutIndex(target, LIST_REF_NAME_PREFIX);
    }

    /**
     * Get the index of the SNVTS record from the navigation paths.
     * The path looks like this:  /nwdrop/devices/INET.LON_4/networkpoints/IPD_LONW_SNVT4/REC3
     *
     * @param target The Lonworks path.
     * @return The index of the SNVTS record.
     */
    public static int parseOutRowIndex(CoreNode target)
    {
        return parseOutIndex(target, REC_REF_NAME_PREFIX);
    }

    private static int parseOutIndex(CoreNode target, String marker)
    {
        String path = target.getPath();
        // Takes the first match of the marker, which is lowercase, in the path; an uppercase path
        // or a missing marker gives indexOf -1, and the text after it then fails to parse.
        String indexChunk = path.substring(path.indexOf(marker)+marker.length());
        int delimPos = indexChunk.indexOf("/");
        if (delimPos >= 0)
            indexChunk = indexChunk.substring(0, delimPos);
        return Integer.parseInt(indexChunk);
    }

    public static CoreNode findSNVTNode(CoreNode location, String listSuffix, String recSuffix)
    {
        StringBuffer buff = new StringBuffer(LIST_REF_NAME_PREFIX);
        buff.append(listSuffix);
        // The SNVT list is looked up as a sibling of location, and the record as a child of that
        // list.
        CoreNode listNode = location.getParent().getExpectedChild(buff.toString());
        buff = new StringBuffer(REC_REF_NAME_PREFIX);
        buff.append(recSuffix);
        return listNode.getExpectedChild(buff.toString());
    }
}
