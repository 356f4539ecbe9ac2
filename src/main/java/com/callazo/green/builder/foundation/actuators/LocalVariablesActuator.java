package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditionalsDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColorsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.merge.LocalVariableMerger;
import com.callazo.salamander.api.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Finds, renames and removes local variable references in a view's conditionals, microblock paths
 * and dynamic image-map columns.
 */
public class LocalVariablesActuator extends ViewActuator
{
    /**
     * References to a local variable inside expressions and paths are written with this tag on
     * both sides, for example "$$temp$$" for a variable named temp.
     */
    private static final String LOCAL_VAR_EXPRESSION_TAG = "$$";

    protected EntityModificationHint hint;

    public LocalVariablesActuator( ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator,ViewDirector viewDirector)
    {
        super( modificationObservable, undoRedoTokenActuator,viewDirector);
        hint = new EntityModificationHint();
    }

    public void triggerViewChange(GraphicView view){
        this.modificationObservable.viewChange(view,true);
    }

    /**
     * Adds a new local variable to the specified graphic view
     * @param view graphic view to receive the local variable
     * @param localVariable  new local variable
     */
    public void addLocalVariable(GraphicView view, LocalVariable localVariable)
    {
        view.addLocalVariable(localVariable);
    }

    /**
     * Deletes the local variable from the specified graphic view
     * @param view graphic view from which local variable is removed
     * @param localVariable local variable to remove
     */
    public void deleteLocalVariable(GraphicView view, LocalVariable localVariable)
    {
        view.deleteLocalVariable(localVariable);
    }

    /**
     * Changes the name of an existing local variable
     * @param oldVariable the variable to rename
     * @param newName the new name
     */
    public void changeLocalVariableName(LocalVariable oldVariable, String newName)
    {
        oldVariable.setName(newName);
    }

    /**
     * Changes the type of an existing local variable
     * @param oldVariable the variable to change
     * @param newType the new type
     */
    public void changeLocalVariableType(LocalVariable oldVariable, LocalVariable.Type newType)
    {
        oldVariable.setType(newType);
    }

    /**
     * Determines whether or not this local variable is being used in this graphic view, either in a conditional, or a microblock path, or as a dynamic column
     * @param view the view to search for usage of the variable
     * @param name the name of the variable
     * @return true if it is used in the view, else false
     */
    public boolean isLocalVariableUsedInView(GraphicView view, String name)
    {
        return isUsedInConditionals(view, name) || isUsedInControls(view, name);
    }

    /**
     * Determines whether or not this variable is being used in this view in a conditional
     * @param view the view to search for the conditionals/traits
     * @param name the name of the variable
     * @return true if it is used in the view's conditionals, else false
     */
    private boolean isUsedInConditionals(GraphicView view, String name)
    {
        // The search stops at the first match, because a yes or no answer is enough here.
        final boolean FIRST_OCCURRENCE_ONLY = true;
        List<Trait> conditionals = findConditionals(view, name, FIRST_OCCURRENCE_ONLY);
        return ( conditionals.size() > 0 );
    }

    /**
     * Determines whether or not this variable is being used in this view in a control
     * @param view the view to search for the controls
     * @param name the name of the variable
     * @return true if it is used in the view's controls, else false
     */
    private boolean isUsedInControls(GraphicView view, String name)
    {
        final boolean FIRST_OCCURRENCE_ONLY = true;
        List<Control> controls = findControls(view, name, FIRST_OCCURRENCE_ONLY);
        return ( controls.size() > 0 );
    }

    /**
     * Removes the local variable from all expressions in which it appears
     * @param view the view in which the local variable is used
     * @param oldName name of the local variable
     */
    public void removeLocalVariableFromExpressions(GraphicView view, String oldName)
    {
        // An empty new name means removal: matching expressions and microblock paths are cleared
        // entirely instead of having the name substituted.
        renameLocalVariableInExpressions(view, oldName, "");
    }

