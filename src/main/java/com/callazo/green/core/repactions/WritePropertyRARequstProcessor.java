/*
 * Runs a queued alarm action that writes one value into a database property named by an
 * expression. The action's config text has the form "expression|value": getConfigTextHelper and
 * formatConfigText build it, and ConfigExtractor parses it back inside execute. execute validates
 * both fields, opens a data session under the static service user session, resolves the expression
 * to a node, writes and commits the value, and reports status codes 2 (running), 3 (done), 4
 * (failed after update) or 5 (aborted). A static timed event disconnects the service user; execute
 * cancels it on entry and reschedules it on exit once the queue is empty. initialize must run
 * before execute, because it creates the session that execute and the disconnect event use;
 * terminate closes that session.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class WritePropertyRARequstProcessor extends RARequestProcessorBase
{
	private static final CJTrace trace = new CJTrace(WritePropertyRARequstProcessor.class);

	public WritePropertyRARequstProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }
	
    /**
     * The same code 6 is passed to getName in initialize to name the service user session.
     */
    public int getType()
    {
        return 6;
    }

    /**
     * Static, so all instances share one pending disconnect; it acts on the static
     * serviceUserSession and is only scheduled from execute's outer finally.
     */
    private static TimedEvent disconnectEvent = new TimedEvent()
	{
		public void run()
        {
			ConnectionManager.disconnectUser(serviceUserSession);
		}

		public String getName()
        {
			return "Disconnect WritePropertyRA Service";
		}
	};

    /**
     * StringTokenizer never returns empty tokens, so an empty field cannot keep its position; the
     * literal EMPTY, matched case-insensitively, marks an empty field and is turned back into "".
     */
    public class ConfigExtractor
    {
        private String strExpression = "";
        private String strValue = "";

        public ConfigExtractor(String strConfigText)
        {
            if ( trace.general )
                trace.info("Extracting config string: " + strConfigText);

            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            try
            {
                // If only one token exists, strExpression is already set when the second nextToken
                // throws, so strValue stays "" (for example "a.b" gives expression "a.b" and value
                // ""). Tokens after the second are ignored.
                this.strExpression = tokens.nextToken();
                this.strValue = tokens.nextToken();

                // In case parameter was left empty.
                if ( strExpression.equalsIgnoreCase("EMPTY") )
                    strExpression = "";
                if ( strValue.equalsIgnoreCase("EMPTY") )
                    strValue = "";
            }
            catch (NoSuchElementException ex)
            {
                if ( trace.general )
                    trace.error("String token not found! Exception: " + ex);
            }
        }
        public String getExpression() {return strExpression;}
        public String getValue() {return strValue;}
    }

    /**
     * Static and shared by every instance; each call to initialize replaces it, and terminate
     * closes whichever one is current.
     */
    private static ServiceUserSession serviceUserSession;
    public void initialize()
    {
        super.initialize();
        serviceUserSession = new ServiceUserSession(getName(6));
    }

    /**
     * Reads the "expression" and "value" entries under the notification node's "parameters" child
     * and joins them into config text; the event arguments are not used.
     */
    public String getConfigTextHelper(final CoreNode notificationNode, final EventAdapter adapter,
                                      final CoreEventRecord eventRecord, final CoreNode eventValues)
    {
        CoreNode node = notificationNode.getExpectedChild("parameters");
        String strExpression =  getString(node, "expression");
        String strValue = getString(node, "value");
        return formatConfigText(strExpression, strValue);
    }

    /**
     * Joins the two validated strings with "|", the delimiter ConfigExtractor splits on, so a "|"
     * inside either string would add extra tokens on parsing.
     */
    public static String formatConfigText(String strExpression, String strValue)
    {
        StringBuffer strBufConfig = new StringBuffer(256);
        strBufConfig.append(getValidString(strExpression));
        strBufConfig.append("|");
        strBufConfig.append(getValidString(strValue));
		String strConfigText = strBufConfig.toString();

        if ( trace.general )
            trace.info("Formatted config string: " + strConfigText);

        return strConfigText;
    }

    public void execute(final RAServiceRequest request) throws CJException
    {
        try
        {
            // Cancel any pending disconnect of the service user.
            disconnectEvent.unschedule();
            // Status 2 is reported before any validation, so even an aborted request first shows
            // as executing.
            updateStatus(request, 2, "Write Property alarm action is executing.");

            // Get the record from the request.
            CoreRARecord record = (CoreRARecord)request.getArgs();
            if ( record == null )
            {
                String strErr = "Write Property alarm action failed: Service request record object is null.";
                throw getRAAbortedException(request, strErr);
            }
            if ( isAborted() )
            {
                String strErr = "Write Property alarm action aborted by user.";
                throw getRAAbortedException(request, strErr);
            }

			// Extract the info needed from this record.
            ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
            String strExpression = extractor.getExpression();
            if ( trace.general )
                trace.info("Expression: " + strExpression);
            if ( strExpression.length() == 0 )
            {
                String strErr =
                        "Write Property alarm action failed: Expression field is empty.";
                throw getRAAbortedException(request, strErr);
            }
            // An "exp:" prefix is stripped, so "exp:a.b" becomes "a.b"; for shorter strings
            // regionMatches returns false rather than throwing.
            if ( strExpression.regionMatches(0, "exp:", 0, 4) )
                strExpression = strExpression.substring(4);
            if ( trace.general )
                trace.info("Expression: " + strExpression);

            String strValue = extractor.getValue();
            // An empty value and these marker strings are all rejected before any session is
            // opened.
            if ( strValue.length() == 0 || strValue.equals("ERROR") ||
                 strValue.equals("INVALID") || strValue.equals("UNKNOWN") ||
                 strValue.equals("WRONG EVENT TYPE") )
            {
                 String strErr;
                 if ( strValue.length() == 0 )
                     strErr = "Write Property alarm action failed: Value field is empty.";
                 else
                     strErr = "Write Property alarm action failed: Invalid value field: " + strValue;
                 throw getRAAbortedException(request, strErr);
            }

            // Write the value to database - there is a flag that prevents writing updated
			// values for MOMENTARY items.
            CoreDataSession session = null;
            try
            {
                // The inner finally closes the session on every path, including the read-only
                // abort and each rethrow below.
                session = CoreDataSession.open(serviceUserSession, 9);

                // Get an AuditLog for this transaction
                final AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), null,"Write Property Alarm Action", "");
                // The audit log is attached to the session before the write and the commit.
                session.setAuditLog(auditLog);

                CoreNode root = session.getRoot();
                CoreNode nodeProperty = root.evalToNode(strExpression);
                // The check runs before any value is set, so a read-only node aborts with nothing
                // to commit.
                if ( nodeProperty.getFlag(CoreNode.IS_READ_ONLY) )
                {
                    StringBuffer strBuf = new StringBuffer(256);
                    strBuf.append("Write Property alarm action failed: Expression '").append(strExpression);
                    strBuf.append("' is marked as READ ONLY. Value '").append(strValue);
                    strBuf.append("' could not be written to the database nor to the device.");
                    throw getRAAbortedException(request, strBuf.toString());
                }
                if ( nodeProperty.getFlag(CoreNode.IS_UPLOADED) )
                    nodeProperty.makeFresh(1);

                //now check if node is 'momentary'
                boolean fMomentary = nodeProperty.getFlag(CoreNode.IS_MOMENTARY);

                // Let's look for special string <clear> - we will interpret this as a null value.
                if ( strValue.equalsIgnoreCase("<clear>") )
                    strValue = null;

                nodeProperty.setValueStringAfterValidation(strValue);
                // Commits only after the setter returns; if it throws, the catches below report
                // status 4 and the commit is skipped.
                session.commit();

                String strMsg;
                if ( fMomentary )
                {
                    if ( trace.general )
                        trace.info("MOMENTARY node detected - field device should only be updated.");
                    strMsg =
                        "Field device property value was updated successfully - database was not changed due to MOMENTARY setting.";
                }
                else
                {
                    strMsg = "Property value was updated successfully.";
                }
                updateStatus(request, 3, strMsg);
            }
            catch (CoreDatabaseException ex)
            {
                String strErr = "Write Property alarm action failed: Property value could not be updated. Error: ";
                // Each catch adds its own message prefix, reports status 4 and rethrows the
                // original exception, so callers keep its type.
                throw getExceptionAfterUpdate(request, ex, strErr);
            }
            catch (CoreExpressionException ex)
            {
                String strErr = "Write Property alarm action failed: Expression node not found in database. Error: ";
                throw getExceptionAfterUpdate(request, ex, strErr);
            }
            catch (CJDataValueException ex)
            {
                String strErr = "Write Property alarm action failed: Value type did not match node type. Error: ";
                throw getExceptionAfterUpdate(request, ex, strErr);
            }
            finally
            {
                if ( session != null )
                    session.close();
            }
        }
        finally
        {
            // Runs on success, abort and failure alike, but rearms the disconnect only when no
            // requests remain queued; the interval is divided by 1000, so 60000 becomes 60.
            if (queue != null && queue.size() == 0)
		    {
                disconnectEvent.schedule(super.disconnectInterval/1000);
		    }
        }
    }

    /**
     * Reports status 4 with the prefix followed by the exception's message, then returns the same
     * exception for the caller to throw.
     */
    private CJException getExceptionAfterUpdate(RAServiceRequest request, CJException ex, String strErr)
    {
        if ( trace.general )
            trace.error(strErr, ex);
        updateStatus(request, 4, strErr + ex.getMessage());
        return ex;
    }

    /**
     * Reports status 5 and returns a new RAAbortedException carrying the same message, which
     * execute throws at once.
     */
    private RAAbortedException getRAAbortedException(RAServiceRequest request,
                                                     String strErr)
    {
        if ( trace.general )
            trace.error(strErr);
        updateStatus(request, 5, strErr);
        return new RAAbortedException(strErr);
    }

    public void terminate()
    {
        super.terminate();
        // The null check covers terminate being called without a prior initialize.
        if(serviceUserSession != null) {serviceUserSession.close();}
    }
}
