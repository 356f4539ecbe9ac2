/*
 * Tracks the open views in a list whose last element is the active view, so activating a view
 * moves it to the end. Only the active view is subscribed as an entity observer on the shared
 * ModificationObservable. changeActiveView therefore unsubscribes every view before subscribing
 * the new one. The director also acts as each view's selection observer and rebroadcasts selection
 * changes to its own observers. On each switch, view observers that also listen for screen or UI
 * changes move from the old active view to the new one.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.common.ScreenChangeObservable;
import com.callazo.green.builder.common.UpdateUIListener;
import com.callazo.green.builder.common.ViewScreensChangeListener;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.foundation.view.layer.ViewLayerObserver;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the Views open in the ViewBuilder.
 */
public class ViewDirector implements SelectionObserver, ViewProvider
{
	private StyleDefaultsDirector styleDefaultsDirector;

	/**
	 * Returns the active view.
	 */
	@Override
	public View getView()
	{
		// Returns null when no views are open.
		return getActiveView();
	}  

	/**
	 * Generated names are this prefix followed by a number, starting at 0.
	 */
	public final static String UNTITLED_VIEW_NAME_TEMPLATE = "Untitled";

	/**
	 * Order carries meaning: the last element is the active view, and removeView uses it to choose
	 * the next active view.
	 */
	private ArrayList<View> allViews = new ArrayList<>();
	private ObservableOverlord selectionObserverable = new ObservableOverlord();
	private ObservableOverlord viewObserverable = new ObservableOverlord();
	private ObservableOverlord viewLayerObserverable = new ObservableOverlord();
	private ObservableOverlord viewModifiedObserverable = new ObservableOverlord();

	/**
	 * Only the active view stays subscribed here; see changeActiveView.
	 */
	private ModificationObservable modificationObservable;

	private ViewLibrarian viewLibrarian;

	public ViewDirector(StyleDefaultsDirector styleDefaultsDirector, ModificationObservable modificationObservable, ViewLibrarian viewLibrarian)
	{
		this.styleDefaultsDirector = styleDefaultsDirector;
		this.modificationObservable = modificationObservable;
		this.viewLibrarian = viewLibrarian;
	}

	/**
	 * Tries numbers upward until no open view uses the name: with views named Untitled0 and
	 * Untitled1 open, it returns Untitled2. Every open view's name must be non-null, because each
	 * one is compared with equals.
	 */
	public String getUntitledUniqueViewName()
	{
		String prefix = UNTITLED_VIEW_NAME_TEMPLATE;

		boolean isNameUnique = false;
		String newViewName = null;
		int uniqueViewIndex = 0;

		while (!isNameUnique)
		{
			newViewName = prefix + (uniqueViewIndex++);

			isNameUnique = true;

			for (View view : allViews)
			{
				String viewName = view.getName();

				if (viewName.equals(newViewName))
				{
					isNameUnique = false;
				}
			}
		}
		return newViewName;
	}

	public View getActiveView()
	{
		if (allViews.size() == 0)
		{
			return null;
		}
		return allViews.get(allViews.size() - 1);
	}

	/**
	 * Copies the list into a new array, so callers cannot reorder or change the list that decides
	 * the active view.
	 */
	public View[] getAllViews()
	{
		View[] immutableViews = new View[allViews.size()];
		allViews.toArray(immutableViews);
		return immutableViews;
	}

	/**
	 * Unsubscribes every open view, so changeActiveView can then subscribe just the new active
	 * one.
	 */
	public void cleanModificationObservableOfViews()
	{
		for (View view : allViews)
		{
			modificationObservable.removeEntityObserver(view);
		}
	}

