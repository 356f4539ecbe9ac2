/*
 * Holds the system-wide password policy and enforces it for operator password changes. Settings
 * are read once from the configuration tree into fields when the shared instance is built, and
 * every check reads those fields. validatePassword applies, in order, the minimum-age gate, the
 * exemption flag, the login-name match, the text rules and the reuse history. Separate paths flag
 * operators' passwords as temporary, record each new password hash in a capped history, and
 * re-check an existing password against changed rules and expiry.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.main.CoreProduct;

import java.util.Iterator;
import java.util.List;

/**
 * Password policy manager. Validates password changes; can force password changes on next login.
 */
public class PasswordPolicyManager {
    private static final CJTrace trace = new CJTrace(PasswordPolicyManager.class);
    /**
     * Cap on stored history entries per operator; addToUsedPasswordsList deletes the oldest entry
     * once the list reaches this size.
     */
    static final int MAX_OLD_PASSWORDS = 20;
    private final String PASSWORD_POLICY_POLICYINFO = "/trees/config/system/passwordpolicyinfo";

    /**
     * The uppercase and lowercase flags are enforced and described only when letterRequired is
     * also set; on their own they have no effect.
     */
    private boolean uppercaseRequired = false;
    private boolean lowercaseRequired = false;
    private boolean digitRequired = false;
    private boolean specialCharRequired = false;
    private boolean letterRequired = false;  // any case character

    private boolean passwordPolicyEnabled = false;
    private boolean expirePassword = true;

    private int minimumPasswordLength = 0;
    private int uniquePasswordCycle = 0;

    /**
     * Ages are in days and are converted to seconds before being compared with the stored change
     * time.
     */
    private int maximumPasswordAge = 30;
    private int minimumPasswordAge = 0;

    /**
     * Lockout settings are loaded here but only exposed through getters.
     */
    private int lockoutThreshhold = 0;
    private int lockoutDuration = 30;

    /**
     * Lazily built by getInstance; it stays cached until resetPasswordPolicy clears it.
     */
    private static PasswordPolicyManager passwordPolicyManagerInstance;

    private PasswordPolicyManager() {
        loadPasswordPolicySettings();
    }

    /**
     * Synchronized so concurrent first calls build only one instance, and so only one database
     * load happens through the constructor.
     */
    public static synchronized PasswordPolicyManager getInstance() {
        if (passwordPolicyManagerInstance == null) {
            passwordPolicyManagerInstance = new PasswordPolicyManager();
        }
        return passwordPolicyManagerInstance;
    }

    /**
     * Dropping the instance makes the next getInstance call build a new one, which reloads every
     * setting from the database.
     */
    public static synchronized void resetPasswordPolicy() {
        passwordPolicyManagerInstance = null;
    }

    public boolean doesPasswordExpire() {
        return expirePassword;
    }

    public int getMaximumPasswordAge() {
        return maximumPasswordAge;
    }

    public boolean isUppercaseRequired() {
        return uppercaseRequired;
    }

    public boolean isLowercaseRequired() {
        return lowercaseRequired;
    }


    public boolean isDigitRequired() {
        return digitRequired;
    }


    public boolean isSpecialCharRequired() {
        return specialCharRequired;
    }


