/*
 * Assigns or clears a show/hide condition on a set of traitable items and records the change as
 * one undo step. A non-blank expression is first registered with the view's conditionals director,
 * and the instance it returns is the one applied. A null or blank expression instead removes the
 * condition. After the loop, snapshots go to the token actuator and observers are notified, but
 * only if some item was Traitable.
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
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public class EditConditionalActuator extends ActuatorAbstract {
	
	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

	@Override 
	public String getTitleResourceKey() {
		return "edit.conditional";
	}
	
	private String descriptorKey = "event-descriptor.conditional-expression";
	
	@Override 
	public ImageIcon getIcon(){
		return VbImage.IMAGE_CONDITIONAL.getIcon();
	}

	public EditConditionalActuator(final ModificationObservable modificationObservable, final TokenActuator undoRedoTokenActuator){
		this.modificationObservable = modificationObservable;
		hint = new EntityModificationHint();
		hint.addHint(Hint.ShowHideConditionChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}
	
	/**
	 * Returns the registered conditional, or null when the condition was removed.
	 */
	public Conditional actuate(final View view, final List conditionalables, final Conditional conditional, final Object caller) {
		final ConditionalsDirector conditionalsDirector = (ConditionalsDirector)((TraitableView)view).getTraitDirector(Conditional.class);

		Conditional newConditional;
		final List entities = new Vector();
		Object object;
		Traitable traitable;

		beforeState = undoRedoTokenActuator.takeSnapshot(view);
			
		// The conditional is registered only when its expression is not blank; otherwise
		// newConditional stays null. The removal branch below runs when newConditional is null.
		newConditional = null;

		if(conditional != null){
			String expression = conditional.getExpression();
			if(expression != null){
				// Trimming makes an expression of only spaces, such as "  ", count as blank, which
				// leads to removal.
				expression = expression.trim();
				if(expression.length() > 0){
					newConditional = (Conditional)conditionalsDirector.addTrait(conditional);
				}				
			}				
		}

		for(int i = 0; i < conditionalables.size(); i++){
			object = conditionalables.get(i);
			if(object instanceof Traitable){
				traitable = (Traitable)object;
				if (newConditional != null) {
					// Entities get the condition only when they are ungrouped or focused, and only
					// if their traits allow a show/hide expression; other traitables always get
					// it.
					if (traitable instanceof Entity) {
						if((((Entity)traitable).getGroup() == null) || (view.getFocusedControl() == (Entity)traitable)){
							if (((Entity) traitable).getTraits().isActiveTrait(Traits.SHOW_HIDE_EXPRESSION_TRAIT_ID)) {
								traitable.setTrait(Conditional.class, newConditional, view);
							}
						}
					} else {
						traitable.setTrait(Conditional.class, newConditional, view);
					}
				}
				else{
					// Removal is not limited by grouping or by the active trait, so grouped
					// members lose their condition too.
					traitable.removeTrait(Conditional.class);
				}
				// Every Traitable is listed for the undo record and notification, including ones
				// skipped above.
				entities.add(traitable);
			}
		}

		// With no Traitable items, no undo entry or notification is made.
		if(!entities.isEmpty()){
			afterState = undoRedoTokenActuator.takeSnapshot(view);
	        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
	        resetToken();
			// Mark the view as modified and refresh it.
			modificationObservable.notifyChange(entities, view, caller, hint);
		}
		return(newConditional);
	}
}
