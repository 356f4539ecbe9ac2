/*
 * Turns the nine event counts held by an event range context into client script lines and appends
 * them to a content list. Each line finds a named page element through Pb.find and sets its master
 * value to one count.
 */
package com.callazo.green.web.events.lvl5;

import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;

class EventResponseLvl5Util {
    private static final String findPrimStr = "Pb.find";

    /**
     * Reads the counts by fixed position: 0 to 2 are the total waiting-for-RTN, waiting-for-ACK
     * and closed counts, 3 to 5 the same for location, and 6 to 8 for filter. An array shorter
     * than nine throws after the earlier lines have already been added.
     */
    static void getCounts(EventRangeContext erc, AbstractContentList list){
        int[] counts = erc.getCounts();
        list.addItem(new JscriptSimple(findPrimStr+"('totalWaitingForRTNPrimitive').setMasterValue('"+counts[0]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('totalWaitingForACKPrimitive').setMasterValue('"+counts[1]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('totalClosedPrimitive').setMasterValue('"+counts[2]+"');"));

        list.addItem(new JscriptSimple(findPrimStr+"('locationWaitingForRTNPrimitive').setMasterValue('"+counts[3]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('locationWaitingForACKPrimitive').setMasterValue('"+counts[4]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('locationClosedPrimitive').setMasterValue('"+counts[5]+"');"));

        list.addItem(new JscriptSimple(findPrimStr+"('filterWaitingForRTNPrimitive').setMasterValue('"+counts[6]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('filterWaitingForACKPrimitive').setMasterValue('"+counts[7]+"');"));
        list.addItem(new JscriptSimple(findPrimStr+"('filterClosedPrimitive').setMasterValue('"+counts[8]+"');"));
    }

}
