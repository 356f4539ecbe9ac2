/*
 * Runs console trend commands for a CoreCommandBase process: three methods fetch trend records for
 * a node through a TrendAdapter and print each record's fullToString on the process's stdout, and
 * two methods delete trend history before or after a cutoff through a TrendRecordManager. Cutoff
 * instants are built by parsing date text with SimpleDateFormat and adding time-of-day or
 * whole-day offsets. Each public method returns 0 on every path, so failures show only as thrown
 * exceptions or printed messages. The delete methods refuse to run while field communications are
 * active and use the process's getYesNo for confirmation.
 */
package com.callazo.green.core.process.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrendSampleRetrievalDisplayHelper
{
  private final CoreCommandBase process;

  public TrendSampleRetrievalDisplayHelper(CoreCommandBase process)
  {
    this.process = process;
  }

  public int getAndDisplayAllTrends(CoreNode node, boolean readRawData)
          throws CJException
  {
    this.process.stdout.println("Get by All Records... This may take a while.");
    // A new adapter is looked up on every call from the node and the raw-data flag; getAll wraps
    // its rows, hence the getResultList call.
    TrendAdapter ta = TrendAdapter.getMyAdapter(node, readRawData);
    displayTrendRecords(ta.getAll().getResultList());
    return 0;
  }

  public int getAndDisplayByCount(CoreNode node, int count, boolean readRawData)
          throws CJException
  {
    // A zero or negative count prints a prompt and skips the query entirely; a positive count goes
    // to getByCount, whose List is passed straight to the display loop.
    if (count <= 0)
    {
      this.process.stdout.println("Enter the number of records you want to retrieve.");
    }
    else
    {
      this.process.stdout.println("Get by count.");
      TrendAdapter ta = TrendAdapter.getMyAdapter(node, readRawData);
      List list = ta.getByCount(count);
      displayTrendRecords(list);
    }
    return 0;
  }

  public int getAndDisplayByInterval(CoreNode node, int millis, boolean readRawData)
          throws CJException
  {
    // Only exactly zero is turned away here; any other value, including a negative one, is passed
    // on to getByInterval.
    if (millis == 0)
    {
      this.process.stdout.println("Enter time in minutes for how much data to retrieve.");
    }
    else
    {
      this.process.stdout.println("Get by interval.");
      TrendAdapter ta = TrendAdapter.getMyAdapter(node, readRawData);
      List list = ta.getByInterval(millis);
      displayTrendRecords(list);
    }
    return 0;
  }

  public int getAndDisplayByRange(CoreNode node, String sDate, String sTime, String eDate, String eTime, boolean readRawData)
          throws ParseException, CJException
  {
    // The date pattern has a two-digit year and uses the default lenient parsing; the pattern has
    // no time fields, so the time of day is added separately below.
    DateFormat df = new SimpleDateFormat("MM/dd/yy");
    Date startDate = df.parse(sDate);
    CJTimeContent tc = new CJTimeContent();
    // Seconds are appended so an hh:mm input parses as hh:mm:00; for example 14:30 gives
    // (14*60+30)*60+0 = 52200 seconds, so 52,200,000 ms is added to midnight of the start date.
    tc.parse(sTime + ":00");
    startDate.setTime(startDate.getTime() + ((tc.hour * 60 + tc.minute) * 60 + tc.second) * 1000);
    Date endDate = df.parse(eDate);
    // The same CJTimeContent is reused for the end time, which is safe only because the start
    // offset was already applied.
    tc.parse(eTime + ":00");
    endDate.setTime(endDate.getTime() + ((tc.hour * 60 + tc.minute) * 60 + tc.second) * 1000);
    this.process.stdout.println("Get by range: " + startDate + " to " + endDate);
    TrendAdapter ta = TrendAdapter.getMyAdapter(node, readRawData);
    displayTrendRecords(ta.getByRange(startDate, endDate).getResultList());
    return 0;
  }

  public int deleteBefore(boolean isFieldCommActive, String startDate)
          throws ParseException, TrendHistorianServiceException {
    if (isFieldCommActive) {
      this.process.stdout.println("This command can only be run in with field communications disabled or in design mode.");
      this.process.stdout.println("Use 'subsys FieldComm stop|start' to cycle the field communications services.");
      return 0;
    }
    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
    df.setLenient(false);
    Date deleteBeforeDate = null;
    // startDate must be non-null; a non-empty value is used directly with no confirmation, while
    // an empty one leads to a today-at-midnight cutoff only after the user answers yes.
    if (startDate.length() > 0) {
        // The regex only checks the shape, one or two digits, then one or two, then four.
        // The format is not lenient, so a value like 13/40/2020 fails to parse rather than
        // rolling over into a later date.
        if (!startDate.matches("^[0-3]?[0-9]/[0-3]?[0-9]/[0-9]{4}$")) {
          this.process.stdout.println("The date must be formatted as 'mm/dd/yyyy'.");
          return 0;
        }
        deleteBeforeDate = df.parse(startDate);
    }
    else {
        this.process.stdout.println("Do you want to delete all trends before the current date? (Y/N)");
        if (!this.process.getYesNo()) return 0;
        // getCurrentDate(false) gives today at 00:00:00, so the cutoff is the start of the current
        // day.
        deleteBeforeDate = getCurrentDate(false);
    }
    this.process.stdout.println("Deleting all trends before " + deleteBeforeDate + ".");
    this.process.stdout.println("This may take a while...");
    TrendRecordManager trendRecordManager = new TrendRecordManager();
    trendRecordManager.deleteBefore(deleteBeforeDate);
    this.process.stdout.println("Deletion complete.");
    return 0;
  }

  public int deleteAfter(boolean isFieldCommActive, String startDate) throws ParseException, TrendHistorianServiceException {
    if (isFieldCommActive) {
      this.process.stdout.println("This command can only be run in with field communications disabled or in design mode.");
      this.process.stdout.println("Use 'subsys FieldComm stop|start' to cycle the field communications services.");
      return 0;
    }
    // verify that is a complete and valid date string if present.   
    if (startDate.length() > 0 && !startDate.matches("^[0-3]?[0-9]/[0-3]?[0-9]/[0-9]{4}$")) {
        // A non-empty date that fails the shape check stops here before any parsing; an empty
        // string skips the check and later becomes tomorrow's midnight.
        this.process.stdout.println("The date must be formatted as 'mm/dd/yyyy'.");
        return 0;
    }
    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
    df.setLenient(false);
    // A given date is moved 86,400,000 ms ahead, so 01/05/2024 becomes 01/06/2024 00:00 and the
    // whole named day lies before the cutoff; an empty string yields midnight at the start of
    // tomorrow.
    Date deleteAfterDate = (startDate.length() > 0)?getNextDate(df.parse(startDate)):getCurrentDate(true);
    this.process.stdout.println("WARNING: Do you want to delete ALL system trend values after " + deleteAfterDate + "? (Y/N)");
    if (!this.process.getYesNo()) {
        this.process.stdout.println("Deletion not performed.");
        return 0;
    }
    this.process.stdout.println("Deleting ALL trend values after " + deleteAfterDate + ".");
    // Both prompts must be answered yes before deleteAfter runs; a no at either one prints the
    // same refusal.
    this.process.stdout.println("This may take a while... Are you sure? (Y/N)");
    if (!this.process.getYesNo()) {
        this.process.stdout.println("Deletion not performed.");
        return 0;
    }
    TrendRecordManager trendRecordManager = new TrendRecordManager();
    trendRecordManager.deleteAfter(deleteAfterDate);
    this.process.stdout.println("Deletion complete.");
    return 0;
  }

    /**
     * Every element must be a CoreTrendRecord or the cast throws ClassCastException; an empty list
     * prints nothing.
     */
    private void displayTrendRecords(List list)
    {
        for (Object aList : list) {
            CoreTrendRecord record = (CoreTrendRecord) aList;
            this.process.stdout.println(record.fullToString());
        }
   }
    
  /**
   * When fAfter is set, one day (24*60*60*1000 ms) is added first; hour, minute and second are
   * then zeroed in the default time zone, giving a local midnight.
   */
  private Date getCurrentDate(boolean fAfter) {
    long msecs = System.currentTimeMillis();
    if (fAfter) {
        msecs += 86400000l;  // the following date
    }
    Calendar cal = GregorianCalendar.getInstance();
    cal.setTimeInMillis(msecs);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    return cal.getTime();
  }    

  private Date getNextDate(Date date) {
    return new Date(date.getTime()+86400000l);
  }
}
