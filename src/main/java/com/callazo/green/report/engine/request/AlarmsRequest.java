/*
 * Builds an alarm report from stored event records, one row per event that passes the query. init
 * reads the ordering element and the where-clause predicates to fix a view code, a date range, an
 * optional shift window and a list of category reference names. doOutput turns these into an
 * EventFilter and streams the matching records, resolving each record's source node before passing
 * it to testAndOutput. The getX(CoreEventRecord) methods, whose names match the fields created in
 * the constructor, read state that doOutput leaves behind: sourceNode for the current record,
 * catRoot and stateRoot for the session, and the localized ack and return labels. init must
 * therefore run before doOutput, and getCategory, getCurrentState and getAckOperator rely on
 * doOutput having loaded the roots.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.report.ShiftDateAndTimeVO;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.ShiftReportValidation;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;
import com.callazo.green.report.engine.predicate.FieldExists;
import com.callazo.green.report.engine.predicate.ShiftEndTime;
import com.callazo.green.report.engine.predicate.ShiftStartTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class AlarmsRequest extends Request {
    private final Field category;
    private int view;
    /**
     * Category display names collected from FieldEquals predicates on the category field and
     * rewritten to reference names at the end of init; replaced by Collections.EMPTY_LIST when
     * another non-exists predicate targets category, which also stops further additions.
     */
    private List cats = new ArrayList();
    /**
     * Bounds taken from the first After and Before predicates seen; when neither is given but both
     * shift bounds are, init copies the shift bounds into them.
     */
    private Date afterDate;
    private Date beforeDate;
    private Date shiftStartDate;
    private Date shiftEndDate;
    /**
     * Shift windows derived from the shift bounds; doOutput checks records against them only when
     * both shift bounds are set.
     */
    private List<ShiftDateAndTimeVO> shiftList = new ArrayList<ShiftDateAndTimeVO>();
    /**
     * Category and BACnet event state roots, reloaded whenever the record processor sees a session
     * other than the one they came from.
     */
    private CoreNode catRoot;
    private CoreNode stateRoot;
    /**
     * Source node of the record being processed; set before testAndOutput and cleared afterwards,
     * so getSource sees it only during that call.
     */
    private CoreNode sourceNode;
    private CoreNode systemLocation;
    /**
     * Return values of getAcknowledged, which uses the same literals.
     */
    public final static String ACK_STATE_FALSE = "false";
    public final static String ACK_STATE_TRUE = "true";
    public final static String ACK_STATE_NOT_REQURED = "notrequired";
    /**
     * Labels returned by getTodo; doOutput replaces these defaults with the context's localized
     * text.
     */
    private String ack = "Ack";
    private String ret = "Return";
    public final static String CATEGORY_STRING      = "category";
    public final static String SHORT_TEXT		    = "short-text";
    public final static String LONG_TEXT		    = "long-text";
    public final static String CURRENT_STATE 	    = "current-state";
    public final static String ACKNOWLEDGED 	    = "acknowledged";
    public final static String ACK_DATE 		    = "ack-date";
    public final static String ACK_OPERATOR 	    = "ack-operator";
    public final static String SOURCE  		        = "source";
    public final static String COMMENTS 		    = "comments";
    public final static String DURATION 		    = "duration";
    public final static String TO_DO		        = "todo";
    public static final String TOP			  	    = "top";
    public static final String HUNDRED_PERCENTAGE   = "100%";
    public static final String ONE                  = "1";
    public static final String STAR                 = "*";
    public static final String SERIAL_NUMBER		= "serial-number";
    public static final String DATE                 = "date";
    /**
     * Running row number for getSerialNumber; nothing in this class resets it, so numbering
     * continues across calls on the same instance.
     */
    private int sNo = 0;
    private ShiftReportValidation shiftReportValidation;

    public AlarmsRequest() {

	    createField(DATE, DATETIME, EvaluationCost.MEDIUM);
        // Kept so the predicate visitor in init can recognise predicates aimed at the category
        // field by identity.
        category = createField(CATEGORY_STRING, I18N_STRING, EvaluationCost.MEDIUM);
        createField(SHORT_TEXT, STRING, EvaluationCost.MEDIUM);
        createField(LONG_TEXT, STRING, EvaluationCost.MEDIUM);
        createField(CURRENT_STATE, I18N_STRING, EvaluationCost.MEDIUM);
        createField(ACKNOWLEDGED, STRING, EvaluationCost.MEDIUM);
        createField(ACK_DATE, DATETIME, EvaluationCost.MEDIUM);
        createField(ACK_OPERATOR, I18N_STRING, EvaluationCost.MEDIUM);
        createField(TO_DO, STRING, EvaluationCost.MEDIUM);
        createField(SOURCE, I18N_STRING, EvaluationCost.MEDIUM);
        createField(COMMENTS, STRING, EvaluationCost.MEDIUM);
        // Only DURATION is marked as able to have a default value; getDuration returns an empty
        // string for events with no return time or a non-positive span.
        createField(DURATION, STRING, EvaluationCost.MEDIUM).setCanHaveDefaultValue(true);
        createField(SERIAL_NUMBER, STRING, EvaluationCost.MEDIUM);
    }

    @Override
    protected void init(Element elem) throws MalformedQueryException {
        // The validator is used both by the visitor below and by doOutput's per-record shift
        // check.
        shiftReportValidation = new ShiftReportValidation();
        super.init(elem);
        Element orderElem;
        // Advanced reporting reads its ordering from adv_order instead of order.
        if (CoreProduct.doesAdvReporting())
            orderElem = elem.getChild("adv_order");
        else
            orderElem = elem.getChild("order");
        String orderBy = orderElem != null? orderElem.getTextTrim():null;
        // A missing element gives a null orderBy, which selects the same view as alldate; any
        // unlisted value aborts with MalformedQueryException.
        if (orderBy == null || orderBy.equals("alldate")){
            view = 0;
        } else if (orderBy.equals("todo")){
            view = 1;
        } else if (orderBy.equals("category")){
            view = 3;
        } else if (orderBy.equals("incident")){
            view = 2;
        } else {
            throw new MalformedQueryException("Content of <order> element is illegal," +
                    " must be one of (alldate, todo, incident,category)." +
                    "  Content is " + orderBy);
        }

        where.accept(new Predicate.Visitor() {
            // Called for each predicate in the where clause; only the first Before, After,
            // ShiftStartTime and ShiftEndTime encountered set their dates, later ones are ignored.
            public void visit(Predicate pred) {
                if (pred instanceof Before) {
                    Before beforePred = (Before) pred;
                    if (beforeDate == null)
                        beforeDate = beforePred.getDate();
                }
                if (pred instanceof After) {
                    After afterPred = (After) pred;
                    if (afterDate == null)
                        afterDate = afterPred.getDate();
                }

                if (pred instanceof ShiftStartTime) {
                    ShiftStartTime startPred = (ShiftStartTime) pred;
                    if (shiftStartDate == null) {
                        shiftStartDate = startPred.getDate();
                    }
                } else {
                    if (pred instanceof ShiftEndTime) {
                        ShiftEndTime endPred = (ShiftEndTime) pred;
                        if (shiftEndDate == null)
                            shiftEndDate = endPred.getDate();
                    } else if (pred instanceof FieldPredicate) {
                        FieldPredicate fieldPred = (FieldPredicate) pred;
                        if (fieldPred.getField() == category) {
                            // Equality on category adds its value unless the list has already been
                            // replaced by EMPTY_LIST; FieldExists is neutral, and any other
                            // category predicate empties the list for good.
                            if (pred instanceof FieldEquals && cats != Collections.EMPTY_LIST)
                                cats.add(((FieldEquals) pred).getValue());
                            else if (!(pred instanceof FieldExists))
                                cats = Collections.EMPTY_LIST;
                        }
                    }
                }
                try {
                    // Recomputed on every visit once both shift bounds are known; a
                    // MalformedQueryException from the validator keeps the previous list, which
                    // stays empty if no earlier call succeeded.
                    if (shiftStartDate != null & shiftEndDate != null) {
                        shiftList = shiftReportValidation.getShiftDateAndTimeVOList(shiftStartDate, shiftEndDate);
                    }
                } catch (MalformedQueryException ae) {
                    // an invalid shift range leaves the shift list unchanged
                }
            }
        });
        // Example: a query with only a shift start of 08:00 and a shift end of 16:00 gets
        // afterDate 08:00 and beforeDate 16:00, so the event filter is narrowed to that span
        // before the per-record shift check.
        if (shiftStartDate != null && shiftEndDate != null && beforeDate == null && afterDate == null) {
            beforeDate = shiftEndDate;
            afterDate = shiftStartDate;
        }
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            // Each collected name is matched against category display names in the system locale
            // and replaced in place with that node's reference name; names with no match are
            // removed, so a query naming only unknown categories ends with an empty list.
            CoreNode catsRoot = session.getExpectedNode(RefName.EVENT_CATEGORIES);
            ListIterator it = cats.listIterator();
            while (it.hasNext()){
                String catName = (String)it.next();
                try {
                    NodeAttribute dn = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                    CoreNode catNode = catsRoot.getChildByAttribute(dn, catName);
                    it.set(catNode.getReferenceName());
                } catch (CoreNotFoundException e) {
                    it.remove();
                }
            }
        } catch (CoreDatabaseException cde) {
            // On a database failure the list is emptied and init returns normally; any other
            // throwable is printed and swallowed, which can leave the list only partly converted.
            cats.clear();
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            // The session serves only the name lookup and is closed on every exit path.
            if (session != null)
                session.close();
        }
    }

    public void doOutput(final Context context, final CoreNode location,
                         Object targetObject) throws Exception {
        EventDB eventDB = CoreDatabaseServer.getEventDB();

          // Set before any record is processed, since getTodo may be called from testAndOutput.
          ack = context.getPropertyResource().lookup("Ack");
          ret = context.getPropertyResource().lookup("Return");   
          EventFilter filter = new EventFilter();
          // Events are restricted to this location's dbid; when the location is the session's
          // system location, the filter is also flagged as being at the geographic root.
          filter.setLocationDbid((int) location.getDbid());
          systemLocation = location.getSession().getSystemLocation();
          if (location.getDbid() == systemLocation.getDbid()) {
              filter.setIsOnGeoRoot(true);
          }
          // The filter's start is afterDate and its end is beforeDate; either may be null when the
          // query has no matching predicate.
          filter.setAlarmTypes(cats);
          filter.setViewType(view);
          filter.setStartDate(afterDate);
          filter.setEndDate(beforeDate);
        
        eventDB.processEventRecords(filter, new EventDB.EventRecordProcessor() {
  		  public boolean process(CoreEventRecord record) throws Exception {
  			    try {
                    // An event with equipment dbid 0 and a blank source path is attributed to the
                    // system location; otherwise the path is evaluated from the equipment node. A
                    // CJException leaves the source null, so the record produces no output.
                    long eqDbid = record.getEquipmentDbid();
                    String sourcePath = record.getSourcePath();
                    if(eqDbid == 0L && sourcePath.trim().length() == 0) {
                    	sourceNode = systemLocation;
                    } else {
                      CoreNode eqNode = context.getSession().getNode(eqDbid);
                      sourceNode = eqNode.evalToNode(sourcePath); 
                    }
                  }
                  catch (CJException internalError) {
                      sourceNode = null;
                  }
                  // The roots are cached per session and reloaded when the context's session
                  // differs from the one the cached category root belongs to.
                  if (catRoot == null || catRoot.getSession() != context.getSession()) {
                      catRoot = context.getSession().getExpectedNode(RefName.EVENT_CATEGORIES);
                      stateRoot = context.getSession().getExpectedNode("$dbad/BACnetEventState");
                  }
                  if (sourceNode != null) {
                      // With both shift bounds set, progress is reported for each resolved record
                      // and only events whose generation time passes isShiftReport against
                      // shiftList are output; otherwise every resolved record goes to
                      // testAndOutput.
                      if ((shiftStartDate != null) & (shiftEndDate != null)) {
                          context.reportProgress();
                          if (shiftReportValidation.isShiftReport(record.getGenerationTime(), shiftList)) {
                              testAndOutput(context, "alarms", sourceNode, record);
                          }
                      }
                      else {
                          testAndOutput(context, "alarms", sourceNode, record);
                      }
                      // Cleared once the row is handled, so getSource returns null outside
                      // testAndOutput.
                      sourceNode = null;
                  }
    	          // Returns true for every record, whether or not it was output.
    	          return true;
               }    	
        });
    }
    protected Class getTargetObjectClass() {
        return CoreEventRecord.class;
    }
 
    public Date getDate(CoreEventRecord record){
   	   return record.getGenerationTime();
    } 
    
    /**
     * Formats the return time minus the generation time as optional days plus zero-padded hours,
     * minutes and seconds: 93,784,000 ms gives 1 day, 2 h, 3 min and 4 s, written "1d 02:03:04",
     * and 65,000 ms gives "00:01:05". No return time, a zero return time or a non-positive span
     * yields an empty string.
     */
    public String getDuration(CoreEventRecord record){
  	  String durationString = "";
  	  Date returnTime = record.getReturnTime();
  	  Date generationTime = record.getGenerationTime();
  	  if(returnTime != null && returnTime.getTime() != 0){
  		  long diff = 0L;
  		  diff = returnTime.getTime() - generationTime.getTime();
  		  if(diff > 0){
  		    StringBuilder durationTimeBuilder = new StringBuilder();
  		    long diffSeconds = diff / 1000 % 60;
  		    long diffMinutes = diff / (60 * 1000) % 60;
  		    long diffHours = diff / (60 * 60 * 1000) % 24;
  		    long diffDays = diff / (24 * 60 * 60 * 1000);
  		    if(diffDays != 0){
  		    	durationTimeBuilder.append(Long.toString(diffDays) + "d ");
  		    }
  	        // Each part is padded only when it has a single digit; hours stay below 24 because
  	        // whole days are taken out first.
  	        durationTimeBuilder.append(Long.toString(diffHours).length() == 1 ? "0" + diffHours + ":" : diffHours + ":");    	
  	        durationTimeBuilder.append(Long.toString(diffMinutes).length() == 1 ? "0" + diffMinutes + ":" : diffMinutes + ":");
   		    durationTimeBuilder.append(Long.toString(diffSeconds).length() == 1 ? "0" + diffSeconds : Long.toString(diffSeconds) );	
  	        durationString = durationTimeBuilder.toString();
  		  }
  	  }
  	  return durationString;
    }
    
    public String getComments(CoreEventRecord record){
  	   return record.getComments();
    }
    /**
     * Looks up the record's category reference under catRoot, which doOutput must have loaded;
     * value holds getDisplayName() and testValue the system-locale name, and both fall back to the
     * reference name when the node is missing.
     */
    public I18NField.Values getCategory(CoreEventRecord record){
	   String catRef = record.getCategory();
       I18NField.Values holder;
       holder = new I18NField.Values();
       try{
           CoreNode catNode = catRoot.getChild(catRef);
           holder.value = catNode.getDisplayName();
           holder.testValue = catNode.getDisplayName(LanguageManager.getSystemLocale());
       } catch (CoreNotFoundException cnfe){
           //use the reference name if the category node can't be found
           holder.value = catRef;
           holder.testValue = catRef;
       }
       return holder; 
    }

    public String getShortText(CoreEventRecord record) {
    	return record.getShortText();
    }
    
    /**
     * Each call returns the next number starting at 1, so the result depends on how many times
     * this getter has been called, not on the record passed in.
     */
    public String getSerialNumber(CoreEventRecord record) {
    	return Integer.toString(++sNo);
    }
    
    /**
     * Identical texts are returned once; otherwise the short text comes first, joined to the long
     * text by a space, newline and space.
     */
    public String getLongText(CoreEventRecord record) {
	    String shortText = record.getShortText();
	    String longtText = record.getLongText();
	    if(shortText.equals(longtText))
    	   return longtText;
    	else 
    	   return shortText + " \n " + longtText;
}
    
    /**
     * Finds the state root's child whose KEY attribute equals the record's to-state as a decimal
     * string (state 3 looks for "3"); lookup failures propagate, since the method declares
     * Exception.
     */
    public I18NField.Values getCurrentState(CoreEventRecord record) throws Exception {
 	  int state = record.getToState(); 	
 	  CoreNode stateNode = stateRoot
		  .getChildByAttribute(CoreNode.KEY, Integer.toString(state));
 	  I18NField.Values holder;
 	  holder = new I18NField.Values();
 	  holder.value = stateNode.getDisplayName();
 	  holder.testValue = stateNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
     }
  
    /**
     * A required acknowledgement that is still pending gives false, a required one no longer
     * pending gives true, and an event that needs none gives notrequired.
     */
    public String getAcknowledged(CoreEventRecord record){
    	String ackState = "";
		if(record.getAckRequired()){
			ackState = record.getAckPending() ? "false" : "true";
		}
		else{
			ackState = "notrequired";
		}
		return ackState;
    }

    /**
     * A date is returned only when an acknowledgement was required and is no longer pending, the
     * same test used by getAckOperator.
     */
    public Date getAckDate(CoreEventRecord record){
   	   if(!record.getAckPending() && record.getAckRequired()){
  		 return record.getAckTime();
  	  	}
   		else{
   	  	return null;
   		}  
    }

    /**
     * Resolves the operator through catRoot's session, so doOutput must have loaded catRoot; value
     * appends the operator's KEY attribute in parentheses to the display name, while testValue
     * holds only the system-locale name. A missing operator node yields null.
     */
    public I18NField.Values getAckOperator(CoreEventRecord record){
    	if(!record.getAckPending() && record.getAckRequired()){
        try{
          long operDbid = record.getAckOperatorDbid();
          CoreNode operNode = catRoot.getSession().getNode(operDbid);
          I18NField.Values holder = new I18NField.Values();
          String loginName = operNode.getAttribute(CoreNode.KEY);
          holder.value = operNode.getDisplayName()+" ("+loginName+")";
          holder.testValue = operNode.getDisplayName(LanguageManager.getSystemLocale());
          return holder;
        } catch (CoreNotFoundException cnfe){
          return null;
        }
    	}
    	else{
    		return null;
    	}
     }
     
     /**
      * A pending acknowledgement takes precedence over a pending return; with neither pending,
      * null is returned.
      */
     public String getTodo(CoreEventRecord record){
   	    if(record.getAckPending()){
   	   		return ack;
   	     }
   	     
   	     if(record.getReturnPending()){
   	   		return ret;
   	     }
   	     return null;
      
     }
     
     /**
      * Reads the node doOutput resolved for the current record, so outside a testAndOutput call it
      * normally returns null.
      */
     public I18NField.Values getSource(CoreEventRecord record){
    	 if(sourceNode == null) return null;
    	 I18NField.Values holder = new I18NField.Values();
    	 holder.value = sourceNode.getDisplayName();
    	 holder.testValue = sourceNode.getDisplayName(LanguageManager.getSystemLocale());
    	 return holder;
     }  
}
