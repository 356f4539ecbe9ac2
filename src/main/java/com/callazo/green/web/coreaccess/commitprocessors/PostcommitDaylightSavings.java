package com.callazo.green.web.coreaccess.commitprocessors;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import java.util.List;

/**
 * Call this after a daylight saving filed change is committed. This automatically
 * marks all drivers for parameter download.
 * <p>
 * <i>Transaction Context: SESSION_UPDATE, NO_TX </i>
 */
public class PostcommitDaylightSavings implements PostcommitProcessor {

  public void process(CoreDataSession coreDataSession) {
    CoreDataSession editingSession = null;
    try {
      // A separate editing session is opened so that changes can be committed one device at a
      // time.
      editingSession = CoreDataSession.open(coreDataSession.getUserSession(),5);
      //select all BACnet HW devices
      List coreHWDeviceList = editingSession.selectNodesByCategory(4352);
      int count = 0;
      for(Object node: coreHWDeviceList) {
        CoreHWDevice bacnetHwDevice = (CoreHWDevice) node;
        CoreEquipmentNode driverNode = bacnetHwDevice.getDriver();
        //This applies the daylight saving group of instance override values to the device
        InstanceOverride.setValuesByGroup(bacnetHwDevice, InstanceOverrideParameter.GroupName.DST);
        //if the values changed, mark the driver for download
        if(editingSession.hasModifiedNode()) {
          count++;
          driverNode.markForDownload(TaskSet.PARAM_DOWN);
          // Committing right after each change keeps hasModifiedNode accurate for the next device.
          editingSession.commit();
        }
      }
      // The audit entry is written only if the loop finishes without a database exception.
      AuditLog.logComment(editingSession.getOperator(), null, "Daylight savings time update.  Marked " + count + " controller drivers for Parameter download");
    }
    catch (CoreDatabaseException e) {
      CJProduct.logFault("PostcommitDaylightSavings failed to mark devices for download", e);
    }
    finally {
      // The editing session is closed whether or not the loop succeeded.
      if (editingSession != null) editingSession.close();
    }
  }
}
