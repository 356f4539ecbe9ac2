package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StylesDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

import javax.swing.ImageIcon;

/**
 * Applies one style to a set of controls as a single undoable step.
 */
public class ChangeStyleActuator extends ActuatorAbstract {
	
	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;
	
	@Override 
	public String getTitleResourceKey() {
		return "edit.style";
	}
	
	private String descriptorKey = "event-descriptor.style-change";
	
	@Override 
	public ImageIcon getIcon(){
		return VbImage.STYLE_ICON_22X22.getIcon();
	}
	
	public ChangeStyleActuator(final ModificationObservable modificationObservable, final TokenActuator undoRedoTokenActuator){
		this.modificationObservable = modificationObservable;
		hint = new EntityModificationHint();
		hint.addHint(Hint.StyleChanged);
		hint.addHint(Hint.BoundaryChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}
	
	/**
	 * This method sets a style on a variety of controls.  Grouped controls only get the style
	 * when they are the focused control.
	 * 
	 * @param view	the view on which the style is being applied.
	 * @param controls	the controls that are getting the new style.
	 * @param style		the proposed style.
	 * @param caller	an object that identifies who triggered this event.
	 */
	public void actuate(final View view, final List controls, final Style style, final Object caller){
		final StylesDirector stylesDirector = (StylesDirector)((TraitableView)view).getTraitDirector(Style.class);

		Control control;
		Trait styleUsed;

		beforeState = undoRedoTokenActuator.takeSnapshot(view);
		// The style is registered with the view's director once, and the returned trait is the
		// instance shared by every control.
		styleUsed = stylesDirector.addTrait(style);
		for(int i = 0; i < controls.size(); i++){
			control = (Control)controls.get(i);
			// A control inside a group is restyled only when it is the focused control; other
			// group members keep their style.
			if(control.getGroup() != null){
				if(view.getFocusedControl() == control){
					setStyleAsAppropriate(control, styleUsed, view);
				}
			}
			else{
				setStyleAsAppropriate(control, styleUsed, view);
			}
		}
		afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();

		// Mark the view as modified and refresh it.
		modificationObservable.notifyChange(controls, view, caller, hint);
	}
	
	/**
	 * Controls without the active trait flag 4 are skipped. The preview is rendered once, after
	 * the style is set.
	 */
	private void setStyleAsAppropriate(final Control control, final Trait styleUsed, final View view) {
		if(control.getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID)){
			control.setTraitWithoutRenderingPreview(Style.class, styleUsed, view);
			control.renderPreview(view);
		}
	}	
}
