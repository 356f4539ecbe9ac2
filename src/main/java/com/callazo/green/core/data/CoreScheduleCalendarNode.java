/*
 * Schedule node whose rule rests on a calendar referenced by object id in its "calendar" child;
 * checkExpired always returns 0 and appliesToDate always returns false.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;

import java.io.PrintWriter;
import java.util.Calendar;

public class CoreScheduleCalendarNode extends CoreScheduleNode
{
  // Calendar
  CoreObjIdNode calObjNode;

  public CoreScheduleCalendarNode(CoreDataSession session, DbNodeData instancedata)
  {
    super(session, instancedata);
  }

  public void loadScheduleData()
  {
    // The calendar child is looked up once and cached; each public accessor calls this method
    // first.
    if (calObjNode == null)
      calObjNode = (CoreObjIdNode)getExpectedChild("calendar");
  }

  public int checkExpired(Calendar expirationDate)
  {
    return 0;
  }

  public String getCalendar()
  {
    loadScheduleData();
    return calObjNode.getValueString();
  }

  public int getCalObjId() throws CJDataValueException
  {
    loadScheduleData();
    return calObjNode.getValue();
  }

  public void setCalendar(int objid) throws CJDataValueException
  {
    loadScheduleData();
    calObjNode.setValue(objid);
  }

  public void setCalendar(String objidStr) throws CJDataValueException
  {
    loadScheduleData();
    calObjNode.setValue(objidStr);
  }

  public boolean appliesToDate(Calendar cal)
  {
    return false; // calendar schedule applies only if in associated calendar
  }

  protected void recordAuditTypeInfo(AuditLog auditLog)
  {
    // Uses calObjNode without loading it, so it relies on an earlier loadScheduleData call;
    // outputJavaScriptDetail does the same.
    auditLog.addDetail("   Calendar: " + calObjNode.getValueString());
  }

  public void outputJavaScriptDetail(PrintWriter out)
  {
    out.println("  calendar:'" + CJIO.js(calObjNode.getValueString()) + "', ");
    super.outputJavaScriptDetail(out);
  }

}
