/*
 * Builds one text message that lists the conflicts recorded after a clipping import, optionally
 * narrowed to a severity level chosen in the wizard. Each kept conflict adds a line made of its
 * user message, node display name and details. The result is always a list with exactly one
 * message payload, and that message is empty when no conflict qualifies.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.controller.proxy.ImportConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;
import com.callazo.green.web.wizards.clipping.ClippingPostImportMessage;
import com.callazo.green.web.wizards.clipping.ClippingUploadStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClippingPostImportRegistrant extends Registrant {

    ClippingImportWebWizard wizard;
    ClippingUploadStep step;

    public ClippingPostImportRegistrant(WebBrowserSession wbs) {
        super(wbs);
        wizard = (ClippingImportWebWizard) ClippingImportWebWizard.getInstance(wbs);
    }

    public List process(MessagePayload requestPayload){

         List messagePayloads = new ArrayList();
         StringBuffer buff = new StringBuffer();

         List conflicts = wizard.getLibraryContainer().getPostConflicts().getConflicts();
         Iterator iter = conflicts.iterator();

         while (iter.hasNext()){
             ImportConflict conflict = (ImportConflict)iter.next();

             ProxyConflictConstant code = conflict.getCode();

             int level = ProxyConflictConstant.getImportSeverityLevel(code);
             int filterCode = wizard.getPostImportFilter();

             // A negative filter shows every conflict; a filter of zero or more keeps only
             // conflicts whose severity level equals it, so a filter of 2 skips a level 1
             // conflict.
             if (filterCode >= 0) {
                  if (filterCode != level) continue;
             }

             buff.append(conflict.getUserMessage());
             buff.append("        ");
             // A conflict with no core node contributes an empty name between the two spacers.
             buff.append(conflict.getCoreNode()==null?"":conflict.getCoreNode().getDisplayName());
             buff.append("        ");
             buff.append(conflict.getDetails());
             // The Java literal appends a backslash followed by the letter n, two characters, not
             // a newline character.
             buff.append("\\n");
         }

        ClippingPostImportMessage payload = new ClippingPostImportMessage();
        payload.setMessage(buff.toString());
        messagePayloads.add(payload);

        return messagePayloads;
    }
}