    /**
     * Renames the local variable in all expressions in which it appears
     * @param view the view in which the local variable is used
     * @param oldName old name of the local variable
     * @param newName new name of the local variable
     */
    public void renameLocalVariableInExpressions(GraphicView view, String oldName, String newName)
    {
        // The empty name is left untagged so later steps can tell removal from renaming with
        // isEmpty().
        String newNameExpression = newName.isEmpty() ? newName : LOCAL_VAR_EXPRESSION_TAG + newName + LOCAL_VAR_EXPRESSION_TAG;
        String oldNameExpression = LOCAL_VAR_EXPRESSION_TAG + oldName + LOCAL_VAR_EXPRESSION_TAG;

        // Conditionals are handled before controls, so during removal the control traits are
        // cleared before microblock paths are rewritten.
        renameConditionals(view, oldNameExpression, newNameExpression);

        renameLocalVariableInControls(view, oldNameExpression, newNameExpression);
    }

   /**
     * Retrieve all trait types from a view and update any expression patterns that
     * contain the oldName that corresponds to the renamed local variable.
     * @param view the view in which the local variable is used
     * @param oldNameExpression the old name of the local variable in expression form
     * @param newNameExpression the new name of the local variable in expression form ("" if variable is removed)
     */
    private void renameConditionals(GraphicView view, String oldNameExpression, String newNameExpression)
    {
        final boolean ALL_OCCURRENCES = false;
        List<Trait> conditionals = findConditionals(view, oldNameExpression, ALL_OCCURRENCES);
        Iterator it = conditionals.iterator();
        while (it.hasNext())
        {
            Trait trait = (Trait) it.next();
            String expression = trait.getPropertyValue("expression");
            // On removal the whole expression is emptied, since leaving the rest of an expression
            // without the variable could change its meaning.
            if (newNameExpression.isEmpty())
            {
                expression = "";
                // Runs once for every matching trait; after the first run the later runs find
                // nothing left to remove.
                clearTraitsInControls(view, oldNameExpression);
            }
           else
                expression = StringUtility.stringReplace(expression, oldNameExpression, newNameExpression);
            trait.setPropertyValue("expression", expression);
        }
    }

    /**
     * Removes any show-hide, enable or variable-color trait whose expression names the variable,
     * then sends one notice for all three kinds of change.
     */
    private void clearTraitsInControls(GraphicView view, String oldNameExpression)
    {
        List<Control> controls = view.getControls();
        Boolean traitRemoved = false;
        for (Control control: controls)
        {
            Trait trait = control.getTrait(Conditional.class);
            if (trait != null && trait.getPropertyValue("expression").contains(oldNameExpression))
            {
                control.removeTrait(Conditional.class);
                traitRemoved = true;
            }
            trait = control.getTrait(EnableConditional.class);
            if (trait != null && trait.getPropertyValue("expression").contains(oldNameExpression))
            {
                control.removeTrait(EnableConditional.class);
                traitRemoved = true;
            }
            trait = control.getTrait(VariableColor.class);
            if (trait != null && trait.getPropertyValue("expression").contains(oldNameExpression))
            {
                control.removeTrait(VariableColor.class);
                traitRemoved = true;
            }
        }
        if (traitRemoved)
        {
            Hint traitsRemovedHints[] = {Hint.ShowHideConditionChanged, Hint.EnableDisableConditionChanged, Hint.VariableColorChanged};
            EntityModificationHint hint = new EntityModificationHint(traitsRemovedHints);
            // Every control in the view is passed, not only the changed ones, and this happens
            // only when at least one trait was removed.
            this.modificationObservable.notifyChange(controls, view, null, hint);
        }
    }

    private List<Trait> findConditionals(GraphicView view, String soughtVariableName, boolean firstOccurrenceOnly)
    {
        List<Trait> foundConditionals = new Vector<Trait>();
        ConditionalsDirector showHideConditionalsDirector = (ConditionalsDirector) view.getTraitDirector(Conditional.class);
        EnableConditionalsDirector enablerConditionalsDirector = (EnableConditionalsDirector) view.getTraitDirector(EnableConditional.class);
        VariableColorsDirector variableColorConditionalsDirector = (VariableColorsDirector) view.getTraitDirector(VariableColor.class);
        // Traits from all three directors are searched in one list: show-hide, then enable, then
        // variable color.
        List<Trait> combinedTraitsList = new ArrayList<Trait>(Arrays.asList(showHideConditionalsDirector.getTraits()));
        combinedTraitsList.addAll(Arrays.asList(enablerConditionalsDirector.getTraits()));
        combinedTraitsList.addAll(Arrays.asList(variableColorConditionalsDirector.getTraits()));

        Iterator it = combinedTraitsList.iterator();
        boolean findMore = true;
        while (findMore && it.hasNext())
        {
            Trait trait = (Trait) it.next();
            String expression = trait.getPropertyValue("expression");
            // Matching ignores case, so "$$Temp$$" matches a search for "$$temp$$".
            expression = expression.toLowerCase();
            // Does the trait's expression contain the variable we're looking for?
            if (expression.indexOf(soughtVariableName.toLowerCase()) > -1)
            {
                foundConditionals.add(trait);
                if (firstOccurrenceOnly)
                    findMore = false;
            }
        }
        return foundConditionals;
    }

