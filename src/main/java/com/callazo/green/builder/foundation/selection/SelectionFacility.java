/*
 * Holds the selection state of one view: the ordered selected controls, the focused control, and
 * the top-level groups of grouped selected controls. Every state change ends in
 * notifySelectionChanged, which tells the single observer and then rebuilds one handle strategy
 * per selected control and group. Painting and point hit-tests use those rebuilt handles, so they
 * reflect the state only after a rebuild. Entity-change and language-change callbacks either
 * rebuild all handles or only recompute the positions of the affected ones. Prototype scope gives
 * each lookup from the Spring context a separate instance.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ColorConstants;
import com.callazo.viewbuilder.touchview.foundation.ActiveLanguageChangeObserver;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SelectionFacility implements ActiveLanguageChangeObserver
{
	/**
	 * Selected controls in selection order; the add paths skip controls already present, so the
	 * list holds no duplicates.
	 */
	private List selectedControls = new Vector();
	/*
	 * keeps track of the highest-level groups of all selected controls
	 * (including multi-group selection).
	 */
	private List justSelectedGroups = new Vector();
	
	/**
	 * The control whose handle is painted in the focus color; it is normally selected, but
	 * setFocusedControl accepts any control.
	 */
	private Control focusedControl = null;

	public boolean isFocusedControl(Control control)
	{
		return(control == focusedControl);
	}
	
	/**
	 * Only one observer is kept; setSelectionObserver replaces it, and null turns notification
	 * off.
	 */
	private SelectionObserver mySingleSelectionObserver = null;
	
	public Control getFocusedControl()
	{
		return(focusedControl);
	}
	
	/**
	 * Forces a notification and handle rebuild without changing any state.
	 */
	public void focusedControlChanged(View oWhat)
	{
		notifySelectionChanged(oWhat);
	}
	
	/**
	 * Follows getContainer links from the focused control up to the outermost one; a control with
	 * no container is returned itself.
	 */
	public Control getFocusedControl(boolean containerCentric)
	{
		Control rv = focusedControl;
		
		for (; rv.getContainer() != null; rv = rv.getContainer());
		return(rv);
		
	}

	public void setFocusedControl(View onWhat, Control focusedControl)
	{
		// Setting the same control again, compared by reference, does not notify.
		if(focusedControl==this.focusedControl)
		{
			return;
		}
		this.focusedControl = focusedControl;
		notifySelectionChanged(onWhat);
	}

	public void clear(View onWhat)
	{
		// An empty selection returns here without notifying, and the focused control is left as it
		// is.
		if(selectedControls.isEmpty())
		{
			return;
		}
		clearInternal();
		notifySelectionChanged(onWhat);
	}

	private void clearInternal()
	{
		selectedControls.clear();
		justSelectedGroups.clear();
		focusedControl=null;
	}

	public void refreshSelectedGroups()
	{
		// Rebuilt from scratch in selection order, since after a removal another selected control
		// may still share a group.
		justSelectedGroups.clear();
		for(int i=0;i<selectedControls.size();i++)
		{
			addGroup((Control)selectedControls.get(i));
		}
	}

	/**
	 * 
	 * @param onWhat
	 * @param whatControl
	 *            the control selected
	 * @param clearPrevious
	 *            if true will clear the previous selections.
	 */
	public void selectControl(View onWhat, Control whatControl,
							  boolean clearPrevious)
	{
		// Clearing first also drops the focus, so passing null with clearPrevious clears the
		// selection and still notifies.
		if(clearPrevious)
		{
			clearInternal();
		}
		else
		{
			// do NOT reselect if already selected!

			if(selectedControls.indexOf(whatControl)!=-1)
			{
				// An already-selected control stops here, with no focus change and no
				// notification.
				return;
			}
		}

		// With A selected, selectControl(v, B, false) gives [A, B] with the focus on B.
		if(whatControl!=null)
		{
			selectedControls.add(whatControl);
			addGroup(whatControl);
			focusedControl=whatControl;
		}

		notifySelectionChanged(onWhat);
	}

	public void selectControls(View onWhat, List whatControls,
							   boolean clearPrevious)
	{
		if(clearPrevious)
		{
			clearInternal();
		}

		// An empty list clears everything even when clearPrevious is false, then notifies.
		if(whatControls.isEmpty())
		{
			clearInternal();
			notifySelectionChanged(onWhat);
			return;
		}

		// Focus goes to the first listed control even if it was already selected; selecting [C, D]
		// over [A, C] gives [A, C, D] with the focus on C.
		focusedControl=(Control)whatControls.get(0);

		Iterator it = whatControls.iterator();
		while(it.hasNext())
		{
			Control iterated = (Control)it.next();
			if(selectedControls.indexOf(iterated)==-1)
			{
				selectedControls.add(iterated);
				addGroup(iterated);
			}
		}

		notifySelectionChanged(onWhat);
	}

	private boolean addGroup(Control control)
	{
		// Ungrouped controls add nothing; a grouped one adds its highest-level group once, so two
		// controls in the same group yield one entry.
		if(control.isGrouped())
		{
			Entity group = GroupFacilitator.getHighestLevelEntity(control);
			if(justSelectedGroups.indexOf(group)<0)
			{
				justSelectedGroups.add(group);
				return(true);
			}
		}
		return(false);
	}

	public void remove(View onWhat, List controls)
	{
		boolean actuallyChangedSomething = false;
		Iterator it = controls.iterator();
		while(it.hasNext())
		{
			Control iterated = (Control)it.next();
			// Non-short-circuit OR, so every control is removed even after an earlier one reported
			// a change.
			actuallyChangedSomething |= removeInternal(iterated);
		}
		if(actuallyChangedSomething)
		{
			notifySelectionChanged(onWhat);
		}
	}

	/**
	 * 
	 * @param c the control to deselect
	 * @return true when really changed something
	 */
	private boolean removeInternal(Control c)
	{
		boolean actuallyChangedSomething = false;
		if(selectedControls.remove(c))
		{
			actuallyChangedSomething=true;
			refreshSelectedGroups();
		}

		// Focus moves whenever c is the focused control, even if c was not selected; it falls back
		// to the first remaining control or null. In that case the method still reports false, so
		// no notification follows.
		if(focusedControl==c)
		{
			if(!selectedControls.isEmpty())
			{
				focusedControl = (Control)selectedControls.get(0);
			}
			else
			{
				focusedControl = null;
			}
		}
		return(actuallyChangedSomething);
	}

	public void remove(View onWhat, Control c)
	{
		boolean actuallyChangedSomething = removeInternal(c);
		if(actuallyChangedSomething)
		{
			notifySelectionChanged(onWhat);
		}
	}

	public List getSelectedControls()
	{
		// Copy with the focused control moved to the front: [A, B, C] with focus on C gives [C, A,
		// B]. A focused control that is not in the selection is still inserted at the front.
		ArrayList rv = new ArrayList(selectedControls);
		if(rv.size() >0){
			if (focusedControl != null)
			{
				rv.remove(focusedControl);
				rv.add(0,focusedControl);
			}
		}
		return(rv);
	}

	public List getSelectedEntitiesForMoving(boolean containerCentric)
	{
		return(cleanupSelectedEntitiesForMoving(selectedControls,containerCentric));
	}

	public List getSelectedGroups()
	{
		// Returns the internal list, so later selection changes show through it.
		return(justSelectedGroups);
	}

	public boolean isSelected(Entity e)
	{
		return(selectedControls.indexOf(e)!=-1);
	}

	public boolean isSelected(String referenceId)
	{
		boolean foundIt = false;
		Iterator it = selectedControls.iterator();
		// Stops at the first control whose id equals referenceId; each selected entity needs a
		// non-null id for the equals call.
		for(;it.hasNext() && !foundIt;)
		{
			Entity iterated = (Entity)it.next();
			foundIt = iterated.getId().equals(referenceId);
		}
		return(foundIt);
	}

	public int getSelectedCount()
	{
		return(selectedControls.size());
	}
	
	private void notifySelectionChanged(View onWhat)
	{
		// The observer runs before the handles are rebuilt, so during its callback the handle list
		// still matches the previous state unless the observer forces a rebuild.
		if(mySingleSelectionObserver!=null) mySingleSelectionObserver.selectionChanged(onWhat, focusedControl);
		// update the handles!
		updateSelectionHandles();
	}
	
	public void setSelectionObserver(SelectionObserver toWhat) {mySingleSelectionObserver = toWhat;}

	/**
	 * Locked entities and header controls are dropped. Each other entity is replaced by its
	 * outermost container when containerCentric is set or that container is itself in the list.
	 * Duplicates are removed, keeping first-seen order. Example: [X inside P, P] without
	 * containerCentric gives [P]; [X] alone gives [X].
	 */
	public static List cleanupSelectedEntitiesForMoving(List whatEntities,boolean containerCentric)
	{
		Vector rv = new Vector();
		Entity containerMostEntity=null;
		for(int i=0;i<whatEntities.size();i++)
		{
			Entity iterated=(Entity)whatEntities.get(i);
			boolean isLocked = iterated.isLocked();
			// Only adapters wrapping a HeaderControl count as headers; any other entity is treated
			// as not a header.
			boolean isAHeaderControl = iterated instanceof TouchViewControlAdapter ? ((TouchViewControlAdapter)iterated).getTouchViewControl() instanceof HeaderControl : false;

			if(!isLocked && !isAHeaderControl)
			{
				containerMostEntity=iterated;
				// walk up to the top-most container
				if(containerMostEntity instanceof Control)
				{
					for(;((Control)containerMostEntity).getContainer()!=null;containerMostEntity=((Control)containerMostEntity)
						.getContainer());
				}
				if(containerCentric || whatEntities.contains(containerMostEntity))
				{
					iterated=containerMostEntity;
				}

				if(!rv.contains(iterated))
				{
					rv.add(iterated);
				}
			}
		}
		return(rv);
	}

	public void entityCreated(Entity entity, View view, Object createdBy)
	{
		;
	}

	public void entityRemoved(List removedEntities, Object removedBy, View onWhat)
	{
		;
	}
	
	public void entityModified(Entity modifiedEntity, View view, Object modifiedBy, EntityModificationHint hint)
	{
		// A group change can alter which groups exist, so the whole handle set is rebuilt; moves
		// and resizes only need new positions for this entity.
		if(hint.isHintedAt(Hint.GroupStatusChanged))
		{
			updateSelectionHandles();
		}
		else if(hint.areAnyOfTheseHintedAt(Hint.LocationChanged,Hint.BoundaryChanged))
		{
			updateHandlePositions(modifiedEntity);
		}
	}

	public void entitiesModified(List modifiedEntities, View view, Object modifiedBy, EntityModificationHint hint)
	{
		if(hint.isHintedAt(Hint.GroupStatusChanged))
		{
			updateSelectionHandles();
		}
		else if(hint.areAnyOfTheseHintedAt(Hint.LocationChanged,Hint.BoundaryChanged,Hint.StyleChanged))
		{
			for(Iterator i=modifiedEntities.iterator();i.hasNext();)
			{
				Entity iterated=(Entity)i.next();
				updateHandlePositions(iterated);
			}
		}
	}

	@Override
	public void activeLanguageChanged(View onWhat)
	{
		// Uses the view's own list of selected entities, not this facility's list.
		List selectedEntities = onWhat.getSelectedEntities();
		for(Iterator i=selectedEntities.iterator();i.hasNext();)
		{
			Entity iterated=(Entity)i.next();
			updateHandlePositions(iterated);
		}
	}

	private void updateHandlePositions(Entity ofThisModifiedEntity)
	{
		// The focused handle is also in selectionHandles, so checking it first only skips the
		// search.
		if(focusedHandle != null && focusedHandle.getEntity() == ofThisModifiedEntity)
		{
			focusedHandle.updateHandlePositions();
		}
		else
		{
			SelectionHandleStrategy soughtHandle = getHandle(ofThisModifiedEntity);
			if(soughtHandle != null)
			{
				soughtHandle.updateHandlePositions();
			}
		}
		// Recurses through enclosing groups so their handles follow the member's new bounds; the
		// recursion ends at an entity with no group.
		if(ofThisModifiedEntity.getGroup()!=null)
		{
			updateHandlePositions(ofThisModifiedEntity.getGroup());
		}
	}
	
	private SelectionHandleStrategy getHandle(Entity ofThisModifiedEntity)
	{
		Iterator it = selectionHandles.iterator();
		SelectionHandleStrategy soughtHandle = null;
		// Matches by reference and takes the first hit; the cast requires every stored handle to
		// be a StandardSelectionHandleStrategy.
		for(; it.hasNext() && soughtHandle == null;)
		{
			soughtHandle = (StandardSelectionHandleStrategy)it.next();
			if(soughtHandle.getEntity()!=ofThisModifiedEntity)
			{
				soughtHandle = null;
			}
		}
		// An entity with no handle of its own uses the handle found for its highest-level
		// container, if there is one.
		if(soughtHandle == null)
		{
			soughtHandle = getContainersHandle(ofThisModifiedEntity);
		}
		return(soughtHandle);
	}
	
	private SelectionHandleStrategy getContainersHandle(Entity ofThisModifiedEntity)
	{
		SelectionHandleStrategy rv = null;
		if(ofThisModifiedEntity instanceof Control)
		{
			ControlContainer controlContainer = ContainerFacility.getHighestLevelContainer((Control)ofThisModifiedEntity);
			if(controlContainer!=null)
			{
				rv = getHandle(controlContainer);
			}
		}
		return(rv);
	}

	/*
	 * The selection facility is bound to each view that it represents.
	 */
	private SelectionHandleStrategy focusedHandle = null;
	/**
	 * Rebuilt from scratch by updateSelectionHandles: first one strategy per selected control,
	 * then one per selected group.
	 */
	private List selectionHandles = new Vector();

	public void paintSelectionHandles(Graphics2D graphics, View onWhat)
	{
		for(Iterator iterator=selectionHandles.iterator();iterator.hasNext();)
		{
			StandardSelectionHandleStrategy iterated = (StandardSelectionHandleStrategy)iterator.next();
			Color paintColor = choosePaintColor(iterated, onWhat);
			iterated.paint(graphics, paintColor);
		}
		// The focused handle is painted again after the loop, so its focus color lies on top of
		// the normal one.
		if (focusedHandle != null)
		{
			focusedHandle.paint(graphics, ColorConstants.FOCUSED_OUTSIDE);
		}
	}

	private Color choosePaintColor(SelectionHandleStrategy forThisSelectedEntity, View onWhat)
	{
		// Views without layering always get the normal selection color.
		if(onWhat.supportsLayering())
		{
			Entity e = forThisSelectedEntity.getEntity();
			boolean isControlsLayerTheActiveOne = false;
			if(e instanceof Control)
			{
				isControlsLayerTheActiveOne = ((LayeredView)onWhat)
					.isControlLayerActive((Control)forThisSelectedEntity.getEntity());
			}
			else if(e instanceof Group)
			{
				// A group's layer is judged by its first grouped control; a null or empty list
				// leaves the flag false and gives the non-active color.
				List controls = GroupFacilitator.getGroupedControls((Group)e);
				if(controls!=null && !controls.isEmpty())
				{
					isControlsLayerTheActiveOne = ((LayeredView)onWhat).isControlLayerActive((Control)controls.get(0));
				}
			}
			if (!isControlsLayerTheActiveOne) return ColorConstants.SELECTION_NON_ACTIVE_LAYER;
		}
		return ColorConstants.SELECTION_OUTSIDE;
	}

	/**
	 * 
	 * @param graphics the Java2D Graphics used for this render.
	 * @param ofThese
	 *            paint handles on entities of this collection
	 */
	public void paintSelectionHandles(Graphics2D graphics,
										List ofThese)
	{
		// Filters by membership in ofThese and always uses the normal color, but the focused
		// handle is painted even when its entity is not in the list.
		for(Iterator iterator=selectionHandles.iterator();iterator.hasNext();)
		{
			StandardSelectionHandleStrategy iterated = (StandardSelectionHandleStrategy)iterator.next();
			if(ofThese.contains(iterated.getEntity()))
			{
				iterated.paint(graphics, ColorConstants.SELECTION_OUTSIDE);
			}
		}
		if (focusedHandle != null)
		{
			focusedHandle.paint(graphics, ColorConstants.FOCUSED_OUTSIDE);
		}
	}

	public void updateSelectionHandles()
	{
		selectionHandles.clear();
		// Reset so that a strategy from an earlier selection is not kept as the focused one.
		focusedHandle = null;
		for(Iterator iterator=selectedControls.iterator();iterator.hasNext();)
		{
			Entity iterated = (Entity)iterator.next();
			addSelectionHandle(iterated);
	 	}
		// Groups come after controls, so getHandleAt prefers a control's handle over its group's
		// at the same point.
		for(Iterator iterator=justSelectedGroups.iterator();iterator.hasNext();)
		{
			Entity iterated = (Entity)iterator.next();
			addSelectionHandle(iterated);
	 	}
	}
	private void addSelectionHandle(Entity entity)
	{
		SelectionHandleStrategy iterated = SelectionHandleStrategyFactory.getStrategy(entity);
		selectionHandles.add(iterated);
		// Reference comparison with the current focused control.
		if(getFocusedControl()==entity)
		{
			focusedHandle = iterated;
		}
	}
	/**
	 * 
	 * @param atThisPoint
	 * @return null = no selection handle at that point.
	 */
	public SelectionHandleStrategy getHandleAt(Point atThisPoint)
	{
		// Returns the first handle in list order whose contains gives an index other than -1.
		SelectionHandleStrategy rv=null;
		for(Iterator iterator=selectionHandles.iterator();rv==null && iterator.hasNext();)
		{
			SelectionHandleStrategy iterated = (SelectionHandleStrategy)iterator.next();
			int maybeAHandle = iterated.contains(atThisPoint);
			if(maybeAHandle!=-1)
			{
				rv=iterated;
			}
		}
		return(rv);
	}
	
	public HandleInfo getHandleInfoAt(Point atThisPoint)
	{
		HandleInfo rv=null;
		for(Iterator iterator=selectionHandles.iterator(); rv==null && iterator.hasNext();)
		{
			SelectionHandleStrategy iterated = (SelectionHandleStrategy)iterator.next();
			int maybeAHandle = iterated.contains(atThisPoint);
			if(maybeAHandle!=-1)
			{
				// The index from contains becomes the corner; for a
				// HorizontalSizableSelectionHandleStrategy it is 0 or 1, the grab handle that was
				// hit.
				rv=new HandleInfo(iterated,maybeAHandle);
			}
		}
		return rv;
	}
}