    public boolean isLetterRequired() {
        return letterRequired;
    }


    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }


    public int getUniquePasswordCycle() {
        return uniquePasswordCycle;
    }


    public int getMinimumPasswordAge() {
        return minimumPasswordAge;
    }

    /**
     * Uppercase and lowercase flags are left out because they only matter when letterRequired is
     * true, which is already counted.
     */
    public boolean hasTextRules() {
        return digitRequired || specialCharRequired || letterRequired || minimumPasswordLength > 0;
    }


    public boolean isPasswordPolicyEnabled() {
        return passwordPolicyEnabled;
    }

    public int getLockoutThreshhold() {
        return lockoutThreshhold;
    }

    public int getLockoutDuration() {
        return lockoutDuration;
    }

    /**
     * Order matters: the minimum-age gate runs for everyone, but exempt operators then skip the
     * login-name, text and history checks. Error 3033 means too soon, 1023 means the password
     * equals the login name, 1018 means a text rule failed and 1022 means the password was reused.
     * The name comparison is case-sensitive, so "Admin" differs from "admin".
     */
    public void validatePassword(CoreNode opNode, String userName, String newPassword, boolean isAdmin) throws CJException, PasswordPolicyException {
        if (canPasswordBeChanged(opNode, isAdmin)) {
            if (!isOperatorExempt(opNode)) {
                if (userName.equals(newPassword)) {
                    String msg = "Login name can not be the same as password.";
                    if (trace.general) {
                        trace.error(msg);
                    }
                    throw new PasswordPolicyException(1023, msg);
                }
                checkIfPasswordPolicySatisfied(newPassword);
                checkAgainstOldPasswords(opNode, newPassword);
            }
        } else {
            throw new PasswordPolicyException(3033, "You must wait " + minimumPasswordAge + " days before changing your password.");
        }
    }

    public void validateIvuInstallerPassword(CoreNode operatorNode) throws PasswordPolicyException {
        // Emptiness is judged on the stored value string of the "password" child, so this checks
        // the current stored password rather than a new one.
        final String hashedPassword = operatorNode.getExpectedChild("password").getValueString();
        validateIvuInstallerPassword(operatorNode, hashedPassword.isEmpty());
    }

    /**
     * @param operatorNode    passed in db node
     * @param isPasswordEmpty true if the password is empty
     * @throws PasswordPolicyException if the password is empty for an installer operator
     */
    public void validateIvuInstallerPassword(CoreNode operatorNode, boolean isPasswordEmpty)
            throws PasswordPolicyException {
        // The check only runs when CJProduct.isAOpen() is true. Each role child is resolved to its
        // target node, and any role whose reference name is "installer" rejects the blank password
        // with 1018.
        if (CJProduct.isAOpen() && isPasswordEmpty) {
            final List<CoreNode> children = operatorNode.getExpectedChild("roles").getChildren();
            for (CoreNode child : children) {
                if (CoreNode.getTargetCoreNode(child).getReferenceName().equals("installer")) {
                    throw new PasswordPolicyException(1018, "Password cannot be blank for an Installer operator");
                }
            }
        }
    }

    /**
     * All flag changes are made inside one session and committed together before the audit entry
     * is written. If a lookup throws partway through, commit and the audit log are skipped, and
     * the fault message names the operator being processed at that moment.
     */
    public void forcePasswordChangeAll(Operator operator) {
        CoreNode user = null;
        CoreDataSession coreDataSession = null;
        try {
            coreDataSession = CoreDataSession.open(1);

            CoreNode operatorsParent = coreDataSession.getExpectedNode("/trees/config/operators/operatorlist");
            List children = operatorsParent.getChildren();
            Iterator it = children.iterator();

            while (it.hasNext()) {
                user = (CoreNode) it.next();
                // Exempt operators are left untouched, so they are not forced to change at next
                // login.
                if (!isOperatorExempt(user)) {
                    setPasswordTemporaryHelper(user);
                }
            }

            coreDataSession.commit();
            AuditLog.logComment(operator, null, "Password change has been forced for all system operators on next login.", "");
        } catch (CoreNotFoundException ex) {
            CJProduct.logFault("Unable to find the password node for user " + user + ".");
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Error creating CoreDataSession: ", e);
            }
            CJProduct.logFault("Error creating coreDataSession ", e);
        } finally {
            // Runs whether or not commit was reached, so the session is always released.
            if (coreDataSession != null) {
                coreDataSession.close();
            }
        }
    }

    /**
     * Builds one line per active rule group, joined by the platform line separator. For example,
     * with length 8, letter and uppercase required and digits required, the middle line reads
     * "Password must contain at least 8 characters including one uppercase letter and one number".
     * An empty policy yields an empty string.
     */
    public String getPasswordPolicyDescription() {
        StringBuilder buf = new StringBuilder();
        String lineSep = System.getProperty("line.separator");
        if (getUniquePasswordCycle() > 0) {
            buf.append("Password must be different from the last ").append(getUniquePasswordCycle()).append(" passwords").append(lineSep);
        }
        if (hasTextRules()) {
            buf.append("Password must contain at least ");
            // prefixWord starts empty so the first clause attaches directly after "at least",
            // becomes " including" after a length, and becomes " and" between later clauses.
            String prefixWord = "";
            if (getMinimumPasswordLength() > 0) {
                buf.append(getMinimumPasswordLength()).append(" characters");
                prefixWord = " including";
            }
            if (isLetterRequired()) {
                boolean cr = false;
                if (isUppercaseRequired()) {
                    cr = true;
                    buf.append(prefixWord).append(" one uppercase letter");
                    prefixWord = " and";
                } if (isLowercaseRequired()) {
                    cr = true;
                    buf.append(prefixWord).append(" one lowercase letter");
                    prefixWord = " and";
                }
                // Uppercase and lowercase requirements already imply a letter, so the generic "one
                // letter" wording is used only when neither applies.
                if (!cr) {
                    buf.append(prefixWord).append(" one letter");
                    prefixWord = " and";
                }
            }
            if (isDigitRequired()) {
                buf.append(prefixWord).append(" one number");
                prefixWord = " and";
            }
            if (isSpecialCharRequired()) {
                buf.append(prefixWord).append(" one special character");
            }
            buf.append(lineSep);
        }
        if (getMinimumPasswordAge() > 0) {
            buf.append("Password cannot be changed more than once every ").append(getMinimumPasswordAge()).append(" days").append(lineSep);
        }
        return buf.toString();
    }


    /**
     * Public, so it can also reload the current instance in place. An exception partway through
     * leaves earlier fields updated and later ones at their previous values. The policy counts as
     * enabled only when CoreProduct.doesAdvPassword() is true and the stored flag is set.
     */
    public void loadPasswordPolicySettings() {
        CoreDataSession tmpSession = null;

        try {
            tmpSession = CoreDataSession.open();
            CoreNode policyRoot = tmpSession.getRoot().evalToNode(PASSWORD_POLICY_POLICYINFO);

            passwordPolicyEnabled = CoreProduct.doesAdvPassword()
                    && policyRoot.evalToNode("policyenabled").getBooleanAttribute(CoreNode.VALUE, false);

            CoreNode node = policyRoot.evalToNode("characterrules/containdigits");
            digitRequired = node.getBooleanAttribute(CoreNode.VALUE, false);

            node = policyRoot.evalToNode("characterrules/containuppercase");
            uppercaseRequired = node.getBooleanAttribute(CoreNode.VALUE, false);

            node = policyRoot.evalToNode("characterrules/containlowercase");
            lowercaseRequired = node.getBooleanAttribute(CoreNode.VALUE, false);

            node = policyRoot.evalToNode("characterrules/containanycase");
            letterRequired = node.getBooleanAttribute(CoreNode.VALUE, false);

            node = policyRoot.evalToNode("characterrules/containspecialchars");
            specialCharRequired = node.getBooleanAttribute(CoreNode.VALUE, false);


            node = policyRoot.evalToNode("minimumlength");
            minimumPasswordLength = node.getIntAttribute(CoreNode.VALUE, 0);

            node = policyRoot.evalToNode("uniquepasswordcycle");
            uniquePasswordCycle = node.getIntAttribute(CoreNode.VALUE, 1);

            node = policyRoot.evalToNode("passwordpolicyage/minimumage");
            minimumPasswordAge = node.getIntAttribute(CoreNode.VALUE, 0);
            node = policyRoot.evalToNode("passwordpolicyage/expirepassword");
            expirePassword = node.getBooleanAttribute(CoreNode.VALUE, true);
            node = policyRoot.evalToNode("passwordpolicyage/maximumage");
            maximumPasswordAge = node.getIntAttribute(CoreNode.VALUE, 30);

            node = policyRoot.evalToNode("lockoutpolicyinfo/lockoutthreshhold");
            lockoutThreshhold = node.getIntAttribute(CoreNode.VALUE, 0);
            node = policyRoot.evalToNode("lockoutpolicyinfo/lockoutduration");
            lockoutDuration = node.getIntAttribute(CoreNode.VALUE, 30);
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
        } catch (CoreExpressionException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
        } finally {
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }


    /**
     * The lockout is cleared first using the operator's KEY attribute, so it is cleared even if
     * updating the history then fails. Failures are traced and printed but not rethrown.
     */
    public void addToUsedPasswordsList(CoreNode operator, String newPassword) {
        try {
            Operator.clearLoginLockout(operator.getAttribute(CoreNode.KEY));

            //  remember the new password, dropping the oldest one when the history is full
            CoreNode previous = operator.getChild("previous_passwords");
            List oldPasswordList = previous.getSortedChildren();
            // At most one entry is removed per call, so a full list of 20 stays at 20 once the new
            // hash is added.
            if (oldPasswordList.size() >= MAX_OLD_PASSWORDS) {
                CoreNode oldestPassword = (CoreNode) oldPasswordList.get(0);
                oldestPassword.delete();
            }

            CoreNode passwordNode = previous.createNewChild();
            // Only the hash is stored; checkAgainstOldPasswords compares a plain new password
            // against these hashes with PolicyUtils.matches.
            String hashedPw = PolicyUtils.encrypt(newPassword, false);
            passwordNode.setRawValueString(hashedPw);
        } catch (CoreNotFoundException e) {
            String msg = "Can not find previous passwords node.";
            if (trace.general) {
                trace.error(msg, e);
            }
            System.out.println(msg);
        } catch (CoreDatabaseException e) {
            String msg = "Unable to delete oldest password node.";
            if (trace.general) {
                trace.error(msg, e);
            }
            System.out.println(msg);
        }
    }


    /**
     * A missing password_is_temporary node is logged to the session as error 1002 and treated as
     * not temporary.
     */
    boolean assertIfTemporaryPassword(CoreNode operatorNode) {
        try {
            CoreNode operatorPasswordIsTemporary = operatorNode.getChild("password_is_temporary");
            return operatorPasswordIsTemporary.getBooleanAttribute(CoreNode.VALUE, false);
        } catch (CoreNotFoundException e) {
            String msg = "Could not find password_is_temporary node.";
            if (trace.general) {
                trace.error(msg, e);
            }
            operatorNode.getSession().logError(1002, msg + e.getMessage());
            return false;
        }

    }


    /**
     * Opens its own session and maps the given node into it, so the flag is written and committed
     * through that session rather than the caller's. A missing flag node propagates to the caller
     * as CoreNotFoundException.
     */
    void setPasswordTemporary(CoreNode operatorNode) throws CoreNotFoundException {
        CoreDataSession coreDataSession = null;
        CoreNode user = null;
        try {
            coreDataSession = CoreDataSession.open(1);
            user = coreDataSession.getCorrespondingCoreNode(operatorNode);

            setPasswordTemporaryHelper(user);

            coreDataSession.commit();
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Error creating CoreDataSession: ", e);
            }
            CJProduct.logFault("Error creating coreDataSession ", e);
        } finally {
            if (coreDataSession != null) {
                coreDataSession.close();
            }
        }
    }


    /**
     * A missing operator_exempt node is logged as a fault and treated as not exempt, so the full
     * policy still applies.
     */
    boolean isOperatorExempt(CoreNode operatorNode) {
        try {
            CoreNode operatorIsExempt = operatorNode.getChild("operator_exempt");
            return operatorIsExempt.getBooleanAttribute(CoreNode.VALUE, false);
        } catch (CoreNotFoundException e) {
            // this is kind of bad if we can't find it.
            CJProduct.logFault("Operator_exempt could not be found on " + operatorNode);
            return false;
        }
    }


    /**
     * Re-checks an already set password. Any text-rule failure is reported as 1018 with a
     * policy-changed message that replaces the specific reason, and then expiry is checked and
     * reported as 1020.
     */
    void checkOtherPasswordRules(CoreNode operatorNode, String password) throws PasswordPolicyException {
        try {
            checkIfPasswordPolicySatisfied(password);  //is password still valid.
        } catch (PasswordPolicyException e) {
            String msg = "The password policy rules have changed, your password is no longer valid and must be changed.";
            if (trace.general) {
                trace.error(msg);
            }
            throw new PasswordPolicyException(1018, msg);
        }

        if (isPasswordTooOld(operatorNode)) {
            String msg = "Your password has expired and must be changed before you can use the system.";
            if (trace.general) {
                trace.error(msg);
            }
            throw new PasswordPolicyException(1020, msg);
        }
    }


    /**
     * Throws if the operator node has no password_is_temporary child. Callers decide how to handle
     * that and whether to commit.
     */
    private void setPasswordTemporaryHelper(CoreNode operatorNode) throws CoreNotFoundException {
        CoreNode passwordIsTemporary = operatorNode.getChild("password_is_temporary");
        passwordIsTemporary.setBooleanAttribute(CoreNode.VALUE, true);
    }


    /**
     * Exempt operators and those with temporary passwords can always change. Otherwise the change
     * is allowed once the stored time in epoch seconds is at least minAge seconds old, or when
     * isAdmin is set. For example, a minimum age of 1 day is 86400 seconds, so a change made 3600
     * seconds ago is refused for a non-admin. Lookup or value errors are logged and the change is
     * allowed.
     */
    private boolean canPasswordBeChanged(CoreNode operatorNode, boolean isAdmin) {
        long minAge = minimumPasswordAge * 24 * 60 * 60;  // in seconds
        long currentDate = System.currentTimeMillis() / 1000;
        CoreIntegerNode dateChangedNode = null;

        try {
            // The operator is not subject to the password policy or has a temporary password.
            // Skip checking date.
            if (isOperatorExempt(operatorNode) || assertIfTemporaryPassword(operatorNode)) {
                return true;
            }

            dateChangedNode = (CoreIntegerNode) operatorNode.getChild("password_changed_date");
            long lastChangeDate = dateChangedNode.getValue();

            // Inclusive bound: a change exactly minAge seconds after the last one is allowed.
            if ((currentDate - lastChangeDate) >= minAge || isAdmin) {
                return true;
            } else {
                return false;
            }
        } catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
            CJProduct.logFault("Could not test if password can be changed. ", e);
            return true;
        } catch (CJDataValueException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
            CJProduct.logFault("Could not determine date of last password change. ", e);
            return true;
        }
    }

    /**
     * When expiry is off, or the operator is exempt, this always returns false. Otherwise the
     * password is expired only when it is strictly more than maxAge seconds old; the default of 30
     * days is 2,592,000 seconds. Lookup or value errors are traced and treated as not expired.
     */
    private boolean isPasswordTooOld(CoreNode operatorNode) {
        if (!doesPasswordExpire()) {
            return false;
        }

        long maxAge = getMaximumPasswordAge() * 24 * 60 * 60;
        long currentDate = System.currentTimeMillis() / 1000;
        CoreIntegerNode dateChangedNode = null;

        try {
            if (isOperatorExempt(operatorNode)) {     // The operator is not subject to the password policy. Skip checking date.
                return false;
            }

            dateChangedNode = (CoreIntegerNode) operatorNode.getChild("password_changed_date");
            long lastChangeDate = dateChangedNode.getValue();

            if ((currentDate - lastChangeDate) > maxAge) {
                return true;
            } else {
                return false;
            }

        } catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
            return false;
        } catch (CJDataValueException e) {
            if (trace.general) {
                trace.error("Unexpected Exception: ", e);
            }
            return false;
        }
    }


    private boolean doesPasswordContainUppercase(String password) {
        for (int buf = 0; buf < password.length(); buf++) {
            if (Character.isUpperCase(password.charAt(buf))) {
                return true;
            }
        }
        return false;
    }

    private boolean doesPasswordContainLowercase(String password) {
        for (int buf = 0; buf < password.length(); buf++) {
            if (Character.isLowerCase(password.charAt(buf))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a character as special when it is neither a digit nor a letter and its code is above
     * the space character, so spaces and control characters do not satisfy the rule.
     */
    private boolean doesPasswordContainSpecialCharacters(String password) {
        for (int buf = 0; buf < password.length(); buf++) {
            if (!Character.isDigit(password.charAt(buf)) && !Character.isLetter(password.charAt(buf))
                    && (password.charAt(buf) > ' ')) {
                return true;
            }
        }
        return false;
    }

    private boolean doesPasswordContainDigits(String password) {
        for (int buf = 0; buf < password.length(); buf++) {
            if (Character.isDigit(password.charAt(buf))) {
                return true;
            }
        }
        return false;
    }

    private boolean doesPasswordContainAnycaseChars(String password) {
        for (int buf = 0; buf < password.length(); buf++) {
            if (Character.isLetter(password.charAt(buf))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares the new password with only the newest min(uniquePasswordCycle, history size)
     * entries. For example, with 5 stored entries and a cycle of 3, indexes 4, 3 and 2 are
     * checked; a cycle of 0 checks none. Missing history or database errors are traced and the
     * password is accepted.
     */
    private void checkAgainstOldPasswords(CoreNode operator, String newPassword) throws PasswordPolicyException {
        try {
            CoreNode previous = operator.getChild("previous_passwords");
            List oldPasswordList = previous.getSortedChildren();
            int numberToCheck = (uniquePasswordCycle > oldPasswordList.size()) ? oldPasswordList.size() : uniquePasswordCycle;

            // check the last x passwords this person has used
            // they are sorted oldest first
            for (int buf = oldPasswordList.size() - 1; buf >= oldPasswordList.size() - numberToCheck; buf--) {
                CoreNode oldPasswordNode = (CoreNode) oldPasswordList.get(buf);
                String oldPassword = oldPasswordNode.getValueString();

                // The stored value is a hash, so the comparison goes through PolicyUtils.matches
                // rather than String.equals.
                if (PolicyUtils.matches(oldPassword, newPassword, true)) {
                    throw new PasswordPolicyException(1022, "The new password has recently been used and can not yet be re-used.");
                }
            }

        } catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error("Can not find previous passwords node.", e);
            }
        } catch (CoreDatabaseException e) {
            if (trace.general) {
                trace.error("Unable to delete oldest password node.", e);
            }
        }
    }

    /**
     * Rules are checked in a fixed order: length, digits, letters (then uppercase, then
     * lowercase), and special characters. Each later check is skipped once isValid is false, so
     * only the first failing rule's message is reported, always under code 1018. With all flags
     * off and a length of 0, every string passes, including an empty one.
     */
    public void checkIfPasswordPolicySatisfied(String password) throws PasswordPolicyException {

        boolean isValid = true;
        String msg = "";

        if (password.length() < minimumPasswordLength) {
            isValid = false;
            msg = "Password does not meet minimum length requirements.";
        }
        if(digitRequired && isValid) {
            if(!doesPasswordContainDigits(password)) {
                msg = "Password must contain digits.";
                isValid = false;
            }
        }
        // Uppercase and lowercase checks sit inside this block, so they are enforced only when
        // letterRequired is set, matching the wording in getPasswordPolicyDescription.
        if(letterRequired && isValid) {
            if(!doesPasswordContainAnycaseChars(password)) {
                msg = "Password must contain characters.";
                isValid = false;
            }
            if(uppercaseRequired && isValid) {
                if(!doesPasswordContainUppercase(password)) {
                    msg = "Password must contain uppercase characters.";
                    isValid = false;
                }
            }
            if(lowercaseRequired && isValid) {
                if(!doesPasswordContainLowercase(password)) {
                    msg = "Password must contain lowercase characters.";
                    isValid = false;
                }
            }
        }

        if(specialCharRequired && isValid) {
            if(! (doesPasswordContainSpecialCharacters(password))) {
                msg = "Password must contain special characters.";
                isValid = false;
            }
        }
        if (!isValid) {
            throw new PasswordPolicyException(1018, msg);
        }
    }
}
