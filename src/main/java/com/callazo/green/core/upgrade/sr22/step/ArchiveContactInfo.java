/*
 * Saves operator contact details to a JSON file in the system directory. Each child of
 * operatorlist is checked for seven contact fields. Non-blank values go into an ArchiveBean keyed
 * by field name, tagged with the operator's KEY attribute. Operators with no values are left out.
 * If any bean was collected, the list is written as a pretty-printed JSON array and a red message
 * asks the user to review the file. A database or write failure aborts the upgrade.
 */
package com.callazo.green.core.upgrade.sr22.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Saves operator contact information to a JSON file in the system folder.
 */
public class ArchiveContactInfo implements Step {
    /**
     * File name resolved against Core.getSystemDirectory() when the archive is written.
     */
    public static final String OPERATOR_CONTACT_INFO_JSON = "operator_contact_info.json";

    /**
     * Jackson serializes the public fields directly, so one entry looks like
     * {"operator":"op1","info":{"email":"a@b"}}.
     */
    public static class ArchiveBean {
        public String operator;
        public HashMap<String, String> info = new HashMap<>();
    }

    @Override
    public void execute() {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        try (CoreDataSession session = CoreDataSession.open(uCtx.getUserSession())) {
            List<ArchiveBean> deletedInfo = new ArrayList<>();
            List<CoreNode> opNodes = session.getExpectedNode("/trees/config/operators/operatorlist").getChildren();
            for (CoreNode opNode : opNodes) {
                ArchiveBean archiveBean = new ArchiveBean();
                HashMap<String, String> info = new HashMap<>();
                examine(opNode,archiveBean, "home_number");
                examine(opNode, archiveBean,"work_number");
                examine(opNode, archiveBean,"fax_number");
                examine(opNode, archiveBean,"cell_number");
                examine(opNode, archiveBean,"email");
                examine(opNode, archiveBean,"pager_email");
                examine(opNode, archiveBean,"address");
                // The operator key is read only for beans that hold at least one value.
                if (!archiveBean.info.isEmpty()) {
                    archiveBean.operator = opNode.getAttribute(CoreNode.KEY);
                    deletedInfo.add(archiveBean);
                }
            }
            // When no operator has any contact data, no file is written and no message is shown.
            if (!deletedInfo.isEmpty()) {
                File archiveFile = new File(Core.getSystemDirectory(), OPERATOR_CONTACT_INFO_JSON);
                try {
                    // Writing to a File with ObjectMapper replaces any existing file with this
                    // name.
                    new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(archiveFile, deletedInfo);
                    uCtx.getReporter().reportMessage("Unused operator information has been removed from the system." +
                            "  The information has been saved to '" + OPERATOR_CONTACT_INFO_JSON + "' in the system folder." +
                            "  Please review and then DELETE or MOVE this file to a secure location.",
                            Color.RED);
                } catch (IOException e) {
                    // Only the message of the IOException is kept in the failure text.
                    throw new UpgradeFailedException("Could not write '"+ OPERATOR_CONTACT_INFO_JSON +"': " + e.getMessage());
                }
            }
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("An unexpected error occurred with database.", e);
        }

    }

    /**
     * Adds one field to the bean, keyed by its item name. A missing child is ignored, and null,
     * empty or whitespace-only values such as "  " are skipped.
     */
    private void examine(CoreNode opNode, ArchiveBean archiveBean, String item) {
        try {
            String value = opNode.getChild(item).getValueString();
            if (value != null && ! value.isBlank()) {
                archiveBean.info.put(item, value);
            }
        } catch (CoreNotFoundException e) {
            // ignore
        }
    }
}