	/**
	 * Listeners are removed from the old active view before the list is reordered, because
	 * removeScreenChangeListenerFromActiveView finds that view through getActiveView. They are
	 * added after the reorder, so they reach the new view. With null, the list is not reordered,
	 * so observers receive null while getActiveView may still return a view.
	 */
	public void changeActiveView(View view)
	{
		this.cleanModificationObservableOfViews();

		this.removeScreenChangeListenerFromActiveView();

		if (view != null)
		{
			// Removing then re-adding moves the view to the end, or appends it if it was not open:
			// activating A in [A, B, C] gives [B, C, A].
			allViews.remove(view);
			allViews.add(view);
			modificationObservable.addEntityObserver(view, false);
			view.setSelectionObserver(this);
		}

		final View view2 = view;

		viewObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewObserver) observer).activeViewChanged(view2);
			}
		});

		this.addScreenChangeListenerToActiveView();
	}

	/**
	 * A view already in the list is not added twice, but it still gets this director as selection
	 * observer and observers still receive viewOpened.
	 */
	public void addView(final View view)
	{
		if (allViews.indexOf(view) == -1)
		{
			if (view.getName() == null)
			{
				view.setName(getUntitledUniqueViewName());
			}

			// Appending puts the view last, so getActiveView returns it, but it is not subscribed
			// to modifications and no activeViewChanged fires until changeActiveView is called.
			allViews.add(view);
		}

		view.setSelectionObserver(this);

		viewObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewObserver) observer).viewOpened(view);
			}
		});
	}

	/**
	 * At least one view must be open, since getActiveView's result is dereferenced. Removing the
	 * active view first activates the one before it: removing C from [A, B, C] activates B, giving
	 * [A, C, B], and then [A, B]. If the removed view was the only one, observers get a null
	 * active view and an empty selection.
	 */
	public void removeView(final View view)
	{

		if (this.getActiveView().equals(view))
		{
			int currentViewIndex = allViews.indexOf(view);
			currentViewIndex--;

			if (currentViewIndex >= 0)
			{
				this.changeActiveView(allViews.get(currentViewIndex));
			}
			else
			{
				this.changeActiveView(null);
				this.selectionChanged(null, null);
			}

		}

		// Removal comes after any reactivation, so a removed active view is still in the list when
		// changeActiveView unsubscribes all views, which drops its entity subscription too.
		this.allViews.remove(view);

		viewObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewObserver) observer).viewClosed(view);
			}
		});
	}

	/**
	 * Determines if there is an unmodified view that has no entities and could
	 * be removed.
	 */
	public void removeUnmodifiedDefaultView()
	{
		View view = this.getActiveView();

		// see if we need to close out an unmodified view with no entities that
		// was initially opened.
		if (view != null)
		{
			// A view qualifies only if it has no entities, was never marked modified, and is not
			// named.
			if (view.getEntityCount() < 1 && !view.isModified() && !view.isNamedView())
			{
				removeView(view);
			}
		}
	}

	public void removeAllViews()
	{
		// Iterates over a copy, because removeView changes allViews and also reorders it when the
		// active view is removed.
		ArrayList<View> views = new ArrayList<>(allViews);
		for (View view : views)
		{
			removeView(view);
		}
	}

	/**
	 * Does nothing unless the active view implements ScreenChangeObservable. It registers each
	 * view observer that also implements ViewScreensChangeListener or UpdateUIListener, so those
	 * observers follow whichever view is active.
	 */
	private void addScreenChangeListenerToActiveView()
	{
		if (this.getActiveView() instanceof ScreenChangeObservable)
		{
			ScreenChangeObservable observable = (ScreenChangeObservable) this.getActiveView();

			List observers = this.viewObserverable.getObservers();

			for (Iterator it = observers.iterator(); it.hasNext();)
			{
				Object observer = it.next();
				if (observer instanceof ViewScreensChangeListener)
				{
					observable.addScreensChangeListener((ViewScreensChangeListener) observer);
				}
				if (observer instanceof UpdateUIListener)
				{
					observable.addUpdateUIListener((UpdateUIListener) observer);
				}
			}
		}
	}

	/**
	 * Must run while the outgoing view is still last in the list, or the listeners would be taken
	 * off the wrong view.
	 */
	private void removeScreenChangeListenerFromActiveView()
	{
		if (this.getActiveView() instanceof ScreenChangeObservable)
		{
			ScreenChangeObservable observable = (ScreenChangeObservable) this.getActiveView();

			List observers = this.viewObserverable.getObservers();

			for (Iterator it = observers.iterator(); it.hasNext();)
			{
				Object observer = it.next();
				if (observer instanceof ViewScreensChangeListener)
				{
					observable.removeScreensChangeListener((ViewScreensChangeListener) observer);
				}
				if (observer instanceof UpdateUIListener)
				{
					observable.removeUpdateUIListener((UpdateUIListener) observer);
				}
			}
		}
	}

	/**
	 * Returns the view at the front of the list, the one that has gone longest without being
	 * activated, or null when none are open.
	 */
	public View getFirstViewTempTestFunction()
	{
		if (allViews.size() == 0)
		{
			return null;
		}
		return allViews.get(0);
	}

	//////////////////////////////////////////////////
	///// Observable stuff ///////////////////////////
	//////////////////////////////////////////////////
	private class SelectionNotification implements ObserverNotification
	{
		private View view;
		private Entity newFocusedEntity;


		public void set(View view, Entity newFocusedEntity)
		{
			this.view = view;
			this.newFocusedEntity = newFocusedEntity;
		}

		public void notify(Object observer)
		{
			((SelectionObserver)observer).selectionChanged(view, newFocusedEntity);
		}
	}

	/**
	 * One instance is reused and overwritten on every selectionChanged call before it is passed to
	 * the observers.
	 */
	private SelectionNotification selectionNotification = new SelectionNotification();

	/**
	 * Views call this as their selection observer, and removeView calls it with nulls to clear the
	 * selection.
	 */
	public void selectionChanged(View view, Entity newFocusedEntity)
	{
		selectionNotification.set(view, newFocusedEntity);
		selectionObserverable.notifyObservers(selectionNotification);
	}

	public void notifyViewSaved(final View view)
	{
		viewObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewObserver)observer).viewSaved(view);
			}
		});
	}



	public void addSelectionObserver(SelectionObserver observer)
	{
		selectionObserverable.addObserver(observer, false);
	}

	public void removeSelectionObserver(SelectionObserver observer)
	{
		selectionObserverable.removeObserver(observer);
	}

	public void addViewObserver(ViewObserver observer)
	{
		viewObserverable.addObserver(observer, false);
	}

	public void removeViewObserver(ViewObserver observer)
	{
		viewObserverable.removeObserver(observer);
	}

	public void addViewModifiedObserver(ViewPropertiesModifiedObserver observer)
	{
		viewModifiedObserverable.addObserver(observer, false);
	}

	public void removeViewModifiedObserver(ViewPropertiesModifiedObserver observer)
	{
		viewModifiedObserverable.removeObserver(observer);
	}

	public void addViewLayerObserver(ViewLayerObserver observer)
	{
		viewLayerObserverable.addObserver(observer, false);
	}

	public void removeViewLayerObserver(ViewLayerObserver observer)
	{
		viewLayerObserverable.removeObserver(observer);
	}
   
   /**
    * Only notifies layer observers; the view's modified flag is not touched.
    */
   public void notifyActiveViewLayerChanged(final LayeredView view)
	{
		viewLayerObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewLayerObserver) observer).activeLayerChanged(view);
			}
		});
	}

	public void notifyViewModified(final View view)
	{
		viewModifiedObserverable.notifyObservers(new ObserverNotification()
		{
			public void notify(Object observer)
			{
				((ViewPropertiesModifiedObserver) observer).viewPropertiesModified(view);
			}
		});
	}

	//////////////////////////////////////////////////
	///// EOF Observable stuff ///////////////////////
	//////////////////////////////////////////////////

	public View getView(File file)
	{
		// Uses File.equals, which compares the path as given without resolving it, so a relative
		// and an absolute path to the same file do not match here; views with no file never match.
		for (View view : allViews)
		{
			if (file.equals(view.getFile()))
			{
				return view;
			}
		}
		return null;
	}

	public boolean doesViewWithThisFileExist(File file)
	{
		for (View view : allViews)
		{
			// Compares absolute paths instead, so it can find a view that getView(File) misses;
			// views without a file are skipped.
			if (view.getFile() != null && file.getAbsolutePath().equals(view.getFile().getAbsolutePath()))
			{
				return true;
			}
		}
		return false;
	}

	public StyleDefaultsDirector getStyleDefaultsDirector()
	{
		return this.styleDefaultsDirector;
	}

	/**
	 * This and the two support queries below are answered entirely by the ViewLibrarian given at
	 * construction.
	 */
	public boolean isViewSupported(Class viewClass)
	{
		return this.viewLibrarian.isViewSupported(viewClass);
	}

   public boolean doesSupportBacviewViews()
	{
		return this.viewLibrarian.doesSupportBacviewViews();
	 }
	
	public boolean doesSupportiVuViews()
	{
		return this.viewLibrarian.doesSupportiVuViews();
	}
}
