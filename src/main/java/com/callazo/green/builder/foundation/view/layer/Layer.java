/*
 * Holds a named, ordered group of controls with hidden, locked and show-controls flags, and hands
 * its traits, including an optional Conditional expression, to an EntityTraitDirector. The hidden
 * flag is pushed onto each control when it is added and whenever the layer is hidden or shown.
 * Aliased controls are first recorded by id and only become members when fixAliasControls resolves
 * them against a GraphicView, after which the id list is emptied. Equality and hashing depend on
 * the name alone.
 */
package com.callazo.green.builder.foundation.view.layer;

import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.ReorderableList;

import java.util.Vector;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Layer implements Traitable
    {
    /**
     * The list order is the layer's control order; moveUp and moveDown shift one control within
     * it.
     */
    private final ReorderableList<Control> controls = new ReorderableList<Control>();
    
    private String name;
    
    private boolean hidden;
    
    private boolean locked;

    /**
     * A display flag only; nothing in this class applies it to the controls.
     */
    private boolean showControls = false;
    
    // Used to save list of aliased control ids for control aliasing.
    private Vector<String> aliasControls = new Vector<String>();

    private EntityTraitDirector entityTraitDirector;

    public Layer(EntityTraitDirector entityTraitDirector)
        {
        this.entityTraitDirector = entityTraitDirector;
        }

    public Layer(String name, EntityTraitDirector entityTraitDirector)
        {
        this(entityTraitDirector);
        this.name = name;
        }
    
    public ReorderableList<Control> getControls()
    	{
    	return controls;
    	}

    public void add (Control control)
        {
        controls.add(control);

        // A new control takes on the layer's current hidden state, so adding to a hidden layer
        // hides it.
        control.setIsHidden(hidden);
        }

    public void remove(Control control)
        {
        controls.remove(control);
        }

    public void moveUp(Control control)
        {
        controls.moveUp(control);
        }

    public void moveDown(Control control)
        {
        controls.moveDown(control);
        }

    public void clear()
        {
        controls.clear();
        }

    public void merge(Layer... otherLayers)
        {
        for (Layer layer : otherLayers)
            {
            // Controls are appended in the order of the given layers, then each source layer is
            // emptied. addAll bypasses add, so the moved controls keep their own hidden state
            // rather than taking this layer's.
            controls.addAll(layer.getControls());
            layer.clear();
            }
        }

    public void setName(String name)
        {
        this.name = name;
        }

    public String getName()
        {
        return this.name;
        }

    public void hide()
        {
        hidden = true;
        // Pushes the new flag onto every control currently in the layer; controls added later get
        // it through add.
        toggleControlIsHidden();
        }

    public void show()
        {
        hidden = false;
        toggleControlIsHidden();
        }

    public boolean isHidden()
        {
        return hidden;
        }

    public void lock()
        {
        // Only records the flag; this class does not block changes while locked.
        locked = true;
        }

    public void unlock()
        {
        locked = false;
        }

    public boolean isLocked()
        {
        return locked;
        }

    public boolean contains(Control control)
        {
        return controls.contains(control);
        }

    private void toggleControlIsHidden()
        {
        for (Control control : controls)
            control.setIsHidden(hidden);
        }

    public void hideControls() { showControls = false; }
    
    public void showControls() { showControls = true; }
    
    public boolean isShowingControls() { return showControls; }
    
    public boolean hasControls()
    	{
    	return controls.size() > 0;
    	}
    
    /**
     * Used to add a new aliased control id for this layer.
     */
    public void addControlAlias(String controlAlias)
        {
        aliasControls.add(controlAlias);
        }
    
    /**
     * Adds every aliased control this layer referenced that can be found in the
     * given view, then clears the list of aliased control ids.
     */
    public void fixAliasControls( GraphicView view )
        {
        Control control;
        
        for (String controlId : aliasControls)
            {
            control = view.findControl(controlId);
            // Ids with no matching control in the view are skipped and then lost when the list is
            // cleared below.
            if ( control != null)
                {
                add(control);
                }
            }
        
        // Clearing means a second call does nothing until new aliases are added.
        if ( !aliasControls.isEmpty() )
            {
            aliasControls.clear();
            }
        }
    
    @Override
    public Trait setTrait(Class traitType, Trait traitValue, View view)
        {
        return entityTraitDirector.addTrait(traitType, traitValue, view);
        }

    @Override
    public Trait setTraitWithoutRenderingPreview(Class traitType, Trait traitValue, View view)
        {
        // There is no separate no-preview path; this does exactly what setTrait does.
        return setTrait(traitType, traitValue, view);
        }

    @Override
    public Trait getTrait(Class traitType)
        {
        return entityTraitDirector.getTrait(traitType);
        }

    @Override
    public Trait removeTrait(Class traitType)
        {
        return entityTraitDirector.removeTrait(traitType);
        }

    @Override
    public Trait[] getAssignedTraits()
        {
        return entityTraitDirector.getTraits();
        }

    @Override
    public void setAssignedTraits(Trait[] traits)
        {
        entityTraitDirector.setTraits(traits);
        }

    @Override
    public Traits getTraits()
        {
        // Returns a new Traits built with 1 on each call, not anything taken from the trait
        // director.
        return new Traits(1);
        }

    public String getExpression()
        {
        // Gives null when no Conditional trait is assigned.
        Conditional condition = (Conditional)getTrait(Conditional.class);
        if (condition != null)
            return condition.getExpression();
        else
            return null;
        }

    public boolean hasCondition()
        {
        String expression = getExpression();
        // A Conditional whose expression is empty counts as no condition, just like a missing one.
        return expression != null  &&  !expression.isEmpty();
        }

    public Conditional getCondition()
        {
        return (Conditional)getTrait(Conditional.class);
        }

    @Override
    public boolean equals(Object obj)
        {
        // Only the name is compared, so two layers with the same name are equal whatever their
        // controls or flags, and two unnamed layers are equal too.
        if (obj instanceof Layer)
            {
            Layer that = (Layer)obj;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(this.name, that.name);
            return builder.isEquals();
            }
        else
            {
            return false;
            }
        }

    @Override
    public int hashCode()
        {
        // Hashes the name alone, which keeps it consistent with equals.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(name);
        return builder.hashCode();
        }

    @Override
    public String toString()
        {
        return "Layer [" + name + "]";
        }
    }
