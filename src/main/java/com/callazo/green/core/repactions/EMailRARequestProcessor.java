/*
 * Sends an alarm action as e-mail or as an alphanumeric page. A notification's parameters node is
 * flattened by formatConfigText into one pipe-delimited string, and ConfigExtractor parses that
 * string back when execute runs, so the field order in the two must match. execute dials if needed
 * and picks either the system e-mail service or one configured from the extracted fields. It
 * builds recipients, subject and body, optionally runs a report into a temp file as an attachment,
 * and sends. Any failure becomes a readable status message and is rethrown as RAFailedException.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.email.AttachmentInfo;
import com.callazo.green.core.email.EmailParameters;
import com.callazo.green.core.email.EmailServerConfigurationImpl;
import com.callazo.green.core.email.EmailService;
import com.callazo.green.core.email.EmailServiceException;
import com.callazo.green.core.email.EmailServiceFactory;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * One boolean flag, fixed at construction, decides whether the instance reports the pager or the
 * e-mail service name and type code.
 */
public class EMailRARequestProcessor extends RARequestProcessorBase {
    private static final CJTrace trace = new CJTrace(EMailRARequestProcessor.class);

    /**
     * Port used by ConfigExtractor when the port field holds the EMPTY placeholder.
     */
    public static final int DEFAULT_SMTP_PORT = 25;
    public static final int DEFAULT_SMTPS_STARTTLS_PORT = 465;
    /**
     * Integer keys stored in the notification's transportProtocol parameter; getTransportProtocol
     * maps 1, 2 and 3 to the SMTP, SMTPS and STARTTLS names.
     */
    public static final int SMTP_KEY = 1;
    public static final int SMTPS_KEY = 2;
    public static final int STARTTLS_KEY = 3;
    /**
     * A report name with this prefix is run through the dynamic report runner; the prefix is
     * stripped first, so "dynamic:Sales" runs the report "Sales".
     */
    public static final String DYNAMIC_TAG = "dynamic:";

    public static final String SMTP = "SMTP";
    public static final String SMTPS = "SMTPS";
    public static final String STARTTLS = "STARTTLS";

    private boolean isAlphaPager;

    public static final String EMAIL_NAME = "EMailRA";
    public static final String ALPHAPAGER_NAME = "AlphaPagerRA";

    public EMailRARequestProcessor(boolean isAlphaPager, RAServiceRequestQ qObject) {
        super(qObject);
        this.isAlphaPager = isAlphaPager;
    }

    public String getServiceName() {
        return isAlphaPager ? ALPHAPAGER_NAME : EMAIL_NAME;
    }

    @Override
    public int getType() {
        // execute compares record.getRAType() with the same 7 to choose the "Alphanumeric Page"
        // label over "E-Mail".
        return isAlphaPager ? 7 : 2;
    }

    /**
     * Server settings for a non-default send, filled from the parsed config string unless the
     * server is locked.
     */
    public class RaRequestEmailServerConfigurationImpl extends EmailServerConfigurationImpl {
        private ConfigExtractor extractor;

        RaRequestEmailServerConfigurationImpl(ConfigExtractor extractor) {
            this.extractor = extractor;
        }

        @Override
        public void initialize() throws EmailServiceException {
            // When the emailserver.locked product property is true, every field from the alarm
            // configuration is ignored and the cloud properties are used instead.
            if (CJProduct.getBooleanProperty("emailserver.locked")) {
                super.initializeFromCloudProps();
            } else {
                from = extractor.getFrom();
                mailHost = extractor.getMailHost();
                smtpServerPort = extractor.getSMTPServerPort();
                // The extractor holds the protocol as a name such as "SMTPS", and the inherited
                // helper converts it to the int form the base class stores.
                transportProtocol = getTransportProtocolInt(extractor.getTransportProtocol());
                // Only a case-insensitive "true" turns on authentication; the extractor never
                // returns null here because every field starts as "".
                specifyUser = extractor.getSpecifyUser().equalsIgnoreCase("true");
                user = extractor.getUser();
                password = extractor.getPassword();
            }
        }
    }

    /**
     * Parses the pipe-delimited config string into sixteen fixed fields plus an optional
     * comma-separated attachment list.
     */
    public class ConfigExtractor {
        private String useSystemDefaults = "";
        private String  strFrom = "";
        private String  strTo = "";
        private String  strCC = "";
        private String  strSubject = "";
        private String  strMailHost = "";
        private String  transportProtocol = "";
        private String  smtpServerPort = "";
        private String  specifyUser = "";
        private String  user = "";
        private String  password = "";
        private String  sendAsMime = "";
        private String  runReport = "";
        private String  author = "";
        private String  report = "";
        private String  reportFormat = "";
        private String[] attachmentList = null;

