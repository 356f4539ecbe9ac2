/*
 * Represents one user account loaded from the operator list in the core database, and handles its
 * sign-in, failed-login lockout and privilege lookup. A login looks up the operator's node, checks
 * the typed password against the stored digest, upgrades that digest when needed and then applies
 * password-policy rules before returning a built Operator. Failed attempts are counted in a static
 * map shared by all instances, keyed by lower-cased login name, and that count drives the lockout.
 * Privileges come from a shared group cache: one root-level set per operator, plus per-location
 * sets when security domains are on, cached under the dbid of the nearest secured ancestor and
 * guarded by lockCache. A static initializer loads the authenticator implementation by reflection
 * and clears all lockouts whenever the database closes.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.core.utility.MgtToolHelper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Operator implements IOperator {
    /**
     * The order of these constants is significant because getSignInModeFromNode indexes values()
     * with the stored enumerated value: 0 maps to LOCAL and 1 to SINGLE_SIGN_ON, so reordering or
     * inserting constants changes how stored accounts are read.
     */
    public enum SignInMode {
        LOCAL, SINGLE_SIGN_ON
    }

    /**
     * DataBase path to get the boolean value for determining security domains enabled.
     */
    public static final String DBPATH_SYS_ENABLEDOMAIN = "/trees/config/system/uisettings/enablesecuritydomains";

    /**
     * Database paths for operators
     */
    public static final String DBPATH_OPERATORLIST = "/trees/config/operators/operatorlist";
    public static final String FOREIGN_OPERATORLIST = "foreignoperatorlist";
    public static final String DBPATH_FOREIGN_OPERATORLIST = "/trees/config/operators/foreignoperatorlist";
    public static final String DBPATH_OPERATORS = "/trees/config/operators";
    public static final String DBPATH_NAV_TIMEOUT = "/trees/config/system/uisettings/navigation_timeout";

    public static final String DBPATH_OPERATOR_GROUPS = "/trees/config/operator_groups";
    public static final String DBPATH_ROLES = "/trees/config/roles";

    public static final String DBPATH_GROUP_EVERYBODY = DBPATH_OPERATOR_GROUPS + "/everybody";

    public static final String MEMBERS = "members";
    public static final String ROLES = "roles";

    /**
     * Name of the Autopilot account.
     */
    public static final String AUTOPILOT_OPERATOR = "autopilot";

    /**
     *  Singleton root operator
     */
    private static final Long rootDbidObject = 1L;
    /**
     * The shared root operator has dbid 0, no locale and a full PrivilegeSet(true), so isSystem()
     * is true for it, getPreferences refuses it and its privilege checks never touch the database.
     */
    private static final Operator rootOperator = new Operator("[system]", "System");

    private static final CJTrace trace = new CJTrace(Operator.class);

    private String loginName;
    private String displayName;
    private long dbid;
    private Locale userLocale;
    private SignInMode signInMode = SignInMode.LOCAL;
    private OperatorPreferences preferences;

    private PrivilegeSet systemPrivs;
    /**
     * Maps a Long key to a PrivilegeSet: rootDbidObject holds the operator's root-level set, and
     * every other key is the dbid of a secured location. All reads and writes go through
     * lockCache, and resetCaches empties it so that entries are rebuilt lazily.
     */
    private final Map privCache = new HashMap();
    /**
     * Holds the dbids of the groups this operator belongs to, as reported by groupCache.
     * computePrivilegesHelper compares them against the targets of location privilege sets.
     */
    private Set<Long> groups = new HashSet<>();
    private final Object lockCache = new Object();

    /**
     * This instance is used only as an identity sentinel: initializeDomainPrivCache compares with
     * != and treats the cache as not yet loaded while domainPrivCache still points at this object.
     */
    private static BitSet EMPTY_BIT_SET = new BitSet();
    private static BitSet domainPrivCache = EMPTY_BIT_SET;

    /**
     * Shared by every Operator and by the static login methods, so one account's failure count and
     * lockout apply across all sessions. The database-close listener below empties it.
     */
    private final static FailedLoginsMap failedLogins = new FailedLoginsMap();
    /**
     * Created lazily by initGroupCache and replaced as a whole by resetCaches, so a reset on any
     * one operator rebuilds the group data seen by all operators.
     */
    private static GroupCache groupCache;

    public Operator() {
    }

    /**
     * The steps must run in this order: the group cache has to exist before groups and system
     * privileges are read from it. When no set comes back, an empty PrivilegeSet is used so later
     * privilege checks never see null. Display name, locale and sign-in mode are filled in
     * afterwards by constructOperatorObject.
     */
    private Operator(CoreNode node) {
        loginName = node.getAttribute(CoreNode.KEY);
        dbid = node.getDbid();
        initGroupCache(false);
        groups = groupCache.getGroups(node);
        initializeSystemPriv(node);
        if (systemPrivs == null)
            systemPrivs = new PrivilegeSet();
    }

    /**
     * Static and synchronized, so concurrent first calls build only one cache. With forceInit true
     * a fresh cache replaces the shared one even when one already exists.
     */
    private static synchronized void initGroupCache(boolean forceInit) {
        if (groupCache == null || forceInit) {
            groupCache = new GroupCache();
            groupCache.init();
        }
    }

    /**
     * Stores the full privilege set under rootDbidObject so that getPrivSetAtRoot, and therefore
     * every functional or location check on the root operator, returns it without computing
     * anything.
     */
    private Operator(String login, String disp) {
        this.loginName = login;
        this.displayName = disp;
        this.dbid = 0;
        this.userLocale = null;
        this.systemPrivs = new PrivilegeSet(true);
        privCache.put(rootDbidObject, systemPrivs);
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getDbid() {
        return dbid;
    }

    /**
     * When preferences are already loaded, the string is also written back into them under
     * "locale". constructOperatorObject loads preferences before setting the locale, so the value
     * read from the node is stored there again.
     */
    public void setUserLocale(String locStr) {
        if (preferences != null)
            preferences.setStringValue("locale", locStr);
        this.userLocale = LanguageManager.createLocaleFromString(locStr);
    }

    /**
     * A null userLocale happens for the root operator and the no-arg constructor, and in that case
     * the system locale is returned.
     */
    public Locale getUserLocale() {
        return userLocale == null ? LanguageManager.getSystemLocale() : userLocale;
    }

    /**
     * Opens its own session and looks the account up by login name, not by dbid. The result is
     * null when the account is in single-sign-on mode or when the lookup throws either of the
     * caught exceptions, so callers must treat null as "no usable local password".
     */
    public String getEncryptedPassword() {
        String encryptedPassword = null;
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            CoreNode operatorNode = getOperatorNode(cds, loginName);
            if (getSignInModeFromNode(operatorNode) == SignInMode.LOCAL) {
                encryptedPassword = operatorNode.getExpectedChild("password").getValueString();
            }
        }
        catch (CoreDatabaseException e) { /*ignore*/ }
        catch (CJException e) { /*ignore*/ }
        finally {
            if (cds != null) {
                cds.close();
            }
        }
        return encryptedPassword;
    }

    /**
     * When getEncryptedPassword returns null, that null is passed straight to
     * PolicyUtils.extractSalt.
     */
    public byte[] getSalt() {
        return PolicyUtils.extractSalt(getEncryptedPassword());
    }

    public static Operator getRootOperator() {
        return rootOperator;
    }

    /**
     * Stays 0 until setTimeInMillisUserWasLastActive is first called. Nothing else in this class
     * updates it.
     */
    private long lastActivity;
    public void setTimeInMillisUserWasLastActive() {
        lastActivity = System.currentTimeMillis();
    }

    public long getTimeInMillisUserWasLastActive() {
        return lastActivity;
    }

    /**
     * Validates the operator through {@link #validateOperator(String, char[], String)};
     * ignorePasswordPolicy is not used.
     */
    public static Operator getOperator(String name, String password, boolean ignorePasswordPolicy, String fromWhere) throws CJException, PasswordPolicyException {
        return validateOperator(name, password.toCharArray(), fromWhere);
    }

    public static Operator validateOperator(String name, char[] password, String fromWhere) throws CJException, PasswordPolicyException {
        // Delegates to the authenticator that the static initializer loaded by reflection, so the
        // checks applied here depend on that implementation and not on the getOperator overloads
        // below.
        return coreOperAuth.validate(name, password, fromWhere);
    }

    /**
     * Steps run in a fixed order: database availability, lockout check, account lookup, digest
     * comparison, digest upgrade, failure counting, then password-policy checks. The policy checks
     * run only after the password has been proven correct, so a wrong password never reveals
     * policy details.
     */
    public static Operator getOperator(String name, String typedPassword, boolean ignorePasswordPolicy, boolean ignoreLockouts, String fromWhere) throws CJException, PasswordPolicyException {

        //Before anything else, make sure we have a database. 
        if (!CoreDatabaseServer.isDatabaseAvailable())
            throw new CJException("No connection to the database");
        
        //Check to see if Operator is locked out.
        if (!ignoreLockouts) {
            try {
                // A lockout is rethrown as a plain CJException that keeps the lockout's error
                // number and message, so callers of this overload never see
                // PasswordPolicyException.LockedOut.
                assertNotLockedOut(name);
            } catch (PasswordPolicyException.LockedOut lockedOut) {
                throw new CJException(lockedOut.getErrorNumber(), lockedOut.getMessage());
            }
        }

        CoreDataSession session = null;
        try {
            CoreNode operatorNode = null;

            boolean validOperAndPassword;
            try {
                //Get the record associated with the name
                session = CoreDataSession.open();
                // An unknown login name surfaces as CoreNotFoundException, caught below, which
                // leaves operatorNode null. A missing password child takes the same path.
                operatorNode = getOperatorNode(session, name);

                // The digest is read before the mode check. An account in single-sign-on mode is
                // then rejected regardless of the typed password, because only local accounts may
                // authenticate here.
                String pwDigest = operatorNode.getChild("password").getValueString();

                if(getSignInModeFromNode(operatorNode) == SignInMode.SINGLE_SIGN_ON)
                {
                    //user is set to sign on with foreign AAA (single sign on), cannot login with local AAA
                    validOperAndPassword = false;
                }
                else {

                    //Authenticate the password
                    validOperAndPassword = PolicyUtils.matches(pwDigest, typedPassword, false);
                }

                //If a valid operator and password, upgrade the stored digest if needed
                if(validOperAndPassword)
                    manageCredentials(name, typedPassword);
            } catch (CoreNotFoundException e) {
                //An operator with the specified name was not found
                validOperAndPassword = false;
            }

            // Unknown names and wrong passwords get the same 1017 message, and both are counted
            // for lockout. For an unknown name, updateFailedLoginAttempts receives a null node and
            // logs without a display name.
            if (!validOperAndPassword) {
                if (!ignoreLockouts)
                    updateFailedLoginAttempts(name, operatorNode, fromWhere);
                final String msg = "Invalid password or username: \"" + name + "\"";
                if (trace.on)
                    trace.error(msg);
                throw new CJException(1017, msg);
            }
      
            //Clear operator from failed logins.
            failedLogins.remove(name);
            // The Operator is built only after the failure count has been cleared, so a later
            // policy exception still leaves the successful authentication recorded.
            Operator operator = constructOperatorObject(operatorNode);
            PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();
            // A temporary password blocks sign-in with 1019 when the operator holds functional
            // privilege 253 and with 1028 otherwise. Because of this check,
            // constructOperatorObject must run before this point.
            if (!ignorePasswordPolicy) {
                if (ppm.assertIfTemporaryPassword(operatorNode)) {
                    if (operator.hasFunctionalPrivilege(253)) {
                        final String msg = "You have been issued a temporary password and it must be changed before you can use the system.";
                        if (trace.on)
                            trace.error(msg);
                        throw new PasswordPolicyException(1019, msg);
                    } else {
                        final String msg = "You have been issued a temporary password and it must be changed before you can use the system. Please contact your administrator";
                        if (trace.on)
                            trace.error(msg);
                        throw new PasswordPolicyException(1028, msg);
                    }
                } else if (ppm.isPasswordPolicyEnabled() && !ppm.isOperatorExempt(operatorNode)) {
                    try {
                        // String.equals is case-sensitive, so a password that differs from the
                        // login name only in letter case passes this check.
                        if (name.equals(typedPassword)) {
                            final String msg = "Login name can not be the same as password.";
                            if (trace.general)
                                trace.error(msg);
                            throw new PasswordPolicyException(1023, msg);
                        }
                        ppm.checkOtherPasswordRules(operatorNode, typedPassword);
                    } catch (PasswordPolicyException e) {
                        // Any policy violation marks the stored password as temporary, so the next
                        // login with this password stops at the temporary-password branch above.
                        ppm.setPasswordTemporary(operatorNode);
                        throw e;
                    }
                }
            }
            return operator;
        } catch (CoreDatabaseException ex) {
            if (trace.on)
                trace.error("Error creating CoreDataSession: ", ex);
            // Every database-level failure during the lookup is collapsed into this generic
            // message. The original exception reaches only the trace output.
            throw new CJException("Database is not open or is invalid.");
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Validates this (the current) operator password
     * @param password the password to check
     * @param fromWhere where the login was attempted from, reported on lockout; may be null
     * @throws CJException if the password is invalid
     */
    public void validatePassword(char[] password, String fromWhere) throws CJException {
        // Verifies the password of an operator that is already signed in. Note that
        // getEncryptedPassword opens a second session and looks the account up by login name,
        // while operatorNode comes from this session by dbid.
        try (CoreDataSession session = CoreDataSession.open()) {
            // Get the record associated with the name
            CoreNode operatorNode = this.getNode(session);

            String typedPassword = new String(password);
            String encryptedPassword = getEncryptedPassword();

            // Authenticate the password
            boolean validOperAndPassword = encryptedPassword != null && PolicyUtils.matches(encryptedPassword, typedPassword, false);

            // A null digest, from single-sign-on mode or a failed lookup, counts as a wrong
            // password. Unlike getOperator, this path always counts the failure.
            if (!validOperAndPassword) {
                updateFailedLoginAttempts(getLoginName(), operatorNode, fromWhere);
                final String msg = "Invalid password or username: \"" + getLoginName() + "\"";
                if (trace.on)
                    trace.error(msg);
                throw new CJException(1017, msg);
            }
            else
                manageCredentials(getLoginName(), typedPassword);

            // Clear operator from failed logins.
            failedLogins.remove(getLoginName());
        }
    }

    /**
     * Validates this (the current) operator password against the password policy.
     * @param password the password to check
     * @throws CJException if the password violates the policy
     */
    public void validatePasswordAgainstPolicy(char[] password) throws CJException, PasswordPolicyException {
        // Applies the same temporary-password and policy rules as the policy block in getOperator,
        // using this operator's own privileges and login name, and throws the same error numbers
        // (1019, 1028, 1023).
        try (CoreDataSession session = CoreDataSession.open()) {
            // Get the record associated with the name
            CoreNode operatorNode = this.getNode(session);

            String typedPassword = new String(password);

            PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();
            if (ppm.assertIfTemporaryPassword(operatorNode)) {
                if (this.hasFunctionalPrivilege(253)) {
                    final String msg = "You have been issued a temporary password and it must be changed before you can use the system.";
                    if (trace.on)
                        trace.error(msg);
                    throw new PasswordPolicyException(1019, msg);
                } else {
                    final String msg = "You have been issued a temporary password and it must be changed before you can use the system. Please contact your administrator";
                    if (trace.on)
                        trace.error(msg);
                    throw new PasswordPolicyException(1028, msg);
                }
            } else if (ppm.isPasswordPolicyEnabled() && !ppm.isOperatorExempt(operatorNode)) {
                try {
                    if (this.getLoginName().equals(typedPassword)) {
                        final String msg = "Login name can not be the same as password.";
                        if (trace.general)
                            trace.error(msg);
                        throw new PasswordPolicyException(1023, msg);
                    }
                    ppm.checkOtherPasswordRules(operatorNode, typedPassword);
                } catch (PasswordPolicyException e) {
                    ppm.setPasswordTemporary(operatorNode);
                    throw e;
                }
            }
        }
    }

    /**
     * Loads an operator by name without checking any password or lockout. A database failure is
     * reported as error 1017, while a not-found error from getOperatorNode propagates unchanged.
     */
    public static Operator getOperator(String name) throws CJException {
    	
    	//Before anything else, make sure we have a database. 
        if (!CoreDatabaseServer.isDatabaseAvailable())	
        	throw new CJException("No connection to the database");
    	
        CoreDataSession session = null;        
        try{
            //Get the record associated with the name
        	session = CoreDataSession.open();
            CoreNode operatorNode = getOperatorNode(session, name);

            return constructOperatorObject(operatorNode);
        }
        catch (CoreDatabaseException ex) {
            final String msg = "Invalid password or username: \"" + name + "\"";
            if (trace.on)
                trace.error("Error creating CoreDataSession: ", ex);
            throw new CJException(1017, msg);
        }
        finally {
        	if(session != null)
        		session.close();
        }
       
    }

    /**
     * Runs only after a successful password match, because the upgraded digest is computed from
     * the clear password. Every CJException is swallowed, so a failed upgrade never blocks the
     * login; the old digest simply stays in place.
     */
    private static void manageCredentials(String user, String clearPw) {

        // If DB is in read only mode, don't try to update the user's credential hash info
        if (CoreDatabaseServer.isReadOnly())
            return;

        //Upgrade an older stored password digest to the current algorithm.
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);
            CoreNode operatorNode = getOperatorNode(session, user);
            String pwDigest = operatorNode.getChild("password").getValueString();

            // Only a non-empty result is written. Commit comes first, then the tools-mode root
            // write, the credential export file and the hierarchical-server sync, each working on
            // the updated node.
            String newDigest = PolicyUtils.sha1ToSha512(pwDigest, clearPw);
            //If a new digest was computed, update the database with it
            if (newDigest.length() > 0) {
                operatorNode.getChild("password").setRawValueString(newDigest);
                session.commit();
                //In tools mode, also push the in-memory copy to the database file.
                if(CoreDatabaseServer.getDatabaseMode()==CoreDatabaseServer.TOOLS_MODE)
                    CoreDataSession.getRootSession().commitRootToDB();

                //If credential export is enabled, regenerate the auth file
                if (CoreProduct.doesExportCredentials()) {
                    CoreNode operatorsNode = operatorNode.evalToNode("/trees/config/operators");
                    MgtToolHelper.createCvuAuthFile(operatorsNode);
                }

                //Sync HS
                new HSSyncClient().changeOperator(operatorNode);
            }
        } catch (CJException e) {
            //ignore and return
        } finally {
            if(session != null)
                session.close();
        }
    }

    /**
     * Find the operator's CoreNode based on login name
     * @param session the database session
     * @param name the login name
     * @return the operator's CoreNode
     * @throws CJException if not found
     */
    public static CoreNode getOperatorNode(CoreDataSession session, String name) throws CJException {
        // Searches only the local operator list, matching the KEY attribute against the login
        // name. Foreign operators are not found here.
        CoreNode operatorListNode = session.getExpectedNode(DBPATH_OPERATORLIST);
        CoreNode operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, name, true);
        return operatorNode;
    }

    /**
     * Find the operator's display name from a login name
     * @param session the database session
     * @param loginName the login name
     * @return the display name
     * @throws CoreNotFoundException if login name is not found
     */
    public static String getOperatorDisplayName(CoreDataSession session, String loginName) throws CoreNotFoundException {
        // Looks in the local list first and falls back to the foreign operator list only when the
        // local lookup throws CoreNotFoundException. A miss in both lists propagates that
        // exception.
        CoreNode operatorNode;
        CoreNode operatorListNode = session.getExpectedNode(DBPATH_OPERATORLIST);
        try {
            operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, loginName, true);
        } catch (CoreNotFoundException e){
            operatorListNode = session.getNode(DBPATH_FOREIGN_OPERATORLIST);
            operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, loginName, true);
        }
        return operatorNode.getDisplayName();
    }

    /**
     * Every node becomes a fully built Operator through constructOperatorObject, so each entry
     * pays for the group lookup, privilege setup, preference load and locale parsing.
     */
    public static List<Operator> getAllOperators(CoreDataSession session) {

        //Get the operator list
        List<CoreNode> operatorNodes = session.getExpectedNode(DBPATH_OPERATORLIST).getChildren();

        //Pack them into a list of operators
        List<Operator> operators = new ArrayList<Operator>(operatorNodes.size());
        for(CoreNode operatorNode : operatorNodes)
            operators.add(constructOperatorObject(operatorNode));

        return operators;
    }

    /**
     * Reset the operator privilege caches.
     * @param session the database session
     */
    public void resetCaches(CoreDataSession session) {
        // The root operator (dbid 0) keeps its fixed privileges and is skipped. If the node has
        // been deleted, the old caches are left untouched. Otherwise the group cache is rebuilt
        // for every operator, this operator's groups and root set are re-read, and location sets
        // are dropped so they are recomputed on demand.
        if (dbid == 0)
            return;
        CoreNode node;
        synchronized (lockCache) {
            try {
                node = getNode(session);
            } catch (CoreNotFoundException e) {
                if (trace.on)
                    trace.error("Can't reset cache for operator " + loginName + " :" + e.getMessage());
                return;
            }
            initGroupCache(true);
            groups = groupCache.getGroups(node);
            systemPrivs = null;
            privCache.clear();
            initializeSystemPriv(node);
            if (systemPrivs == null)
                systemPrivs = new PrivilegeSet();
        }
        if (trace.detail)
            trace.info("Succesfully reset caches for operator " + loginName);
    }

    /**
     * Remove all operators from the failed login lockout list.
     * @param operator used to create the audit log entry, may be null
     */
    public static void clearAllLoginLockouts(Operator operator) {
        // Also writes an audit comment. The database-close listener passes a null operator here.
        failedLogins.clear();
        AuditLog.logComment(operator, null, "All user login lockouts have been cleared.", "");
    }

    public static void clearLoginLockout(String operatorName) {
        failedLogins.remove(operatorName);
    }


    /**
     * Nothing shown resets notDetermined, so the first answer, including a false caused by a read
     * error, is kept for as long as the class is loaded.
     */
    private static boolean notDetermined = true;
    private static boolean areDomainsEnabled = false;
    private static Object domainsEnabledLock = new Object();
    public static boolean securityDomainsEnabled() {
        synchronized (domainsEnabledLock) {
            if ( notDetermined ) {
                // The flag is cleared before the read, so an exception during the read fixes the
                // answer as disabled instead of retrying later.
                notDetermined = false;
                if ( !CoreProduct.doesSecurityDomains() ) {
                    areDomainsEnabled = false;
                } else {
                    try {
                        areDomainsEnabled = CoreDataSession.getBooleanAttribute(DBPATH_SYS_ENABLEDOMAIN, CoreNode.VALUE, false);
                    } catch (CoreDatabaseException e) {
                        if (trace.on)
                            trace.error("Problem determining the domain setting.", e);
                        areDomainsEnabled = false;
                    }
                }
            }
        }
        // areDomainsEnabled is read outside the lock, but it is only assigned once, inside the
        // block above.
        if (trace.verbose)
            trace.info("Security domains are " + (areDomainsEnabled ? "" : "not") + " enabled.");
        return areDomainsEnabled;
    }

    /**
     * Privilege 1002 is always false here; hasLocationPriv handles it through isInMyPreferences
     * instead. A privilege marked as domain-scoped in the privilege list throws, because its
     * answer depends on a location.
     */
    public boolean hasFunctionalPrivilege(int priv) {
        if (priv == 1002) 
            return false;

        initializeDomainPrivCache();
        if (domainPrivCache.get(priv))
            throw new CJRuntimeException("hasFunctionalPrivilege must be called on a non-domain type privilege.  You should be using hasLocationPriv. ");
            
        return getDefaultPrivilegeSet().hasPriv(priv);
    }
    
    /**
     * Checks privilege 5 in the root-level set, so the result does not depend on location or on
     * the security-domain setting.
     */
    public boolean isAdministrator() {
        return getDefaultPrivilegeSet().hasPriv(5);
    }

    /**
     * True for the root operator and also for any instance made with the public no-arg
     * constructor, since both leave dbid at 0.
     */
    public boolean isSystem() {
        return dbid==0;
    }

    /**
     * Retrieves the underlying database node for this operator
     * @param session the session for accessing the database.
     * @return the CoreNode representing the operator
     * @throws CoreNotFoundException if the operator's was deleted from the database
     */
    public CoreNode getNode(CoreDataSession session) throws CoreNotFoundException {
        // Looks the node up by dbid, so it still finds the account after its login name has been
        // changed.
        return session.getNode(new Long(dbid));
    }

    /**
     * Loaded once and then reused. If the node is missing, the error is traced and null is
     * returned; preferences stays null, so the next call tries again.
     */
    public OperatorPreferences getPreferences(CoreDataSession session) throws CJRuntimeException {
        if ( preferences == null ) {
            if ( dbid == 0) {
                throw new CJRuntimeException("Operator.getPreferences() cannot be called on root operator");
            }
            try {
                preferences = OperatorPreferences.getOperatorPreferences(getNode(session));
            } catch (CoreNotFoundException e) {
                // this should never happen
                trace.error(e.getMessage());
            }
        }
        return preferences;
    }

    /**
     * Falls back to the session's system location when no start location is set, when the
     * expression fails to evaluate, or when it resolves to node type 66, 67 or 68.
     */
    public CoreNode getStartLocation(CoreDataSession cs) {
        String locationString = getPreferences(cs).getStringValue("startlocation");
        CoreNode result = null;
        try {
            if (locationString != null) {
                result = cs.getRoot().evalToNode(locationString);
                if ( (result.getNodeType() == 67) ||
                     (result.getNodeType() == 68) ||
                     (result.getNodeType() == 66) ) {
                    // these node types cannot be a start location
                    result = null;
                }
            }
        } catch (CoreExpressionException e) {
            // bad location string, use system location below
        }

        if (result == null)
            result = cs.getSystemLocation();

        return result;
    }

    /**
     * Compares the node's reference name, not the login name, with "administrator". A deleted node
     * gives false.
     */
    public boolean isBuiltInAdminstrator(CoreDataSession cds) {
        try {
            CoreNode operatorNode = cds.getNode(dbid);
            return operatorNode.getReferenceName().equals("administrator");
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    // ======================= Location Privileges =======================

    static CoreNode findFirstAncestorWithSecurity(CoreNode loc) {
        // Recurses up the parent chain and returns the root when no secured ancestor exists, so
        // the result is never null for a node inside the tree.
        if (loc.hasSecurity() || loc.isRootNode())
            return loc;
        else
            return findFirstAncestorWithSecurity(loc.getParent());
    }

    /**
     * With security domains off every location shares the root set, and the root operator always
     * gets its own full set. Otherwise the cache key is the nearest secured ancestor, so all nodes
     * under the same secured location share one computed set. computePrivilegesForNode fills that
     * entry for non-root secured locations.
     */
    public PrivilegeSet getLocationPrivilegeSet(CoreNode loc) {
        if (!securityDomainsEnabled())
            return getDefaultPrivilegeSet();
        if (dbid==0)
            return getPrivSetAtRoot();

        Long keyDbid = findFirstAncestorWithSecurity(loc).getDbidObject();
        synchronized (lockCache) {
            if (!privCache.containsKey(keyDbid))
                computePrivilegesForNode(loc);
            return (PrivilegeSet)privCache.get(keyDbid);
        }
    }

    /**
     * Example with domains on: a privilege whose bit is clear in domainPrivCache goes to
     * hasFunctionalPrivilege and the root set, while one whose bit is set is answered by the set
     * of the nearest secured ancestor of node. Privilege 1002 is decided only by whether the node
     * sits under this operator's own preferences.
     */
    public boolean hasLocationPriv(CoreNode node, int priv) {

        if (priv == 1002) {
            return isInMyPreferences(node);
        }

        if (!securityDomainsEnabled())
            return getDefaultPrivilegeSet().hasPriv(priv);

        initializeDomainPrivCache();
        if (!domainPrivCache.get(priv))
            return hasFunctionalPrivilege(priv);
        else
            return getLocationPrivilegeSet(node).hasPriv(priv);
    }

    /**
     * Administrators and system-type operators pass at once. Otherwise the method walks up to the
     * first node of type 16 and passes only if that node's dbid is this operator's. Reaching the
     * root first means false.
     */
    private boolean isInMyPreferences(CoreNode node) {

        if (isAdministrator() || isSystem())
            return true;
        else if (node.isRootNode())
            return false;
        else if (node.getNodeType() == 16) 
            return dbid == node.getDbid();
        else
            return isInMyPreferences(node.getParent());
    }

    /**
     * Group dbids from the shared cache are resolved in the node's own session. Groups that no
     * longer exist are traced and left out rather than failing the call.
     */
    public static Set<CoreNode> findGroups(CoreNode node) {
        Set<CoreNode> groups = new HashSet<CoreNode>();
        initGroupCache(false);
        Set<Long> groupsDbids = groupCache.getGroups(node);
        for (Long groupsDbid : groupsDbids) {
            try {
                groups.add(node.getSession().getNode(groupsDbid));
            } catch (CoreNotFoundException e) {
                if (trace.on)
                    trace.error("Error finding group node.", e);
            }
        }
        return groups;
    }

    // ================= Privileges stuff =================

    private PrivilegeSet getDefaultPrivilegeSet() {
        return getPrivSetAtRoot();
    }

    /**
     * Creates an empty PrivilegeSet(false) only when no entry exists. Normally the constructor or
     * initializeSystemPriv has already stored the operator's real root set under this key.
     */
    protected PrivilegeSet getPrivSetAtRoot() {
        synchronized (lockCache) {
            if (!privCache.containsKey(rootDbidObject)) {
                PrivilegeSet defPrivs = new PrivilegeSet(false);
                privCache.put(rootDbidObject, defPrivs);
            }
            return (PrivilegeSet)privCache.get(rootDbidObject);
        }
    }

    /**
     * Loads once per class, indexing bits by each privilege's integer KEY; 504 is only BitSet's
     * initial size and it grows for larger keys. If the privilege list cannot be evaluated,
     * domainPrivCache keeps the sentinel and the next call tries again.
     */
    private static synchronized void initializeDomainPrivCache() {
        if ( domainPrivCache != EMPTY_BIT_SET )
            return;
        try (CoreDataSession session = CoreDataSession.open()) {
            List privList = session.getRoot().evalToNode("/trees/config/privileges/privilegelist").getChildren();
            domainPrivCache = new BitSet(504);
            for (Iterator iter = privList.iterator(); iter.hasNext();) {
                CoreNode node = (CoreNode) iter.next();
                if (node.getBooleanAttribute(CoreNode.DOMAIN_PRIV)) {
                    domainPrivCache.set(node.getIntAttribute(CoreNode.KEY));
                }
            }
        } catch (CJException e) {
            if (Operator.trace.on)
                Operator.trace.error("Problem with generating domain privilege cache.", e);
        }
    }

    /**
     * Order matters: the constructor sets up groups and privileges, the domain bitset must be
     * ready before any privilege check, and preferences must be loaded before
     * setUserLanguageAndLocale so the locale is also written into them.
     */
    public static Operator constructOperatorObject(CoreNode operatorNode) {

        CoreDataSession cds = operatorNode.getSession();
        Operator o = new Operator(operatorNode);

        initializeDomainPrivCache();
        o.getPreferences(cds);
        o.setUserLanguageAndLocale(operatorNode);
        o.signInMode = getSignInModeFromNode(operatorNode);
        o.displayName = operatorNode.getAttribute(CoreNode.DISPLAY_NAME);
        return o;
    }
    public SignInMode getSignInMode() {return signInMode;}

    /**
     * The stored enumerated value is used as an index into values(). A missing child, an
     * unreadable value or an index outside the enum, for example 2, is logged as a fault and
     * yields LOCAL.
     */
    public static SignInMode getSignInModeFromNode(CoreNode operatorNode) {
        SignInMode signInModeValue = SignInMode.LOCAL;
        try {
            CoreNode modeNode = operatorNode.getChild("sign_on_mode");
            int value = ((CoreEnumeratedNode) modeNode).getValue();
            signInModeValue = SignInMode.values()[value];
        } catch (CoreNotFoundException | CJDataValueException | IndexOutOfBoundsException e) {
            CJProduct.logFault("setSignInMode failed for " + operatorNode.getPath() + " - defaulting to Local", e);
        }
        return signInModeValue;
    }

    /**
     * Any failure, including a missing preferences/locale node or a null value, falls back to "en"
     * rather than the system locale.
     */
    private void setUserLanguageAndLocale(CoreNode operatorNode) {
        try {
            String localeString = operatorNode.evalToNode("preferences/locale").getAttribute(CoreNodeConstants.VALUE);
            setUserLocale(localeString);
        } catch (Exception e) {
            setUserLocale("en");
        }
    }

    /**
     * Takes the operator's base set from the group cache, lets the cache add to it, and stores the
     * result as the root entry, replacing any set already there.
     */
    private void initializeSystemPriv(CoreNode opNode) {
        systemPrivs = groupCache.getPrivilegeSet(opNode);
        groupCache.augmentPrivSet(opNode, systemPrivs);
        privCache.put(rootDbidObject, systemPrivs);
    }

    /**
     * Example with location A secured under secured B under the root: when ignore-above is false
     * on A, A gets its own sets plus B's computed set, which in turn includes the root set. When
     * it is true, A gets its own sets plus systemPrivs only. Each secured level is cached, and the
     * recursion re-enters lockCache, which Java allows for the same thread.
     */
    private PrivilegeSet computePrivilegesForNode(CoreNode node) {
        CoreNode secNode = findFirstAncestorWithSecurity(node);

        if (secNode.isRootNode())
            return getPrivSetAtRoot();
        else {
            Boolean ignoreAbove = null;
            PrivilegeSet locPrivs = new PrivilegeSet();

            synchronized (lockCache) {
                try {
                    CoreNode tildeSec = secNode.getChild(RefName.SECURITY);
                    // Walk the collection of sets
                    locPrivs = computePrivilegesHelper(tildeSec);
                    // Handle IgnoreAbove
                    CoreBooleanNode ignNode = (CoreBooleanNode)tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY);
                    ignoreAbove = ignNode.getValue();
                } catch (CoreNotFoundException e) {
                    final String msg = "Error while computing operator privileges at location " + node.getPath();
                    if (trace.on)
                        trace.error(msg, e);
                    node.getSession().logError(1002, msg + e.getMessage());
                } catch (CJDataValueException e) {
                    final String msg = "Failed to determine if privileges should be inherited at location "
                            + node.getPath();
                    if (trace.on)
                        trace.error(msg, e);
                    node.getSession().logError(1002, msg + e.getMessage());
                }

                // If reading the security node or its flag failed, ignoreAbove stays null and the
                // location inherits from its ancestors, combined with whatever sets were read
                // before the failure.
                if (ignoreAbove != null && ignoreAbove == Boolean.TRUE) {
                    locPrivs.augmentPrivilegeSet(systemPrivs);
                    privCache.put(secNode.getDbidObject(), locPrivs);
                } else {
                    // If not, sum privs with those of nearest ancestor security location
                    CoreNode ancestralSecNode = findFirstAncestorWithSecurity(secNode.getParent());
                    PrivilegeSet ancestralPrivs = computePrivilegesForNode(ancestralSecNode);
                    locPrivs.augmentPrivilegeSet(ancestralPrivs);
                    privCache.put(secNode.getDbidObject(), locPrivs);
                }
                return locPrivs;
            }
        }
    }

    /**
     * Each set's type-3 child targets an operator or a group. A set's privileges are merged in
     * when the target is this operator or one of its groups, so a set can apply through more than
     * one route.
     */
    private PrivilegeSet computePrivilegesHelper(CoreNode tildeSec) {
        final PrivilegeSet locPrivs = new PrivilegeSet();
        try {
            List sets = tildeSec.getChild("sets").getChildren();
            for (Iterator it = sets.iterator(); it.hasNext();) {
                CoreNode set = (CoreNode)it.next();
    
                try {
                    CoreNode opNode = set.getChildByType((short) 3).getCoreNodeAttribute(CoreNode.TARGET);
                    if (opNode.getDbid() == dbid) {
                        PrivilegeSet privilegeSet = groupCache.getPrivilegeSet(set);
                        locPrivs.augmentPrivilegeSet(privilegeSet);
                    }
                    else {
                        for(Long group : groups) {
                            if (group.equals(opNode.getDbid())) {
                                PrivilegeSet privilegeSet = groupCache.getPrivilegeSet(set);
                                locPrivs.augmentPrivilegeSet(privilegeSet);
                            }
                        }
                    }
    
                } catch (CoreNotFoundException ex) {
                    // skip newly created sets
                    if (set.getNewlyCreated()) continue;
                    final String msg = "Error computing privileges at "+set.getPath()+": "; 
                    if (trace.on)
                        trace.error(msg, ex);
                    tildeSec.getSession().logError(1002, msg+ex.getMessage());
                }
            }   
        } catch (CoreNotFoundException e) {
            // log to fault log
            final String msg = "Database integrity error: didn't find expected child 'sets' at "+tildeSec.getPath();
            if (trace.on)
                trace.error(msg, e);
            tildeSec.getSession().logError(1002, msg+e.getMessage());
        }
        return locPrivs;
    }
    
    // =========================== Add failed login capability

    public static int getFailedLoginAtempts(String loginName){
        // Returns 1 when the name has no record, matching the starting count that a new
        // LockoutInfo holds.
        LockoutInfo userInfo = failedLogins.get(loginName);
        if(userInfo == null)
            return 1;
        return userInfo.getLoginAttempts();
    }

    /**
     * Holding the failedLogins monitor makes the read-check-write atomic with the map's own
     * synchronized methods. Example with a threshold of 3: the first failure creates an entry at 1
     * and bumps it to 2, the second bumps it to 3, and the third finds 3 >= 3 and records the
     * lockout start time.
     */
    private static void updateFailedLoginAttempts(String loginName, CoreNode operatorNode, String fromWhere) throws CJException  {
        PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();
        boolean lockedOut;
        synchronized (failedLogins) {
            LockoutInfo userInfo = failedLogins.get(loginName);

            //If not in map, add operator
            if(userInfo == null){
                userInfo = new LockoutInfo();
                failedLogins.put(loginName, userInfo);

            }
            //Increment failed login attempts. If too many attempts, lock account.
            int failedLoginAttempts = userInfo.getLoginAttempts();
            lockedOut = failedLoginAttempts >= ppm.getLockoutThreshhold();
            if (lockedOut)
                userInfo.setLockoutStartTime(System.currentTimeMillis());
            else
                userInfo.setLoginAttempts(failedLoginAttempts + 1);
        }
        // The lockout is logged with error 1021 through the node's session when the account
        // exists, and through ErrorManager for unknown names.
        if (lockedOut) {
            String msgLoginName;
            if (operatorNode == null) {
                msgLoginName = "\"" + loginName + "\"";
            } else {
                msgLoginName = "\""  + loginName + "\"" + " (" + operatorNode.getDisplayName() + ")";
            }
            String msg = "User " + msgLoginName + " has exceeded the allowable number of failed login attempts. "
                    + "Login attempts will not be allowed for " + ppm.getLockoutDuration() + " minute(s).";
            if (fromWhere != null) {
                msg += " Login attempted from: " + fromWhere;
            }
            String [] arguments = {loginName, CoreProduct.getDistName()};
            if (operatorNode != null) {
                operatorNode.getSession().logError(1021, msg, arguments);
            } else {
                ErrorManager.logError(1021, msg, arguments);
            }
            CJException newEx = new CJException(1021, msg, arguments);
            if (trace.on) {
                trace.error(msg, newEx);
            }
        }
    }

    /**
     * Remaining minutes use integer division of the elapsed time. Example with a 15-minute
     * duration: at 14.5 minutes elapsed, 15 - 14 = 1 and the lock holds; at 15 minutes the entry
     * is removed, which also resets the failure count.
     */
    public static void assertNotLockedOut(String name) throws PasswordPolicyException.LockedOut {
        final LockoutInfo userInfo = failedLogins.get(name);
        if(userInfo != null && userInfo.getLockoutStartTime()>0){
            PasswordPolicyManager policyManager = PasswordPolicyManager.getInstance();
            long timeLeft = policyManager.getLockoutDuration() - ((System.currentTimeMillis() - userInfo.getLockoutStartTime())/60000);
            if(timeLeft<=0)  //locked out time is up
            {
                failedLogins.remove(name);
                return;
            }
            PasswordPolicyException.LockedOut newEx = new PasswordPolicyException.LockedOut(name, policyManager.getLockoutThreshhold(), userInfo.getLockoutStartTime(), policyManager.getLockoutDuration());
            if (trace.on)
                trace.error(newEx.getMessage(), newEx);
            throw newEx;
        }
    }

    /**
     * The fields are volatile so that readers outside the failedLogins lock, such as
     * assertNotLockedOut, see the latest values. A lockoutStartTime of 0 means not locked out.
     */
    private static class LockoutInfo{

        private volatile int loginAttempts;
        private volatile long lockoutStartTime;

        public LockoutInfo(){
            loginAttempts = 1;
            lockoutStartTime = 0;
        }

        public void setLockoutStartTime(long time){
            lockoutStartTime = time;
        }

        public long getLockoutStartTime(){
            return lockoutStartTime;
        }

        public void setLoginAttempts(int attempts){
            loginAttempts = attempts;
        }

        public int getLoginAttempts(){
            return loginAttempts;
        }
    }

    /**
     * Every method is synchronized on this instance, the same monitor that
     * updateFailedLoginAttempts locks. Names are lower-cased with the default locale, so case
     * variants of one login share a single entry.
     */
    private static class FailedLoginsMap{

        private Map failedLogins;

        public FailedLoginsMap(){

            failedLogins = new HashMap();
        }

        public synchronized void put(String name, LockoutInfo userinfo){
            name = name.toLowerCase();      //If the profile used upper/lower case variations of the username, the FailedLogins map will get muddy.
            failedLogins.put(name, userinfo);
        }
        public synchronized void clear(){
            failedLogins.clear();
        }

        public synchronized LockoutInfo get(String name){
            name = name.toLowerCase();
            return (LockoutInfo) failedLogins.get(name);
        }
        public synchronized LockoutInfo remove(String name){
            name = name.toLowerCase();
            return (LockoutInfo) failedLogins.remove(name);
        }
    }

    /**
     * Assigns a specific password to the built-in administrator operator.
     * @param dbSession the database session
     * @param newAdminPassword the new password; ignored if null
     */
    public static void assignAdminPassword(CoreDataSession dbSession, String newAdminPassword)
    {
        // Writes the value exactly as passed to the password node of the list child named
        // administrator; a null leaves it unchanged.
        if (newAdminPassword != null)
        {
            dbSession.getExpectedNode(DBPATH_OPERATORLIST.concat("/administrator/password")).setValueString(newAdminPassword);
        }
    }

    /**
     * By default the administrator user name 'administrator' is assigned to the operatorNode.
     * This procedure is called to assign a specific name to the administrator operator.
     * @param dbSession the database session
     * @param newAdminUserName the new login and display name; ignored if null
     * @throws com.callazo.green.common.CJDataValueException
     */
    public static void assignAdminUserName(CoreDataSession dbSession, String newAdminUserName) throws CJDataValueException
    {
        // Changes both the key and the display name, so later lookups by login name must use the
        // new name.
        if (newAdminUserName != null)
        {
            CoreNode adminNode = dbSession.getExpectedNode(DBPATH_OPERATORLIST.concat("/administrator"));
            adminNode.setAttribute(CoreNodeConstants.KEY, newAdminUserName);
            adminNode.setAttribute(CoreNodeConstants.DISPLAY_NAME, newAdminUserName);
        }
    }

    public boolean isForeign() {
        return false;
    }

    // ============================ Interface for an operator authenticator
    private static final CoreOperAuth coreOperAuth;

    static {
        // Static fields declared earlier, such as failedLogins and trace, are already set when
        // this block runs. If loading the authenticator fails, the RuntimeException makes
        // initialization of the whole class fail.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            @Override
            public void databaseClose() {
                Operator.clearAllLoginLockouts(null);
            }
        });

        try {
            coreOperAuth = (CoreOperAuth) Class.forName("com.callazo.green.addonsupport.web.auth.OperatorAuthenticator$CoreOperAuthImpl").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Startup error", e);
        }
    }

    /**
     * The implementation is loaded by name in the static block and must have a no-argument
     * constructor that is accessible to newInstance.
     */
    public interface CoreOperAuth {
        public Operator validate(String name, char[] password, String fromWhere) throws CJException;
    }
    // ============================ End interface for an operator authenticator

    public void recordLoginTime() {
        // The order matters: the old last-login value is copied to previous before being
        // overwritten. The new value is local time truncated to seconds in ISO form;
        // LocalDateTime.toString omits the seconds when they are zero. Database errors are logged
        // and not thrown.
        try (CoreDataSession session = CoreDataSession.open(5))
        {
            CoreNode node = getNode(session);
            CoreNode lastLoginInstant = node.getChild("last_login_instant");
            CoreNode previousLoginInstant = node.getChild("previous_login_instant");

            previousLoginInstant.setValueString(lastLoginInstant.getValueString());

            LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            lastLoginInstant.setValueString(now.toString());

            session.commit();
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Cannot record operator login time", e);
        }
    }

    @NotNull
    public Optional<Instant> getLastLoginTime(CoreDataSession session) throws CoreNotFoundException {
        return getLoginTimeForNode(session, "last_login_instant");
    }

    @NotNull
    public Optional<Instant> getPreviousLoginTime(CoreDataSession session) throws CoreNotFoundException {
        return getLoginTimeForNode(session, "previous_login_instant");
    }

    /**
     * Reads the child named refName as a string and lets parseInstant turn it into an Instant.
     */
    @NotNull
    public Optional<Instant> getLoginTimeForNode(CoreDataSession session, String refName) throws CoreNotFoundException {
        CoreNode node = getNode(session);
        String lastLoginInstant = node.getChild(refName).getValueString();
        return parseInstant(lastLoginInstant);
    }

    /**
     * A blank string gives an empty Optional. Otherwise the text is parsed as a zone-less local
     * date-time and read in the JVM's default zone, so changing that zone shifts the result. A
     * malformed value throws DateTimeParseException.
     */
    @NotNull
    public static Optional<Instant> parseInstant(String lastLoginInstant) {
        if (lastLoginInstant.isBlank()) {
            return Optional.empty();
        }
        LocalDateTime ldt = LocalDateTime.parse(lastLoginInstant);
        Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        return Optional.of(instant);
    }
}
