package com.callazo.green.core.ui;

import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.OperatorSessionLogger;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.core.utility.SystemDateTimeHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class UserSession implements Comparable, ErrorManager.ErrorNotificationHandler, OperatorSessionLogger, AutoCloseable
{

	private static SecureRandom sessionIdGenerator = new SecureRandom();

    public final static String KEY_USERSESSION = "usersession";

    private boolean active;
    protected boolean isInteractive;

    private static int  lastUserSessionId = 0;
    private int         sessionId;

    private static final Map<Integer, UserSession> activeList = new HashMap<Integer, UserSession>();

    protected Operator operator;

    protected boolean isDeveloperEnabled;
    protected boolean isSupportEnabled;

    protected List<Integer> childIds = new ArrayList<>();

    private TimedEvent timeoutSupportEvent = new TimedEvent() {
        private UserSession us;

        public void setSession(UserSession us) {
            this.us = us;
        }

        @Override
        public void run() {
            try {
                UserSession.this.setIsSupportEnabledFlag(false);
            } catch (CJInvalidSessionException e) {
                // Do nothing
            }
        }

        @Override
        public String getName() {
            return "Expire Susupport Mode";
        }
    };
    
    private ErrorManager errorManager;
    private CoreNode currentLocation;
    private boolean showLogic;
    private String verificationKey;
    private static SecureRandom generator = new SecureRandom();
    protected long creationTime = System.currentTimeMillis();
    private long lastNavigationInMillis = creationTime;
    private long navigationTimeout = 0;
    private Hashtable miscStorage = new Hashtable();
    private Hashtable pageStorage = null;
    
    private static ListenerList listeners = new ListenerList();
    private String uiType;

    
    protected UserSession(Operator operator, String uitype)
    {
        this(operator, uitype, false, true, true);
    } 
    
    protected UserSession(Operator operator, String uitype, boolean isinteractive)
    {
        this(operator, uitype, isinteractive, true, true);
    } 
    
    protected UserSession(Operator oper, String uitype, boolean isinteractive, boolean wantserrmgr)
    {
    	this(oper, uitype, isinteractive, wantserrmgr, true);
    }
    
    protected UserSession(Operator oper, String uitype, boolean isinteractive, boolean wantserrmgr, boolean fireActivated)
    {
    	this.operator = oper;
        this.uiType = uitype;
        this.isInteractive = isinteractive;
        this.active = true;
        // The key is a random int as text, for example "-1482093711". getVerifiedSession compares
        // it with the key the caller supplies, so knowing an id alone does not give access to the
        // session.
        this.verificationKey = "" + generator.nextInt();
        
        // Registration and id choice share one lock so no two sessions can get the same id between
        // the uniqueness check and the put.
        synchronized (activeList)
        {
        	sessionId = makeSessionId();
        	activeList.put(sessionId, this);
        }
        
        if (wantserrmgr)
        	this.errorManager = new ErrorManager(oper, this);
        else
        	this.errorManager = null;
        
        // The activity time is stored on the operator rather than on the session, so all sessions
        // of one operator share the same idle clock.
        setTimeInMillisUserWasLastActive();
        recalculateNavigationTimeout();
        
        // Subclasses that pass false must fire the activation event themselves once they are fully
        // built, since listeners receive this object.
        if(fireActivated)
        {
            fireSessionActivated(); 
     	
        } 	

    }
    
    /**
     * Draws random ints until one is not in activeList, so ids are unpredictable and unique among
     * open sessions. The caller must hold the activeList lock, or another thread could take the
     * same id between the check and the put.
     */
    private int makeSessionId() {
        int randomId;
        do  {
        	randomId = sessionIdGenerator.nextInt();
        } while (activeList.containsKey(randomId));
        return randomId;
    }
    
    /**
     * Check the preference for this operator to see if there is a timeout configured 
     * specifically for that operator.
     * 
     * @return int the timeout value in seconds for this Operator's idle timeout, or a negative value for no override
     */
    protected int getOperatorSpecificNavTimeout() {
		// A value of 0 is kept if the preference cannot be read. Because only negative values fall
		// back to the system timeout, a failed read leaves navigationTimeout at 0, which disables
		// the idle timeout.
		int result = 0;

		try (CoreDataSession cds = CoreDataSession.open(this))
		{
			result = operator.getPreferences(cds).getIntValue("lvl5_auto_logout");
		} catch (CoreDatabaseException e)
		{
			CJProduct.logFault("Unexpected exception trying to find an operator's auto logout setting", e);
		}
    	return result;
    }

    /**
     * navigationTimeout is in seconds, and 0 means no timeout. It is left unchanged for the system
     * operator, when auto logout is off, or when no system timeout is configured. An operator
     * preference of 0 or more overrides the system value, and a negative one falls back to it. For
     * example, a system value of 900 with an operator value of -1 gives 900, while an operator
     * value of 0 gives no timeout.
     */
    public void recalculateNavigationTimeout()
    {
    	// No need to do all this if not going to logout or it is the System Operator
    	if (operator.isSystem() || CJProduct.doesAutoLogout() == false)
    		return;

        try (CoreDataSession cds = CoreDataSession.open(this))
        {
            int sysNavTimeout = cds.getRoot().evalToNode("/trees/config/system/uisettings/navigation_timeout").getIntAttribute(CoreNodeConstants.VALUE, 0);
            if (sysNavTimeout == 0)
            {
                // No system level timeout configured
                return;
            }

			// Determine if there is an operator specific timeout for this operator.
			int operNavTimeout = getOperatorSpecificNavTimeout();

			// No operator specific, so use the system level timeout
			if (operNavTimeout < 0) // look at system level
			    navigationTimeout = sysNavTimeout;
			else
			    navigationTimeout = operNavTimeout;
        }
        catch (CoreExpressionException | CoreDatabaseException e)
        {
            // If the setting cannot be read, the idle timeout is turned off rather than forcing a
            // logout.
            navigationTimeout = 0;
        }
    }

    public String getVerificationKey() { return verificationKey;}

    public List<Integer> getChildIds() {
        // Returns a copy, so callers can change the list without touching this session's children.
        return new ArrayList<Integer>(childIds);
    }

    public void removeChildId(int id) {
        childIds.remove(Integer.valueOf(id));
    }


    public Operator getOperator() {
    	return operator;
    }
    
    public IOperator getSessionOperator() {
    	return operator;
    }
    
    public boolean uses12HourTimeFormat()
    {
    	return SystemDateTimeHelper.uses12HourTimeFormat();
    }
    
    public int getTimeFormat()
    {
    	return SystemDateTimeHelper.getTimeFormat();
    }
    
    public int getDateFormat()
    {
    	return SystemDateTimeHelper.getDateFormat();
    }
    
    public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message)
    {
    	errorManager.addUserError(message);
    }
    
    public ErrorManager getErrorManager()
    {
    	return errorManager;
    }

    /**
     * Creates a critical level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     */
    public void logCriticalError(int errornum, String detailText, boolean notifyUser)
    {
    	if (errorManager == null)
    		ErrorManager.logCriticalError(errornum, detailText);
    	else
    		errorManager.logError(1, errornum, detailText, notifyUser, false);
    }
    
    /**
     * Creates a critical level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     * @param errorArgs An array of Object containing the arguments for the error message text
     */
    public void logCriticalError(int errornum, String detailText, boolean notifyUser, Object[] errorArgs)
    {
    	if (errorManager == null)
    		ErrorManager.logCriticalError(errornum, detailText, errorArgs);
    	else
    		errorManager.logError(1, errornum, detailText, notifyUser, false, errorArgs);
    }

    /**
     * Creates an error level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     */
    public void logError(int errornum, String detailText, boolean notifyUser)
    {
    	if (errorManager == null)
    		ErrorManager.logError(errornum, detailText);
    	else
    		errorManager.logError(2, errornum, detailText, notifyUser, false);
    }
    
    /**
     * Creates an error level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     * @param errorArgs An array of Object containing the arguments for the error message text
     */
    public void logError(int errornum, String detailText, boolean notifyUser, Object[] errorArgs)
    {
    	if (errorManager == null)
    		ErrorManager.logError(errornum, detailText, errorArgs);
    	else
    		errorManager.logError(2, errornum, detailText, notifyUser, false, errorArgs);
    }
    
    /**
     * Creates an information level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     */
    public void logInfo(int errornum, String detailText, boolean notifyUser)
    {
    	if (errorManager == null)
    		ErrorManager.logInfo(errornum, detailText);
    	else
    		errorManager.logError(3, errornum, detailText, notifyUser, true);
    }
    
    /**
     * Creates an information level error log entry and optionally notifies the user.
     * @param errornum An integer value corresponding to a unique identificer for this error in the language file for the application
     * @param detailText a custom description of the context of the error to supplement what the error ID provides
     * @param notifyUser flag to indicate whether or not the user should be notified of this error.
     * @param errorArgs An array of Object containing the arguments for the error message text
     */
    public void logInfo(int errornum, String detailText, boolean notifyUser, Object[] errorArgs)
    {
    	if (errorManager == null)
    		ErrorManager.logInfo(errornum, detailText, errorArgs);
    	else
    		errorManager.logError(3, errornum, detailText, notifyUser, true, errorArgs);
    }
    
    /**
     *  Notifies the user through the error manager, if there is one.
     */
	public void notifyUserOfError(int errornum, String detailText)
	{
		if (errorManager != null)
			errorManager.notifyUser(errornum, detailText, false);
	}
    
    /**
     *  Notifies the user through the error manager, if there is one.
     */
	public void notifyUserOfError(int errornum, String detailText, Object... errorArgs)
	{
		if (errorManager != null)
			errorManager.notifyUser(errornum, detailText, false, errorArgs);
	}
    
    /**
     *  Notifies the user through the error manager, if there is one.
     */
	public void notifyUser(int errornum, String detailText)
	{
		if (errorManager != null)
			errorManager.notifyUser(errornum, detailText, true);
	}
    
    /**
     *  Notifies the user through the error manager, if there is one.
     */
	public void notifyUser(int errornum, String detailText, Object[] errorArgs)
	{
		if (errorManager != null)
			errorManager.notifyUser(errornum, detailText, true, errorArgs);
	}


    /**
     * This is idempotent: the active flag makes a second call do nothing. The session leaves
     * activeList first, so lookups stop finding it while its resources are being released. Every
     * Throwable is logged and swallowed, so the remaining steps are skipped after the first
     * failure.
     */
    public void close()
    {
        try {
            if (active) {
                active = false;
                synchronized(activeList) {
                    activeList.remove(sessionId);
                }

                // Session-scoped values are closed if Closeable, or told of the close if
                // UserSessionScoped. Values that are neither are just dropped.
                for (Object o : miscStorage.values()) {
                    if (o instanceof Closeable) {
                        ((Closeable) o).close();
                    } else if (o instanceof UserSessionScoped) {
                        ((UserSessionScoped) o).userSessionClosed();
                    }
                }
                miscStorage.clear();

                if (pageStorage != null) {
                    for (Object nextObj : pageStorage.values()) {
                        if (nextObj instanceof Closeable) {
                            ((Closeable) nextObj).close();
                        }
                    }
                    pageStorage = null;
                }

                ConnectionManager.disconnectUser(this);

                timeoutSupportEvent.unschedule();
                // Once this is set to null, scheduleSupportTimeout and unscheduleSupportTimeout
                // would throw NullPointerException on a closed session.
                timeoutSupportEvent = null;

                if (currentLocation != null) {
                    // The current location's data session is closed here, so the node must not be
                    // used after the UserSession has closed.
                    currentLocation.getSession().close();
                }

                fireSessionClosed();
            }
        } catch (Throwable e) {
            CJProduct.logFault("Could not close UserSession ", e);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Throws rather than returning null. An expired session that has not yet been reaped is
     * reported as expired, not as missing.
     */
    public static UserSession findSession(int id) throws CJInvalidSessionException
    {
        UserSession sess;
        synchronized (activeList) {
            sess = activeList.get(id);
            if (sess == null)
                throw new CJInvalidSessionException("Can't find user session id=" + id);
            if (sess.isExpired())
                throw new CJExpiredUserSessionException("UserSession has expired or does not exist");
        }
        return sess;
    }
    
    /**
     * Unlike findSession, this neither checks expiry nor throws. It returns null both for text
     * that is not a number and for an unknown id.
     */
    @Nullable
    public static UserSession findSessionUnchecked(String id) {
        try {
        	int numId = Integer.parseInt(id);
        	UserSession session;
        	synchronized (activeList) {
        		session = activeList.get(numId);
        	}
        	return session;
        } catch (NumberFormatException e) {
    		return null;
    	}
    }

    /**
     * Both the id and the key must match. A wrong key is rejected just like an unknown id.
     */
    public static UserSession getVerifiedSession(int Id, String verificationKey)
        throws CJInvalidSessionException
    {
        UserSession sess = findSession(Id);
        if (!sess.getVerificationKey().equals(verificationKey)) {
            throw new CJInvalidSessionException("The verification keys did not match for id=" + Id +
                    ", didn't match key='" +
                    verificationKey + "'");
        } else {
            return sess;
        }
    }

    /**
     * Each of these lookups builds a snapshot under the lock. Sessions that are expired but still
     * registered are left out.
     */
    public static List<UserSession> getAllInteractiveUserSessions() {
        List<UserSession> licensedUsers = new ArrayList<UserSession>();

        synchronized (activeList) {
            for (UserSession userSession : activeList.values()) {
                if ((userSession.isInteractive()) && (!userSession.isExpired())) {
                    licensedUsers.add(userSession);
                }
            }
        }

        return licensedUsers;
    }
    
    public static List<UserSession> getAllUserSessions() {
    	 List<UserSession> allUsers = new ArrayList<UserSession>();

         synchronized (activeList) {
             for (UserSession userSession : activeList.values()) {
                 if (!userSession.isExpired()) {
                	 allUsers.add(userSession);
                 }
             }
         }

         return allUsers;
    }
    
    public static List<UserSession> getUserSessionsByUIType(String uitype) {
   	 List<UserSession> allUsers = new ArrayList<UserSession>();

        synchronized (activeList) {
            for (UserSession userSession : activeList.values()) {
                if (!userSession.isExpired() && userSession.getUIType().equals(uitype)) {
               	 allUsers.add(userSession);
                }
            }
        }

        return allUsers;
   }

    public int getId()
    {
        return sessionId;
    }

    public final String getUITypeString()
    {
        return uiType;
    }

    public final String getUIType()
    {
        return uiType;
    } 
    
    public CoreNode getCurrentLocation()
    {
        return currentLocation;
    }

    /**
     * Moving to a new location ends the page scope: Closeable page values are closed, and the
     * whole page store is dropped before the navigation is recorded.
     */
    protected void setCurrentLocation(CoreNode loc)
    {
        currentLocation = loc;

        // leaving the old page, so any page-scoped objects get cleaned up.
        if (pageStorage != null) {
            for (Object nextObj : pageStorage.values()) {
                if (nextObj instanceof Closeable) {
                    ((Closeable) nextObj).close();
                }
            }
            pageStorage = null;
        }
        
        navigated();
    }

    public void navigated()
    {
        setTimeInMillisUserWasLastActive();
        
        fireSessionNavigated();
    }
    
    public void setTimeInMillisUserWasLastActive(){
    	operator.setTimeInMillisUserWasLastActive();
    }

    public final boolean isInteractive()
    {
        return isInteractive;
    }

    public String getIPAddress()
    {
        return null;
    }

    /**
     * Identity rests only on sessionId, which is unique among registered sessions. hashCode and
     * compareTo follow the same rule.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof UserSession))
            return false;

        return (((UserSession)o).sessionId == sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId;
    }

    /**
     * Throws ClassCastException if given anything other than a UserSession.
     */
    public int compareTo(Object o){
        return Integer.compare(sessionId, ((UserSession)o).sessionId);
    }

    public String toString(){
        return getDisplayName();
    }

    public String getDisplayName(){
    	if (getIPAddress() != null) {
    		return operator.getDisplayName() + "@" + getIPAddress(); 
    	}   
    	return operator.getDisplayName();
    }

    public long getCreationTime(){
        return creationTime;
    }

    /**
     * This is the time in milliseconds since the operator was last active in any session, not just
     * this one.
     */
    public long getNavigationIdleTime() {
        return System.currentTimeMillis() - operator.getTimeInMillisUserWasLastActive();
    }

    /**
     * The session expires only when the idle time in whole seconds is strictly greater than a
     * positive timeout. For example, with a timeout of 900 it expires at 901 seconds, not at 900.
     * The system operator never expires.
     */
    public boolean isExpired()
    {
    	// System does not get a timeout
    	if (operator.isSystem())
    		return false;

        if ((navigationTimeout > 0) &&
                (((getNavigationIdleTime()) / 1000) > navigationTimeout))
            return true;
        else
            return false;
    }


    /**
     * Page-scoped values live until the next setCurrentLocation or close. Other values live until
     * close. The same key can exist in both stores.
     */
    public void put(String key, Object obj, boolean pageScoped) {
        if (pageScoped) {
            if (pageStorage == null) {
                pageStorage = new Hashtable();
            }
            pageStorage.put(key, obj);
        } else {
            miscStorage.put(key, obj);
        }
    }


    public void put(String key, Object obj){
        put(key, obj, false);
    }
    
    /**
     * Removes the key from both stores.
     */
    public void remove(String key)
    {
        if (pageStorage != null)
            pageStorage.remove(key);
        miscStorage.remove(key);
    }

    /**
     * A page-scoped value hides a session-scoped value that has the same key.
     */
    public Object get(String key)
    {
        Object result = null;
        if (pageStorage != null) {
            result = pageStorage.get(key);
        }
        if (result == null) {
            result = miscStorage.get(key);
        }
        return result;
    }

    /**
     * Only session-scoped values are enumerated. Page-scoped ones are not included.
     */
    public Enumeration elements()
    {
        return miscStorage.elements();
    }
    
    /**
     * The value is in seconds, as checked by isExpired. A value of 0 or less disables expiry.
     */
    public synchronized void setNavigationTimeout(long expire)
    {
        navigationTimeout = expire;
    }

    /**
     * Expired sessions are gathered under the lock but closed outside it. close itself takes the
     * activeList lock and calls listeners, so closing while iterating would change the map
     * mid-loop.
     */
    public static void closeExpired()  
    {
        List<UserSession> allExpiredUsers = new ArrayList<UserSession>();
        synchronized (activeList) {

            for (UserSession userSession : activeList.values()) {
                if (userSession.isExpired()) {
                    allExpiredUsers.add(userSession);
                }
            }
        }
            
        for (Iterator iter = allExpiredUsers.iterator(); iter.hasNext();) {
            UserSession instance = (UserSession) iter.next();
            instance.close();
        }
    }

    public static void addListener(Listener l)
    {
        listeners.add(l);
    }
    
    public static void removeListener(Listener l)
    {
        listeners.remove(l);
    }
    
    /**
     * Each fire method iterates over the array returned by getListeners, so a listener that adds
     * or removes listeners does not disturb the loop. An exception thrown by a listener stops the
     * remaining listeners.
     */
    protected void fireSessionActivated()
    {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++)
        {
            Listener l = (Listener) list[i];
            l.sessionActivated(this);
        }
    }
    
    protected void fireSessionClosed()
    {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++)
        {
            Listener l = (Listener) list[i];
            l.sessionClosed(this);
        }
    }
    
    protected void fireSessionNavigated()
    {
        Object[] list = listeners.getListeners();
        for (int i = 0; i < list.length; i++)
        {
            Listener l = (Listener) list[i];
            l.sessionNavigated(this);
        }
    }

	public interface Listener
    {
        public void sessionActivated(UserSession session);
        public void sessionClosed(UserSession session);
        public void sessionNavigated(UserSession session);
    }

	public boolean isShowLogic() {
		return showLogic;
	}

	public void setShowLogic(boolean showLogic) {
		this.showLogic = showLogic;
	}

    /**
     * Developer mode holds if it is enabled for this session or for the whole product.
     */
    public boolean isDeveloper() {
        return this.isDeveloperEnabled || CJProduct.isDeveloper();
    }

    public void setIsDeveloper(boolean enabled) throws CJInvalidSessionException {
        this.isDeveloperEnabled = enabled;
    }

    public boolean getIsDeveloperEnabledFlag() {
        return this.isDeveloperEnabled;
    }

    /**
     * Sets whether the operator is in support mode
     */
    public void setIsSupportEnabledFlag(boolean enabled) throws CJInvalidSessionException {
        this.isSupportEnabled = enabled;
    }

    /**
     * @return true if operator in support mode
     */
    public boolean getIsSupportEnabledFlag() {
        return this.isSupportEnabled;
    }

    /**
     * After 8 hours (28,800,000 ms) the timed event turns support mode off for this session.
     */
    public void scheduleSupportTimeout() {
        timeoutSupportEvent.schedule(8 * 3600 * 1000); // 8 hours
    }

    public void unscheduleSupportTimeout() {
        timeoutSupportEvent.unschedule();
    }
}