        /**
         * StringTokenizer skips empty tokens, so "a||b" yields two tokens, not three. A missing
         * value must therefore be written as the EMPTY placeholder, or every later field shifts.
         * For example, an empty CC would push the subject into strCC.
         */
        public ConfigExtractor(String strConfigText) {
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");

            try {
                useSystemDefaults = tokens.nextToken();
                strFrom = tokens.nextToken();
                strTo = tokens.nextToken();
                strCC = tokens.nextToken();
                strSubject = tokens.nextToken();
                strMailHost = tokens.nextToken();
                transportProtocol = tokens.nextToken();
                smtpServerPort = tokens.nextToken();
                specifyUser = tokens.nextToken();
                user = tokens.nextToken();
                password = tokens.nextToken();
                sendAsMime = tokens.nextToken();
                runReport = tokens.nextToken();
                author = tokens.nextToken();
                report = tokens.nextToken();
                reportFormat = tokens.nextToken();

                // Placeholder mapping runs only after all sixteen tokens were read; on a short
                // string the exception skips this block, so fields already read keep a literal
                // "EMPTY".
                if (strFrom.equals("EMPTY")) strFrom ="";
                // Spaces in the sender are replaced with underscores, so "Alarm Sender" becomes
                // "Alarm_Sender".
                strFrom = strFrom.replace(" ", "_");
                if (useSystemDefaults.equals("EMPTY")) useSystemDefaults ="";
                if (strTo.equals("EMPTY")) strTo ="";
                if (strCC.equals("EMPTY")) strCC ="";
                if (strSubject.equals("EMPTY")) strSubject ="";
                if (strMailHost.equals("EMPTY")) strMailHost ="";
                // An EMPTY protocol falls back to plain SMTP and an EMPTY port to 25.
                if (transportProtocol.equals("EMPTY")) transportProtocol =SMTP;
                if (smtpServerPort.equals("EMPTY")) smtpServerPort = String.valueOf(DEFAULT_SMTP_PORT);
                if (specifyUser.equals("EMPTY")) specifyUser ="";
                if (user.equals("EMPTY")) user ="";
                if (password.equals("EMPTY")) password ="";
                if (sendAsMime.equals("EMPTY")) sendAsMime ="";
                // runReport defaults to "false" for getRunReport. reportFormat also defaults to
                // "false", which getReportFormat cannot parse, but in this class getReportFormat
                // is read only when a report runs.
                if (runReport.equals("EMPTY")) runReport ="false";
                if (author.equals("EMPTY")) author ="";
                if (report.equals("EMPTY")) report ="";
                if (reportFormat.equals("EMPTY")) reportFormat ="false";

                // A seventeenth token is optional; if it is absent or holds no comma-separated
                // names, attachmentList stays null.
                if (tokens.hasMoreTokens()) {
                    String strAttachments = tokens.nextToken();
                    if (trace.general) trace.info("Extracting substring: " + strAttachments);
                    StringTokenizer subtokens = new StringTokenizer(strAttachments, ",");

                    // Determine how many substrings were parsed
                    int nTotal = subtokens.countTokens();
                    if (nTotal > 0) {
                        attachmentList = new String[nTotal];
                        for (int inc = 0; inc < nTotal; inc++) attachmentList[inc] = subtokens.nextToken();
                    }
                }
            } catch (NoSuchElementException ex) {
                // The exception is only logged. Fields read so far keep their raw values and the
                // rest stay "", so a short string can still produce an extractor.
                if (trace.general) trace.error("String token not found! Exception: " + ex);
            }
        }

        public boolean getUseSystemDefaults() {
            // Only a case-insensitive "true" selects the system default e-mail service.
            if ("true".equalsIgnoreCase(useSystemDefaults))
                return true;
            else
                return false;
        }

        public String getFrom() {
            return strFrom;
        }

        public String getTo() {
            return strTo;
        }

        public String getCC() {
            return strCC;
        }

        public String getSubject() {
            return strSubject;
        }

        public String getMailHost() {
            return strMailHost;
        }

        public String getTransportProtocol() {
            return transportProtocol;
        }

        public int getSMTPServerPort() {
            // Throws NumberFormatException if the port field is empty or not numeric.
            return Integer.parseInt(smtpServerPort);
        }

