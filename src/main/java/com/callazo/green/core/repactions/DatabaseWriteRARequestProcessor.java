/*
 * Writes one database row for each report action, either into the event database or into a custom
 * JDBC database. getConfigTextHelper packs the notification's connection parameters into a
 * pipe-separated config text, and getOutputText/formatOutput turn an insert template into a JSON
 * string with field codes resolved. execute later unpacks the config text with ConfigExtractor and
 * hands the record to insertInEventDb or insertInCustomDb. Both parse JSON of that form from the
 * record's output text. Custom connections are shared through the static connectionMap and closed
 * by a ConnectionCloseTimer after they have been idle; initialize supplies that idle time.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.DriverNotLoadedException;
import com.callazo.green.core.database.JdbcDriverLoader;
import com.callazo.green.core.database.JdbcUtils;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventFieldCode;
import com.callazo.green.core.event.EventRequestProcessor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DatabaseWriteRARequestProcessor extends RARequestProcessorBase
{
    private static final CJTrace trace = new CJTrace(DatabaseWriteRARequestProcessor.class);

    private static final int CONNECTION_TIME_OUT = 60; // number of seconds to keep connection alive, use db.write.ra.timeout property to override the default
    /**
     * Template used when the config text does not start with "true". Each $...$ value is a field
     * code that insertFieldCodeValues replaces; $Report_Text$ matches the report_text branch
     * because that comparison ignores case.
     */
    private static String defaultDbInsertJsonStr =
            "{" +
            "\"tableName\":\"WRITE_DB_RA\",\"columns\":[{\"columnName\":\"EVENT_TIME_\",\"dataType\":\"TIMESTAMP\",\"value\":\"$Generation_Time$\"},{" +
			"\"columnName\":\"SOURCE_PATH_\",\"dataType\":\"STRING\",\"value\":\"$Reference_Path$\"},{" +
			"\"columnName\":\"DISPLAY_NAME_\",\"dataType\":\"STRING\",\"value\":\"$Location_Path$\"},{" +
			"\"columnName\":\"EVENT_STATE_\",\"dataType\":\"STRING\",\"value\":\"$To_State$\"},{" +
			"\"columnName\":\"RA_TEXT_\",\"dataType\":\"LONGSTRING\",\"value\":\"$Report_Text$\"}]}";
    // timer to close external database connections
    // map is of dbConnectStr and login => ConnectionCloseTimer
    private static final Map<String,ConnectionCloseTimer> connectionMap = new HashMap<String, ConnectionCloseTimer>();

    /**
     * Idle time in milliseconds, set by initialize; it stays 0 until initialize runs.
     */
    private int connectionTimeOut;

    public DatabaseWriteRARequestProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }

    /**
     * Task to close a database connection once it has been idle for the connection time out
     */
    private class ConnectionCloseTimer extends TimedEvent
    {
        private String dbConnStr;
        private Connection dbConn;

        public ConnectionCloseTimer(String connStr, Connection conn)
        {
            this.dbConnStr = connStr;
            this.dbConn = conn;
        }

        /**
         * Runs under the connectionMap lock, which insertInCustomDb also holds while it uses a
         * connection, so a connection cannot be closed in the middle of an insert. dbConnStr holds
         * the connect-string-and-login key, so the remove in finally drops the right entry even
         * when close fails, and the next action opens a fresh connection.
         */
        public void run()
        {
            synchronized (connectionMap)
            {
                try
                {
                    if (trace.general) trace.info("Closing connection for " + dbConnStr);
                    dbConn.close();
                }
                catch (SQLException e)
                {
                    if (trace.general)
                        trace.error("Exception closing connection for :" + dbConnStr, e);
                }
                finally
                {
                    // done with the connection - remove from map
                    connectionMap.remove(dbConnStr);
                }
            }
        }

        public String getName()
        {
            return "Close custom database connection";
        }
    }

    /**
     * Helper class to extract parameters specified in the config text
     */
    private class ConfigExtractor
    {
        private boolean customDb;
        private String dbConnectStr;
        private String dbLogin;
        private String dbPasswd;

        /**
         * Only when the first field equals "true", ignoring case, are the connect string, login
         * and password kept; otherwise they stay null.
         */
        private ConfigExtractor(String strConfigText)
        {
            if (trace.verbose) trace.info("Extracting config string: " + maskConfigText(strConfigText));

            String[] configDetails = getConfigDetails(strConfigText);
            customDb = configDetails[0].equalsIgnoreCase("true");
            if (customDb)
            {
                dbConnectStr = configDetails[1];
                dbLogin = configDetails[2];
                // With "true|jdbc:x|user|" nothing follows the third '|', so details[3] is null
                // and the password becomes "".
                dbPasswd = configDetails[3] == null ? "" : configDetails[3];
            }
        }
        private boolean getIsCustomDb()
        {
            return customDb;
        }

        private String getDbConnectString()
        {
            return dbConnectStr;
        }

        private String getDbLogin()
        {
            return dbLogin;
        }

        private String getDbPassword()
        {
            return dbPasswd;
        }
    }

    // hides the password field of the config text for trace output
    private static String maskConfigText(String configText)
    {
        if (configText == null)
            return null;
        // The limit of 4 keeps any '|' inside the password within parts[3]. "true|c|u|p" becomes
        // "true|c|u|****", while "false" and "true|c|u|" come back unchanged.
        String[] parts = configText.split("\\|", 4);
        if (parts.length < 4 || parts[3].length() == 0)
            return configText;
        return parts[0] + "|" + parts[1] + "|" + parts[2] + "|****";
    }

    /**
     * Splits at the first three '|' characters into flag, connect string, login and the rest. With
     * no '|' at all, only details[0] is set and the other three stay null.
     */
    private String[] getConfigDetails(String configText)
    {
        int fromIndex = 0;
        String[] details = new String[4];
        int index = configText.indexOf('|', fromIndex);
        if (index == -1)
        {
            details[0] = configText;
            return details;
        }
        details[0] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        index = configText.indexOf('|', fromIndex);
        details[1] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        index = configText.indexOf('|', fromIndex);
        details[2] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        // The password slot is filled only if characters follow the third '|'.
        if ((fromIndex) < configText.length())
            details[3] = configText.substring(fromIndex, configText.length());
        return details;
    }

    @Override
    public int getType()
    {
        return 9;
    }

    @Override
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                      CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // Builds the text that ConfigExtractor later splits. A non-custom action yields only the
        // flag, such as "false". A custom one yields "true|conn|login|" with the password appended
        // only if it is not empty, so three separators are always present.
        CoreNode notParameters = notificationNode.getExpectedChild("parameters");
        String isCustomDb = getString(notParameters, "dbCustom");
        String connStr = getString(notParameters, "dbConnectString");
        String loginId = getString(notParameters, "dbLogin");
        String passwd = getString(notParameters, "dbPasswd");
        StringBuilder buff = new StringBuilder(50);
        buff.append(isCustomDb);
        if (isCustomDb.equalsIgnoreCase("true"))
        {
            // Throws IllegalArgumentException when the value is null or blank, before anything is
            // appended.
            validateParameter("Database Connect String", connStr);
            buff.append("|");
            buff.append(connStr);
            validateParameter("Database Login Id", connStr);
            buff.append("|");
            buff.append(loginId);
            buff.append("|");
            if (passwd != null &&  passwd.length() != 0)
                buff.append(passwd);
        }

        if(trace.verbose) trace.info("The formatted config text is :" + maskConfigText(buff.toString()));
        return buff.toString();
    }

    @Override
    public String getOutputText(String configText, CoreNode notificationNode, EventAdapter adapter,
                                CoreEventRecord eventRecord, CoreNode eventValues)
    {
        CoreNode notParameters = notificationNode.getExpectedChild("parameters");
        String insertStr = notParameters.getExpectedChild("dbInsert").getValueString();
        String reportText = notParameters.getExpectedChild("report_text").getValueString();

        // dbInsert supplies the user's SQL insert for the custom path, and report_text is expanded
        // wherever the template holds $report_text$.
        return formatOutput(configText, insertStr, reportText, notificationNode.getSession(), eventRecord, adapter, eventValues);
    }

    public String formatOutput(String configText,String insertStr, String reportText, CoreDataSession session,
                               CoreEventRecord eventRecord, EventAdapter adapter, CoreNode nodeEventValues)
    {
        try
        {
            JsonDbRaTemplate jsonDbRaTemplate;
            // The case of this check matters: only text that literally begins with "true" takes
            // the custom path.
            if (!configText.startsWith("true"))
            {
                // EVENT database is used
                jsonDbRaTemplate = JsonDbRaTemplate.serializeRaDbWrite(defaultDbInsertJsonStr);
            }
            else
            {
                // Custom database is used
                DatabaseWriteRaParser dbRaParser = new DatabaseWriteRaParser(trimInsertString(insertStr));
                // Throws CJException if the statement does not parse, for example when the column
                // and value counts differ. The catch below turns it into a CJRuntimeException.
                dbRaParser.parse();
                jsonDbRaTemplate = dbRaParser.asJsonTemplate();
            }
            // Fills in each column value in place; the returned JSON is what the insert methods
            // parse again at execute time.
            jsonDbRaTemplate = insertFieldCodeValues(jsonDbRaTemplate, reportText, session, eventRecord, adapter, nodeEventValues);
            return JsonDbRaTemplate.deSerializeRaDbWrite(jsonDbRaTemplate);
        }
        catch (IOException | CJException excp)
        {
            // Only the message of the checked exception is carried into the runtime exception.
            throw new CJRuntimeException(excp.getMessage());
        }
    }

    /**
     * Strips surrounding blanks and a single trailing ';', so "Insert into T (A) values (1);  "
     * becomes "Insert into T (A) values (1)".
     */
    private String trimInsertString(String insertStr)
    {
        insertStr = insertStr.trim();
        int len = insertStr.length();
        if (insertStr.charAt(len-1) == ';')
            insertStr = insertStr.substring(0, len - 1);
        return insertStr;
    }

    private static void validateParameter(String paramName, String paramValue)
    {
        if (paramValue == null || paramValue.trim().length() == 0)
        {
            throw new IllegalArgumentException(paramName +
                                               " should be specified for custom database write RA");
        }
    }

    @Override
    public void initialize()
    {
        super.initialize();
        // the property is given in seconds; stored in milliseconds
        connectionTimeOut = CJProduct.getIntProperty("db.write.ra.timeout", CONNECTION_TIME_OUT) * 1000;
    }

    /**
     * Checks run in order: a status update, then a null record, then a user abort, all before any
     * database work. RAFailedException from either insert path is reported in the status and
     * rethrown with a prefixed message.
     */
    @Override
    public void execute(RAServiceRequest request) throws CJException
    {
        if (trace.general) trace.info("Entering execute method");
        updateStatus(request, 2, "DatabaseWrite alarm action is executing.");

        // Obtain the RA Records from the ServiceRequest arguments
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
        {
            String strErr = "DatabaseWrite alarm action failed: Service request record object is null.";
            if (trace.general)
                trace.error(strErr);
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }
        if (isAborted())
        {
            String msg = "DatabaseWrite alarm action aborted by user.";
            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }
        // Reads back the text produced by getConfigTextHelper to choose the target database.
        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
        try
        {
            if(!extractor.getIsCustomDb())
                insertInEventDb(record);
            else
                insertInCustomDb(record, extractor);
        }
        catch (RAFailedException e)
        {
            String msg = "Failed to execute Database Write alarm action :";
            updateStatus(request, 4, msg + e.getMessage());
            throw new RAFailedException(msg + e.getMessage());
        }
        updateStatus(request, 3, "DatabaseWrite alarm action completed successfully.");
        if (trace.general) trace.info("Exiting execute method");
    }

    /**
     * Builds the parameterised insert from the template. Table T with columns A and B gives
     * "Insert into T (A,B) values (?,?)". A comma is added only when the buffer does not end in
     * '(', so the first name and the first '?' get none.
     */
    public static String buildPreparedStatement(JsonDbRaTemplate insertJson)
    {
        StringBuilder buff = new StringBuilder(256);
        buff.append("Insert into ").append(insertJson.getTableName()).append(" (");
        for(JsonDbRaTemplate.Column column : insertJson.getColumns())
        {
            if (buff.charAt(buff.length()-1) != '(')
            buff.append(',');
            buff.append(column.getColumnName());
        }
        buff.append(") values (");
        for (int i=0; i< insertJson.getColumns().size(); i++)
        {
            if (buff.charAt(buff.length()-1) != '(')
            buff.append(',');
            buff.append('?');
        }
        buff.append(')');
        return buff.toString();
    }

    private void insertInEventDb(CoreRARecord record) throws RAFailedException
    {
        try
        {
            // The output text is the JSON built by formatOutput; IOException covers JSON that
            // cannot be read.
            JsonDbRaTemplate insertPoJo = JsonDbRaTemplate.serializeRaDbWrite(record.getOutputText());
            CoreDatabaseServer.getEventDB().insertWriteDbRA(buildPreparedStatement(insertPoJo), insertPoJo);
        }
        catch(DatabaseException | IOException e)
        {
            if (trace.general) trace.error("Failed to insert in event database :", e);
            throw new RAFailedException(e.getMessage());
        }
    }

    /**
     * All work happens under the static connectionMap lock, so custom inserts from every processor
     * run one at a time and share cached connections. The close timer is unscheduled while a
     * connection is in use. The finally block reschedules it even after a failure, so idle
     * connections are still closed.
     */
    private void insertInCustomDb(CoreRARecord raRecord, ConfigExtractor extractor) throws RAFailedException
    {
        if(trace.verbose)
            trace.info("Inserting Database Write RA in Custom database :" + extractor.getDbConnectString());
        PreparedStatement custPreparedStmt = null;
        ConnectionCloseTimer timer = null;
        String dbConnStr = extractor.getDbConnectString();
        // For example, "jdbc:x" with login "user" gives the key "jdbc:x|user".
        String connKey = dbConnStr + "|" + extractor.getDbLogin();
        try
        {
            // ODBC should not be selected on *nix platforms. we will log an error
            if (CJProduct.isOsUnixBased() && dbConnStr != null && dbConnStr.toLowerCase().startsWith("jdbc:odbc"))
                throw new DriverNotLoadedException("ODBC not supported on *nix platforms as specified in connect string [" + dbConnStr + "]");
            synchronized (connectionMap)
            {
                // if a connection exists, unschedule the close timer and use existing connection
                timer = connectionMap.get(connKey);
                Connection conn;
                if (timer != null)
                {
                    if (trace.general) trace.info("   Using existing connection for :" + dbConnStr);
                    // stop close timer until we're done
                    timer.unschedule();
                    conn = timer.dbConn;
                }
                else
                {   // no existing connection - create a new one and remember in connectionMap
                    JdbcDriverLoader driverLoader = new JdbcDriverLoader();
                    // Picks the JDBC driver from the connect string and the database properties;
                    // it throws DriverNotLoadedException if none can be loaded.
                    Driver driver = driverLoader.loadDriver(dbConnStr, DatabaseProperties.getProperties());
                    Properties info = new Properties();
                    String user = extractor.getDbLogin();
                    if (user != null)
                    {
                        info.put("user", user);
                        String password = null;
                        try
                        {
                            // The stored password is decrypted with the RA key type before it is
                            // handed to the driver.
                            password = PolicyUtils.AESdecrypt(extractor.getDbPassword(), PolicyUtils.KeyType.RA);
                        }
                        catch(CJDataValueException e)
                        {
                            if (trace.general) trace.error("Password could not be obtained from the database.  Try re-entering it manually on the db write ra setup screen." + e.getMessage());
                        }
                        // When decryption fails, no password is passed (Properties takes no null
                        // value) and the connect attempt goes ahead.
                        if (password != null)
                            info.put("password", password);
                    }
                    if (trace.general) trace.info("   Creating new connection for :" + dbConnStr);
                    // If connect throws, timer is still null and nothing enters the map, so no
                    // close is scheduled for a connection that was never made.
                    conn = driver.connect(dbConnStr, info);
                    // remember this newly created connection
                    timer = new ConnectionCloseTimer(connKey, conn);
                    // The connection is cached by its connect string and login, so actions with
                    // the same string but different logins use separate connections.
                    connectionMap.put(connKey, timer);
                }
                JsonDbRaTemplate insertPoJo = JsonDbRaTemplate.serializeRaDbWrite(
                                                raRecord.getOutputText());
                // Values are bound to '?' placeholders, while the table and column names go into
                // the SQL text as written.
                custPreparedStmt = conn.prepareStatement(buildPreparedStatement(insertPoJo));
                // JDBC parameter indices start at 1 and follow the column order used in
                // buildPreparedStatement.
                int index = 1;
                for (JsonDbRaTemplate.Column column : insertPoJo.getColumns())
                {
                    setValue(custPreparedStmt, index++, column.getDataType(), unescapeValue(column.getValue()));
                }
                if (trace.verbose)
                    trace.info("Executing SQL Statement :" + buildPreparedStatement(insertPoJo) +
                            " from JSON " + raRecord.getOutputText() + " at " + new Date(System.currentTimeMillis()));
                custPreparedStmt.executeUpdate();
            }
        }
        catch (DriverNotLoadedException e)
        {
            String msg = "Unable to load database driver for " + dbConnStr + " : ";
            if (trace.general) trace.error(msg, e);
            throw new RAFailedException(msg + e.getMessage());
        }
        catch (SQLException e)
        {
            String msg = "Database error for " + dbConnStr + " : ";
            if (trace.general) trace.error(msg, e);
            throw new RAFailedException(msg + e.getMessage());
        }
        catch(IOException e)
        {
            String msg = "De-serialization error for " + dbConnStr + " : ";
            if (trace.general) trace.error(msg, e);
            throw new RAFailedException(msg + e.getMessage());
        }
        finally
        {
            try
            {
                // Only the statement is closed; the connection stays open in connectionMap for
                // reuse until its timer fires.
                if (custPreparedStmt != null) custPreparedStmt.close();
            }
            catch(SQLException e)
            {
                if (trace.general)
                    trace.error("Error while closing statement :" + e.getMessage(), e);
            }
            // The timeout is kept in milliseconds, but schedule takes it divided by 1000, so the
            // default gives 60.
            if (timer != null)
                timer.schedule(connectionTimeOut / 1000);
        }
    }

    /**
     * Only STRING and TIMESTAMP are bound; any other type throws CJRuntimeException. A timestamp
     * string must fit Timestamp.valueOf's yyyy-[m]m-[d]d hh:mm:ss[.f...] form after conversion, or
     * an IllegalArgumentException results.
     */
    private void setValue(PreparedStatement ps, int index, DBDataType type, String value)
                          throws SQLException
    {
        switch(type)
        {
            case STRING:
                ps.setString(index, value);
                break;
            case TIMESTAMP:
                ps.setTimestamp(index, Timestamp.valueOf(JdbcUtils.fromTsEscapeFormatAsString(value)));
                break;
            default:
                throw new CJRuntimeException("Unknown type " + type);
        }
    }

    /**
     * Strips one pair of matching outer quotes, so "'abc'" becomes abc and "\"x\"" becomes x. A
     * value like "'x\"" keeps its quotes because the ends differ.
     */
    private String unescapeValue(String value)
    {
        String result = value;
        // check if value is quoted
        if (result.startsWith("'") && result.endsWith("'") ||
                result.startsWith("\"") && result.endsWith("\""))
            result = result.substring(1, result.length() - 1);
        // Applied to every value, so a {ts '...'} literal is converted even for STRING columns.
        result = JdbcUtils.fromTsEscapeFormatAsString(result);
        return result;
    }

    private JsonDbRaTemplate insertFieldCodeValues(JsonDbRaTemplate insertDesc, String reportText,
                                                   CoreDataSession session, CoreEventRecord eventRecord,
                                                   EventAdapter adapter, CoreNode nodeEventValues)
    {
        // Changes the template's columns in place and returns the same object.
        for (JsonDbRaTemplate.Column column : insertDesc.getColumns())
        {
            String value = insertFieldCodeValues(column.getValue(), reportText, session, eventRecord,
                                                 adapter, nodeEventValues);
            column.setValue(value);
            // values in {ts ' '} escape format are written as timestamps
            if (value.startsWith("{ts"))
                column.setDataType(DBDataType.TIMESTAMP);
        }
        return insertDesc;
    }
    /**
     * Parses the insertStr and replaces field codes with their resolved values.
     *
     * @param insertStr - String with field codes
     * @return String with matching values inserted
     */
    private static String insertFieldCodeValues(String insertStr, String reportText,
                                         CoreDataSession session, CoreEventRecord eventRecord,
                                         EventAdapter adapter, CoreNode nodeEventValues)
    {
        // Copies text up to each '$', then treats the text up to the next '$' as a field code. "a
        // $X$ b" becomes "a " + value of X + " b".
        StringBuffer buff = new StringBuffer(256);
        int currPos = 0;
        int fcBegin = 0;
        int fcEnd = 0;

        // find the first occurrence of '$'
        fcBegin = insertStr.indexOf("$");
        // if there are no field codes in the insertString
        // simply return the string
        if (fcBegin == -1)
            return insertStr;

        // while there are field codes of format $xxxx$ in string
        while(fcBegin != -1)
        {
            buff.append(insertStr.substring(currPos, fcBegin));
            currPos = fcBegin;

            // get the end of field code location
            fcEnd = insertStr.indexOf("$", fcBegin + 1);

            // A '$' with no closing '$' ends the loop, and the rest is copied unchanged below.
            if (fcEnd != -1)
            {
                // found $ so extract field code and format
                String fCode = insertStr.substring(fcBegin + 1, fcEnd);

                // handle report_text
                if (fCode.equalsIgnoreCase("report_text")) {
                    // grab the report text and add it to the insertString buff
                    String fieldCodeValue = EventRequestProcessor.resolveFieldCodes(reportText,
                        session, eventRecord, nodeEventValues, adapter.getAlarmSource());
                    buff.append(fieldCodeValue);

                    currPos = fcEnd + 1;
                }
                else {
                    // parse the field code and add field code string to buff
                    EventFieldCode fieldCode = EventFieldCode.parseFieldCode(fCode);
                    if (fieldCode != null)
                    {
                        // A code with no explicit formatting gets the database-insert format.
                        if (!fieldCode.hasFormatting())
                            fieldCode.setDbInsertFormat(true);
                        String fieldCodeValue = fieldCode.getValue(session, eventRecord, nodeEventValues,
                                adapter.getAlarmSource());
                        buff.append(fieldCodeValue);
                        currPos = fcEnd + 1;
                    }
                    else
                    {
                        // When parseFieldCode returns null, only the opening '$' is copied and the
                        // search resumes one character later, so the closing '$' can start the
                        // next code. In "5$ and $Loc$", if " and " is rejected, "$ and " is copied
                        // and then $Loc$ is resolved.
                        buff.append(insertStr.charAt(currPos));
                        currPos++;
                    }
                }
                fcBegin = insertStr.indexOf("$", currPos);
            }
            else
                fcBegin = -1;
        }
        // Appends the text after the last field code, or after a '$' that has no closing '$'.
        if (currPos < insertStr.length())
            buff.append(insertStr.substring(currPos));
        return buff.toString();
    }

    public static String formatConfigText(int raTemplateDbid)
    {
        throw new UnsupportedOperationException("not implemented");
    }

}
