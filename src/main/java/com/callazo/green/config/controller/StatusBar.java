package com.callazo.green.config.controller;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.utility.ConfigResource;

/**
 * The state behind the site builder's status bar: the status text, whether the open database has
 * unsaved changes, whether a new error was logged, and requests for the wait cursor. The user
 * interface shows it through a StatusObserver.
 */
public class StatusBar implements DatabaseLord.DatabaseModifiedObserver, ConfigUserSession.ErrorObserver
{
    public enum ModifiedType {NotModified, Modified, AutoSaved}

    /**
     * Told about every change of the status and about each wait cursor request.
     */
    public interface StatusObserver
    {
        public void update(StatusBar statusBar);

        public void beginWaitCursor();

        public void endWaitCursor();
    }

    /**
     * volatile so a reader on another thread sees the latest value. An update is not atomic across
     * the three fields.
     */
    private volatile String statusText = ConfigResource.IDS_STATUS_IDLE;
    private volatile ModifiedType modifiedType = ModifiedType.NotModified;
    private volatile boolean hasError = false;
    private ObserverLord<StatusObserver> statusObserverLord = new ObserverLord<StatusObserver>();

    public String getStatusText()
    {
        return statusText;
    }

    public void setStatusText(String statusText)
    {
        // A null becomes "", so a null text is never stored from here.
        this.statusText = statusText == null ? "" : statusText;
        // Fires even when the text is unchanged, unlike setModifiedType.
        fireUpdate();
    }

    public void displayIdleStatusText()
    {
        setStatusText(ConfigResource.IDS_STATUS_IDLE);
    }

    public ModifiedType getModifiedType()
    {
        return modifiedType;
    }

    public void setModifiedType(ModifiedType modifiedType)
    {
        // An unchanged value fires no update.
        if (this.modifiedType == modifiedType)
            return;
        this.modifiedType = modifiedType;
        fireUpdate();
    }

    public boolean hasError()
    {
        return hasError;
    }

    /**
     * Each begin must be paired with one end; the observer counts them.
     */
    public void beginWaitCursor()
    {
        statusObserverLord.notifyObservers(observer -> observer.beginWaitCursor());
    }

    public void endWaitCursor()
    {
        statusObserverLord.notifyObservers(observer -> observer.endWaitCursor());
    }

    /**
     * The new observer is brought up to date at once.
     */
    public void addStatusObserver(StatusObserver observer)
    {
        statusObserverLord.addObserver(observer, false);
        // Called directly, so the observer is up to date before addStatusObserver returns.
        observer.update(this);
    }

    public void removeStatusObserver(StatusObserver observer)
    {
        statusObserverLord.removeObserver(observer);
    }

    public void databaseModifiedFlagChanged(boolean newFlagValue)
    {
        // Yields only Modified or NotModified; AutoSaved comes only through setModifiedType.
        setModifiedType(newFlagValue ? ModifiedType.Modified : ModifiedType.NotModified);
    }

    public void newErrorGenerated()
    {
        // Stays true until errorsCleared; every new error fires another update.
        hasError = true;
        fireUpdate();
    }

    public void errorsCleared()
    {
        hasError = false;
        fireUpdate();
    }

    private void fireUpdate()
    {
        statusObserverLord.notifyObservers(observer -> observer.update(this));
    }
}