        public String getSpecifyUser() {
            return specifyUser;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public String getSendAsMime() {
            return sendAsMime;
        }

        public boolean getRunReport() {
            // Boolean.parseBoolean returns true only for a case-insensitive "true"; any other
            // text, including "", gives false.
            return Boolean.parseBoolean(runReport);
        }

        public String getAuthor() {
            return author;
        }

        public String getReport() {
            return report;
        }

        public int getReportFormat() {
            return Integer.parseInt(reportFormat);
        }

        public String[] getAttachmentList() {
            return attachmentList;
        }
    }

    @Override
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues) {
        // Reads each setting as a string from the notification's parameters child and serializes
        // them in the order ConfigExtractor expects.
        CoreNode node = notificationNode.getExpectedChild("parameters"); // NON-NLS
        String useSystemDefaults = getString(node,"usesystemdefaults");
        String strFrom = getString(node, "from"); // NON-NLS
        String strTo = getString(node, "to"); // NON-NLS
        String strCC = getString(node, "cc"); // NON-NLS
        String strSubject = getString(node, "subject"); // NON-NLS
        String strMailHost = getString(node, "mailhost"); // NON-NLS
        String protocolKey = getString(node, "transportProtocol"); // NON-NLS
        // The stored integer key is converted to a protocol name here, so the config string
        // carries "SMTP", "SMTPS" or "STARTTLS" rather than 1 to 3.
        String transProtocol = getTransportProtocol(protocolKey, notificationNode);
        String smtpPort = getString(node, "smtpServerPort");
        String specifyUser = getString(node, "specifyUser");
        String user = getString(node, "user");
        String password = getString(node, "password");
        String sendAsMime = getString(node, "mimeattachment"); // NON-NLS
        String strAttachments = getString(node, "attachments"); // NON-NLS
        String runReport = getString(node, "runReport"); //$NON-NLS-1$
        String author = getString(node, "author"); //$NON-NLS-1$
        String report = getString(node, "report"); //$NON-NLS-1$
        String reportFormat = getString(node, "reportFormat"); //$NON-NLS-1$

        return formatConfigText(useSystemDefaults, strFrom, strTo, strCC, strSubject, strMailHost, transProtocol, smtpPort, specifyUser, user, password,
                                sendAsMime, runReport, author, report, reportFormat, strAttachments);
    }

    /**
     * Integer.valueOf throws NumberFormatException for null or non-numeric text. Any number other
     * than 1, 2 or 3 reaches the IllegalArgumentException below. For example, "3" returns
     * STARTTLS.
     */
    public String getTransportProtocol(String protocol, CoreNode notificationNode) {
        int intKey = Integer.valueOf(protocol);

        switch (intKey) {
            case SMTP_KEY:
                return SMTP;

            case SMTPS_KEY:
                return SMTPS;

            case STARTTLS_KEY:
                return STARTTLS;
        }
        throw new IllegalArgumentException("Unexpected mail protocol intKey:" + protocol);

    }

    /**
     * The order of the joined fields must match the nextToken sequence in ConfigExtractor's
     * constructor. Each of the sixteen fixed fields passes through getValidString, while the
     * attachment list is appended as given as the final, optional token.
     */
    public static String formatConfigText(String useSystemDefaults,
                                          String strFrom,
                                          String strTo,
                                          String strCC,
                                          String strSubject,
                                          String strMailHost,
                                          String transportProtocol,
                                          String smtpServerPort,
                                          String specifyUser,
                                          String user,
                                          String passwd,
                                          String sendAsMime,
                                          String runReport,
                                          String author,
                                          String report,
                                          String reportFormat,
                                          String strAttachments) {

        final String strConfigText = getValidString(useSystemDefaults) + "|" +
                                     getValidString(strFrom) + "|" +
                                     getValidString(strTo) + "|" +
                                     getValidString(strCC) + "|" +
                                     getValidString(strSubject)  + "|" +
                                     getValidString(strMailHost)  + "|" +
                                     getValidString(transportProtocol) + "|" +
                                     getValidString(smtpServerPort) + "|" +
                                     getValidString(specifyUser) + "|" +
                                     getValidString(user) + "|" +
                                     getValidString(passwd) + "|" +
                                     getValidString(sendAsMime) + "|" +
                                     getValidString(runReport) + "|" +
                                     getValidString(author) + "|" +
                                     getValidString(report) + "|" +
                                     getValidString(reportFormat) + "|" +
                                     strAttachments;
        return strConfigText;
    }

