package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The builder's connection to a system: the chosen system folder, its database, the operator
 * logged in to it and the node currently selected in the system trees. Observers hear about the
 * session opening and closing and about selection changes.
 */
public class SystemSession {
    /**
     * Passed with every operator check to name this program as the place of login.
     */
    private static final String FROM_WHERE = "graphics builder";

    private String systemName;
    private boolean databaseOpen;
    private boolean databaseOwned;
    private CoreDataSession session;
    private String operator;
    private String password;
    private SystemTreeType[] systemTreeTypes = new SystemTreeType[0];
    private SystemSelection systemSelection = new SystemSelection();

    private final List<SystemSessionObserver> sessionObservers = new ArrayList<>();
    private final List<SystemSelection.ChangeObserver> selectionObservers = new ArrayList<>();

    /**
     * Chooses the system folder; an open session on another system is closed first. The database
     * is opened now so a folder that cannot be opened is reported to the caller.
     */
    public synchronized void setSystem(String systemPath) throws Exception {
        // Paths are compared as strings, so a second spelling of the same folder also closes the
        // session, and the same path keeps it.
        if (systemName != null && !systemName.equals(systemPath)) {
            closeSession();
        }
        systemName = systemPath;
        // The name is kept even if opening fails, so a later isDatabaseOpen call tries again.
        openDatabase();
    }

    public String getSystemName() {
        return systemName;
    }

    /**
     * Opens the chosen system's database if it is not open yet, so a later login is quick.
     *
     * @return whether the database is open
     */
    public synchronized boolean isDatabaseOpen() {
        // A failure is swallowed here and reported as false; the next call tries again.
        if (!databaseOpen && systemName != null) {
            try {
                openDatabase();
            } catch (Exception e) {
                return false;
            }
        }
        return databaseOpen;
    }

    private void openDatabase() throws Exception {
        if (databaseOpen) {
            return;
        }
        File folder = new File(systemName);
        // Checked before the core is touched, so a missing folder never starts a database.
        if (!folder.isDirectory()) {
            throw new Exception("Not a system folder: " + systemName);
        }
        // the core holds one database per process: one its host has opened already is used
        if (!CoreDatabaseServer.isDatabaseAvailable()) {
            CoreDatabaseServer.open(folder.getPath(), true, false, CoreDatabaseServer.TOOLS_MODE);
            // Records ownership so closeSession shuts down only a database opened here, never the
            // host's.
            databaseOwned = true;
        }
        // Also set when the host's database is used.
        databaseOpen = true;
    }

    /**
     * Login names of the operators of the open system, or an empty list when none is open.
     */
    public synchronized List<String> getAvailableOperators() {
        List<String> names = new ArrayList<>();
        if (!isDatabaseOpen()) {
            return names;
        }
        // A short session of its own, closed on leaving, apart from any login session.
        try (CoreDataSession lookup = CoreDataSession.open()) {
            for (Operator each : Operator.getAllOperators(lookup)) {
                names.add(each.getLoginName());
            }
        } catch (Exception e) {
            // Any failure gives an empty list rather than a partial one.
            names.clear();
        }
        return names;
    }

    /**
     * Checks the operator's password against the system and opens the data session.
     *
     * @throws Exception with the reason shown to the user when the login is refused
     */
    public void login(String operatorName, String typedPassword) throws Exception {
        synchronized (this) {
            if (!isDatabaseOpen()) {
                throw new Exception("No system database is open.");
            }
            // Checked before the old session is closed, so a refused login leaves the current
            // session open.
            Operator.validateOperator(operatorName, typedPassword.toCharArray(), FROM_WHERE);
            // At most one data session is open at a time.
            if (session != null) {
                session.close();
            }
            session = CoreDataSession.open();
            operator = operatorName;
        }
        // Observers run outside the lock and over a copy, so they may call back into this session
        // or remove themselves.
        for (SystemSessionObserver observer : new ArrayList<>(sessionObservers)) {
            observer.sessionOpened(this);
        }
    }

    public synchronized boolean isSessionOpen() {
        return session != null;
    }

    public CoreDataSession getSession() {
        return session;
    }

    /**
     * Ends the data session and closes the system database if it was opened here; the password is forgotten, the
     * system and operator names are kept for the next login.
     */
    public void closeSession() {
        boolean wasOpen;
        synchronized (this) {
            // Recorded so sessionClosed is sent only when a session existed; the selection is
            // reset either way.
            wasOpen = session != null;
            if (session != null) {
                session.close();
                session = null;
            }
            if (databaseOpen) {
                if (databaseOwned) {
                    CoreDatabaseServer.close();
                    databaseOwned = false;
                }
                databaseOpen = false;
            }
            // The operator name is kept so the next login can offer it again.
            password = null;
        }
        // Runs outside the lock; selection observers may call back into this session.
        setSystemSelection(new SystemSelection());
        if (wasOpen) {
            for (SystemSessionObserver observer : new ArrayList<>(sessionObservers)) {
                observer.sessionClosed(this);
            }
        }
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SystemTreeType[] getSystemTreeTypes() {
        return systemTreeTypes;
    }

    public void setSystemTreeTypes(SystemTreeType[] systemTreeTypes) {
        // Null becomes an empty array, so callers can loop over the result without a null check.
        this.systemTreeTypes = systemTreeTypes == null ? new SystemTreeType[0] : systemTreeTypes;
    }

    public SystemSelection getSystemSelection() {
        return systemSelection;
    }

    public void setSystemSelection(SystemSelection systemSelection) {
        // Null becomes a new empty selection; observers are told even when the selection did not
        // change.
        this.systemSelection = systemSelection == null ? new SystemSelection() : systemSelection;
        for (SystemSelection.ChangeObserver observer : new ArrayList<>(selectionObservers)) {
            observer.systemSelectionChange(this.systemSelection);
        }
    }

    public void addSystemSessionObserver(SystemSessionObserver observer) {
        sessionObservers.add(observer);
    }

    public void removeSystemSessionObserver(SystemSessionObserver observer) {
        sessionObservers.remove(observer);
    }

    public void addSystemSelectionChangeObserver(SystemSelection.ChangeObserver observer) {
        selectionObservers.add(observer);
    }

    public void removeSystemSelectionChangeObserver(SystemSelection.ChangeObserver observer) {
        selectionObservers.remove(observer);
    }
}
