/*
 * Follows one device's table discovery run and turns its callbacks into localized messages, held
 * in observable values that a view can watch. setupDevice must be called first: it records the
 * device display name and node path that start, attempt and complete read. start moves the status
 * from initializing to active. complete moves it to complete, and a cancellation notice or an
 * error moves it to cancel. Each change made through updateStatus is also published as decimal
 * text. While the run is active, attempt announces each new table type and update reports each
 * table found.
 */
package com.callazo.green.web.ccn;

import com.callazo.green.ccn.tables.CcnTableType;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Locale;

public class DiscoveryTableConsumer implements CcnTableDiscoveryObserver {
    private static final CJTrace trace = new CJTrace(DiscoveryTableConsumer.class);

    public static final int STATUS_INITIALIZING = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_CANCEL = 3;
    public static final String KEY = "CCN_DISCOVER_TABLE_CONSUMER";

    private int statusCode = STATUS_INITIALIZING;
    private CJObservableValueImpl attemptValue = new CJObservableValueImpl("Initializing...");
    private CJObservableValueImpl progressValue = new CJObservableValueImpl("Initializing...");
    private CJObservableValueImpl progressStatus = new CJObservableValueImpl(Integer.toString(statusCode));
    private CJObservableValueImpl tablesFullPath = new CJObservableValueImpl("");
    private CJObservableValueImpl<String> deviceDisplayName = new CJObservableValueImpl<>("");
    /**
     * Table type last announced by attempt, reset to 0 by start; only a change in it produces a
     * new attempt message.
     */
    int type;
    PropertyResource propertyResource;
    /**
     * Device node path set by setupDevice and resolved from the data root in complete; null until
     * setupDevice runs.
     */
    String devicePath = null;

    public DiscoveryTableConsumer(Locale userLocale) {
        propertyResource = new PropertyResource(userLocale, "StaticText");
        type = 0;
    }

    public CJObservableValue getTablesFullPathObserver() {
        return tablesFullPath;
    }

    public CJObservableValue getdeviceDisplayNameObserver() {
        return deviceDisplayName;
    }

    public CJObservableValue getAttemptObserver() {
        return attemptValue;
    }

    public CJObservableValue getProgressObserver() {
        return progressValue;
    }

    public CJObservableValue getStatusObserver() {
        return progressStatus;
    }

    public void setupDevice(CoreNode device) {
        deviceDisplayName.setValue(device.getDisplayName());
        try {           
            devicePath = device.getLongPath();
            // Tables are shown under the device's driver when it has one, otherwise under the
            // device itself.
            tablesFullPath.setValue(device.findMyDriver().getLongPath());
        } catch (CoreNotFoundException e) {
            tablesFullPath.setValue(device.getLongPath());
        }
    }

    public void start() {
        updateStatus(STATUS_ACTIVE);
        final String[] params=new String[1];
        params[0]=deviceDisplayName.getValue();
        type=0;
        attemptValue.setValue(propertyResource.lookup("Starting_table_discovery",params));

        progressValue.setValue("");
    }

    public void attempt(String status) {
        // The status text starts with the table type in hexadecimal, ending at the first comma.
        // Example: '1A,...' gives type 26. Text without a comma makes substring throw.
        int newType=Integer.parseInt(status.substring(0,status.indexOf(",")),16);
        // Repeated reports of the same type leave the messages untouched, so each run of one type
        // is announced once.
        if (newType!=type) {
            final String[] params= new String[2];
            params[0]=deviceDisplayName.getValue();
            try {
                params[1]= LanguageManager.getLanguageManager().lookupKey(propertyResource.getLocale(),
                        CcnTableType.findTableType(newType).toString());
            } catch (CJDataValueException e) {
                // When the type or its label can't be resolved, the generic unknown label is shown
                // instead.
                params[1]= propertyResource.lookup("Unknown_label");
            }
            if (trace.verbose) trace.info("in attempt () for "+deviceDisplayName);            
            attemptValue.setValue(propertyResource.lookup("For_device_attempting_to_find",params));
            progressValue.setValue("");
            type=newType;
        }
    }

    public void update(String changedSubject) throws CJException {
        progressValue.setValue(propertyResource.lookup("Found_table", new String[]{changedSubject}));
    }
    
    public void complete() { 
        CoreDataSession cs = null;
        try {
            cs = CoreDataSession.open();
            CoreNode tableParent = cs.getRoot().evalToNode(devicePath);
            // For nodes in this category the tables are looked for under the device's driver, as
            // setupDevice does for the displayed path.
            if (tableParent.isInCategory(134221824)) {
                tableParent = ((CoreHWDevice)tableParent).getDriver();
            }
            Boolean hasTables = tableParent.hasChildrenOfType((short) 617) || tableParent.hasChildrenOfType((short) 604);
            // Unlike the other messages this value is not localized. It ends in '_true' or
            // '_false', depending on whether the parent has children of either of the two checked
            // types.
            attemptValue.setValue("Completed_"+deviceDisplayName+"_" + hasTables.toString());
            progressValue.setValue("");
            updateStatus(STATUS_COMPLETE);
        } catch (CJException e) {
            attemptValue.setValue("Completed_"+deviceDisplayName+"_false");
            progressValue.setValue("");
            updateStatus(STATUS_COMPLETE);
            return;
        }
        finally {
            // The session is closed on every path, including the early return from the catch.
            if(cs != null) {
                cs.close();
            }
        }
    }
    
    public void setCancelled(boolean cancelled) {
        if (isActive() && cancelled) { // Do not cancel if not in the active state.
            // This only sets the code and does not publish it to the status observable, unlike
            // updateStatus.
            statusCode = STATUS_CANCEL;
        }
    }

    public boolean hasCancelled() {
        return statusCode == STATUS_CANCEL;
    }

    public boolean isComplete() {
        return statusCode == STATUS_COMPLETE;
    }
    
    public boolean isActive() {
        return statusCode == STATUS_ACTIVE;
    }

    public void operationHasBeenCanceled() {
        final String[] params=new String[1];
        params[0]=deviceDisplayName.getValue();
        attemptValue.setValue(propertyResource.lookup("Table_discovery_cancelled",params));
        progressValue.setValue("");
        updateStatus(STATUS_CANCEL);
    }

    public void operationHasError(Throwable  e) {
        final String[] params=new String[2];
        params[0]=deviceDisplayName.getValue();
        params[1]=e.getMessage();
        attemptValue.setValue(propertyResource.lookup("Table_discovery_has_error",params));
        progressValue.setValue("");
        // An error also ends in the cancel state, so hasCancelled is true afterwards.
        updateStatus(STATUS_CANCEL);
    }
   
    /**
     * Keeps statusCode and the published status text in step; setCancelled is the one path that
     * changes the code without publishing it.
     */
    private void updateStatus(int val) {
        statusCode = val;
        progressStatus.setValue(Integer.toString(val));
    }
}