    public static String formatConfigText(int raTemplateDbid) {
        return RARequestProcessorBase.formatConfigText(raTemplateDbid, 2);
    }

    @Override
    public void execute(RAServiceRequest request) throws CJException {
        // The request arguments are expected to be a CoreRARecord carrying the type, config text,
        // output text and location.
        final CoreRARecord record = (CoreRARecord)request.getArgs();

        // A missing record is reported with the status code used for failures and rethrown before
        // any parsing or dialing.
        if (record == null) {
            String strErr = "Alarm action failed: Service request record object is null.";
            if (trace.general) trace.error(strErr);
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }

        String raName = "E-Mail";
        if (record.getRAType() == 7)
            raName = "Alphanumeric Page";

        updateStatus(request, 2, raName + " alarm action is executing." );

        // The abort flag is checked once, before dialing; an abort requested after this point does
        // not stop the send.
        if (isAborted()) {
            String msg = raName + " alarm action aborted by user.";
            updateStatus(request, 5, msg );
            throw new RAAbortedException(msg);
        }

        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
        // Computed outside the try so that handleExecuteException can use it to decide whether an
        // authentication message applies.
        boolean specifyUser = extractor.getSpecifyUser().equalsIgnoreCase("true");
        boolean needToHangup = false;
        File tempFile = null;

        try {
            // Try to dial-in for email alarm action.
            DialManager.dialIfNeeded();
            // Set only after dialIfNeeded returns, so a dial that throws never triggers a hangup
            // in the finally block.
            needToHangup = true;

            EmailService service;

            if (extractor.getUseSystemDefaults()) {
                service = EmailServiceFactory.getService();
            } else {
                service = EmailServiceFactory.getService(new RaRequestEmailServerConfigurationImpl(extractor));
            }

            // The body is sent as plain text only when no report is attached and the MIME option
            // is not "true".
            boolean sendAsPlainText = !extractor.getRunReport() && !extractor.getSendAsMime().equalsIgnoreCase("true");
            final EmailParameters emailParameters = createEmailParameters(extractor, record, sendAsPlainText);

            // run the report if necessary and add it to the attachments
            if (extractor.getRunReport()) {
                AttachmentInfo attachmentInfo = runReport(extractor, record);
                // The cast relies on makeAttachment wrapping the report in a FileDataSource; the
                // file is kept so it can be deleted after sending.
                tempFile = ((FileDataSource)(attachmentInfo.getAttachment())).getFile();
                emailParameters.addAttachment(attachmentInfo);
            }

            if (trace.verbose) trace.info("Done setting the parameters for the message");

            // Send Message
            service.sendEmail(emailParameters);

            // Runs only after sendEmail returns normally.
            if (tempFile != null)
                tempFile.delete();            
        }

        // trap all exceptions
        catch (Exception ex) {
            // handleExecuteException always throws, so the success status below is set only when
            // no exception occurred.
            handleExecuteException(ex, extractor, raName, request, specifyUser);
        }

        finally {
            if (needToHangup) {
                try {
                    DialManager.hangupIfNeeded();
                }
                catch (DialManagerException ex) {
                    // A hangup failure is logged but not rethrown, so it cannot replace the send
                    // result.
                    if (trace.general) trace.error("DialManager.hangupIfNeeded failed", ex);
                }
            }
        }

        // Reached only after a successful send, because the catch block always rethrows.
        updateStatus(request, 3, raName + " was sent successfully.");
    }

    private EmailParameters createEmailParameters(ConfigExtractor extractor, CoreRARecord record, boolean sendAsPlainText) throws AddressException {
        // InternetAddress.parse with strict set to false accepts a comma-separated list, and an
        // AddressException propagates into execute's handler.
        return EmailServiceFactory
                   .createParametersBuilder()
                   .withToRecipients(toStringArray(InternetAddress.parse(extractor.getTo(), false)))
                   .withCcRecipients(toStringArray(InternetAddress.parse(extractor.getCC(), false)))
                   .withSubject(extractor.getSubject())
                   .withMessageContents(record.getOutputText())
                   .withSendAsPlainText(sendAsPlainText)
                   .build();
    }

