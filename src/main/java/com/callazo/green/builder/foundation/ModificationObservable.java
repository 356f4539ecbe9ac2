/*
 * Passes change events to three separate observer lists: entity modifications, view-flag changes,
 * and active-language changes, which theme changes also use. Entity create, modify and remove
 * calls first notify the entity observers. They then call setModifiedFlagIfNecessary, which marks
 * the view modified and notifies the view-flag observers only when the view was still unmodified.
 * viewChange bypasses that check: it can set the flag directly and always notifies the view-flag
 * observers. The boolean passed when adding an observer goes unchanged to the underlying
 * ObservableOverlord.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.viewbuilder.touchview.foundation.ActiveLanguageChangeObserver;
import com.callazo.viewbuilder.touchview.foundation.ActiveThemeChangeObserver;

import java.util.List;

/**
 * A class that takes notifications of modifications of Entity objects within a View.
 */
public class ModificationObservable
{
    /**
     * Notified by setModifiedFlagIfNecessary on a view's first modification and by every
     * viewChange call.
     */
    private ObservableOverlord viewFlagModificationOverlord = new ObservableOverlord();
    /**
     * Receives entity created, modified and removed callbacks; ViewDirector keeps only the active
     * view subscribed here.
     */
    private ObservableOverlord entityModificationOverlord = new ObservableOverlord();

    /**
     * Shared by language and theme notifications, so a theme observer must be registered through
     * addActiveLanguageObserver.
     */
    private ObservableOverlord activeLanguageModificationOverlord = new ObservableOverlord();


    public void addEntityObserver(EntityModificationObserver observer, boolean inEventQueue)
    {
		this.entityModificationOverlord.addObserver(observer, inEventQueue);
    }

    public void removeEntityObserver(EntityModificationObserver observer)
    {
		this.entityModificationOverlord.removeObserver(observer);
    }

    public void addViewFlagObserver(ViewChangeObserver observer, boolean isInEventQueue)
    {
		this.viewFlagModificationOverlord.addObserver(observer, isInEventQueue);
    }

    public void removeViewFlagObserver(ViewChangeObserver observer)
    {
		this.viewFlagModificationOverlord.removeObserver(observer);
    }

	public void addActiveLanguageObserver(ActiveLanguageChangeObserver observer, boolean isInEventQueue)
    {
		this.activeLanguageModificationOverlord.addObserver(observer, isInEventQueue);
    }

    public void removeActiveLanguageObserver(ActiveLanguageChangeObserver observer)
    {
		this.activeLanguageModificationOverlord.removeObserver(observer);
    }
    
    

    /**
     * A null entity returns at once, so observers are not called and the view is not marked
     * modified; the hint is passed through without being inspected.
     */
    public void notifyChange(final Entity entity, final View view, final Object changedBy, final EntityModificationHint hint)
    {
        if (entity == null)
        {
            return;
        }
        this.entityModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	((EntityModificationObserver)observer).entityModified(entity, view, changedBy, hint);
            }
        });
        this.setModifiedFlagIfNecessary(view);
    }


    /**
     * A null or empty list returns before any notification, so nothing is marked modified.
     */
    public void notifyChange(final List entityList, final View view, final Object changedBy, final EntityModificationHint hint)
    {
        if (entityList == null || entityList.isEmpty()) {
            return;
        }

        this.entityModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	((EntityModificationObserver)observer).entitiesModified(entityList, view, changedBy, hint);
            }
        });
        // Unlike the single-entity overload, this one reads the hint, so hint must be non-null
        // here; a ThemeChanged or ViewNotModified hint keeps the view's modified flag untouched.
        if(!hint.isHintedAt(Hint.ThemeChanged) && !hint.isHintedAt(Hint.ViewNotModified)){
        	this.setModifiedFlagIfNecessary(view);
        }
    }

    /**
     * No null check here: observers are always called, and the view is always passed to
     * setModifiedFlagIfNecessary, so view must be non-null.
     */
    public void notifyCreation(final Entity entity, final View view, final Object createdBy)
    {
    	this.entityModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	((EntityModificationObserver)observer).entityCreated(entity, view, createdBy);
            }
        });
    	this.setModifiedFlagIfNecessary(view);
    }

    public void notifyRemoval(final List removedEntities, final View view, final Object removedBy)
    {
    	this.entityModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	((EntityModificationObserver)observer).entityRemoved(removedEntities, removedBy, view);
            }
        });
    	this.setModifiedFlagIfNecessary(view);
    }
    
    /**
     * Notifies view-flag observers even when setModified is false or the view was already
     * modified, unlike setModifiedFlagIfNecessary.
     */
    public void viewChange(final View view, boolean setModified)
    {
    	if(setModified){
    		view.setModified(true);
    	}
    	
        this.viewFlagModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ViewChangeObserver)observer).viewChange(view);
            }
        });
    }
    
    /**
     * Always sets the modified flag by delegating with true; changedBy is not passed on.
     */
    public void viewChange(final View view, Object changedBy)
    {
    	this.viewChange(view, true);
    }
    
    

    /**
     * Notification goes to every registered active-language observer; the view is not marked
     * modified.
     */
    public void activeLanguageChange(final View view)
    {
    	this.activeLanguageModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ActiveLanguageChangeObserver)observer).activeLanguageChanged(view);
            }
        });
    }


    public void activeThemeChange(final View view)
    {
    	// Theme events reuse the language observer list, and the instanceof check skips any
    	// language observer that does not also handle themes.
    	this.activeLanguageModificationOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
            	if(observer instanceof ActiveThemeChangeObserver){ //only observers that handle theme changes are notified
            		((ActiveThemeChangeObserver)observer).activeThemeChanged(view);
            	}
            }
        });
    }
    
    /**
     * Only the unmodified-to-modified transition notifies observers: the first edit flips the flag
     * and notifies, while a second edit sees isModified true and does nothing.
     */
    public void setModifiedFlagIfNecessary(View view){
    	if(!view.isModified()){
    		view.setModified(true);

            this.viewFlagModificationOverlord.notifyObservers(new ObserverNotification()
            {
                public void notify(Object observer)
                {
                    ((ViewChangeObserver)observer).viewChange(view);
                }
            });
    	}
    }
}
