/*
 * Assigns or clears an enable/disable condition on a set of items and records it as one undo step.
 * A non-blank expression is registered with the view's enable-conditionals director, and the
 * instance it returns is applied. A null, empty or whitespace-only expression removes the
 * condition instead. Only ungrouped items or the focused control are touched, and only those reach
 * the undo record and change notice.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditionalsDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public class EditEnablerActuator extends ActuatorAbstract {

	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

	@Override
	public String getTitleResourceKey() {
		return "edit.enabler";
	}
	
	private String descriptorKey = "event-descriptor.enable-disable-expression";
	
	@Override
	public ImageIcon getIcon(){
		return VbImage.IMAGE_ENABLE_DISABLE.getIcon();
	}

	public EditEnablerActuator(final ModificationObservable modificationObservable, final TokenActuator undoRedoTokenActuator){
		this.modificationObservable = modificationObservable;
		hint = new EntityModificationHint();
		hint.addHint(Hint.EnableDisableConditionChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}
	
	/**
	 * Returns the registered conditional, or null when the condition was removed.
	 */
	public Conditional actuate(final View view, final List conditionalables, final EnableConditional enablerConditional, final Object caller) {
		final EnableConditionalsDirector enableConditionalsDirector = 
			(EnableConditionalsDirector)((TraitableView)view).getTraitDirector(EnableConditional.class);
		
		Entity entity;
		Conditional newConditional;
		final List entities = new Vector();
		Object object;
		Traitable traitable;
		
		newConditional = null;

		// Taken before any change; if no item qualifies, it is never paired with an after
		// snapshot.
		beforeState = undoRedoTokenActuator.takeSnapshot(view);
			
		if(enablerConditional != null){
			String expression = enablerConditional.getExpression();
			if(expression != null){
				expression = expression.trim();
				// For example, " x " trims to "x" and is registered, while "   " trims to empty
				// and leaves newConditional null.
				if(expression.length() > 0){
					newConditional = (Conditional)enableConditionalsDirector.addTrait(enablerConditional);
				}				
			}				
		}

		for(int i = 0; i < conditionalables.size(); i++){
			object = conditionalables.get(i);
			if(object instanceof Traitable){
				traitable = (Traitable)object;
				// Each Traitable is cast to Entity to read its group and compare it with the
				// focused control.
				entity = (Entity)traitable;
				// This gate covers both setting and removal, so grouped members other than the
				// focused control keep their current condition.
				if((entity.getGroup() == null) || (view.getFocusedControl() == entity)){
					if(newConditional != null){
						if(traitable instanceof Entity){
							// Setting also needs the enable/disable trait to be active; removal
							// does not.
							if(((Entity)traitable).getTraits().isActiveTrait(Traits.ENABLE_DISABLE_EXPRESSION_TRAIT_ID)){
								traitable.setTrait(EnableConditional.class, newConditional, view);
							}
						}
						else{
							traitable.setTrait(EnableConditional.class, newConditional, view);
						}
					} else {
						traitable.removeTrait(EnableConditional.class);
					}			
					entities.add(traitable);
				}
			}
		}

		// The after snapshot, undo entry and notification happen only when at least one item
		// passed the gate.
		if(!entities.isEmpty()){
			afterState = undoRedoTokenActuator.takeSnapshot(view);
	        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
	        resetToken();
			modificationObservable.notifyChange(entities, view, caller, hint);
		}
		return(newConditional);
	}
}