    /**
     * Runs the configured report as the operator named by the author field and writes it to a new
     * temp file. The report session is opened with that operator and closed in finally. The file
     * is then wrapped as an attachment named after the report.
     */
    private AttachmentInfo runReport(ConfigExtractor extractor, CoreRARecord record) throws CJException, IOException, MessagingException {
        CoreDataSession sess = null;
        try {
            String author = extractor.getAuthor();
            final Operator operator = lookupOperator(author);
            final UserSession us = new ServiceUserSession("emailra", operator);
            sess = CoreDataSession.open(us, 1);
            CoreNode treeLoc = null;
            try {
                treeLoc = sess.getNode(record.getRALocation());
            } catch (CoreNotFoundException e) {
                // Rethrown with the location dbid so the failure message shows which alarm
                // location was missing.
                throw new CoreNotFoundException("invalid reporting action location with dbid = " + record.getRALocation(), e);
            }
            String report = extractor.getReport();
            File tempFile = File.createTempFile("emailreport", ".report"); // NON-NLS
            int reportFormat = extractor.getReportFormat();

            // Computed before the dynamic-tag check. The tag is stripped only when it is present.
            String reportFormatString = getReportFormatString(reportFormat, report.startsWith(DYNAMIC_TAG) ? report.substring(DYNAMIC_TAG.length()) : report, operator);
            String repDisplayName = ""; //$NON-NLS-1$

            if (report.startsWith(DYNAMIC_TAG)) {
                report = report.substring(DYNAMIC_TAG.length());
                repDisplayName = runDynamicReport(tempFile, treeLoc, report, reportFormatString, operator);
            }
            else {
                // A non-dynamic report name is an expression evaluated from the root to locate the
                // report node.
                CoreNode reportLoc = sess.getRoot().evalToNode(report);
                repDisplayName = reportLoc.getDisplayName();
                UIReportRunner.runReport(treeLoc, reportLoc, tempFile, reportFormatString, false);
            }

            return makeAttachment(tempFile, repDisplayName, reportFormat, reportFormatString);
        } finally {
            if (sess != null) {
                sess.close();
            }
        }
    }

    /**
     * A known format index maps to its fixed extension. Otherwise the dynamic runner is loaded by
     * class name, and the first MIME type it lists that UIReportRunner does not know is used. If
     * there is none, "" is returned.
     */
    private String getReportFormatString(int value, String reportName, Operator operator) throws CJException {
        try {
            String formatString = ""; //$NON-NLS-1$
            if (UIReportRunner.isKnownTypeIndex(value))
                formatString = UIReportRunner.getReportExtension(value);
            else {
                // Loading by name means a missing runner class surfaces as ClassNotFoundException,
                // which the catch below turns into a CJException.
                Class<?> drclass1 = Class
                .forName("com.callazo.green.datatable.runner.DynamicReportRunnerImpl"); //$NON-NLS-1$
                DynamicReportRunner runner = (DynamicReportRunner) drclass1.newInstance();
                Iterator<String> iterator = runner.getMimeTypes(reportName, operator).iterator();

                while (iterator.hasNext()) {
                    String mimeType = iterator.next();
                    if (!UIReportRunner.isKnownType(mimeType)) {
                        formatString = mimeType;
                        break;
                    }
                }
            }
            return formatString;
        }
        catch (Exception e) {
            throw new CJException("failure to get dynamic report mime types");
        }
    }

    /**
     * Creates a new runner through reflection on each call; it writes the report into tempfile and
     * returns the display name used for the attachment.
     */
    private String runDynamicReport(File tempfile, CoreNode locationNode, String reportName, String reportFormat, Operator operator) throws CJException {
        try {
            Class<?> drclass1 = Class
                .forName("com.callazo.green.datatable.runner.DynamicReportRunnerImpl"); // NON-NLS
            DynamicReportRunner runner = (DynamicReportRunner)drclass1.newInstance();
            return runner.writeReport(tempfile, locationNode, reportName, reportFormat, operator);
        }
        catch (Exception e) {
            throw new CJException("failure to write dynamic report", e);
        }
    }

