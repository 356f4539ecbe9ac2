package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.ServerTestServlet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Lets a browser whose server went down reconnect without logging in again ("session failover").
 * For each logged-in http session a small failover file under &lt;programdata&gt;/failover records the
 * operator and the time of the last activity. When the server is back, the browser's old session id
 * (its JSESSIONID cookie) finds that file: loadFailover opens a new http session that carries the
 * old session id and the fail-over credentials (encrypted login name, the operator's stored password
 * hash and the activity time) that the login page hands back as fail-over parameters, which
 * WebUIOperatorProvider checks. Files older than the reconnect window are refused and removed.
 */
public class ServerFailureReconnect
{
    private static final CJTrace trace = new CJTrace(ServerFailureReconnect.class);

    public static final String ATTR_FAIL_OVER_USER = "fail-over-user";
    public static final String ATTR_FAIL_OVER_PW = "fail-over";
    public static final String ATTR_FAIL_OVER_KEY = "fail-over-key";

    /** A server down longer than this (one hour and five minutes) sends the user to the login page. */
    static final long RECONNECT_WINDOW_MS = 3900000L;
    /** The activity time in the file is rewritten at most this often. */
    static final long UPDATE_INTERVAL_MS = 60000L;

    private static final String KEY_USER = "user";
    private static final String KEY_TIME = "time";

    private final String sessionId;
    /**
     * Starts at 0, so the first updateFailoverFileIfNeeded call always reads the file.
     */
    private long lastUpdate;

    public ServerFailureReconnect(String sessionId)
    {
        this.sessionId = sessionId;
    }

    static File getFailoverDir()
    {
        return new File(CJProductDirectories.getProgramDataDir(), "failover");
    }

    /**
     * The file name is a digest of the session id, so no session id is written to disk.
     */
    File getFailoverFile()
    {
        try {
            // SHA-256 gives 32 bytes, so the name is 64 hex characters followed by ".properties".
            // The same session id always maps to the same file.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
            return new File(getFailoverDir(), HexFormat.of().formatHex(digest) + ".properties");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records the operator logged in on the request's http session, when failover is allowed.
     */
    public void saveFailover(HttpServletRequest request)
    {
        if (sessionId == null || !PlatformUserSession.doesAllowSessionFailover())
            return;
        HttpSession session = request.getSession(false);
        if (session == null)
            return;
        String user = null;
        List<WebBrowserSession> sessions = WebBrowserSession.getActiveSessions(session);
        // The first browser session that has an operator decides. The request principal is used
        // only when none has one.
        for (WebBrowserSession wbs : sessions) {
            if (wbs != null && wbs.getOperator() != null) {
                user = wbs.getOperator().getLoginName();
                break;
            }
        }
        if (user == null && request.getUserPrincipal() != null)
            user = request.getUserPrincipal().getName();
        if (user == null)
            return;
        // write also sets lastUpdate, so updates during the next minute are skipped.
        write(user, System.currentTimeMillis());
    }

    /**
     * Refreshes the activity time of an existing failover file, at most once a minute.
     */
    public void updateFailoverFileIfNeeded()
    {
        long now = System.currentTimeMillis();
        // lastUpdate moves only on a successful write by this instance.
        if (sessionId == null || now - lastUpdate < UPDATE_INTERVAL_MS)
            return;
        // Only an existing file is refreshed. A file that was never saved, or that loadFailover
        // has removed, is not created again.
        Properties props = read();
        if (props == null)
            return;
        write(props.getProperty(KEY_USER), now);
    }

    /**
     * Restores the failed-over session: when a fresh failover file exists for the old session id
     * and its operator still exists, a new http session gets the old session id and the fail-over
     * credentials. The failover file is used once.
     *
     * @return true when the browser can reconnect
     */
    public boolean loadFailover(HttpServletRequest request)
    {
        if (sessionId == null)
            return false;
        Properties props = read();
        if (props == null)
            return false;
        File file = getFailoverFile();
        String user = props.getProperty(KEY_USER);
        long time;
        try {
            // A missing or unreadable time counts as 0, so the check below treats the file as
            // expired and deletes it.
            time = Long.parseLong(props.getProperty(KEY_TIME, "0"));
        } catch (NumberFormatException e) {
            time = 0;
        }
        // A file saved at time t is accepted while now is at most t + 3900000 ms.
        if (user == null || time + RECONNECT_WINDOW_MS < System.currentTimeMillis()) {
            deleteQuietly(file);
            return false;
        }
        try {
            Operator operator = Operator.getOperator(user);
            String encryptedPassword = operator.getEncryptedPassword();
            // Without a stored password hash the file is kept, so a later request can try again.
            if (encryptedPassword == null)
                return false;
            HttpSession session = request.getSession(true);
            // The file is deleted only after the session carries every fail-over attribute.
            session.setAttribute(ServerTestServlet.OLD_SESSION_ID_KEY, sessionId);
            session.setAttribute(ATTR_FAIL_OVER_USER, PolicyUtils.AESencrypt(user));
            session.setAttribute(ATTR_FAIL_OVER_PW, encryptedPassword);
            session.setAttribute(ATTR_FAIL_OVER_KEY, Long.toString(time));
            deleteQuietly(file);
            return true;
        } catch (CJException e) {
            if (trace.general) trace.error("Failover refused for " + user, e);
            deleteQuietly(file);
            return false;
        }
    }

    /**
     * Gives null when there is no file or it cannot be read.
     */
    private Properties read()
    {
        File file = getFailoverFile();
        if (!file.isFile())
            return null;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            return props;
        } catch (IOException e) {
            if (trace.general) trace.error("Cannot read failover file " + file, e);
            return null;
        }
    }

    private void write(String user, long time)
    {
        if (user == null)
            return;
        File dir = getFailoverDir();
        // When the directory cannot be created, the save is skipped without a log entry.
        if (!dir.isDirectory() && !dir.mkdirs())
            return;
        Properties props = new Properties();
        props.setProperty(KEY_USER, user);
        props.setProperty(KEY_TIME, Long.toString(time));
        // The whole file is rewritten each time.
        try (OutputStream out = new FileOutputStream(getFailoverFile())) {
            props.store(out, "session failover");
            // Set only after a successful store, so a failed write is tried again on the next
            // call.
            lastUpdate = time;
        } catch (IOException e) {
            if (trace.general) trace.error("Cannot write failover file", e);
        }
    }

    private static void deleteQuietly(File file)
    {
        // delete answers false when the file is already gone, so a message is logged only when it
        // still exists.
        if (!file.delete() && file.exists() && trace.general)
            trace.info("Cannot delete failover file " + file);
    }
}
