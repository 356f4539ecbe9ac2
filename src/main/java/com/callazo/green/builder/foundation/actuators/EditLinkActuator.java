/*
 * Assigns a link to the selected entities, or removes it, as one undo step, and can set
 * underlining on their style at the same time. The link and the entity list come from an
 * AssignLinkInteraction. A non-blank link value is registered with the view's links director, and
 * that registered trait is the one applied. Each affected entity gets its link and style set
 * without a preview and then renders once. Snapshots taken before and after all changes go to the
 * token actuator, and then observers are notified.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.link.LinksDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StylesDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

import javax.swing.ImageIcon;

public class EditLinkActuator extends ActuatorAbstract {

	private ModificationObservable modificationObservable;
	private EntityModificationHint hint;

	@Override
	public String getTitleResourceKey() {
		return "edit.link";
	}

	@Override
	public ImageIcon getIcon(){
		return VbImage.IMAGE_LINK.getIcon();
	}

	private String descriptorKey = "event-descriptor.link";

	public EditLinkActuator(final ModificationObservable modificationObservable, final TokenActuator undoRedoTokenActuator){
		this.modificationObservable = modificationObservable;
		hint = new EntityModificationHint();
		hint.addHint(Hint.LinkChanged);
		this.undoRedoTokenActuator = undoRedoTokenActuator;
	}

	/**
	 * The interaction used to assign a link to entities.
	 */
	public static interface AssignLinkInteraction {

		public View getView();

		public List getEntities();

		public Link getLink();

		/**
		 * Read for each entity whose link is set, to decide the underline on its copied style.
		 */
		public boolean linkIsUnderlined();
	}

	/**
	 * The interaction used to add a link to a view.
	 */
	public static interface AddLinkInteraction {

		public View getView();

		public Link getLink();
	}

	/**
	 * Returns the interaction's link, or null if its value was null or empty; a value of only
	 * spaces is still returned even though the links were removed.
	 */
	public Link assignLink(final AssignLinkInteraction interaction, final Object caller) {
		final List entities = interaction.getEntities();
		final View view = interaction.getView();

		Link link = interaction.getLink();
		// A link without a value is treated as removing the link.
		if (link.getLinkValue() == null || link.getLinkValue().length() == 0) {
			link = null;
		}

		final LinksDirector linksDirector = (LinksDirector)((TraitableView)view).getTraitDirector(Link.class);
		Entity entity;

		Trait linkUsed = null;

		beforeState = undoRedoTokenActuator.takeSnapshot(view);
		// A value of only spaces passes the check above but trims to empty here, so linkUsed stays
		// null and links are removed.
		if (link != null) {
			String value = link.getLinkValue();
			if (value != null) {
				value = value.trim();
				if (value.length() > 0) {
					linkUsed = linksDirector.addTrait(link);
				}			
			}
		}

		for(int i = 0; i < entities.size(); i++){
			entity = (Entity)entities.get(i);
			// Only ungrouped entities or the focused control are changed, and only those whose
			// link trait is active.
			if((entity.getGroup() == null) || (view.getFocusedControl() == entity)){
				if (entity.getTraits().isActiveTrait(Traits.LINK_TRAIT_ID)) {
					if (linkUsed != null) {
						entity.setTraitWithoutRenderingPreview(Link.class, linkUsed, view);
						if (entity.getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID)) {
							final StylesDirector stylesDirector = (StylesDirector) ((TraitableView) view).getTraitDirector(Style.class);
							// The style is copied, given the new underline and registered with the
							// styles director rather than edited in place; the registered result
							// is what the entity receives.
							Trait newStyle = entity.getTrait(Style.class).copy();
							((Style) newStyle).setUnderline(interaction.linkIsUnderlined());
							newStyle = stylesDirector.addTrait(newStyle);
							entity.setTraitWithoutRenderingPreview(Style.class, newStyle, view);
						}
					} else {
						entity.removeTrait(Link.class);
					}
					// One render per entity, after both link and style have been set.
					entity.renderPreview(interaction.getView());
				}
			}
		}
		// The notice below names every entity in the list, including those skipped by the gate.
		afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();

		// Mark the view as modified and refresh it.
		modificationObservable.notifyChange(entities, view, caller, hint);
		return(link);
	}
}