    /**
     * Turns a send failure into one status message, records it on the request and always throws.
     * The checks run in order: unknown host, a policy rejection, authentication failure (only when
     * a user was specified), then the cause's message. A null message falls back to ex.toString().
     */
    private void handleExecuteException(Exception ex, ConfigExtractor extractor, String raName, RAServiceRequest request, boolean specifyUser) throws RAFailedException {
        String msg = ex.getMessage();
        if (msg != null) {
            if (msg.indexOf("UnknownHostException") != -1) // NON-NLS
                msg = "The specified host \"" + extractor.getMailHost() + "\" is unknown.";  // NON-NLS
            else if (msg.indexOf("policy reasons") != -1) // NON-NLS
                msg = "Host \"" + extractor.getMailHost() + "\" rejected mail from \"" + extractor.getFrom() +
                      "\" due to policy reasons. Please configure the mail host to allow mails from \"" +
                      extractor.getFrom() + "\""; // NON-NLS
            else if (specifyUser && msg.indexOf("AuthenticationFailedException") != -1) // NON-NLS
                msg = "Authentication failed for the user \"" + extractor.getUser() + "\" on host \"" +
                      extractor.getMailHost() + "\""; // NON-NLS
            else if (ex.getCause() != null) {
                final String message = ex.getCause().getMessage();
                // A cause whose message contains "250 OK" and which has its own cause is reported
                // as partial delivery, using the innermost message, for example "failed to send to
                // some of the email recipients (...)".
                if (message != null && message.contains("250 OK") && ex.getCause().getCause() != null) { //$NON-NLS-1$
                    msg = "failed to send to some of the email recipients (" + ex.getCause().getCause().getMessage() + ")";  //$NON-NLS-1$ //$NON-NLS-2$
                }
                else {
                    msg += ", Caused by: " + message; // NON-NLS //$NON-NLS-1$
                }
            }
        }
        else {
            msg = ex.toString();
        }

        final String strErr = raName + " alarm action failed: " + msg;

        if (trace.general) trace.error(strErr, ex);
        updateStatus(request, 4, strErr);
        final RAFailedException raFailedException = new RAFailedException(strErr);
        // The failure is stored on the request before it is thrown, so it holds the same exception
        // that the caller receives.
        request.setResultFailure(raFailedException);
        throw raFailedException;
    }

    private String[] toStringArray(InternetAddress[] input) {
        String[] stringArray = new String[input.length];
        for (int i = 0; i < input.length; i++) {
            stringArray[i] = input[i].getAddress();
        }
        return stringArray;
    }

    /**
     * Resolves the author field as a node path into an Operator, using a separate default session
     * that is closed before returning. An empty author is rejected, and only expression errors are
     * rewrapped with the path in the message.
     */
    private Operator lookupOperator(String author) throws CJException {
        if (author == null || author.length() == 0) {
            throw new CJException("Cannot run report, no operator defined");
        }

        Operator operator = null;
        CoreDataSession sess = null;
        try {
            sess = CoreDataSession.open();
            operator = Operator.constructOperatorObject(sess.getRoot().evalToNode(author));
        } catch (CoreExpressionException ex) {
            throw new CJException("Can't find operator at location '" + author + "'", ex);
        } finally {
            if (sess != null) {
                sess.close();
            }
        }

        return operator;
    }

    /**
     * Appends a timestamp in the form " yyyy MMM dd hhmm", with a leading space and a 12-hour
     * hour, to the report name. PDF, HTML, Excel and CSV get fixed extensions, with HTML saved as
     * ".mht". Any other format uses altFormatString as both the extension and the MIME type.
     */
    private AttachmentInfo makeAttachment(File file, String reportName, int reportFormat, String altFormatString) throws MessagingException {
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAttachment(new FileDataSource(file));
        DateFormat df = new SimpleDateFormat(" yyyy MMM dd hhmm"); //$NON-NLS-1$
        reportName += df.format(new Date());
        if (reportFormat == UIReportRunner.getReportTypePDF()) {
            attachmentInfo.setName(reportName + ".pdf"); //$NON-NLS-1$
            attachmentInfo.setMimeType("pdf"); //$NON-NLS-1$
        } else if (reportFormat == UIReportRunner.getReportTypeHTML()) {
            attachmentInfo.setName(reportName + ".mht"); //$NON-NLS-1$
            attachmentInfo.setMimeType("html"); //$NON-NLS-1$
        } else if (reportFormat == UIReportRunner.getReportTypeExcel()) {
            attachmentInfo.setName(reportName + ".xls"); //$NON-NLS-1$
            attachmentInfo.setMimeType("xls"); //$NON-NLS-1$
        } else if (reportFormat == UIReportRunner.getReportTypeCSV()) {
            attachmentInfo.setName(reportName + ".csv"); //$NON-NLS-1$
            attachmentInfo.setMimeType("csv"); //$NON-NLS-1$
        } else {
            attachmentInfo.setName(reportName + "." + altFormatString); //$NON-NLS-1$
            attachmentInfo.setMimeType(altFormatString);
        }
        return attachmentInfo;
    }

}