    private void renameLocalVariableInControls(GraphicView view, String oldNameExpression, String newNameExpression)
    {
        // Finds controls by the tagged name, so image-map columns match after the tags are
        // stripped, for example "$$temp$$" gives "temp".
        List<Control> controls = findControls(view, oldNameExpression, false);

        for( Control control : controls)
        {
            if (control instanceof ImageControl)
            {
                // for a dynamic column we can just assign an empty string to the column name (to remove the local variable from the column)
                // so no need to differentiate if we're renaming or deleting
                ImageControl imageControl = (ImageControl) control;
                if( imageControl.isImageMap() && oldNameExpression.replaceAll("\\$","").equals(imageControl.getImageMap().getColumnLocalVariable()) )
                {
                    // Stripping every '$' makes a rename give the plain name and a removal give
                    // "".
                    imageControl.getImageMap().setColumnLocalVariable(newNameExpression.replaceAll("\\$",""));
                }
            }
            if (doesControlHaveMicroblockPath(control, oldNameExpression))
            {
                String newMicroblockPath = control.getMicroblockPath();
                if (newNameExpression.isEmpty())
                {
                    // On removal the whole microblock path is cleared, not only the variable part.
                    newMicroblockPath = "";
                }
                else
                {
                    newMicroblockPath = StringUtility.stringReplace(newMicroblockPath, oldNameExpression, newNameExpression);
                }
                control.setMicroblockPath(newMicroblockPath);
            }
        }
        // We've made changes to all the controls referencing this variable, so tell the application
        this.modificationObservable.notifyChange(controls, view, view, hint);
    }

    private List<Control> findControls(GraphicView view, String soughtVariableName, boolean firstOccurrenceOnly)
    {
        List<Control> foundControls = new Vector<Control>();
        List<Control> controls = view.getControls();
        Iterator it = controls.iterator();
        boolean findMore = true;
        while (findMore && it.hasNext())
        {
            Control control = (Control) it.next();
            // A control whose path matches is not also checked as a dynamic column.
            if (doesControlHaveMicroblockPath(control, soughtVariableName))
            {
                foundControls.add(control);
                if (firstOccurrenceOnly)
                    findMore = false;
            }
            else  // is it a dynamic column?
            {
                if (control instanceof ImageControl)
                {
                    ImageControl imageControl = (ImageControl) control;
                    if( imageControl.isImageMap() )
                    {
                        String currentVariableName = imageControl.getImageMap().getColumnLocalVariable();
                        // Column names are compared with exact case, unlike the case-free matching
                        // of microblock paths.
                        if (currentVariableName.equals(soughtVariableName.replaceAll("\\$","")))
                        {
                            foundControls.add(control);
                            if (firstOccurrenceOnly)
                                findMore = false;
                        }
                    }
                }
            }
        }
        return foundControls;
    }

    private boolean doesControlHaveMicroblockPath(Control control, String soughtMicroblockPath)
    {
        String microblockPath = control.getMicroblockPath();
        // Controls without a microblock path never match.
        if (microblockPath == null)
            return false;
        microblockPath = microblockPath.toLowerCase();
        return microblockPath.indexOf(soughtMicroblockPath.toLowerCase()) > -1;
    }

    /**
     * Merges the local variables in source view into destination view
     *
     * @param sourceView source view
     * @param destinationView destination view
     */
    public void merge(GraphicView sourceView, GraphicView destinationView)
    {
        new LocalVariableMerger(this, sourceView, destinationView).merge();
    }

}
