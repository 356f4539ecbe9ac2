package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CompoundMemento implements Memento, UndoList
{
    /**
     * Order of addition is kept, and restore depends on it. The same memento can appear twice, and
     * it will then be restored twice.
     */
    private List<Memento> subMementos = new ArrayList<>();
    private UndoList parentUndoList;
    private Description description;

    private boolean reverseMementos;

    /**
     This constructor specifies a parent undoList, and the compound memento will add itself
     to that parent only when there is at least one member of the subMementos list.
     @param parentUndoList the undoList onto which this compound memento should be added, when appropriate. Typically
     this will be an undolord that is managing undo requests.
     */
    public CompoundMemento(UndoList parentUndoList)
    {
        this.parentUndoList = parentUndoList;
    }

    /**
     This constructor specifies a parent undoList, and a description. The compound memento will add itself
     to the parent only if there is at least one member of the subMementos list.
     @param parentUndoList the undoList onto which this compound memento should be added, when appropriate
     @param description the description to be used by getDescription().
    */
    public CompoundMemento(UndoList parentUndoList, Description description)
    {
        this.description = description;
        this.parentUndoList = parentUndoList;
    }

    public CompoundMemento()
    {
    }

    /**
     This method lets you specify or change the description. It is suggested that if you are going to
     do this, you specify a non-parameterized version of the description. That is, don't specify a description
     which has an embedded object reference, since this gets captured as part of the description object, and
     this string cached in the object is not replaced when the object replacement occurs during restore
     operations.
     @param description the description that will be used
     */
    public void setDescription(Description description)
    {
        this.description = description;
    }

    /**
     By default, when performing a restore operation, the mementos are applied in the order in which
     they were added. Calling this makes restore operations apply them in the reverse order instead.
     */
    public void reverseMementos()
    {
        reverseMementos = true;
    }


    /**
     Adds the specified memento to the list. If this is the first memento added, and the parentUndoList onto which
     this compoundMemento should be added is not null, it is added immediately to that parent. If there are no mementos
     added, nothing is added to the parent.
     @param memento the memento to be added
     */
    public void add(Memento memento)
    {
        subMementos.add(memento);
        // Registering on the first add, rather than at construction, keeps an empty compound out
        // of the parent list. A second or later add never registers again, so the parent holds
        // this object at most once from this path.
        if (subMementos.size()==1 && parentUndoList!=null)
            parentUndoList .add(this);
    }


    /**
     Allows you to add all of the mementos from another UndoList to the compoundMemento list.
     @param undoList the other undolist that should supply the mementos
     */
    public void add(UndoList undoList)
    {
        // Each memento from the other list goes through add(Memento), so pulling in from an empty
        // list leaves this compound unregistered, while a non-empty one registers it if it was
        // empty before.
        Iterator<Memento> mementoIter = undoList.undoIterator();
        while (mementoIter.hasNext())
        {
            add(mementoIter.next());
        }
    }


    /**
     Returns the description assigned to this CompoundMemento using the setDescription, if one was assigned.
     If no description was assigned to the CompoundMemento via setDescription, "Compound Operation" is returned.
     */
    public String getDescription(LanguageInfo languageInfo)
    {
        // A null description falls back to a fixed English string whatever languageInfo says.
        if (description==null)
            return "Compound Operation";
        else
            return description.getDescription(languageInfo);
    }


    /**
     Undoes all of the mementos in the list, in the order in which they were added, or in reverse order
     if reverseMementos() was called.
     @param undoList the list to which the redo memento should be added
     @param thingToDeltamemento the owner that will be supplied to each of the submementos as they are restored.
     */
    public void restore(com.callazo.logicbuilder.foundation.services.undo.UndoList undoList, Modifiable thingToDeltamemento)
    {
        // The redo compound gets the same description and order flag. Sub-mementos add their
        // inverses to it as they restore, and it joins undoList only when the first inverse
        // arrives, so a restore that yields nothing adds nothing.
        CompoundMemento redoMemento = new CompoundMemento(undoList, description);
        // Copying the flag means redoing the redo replays the sub-mementos in the same direction
        // this restore uses.
        redoMemento.reverseMementos = reverseMementos;

        if (reverseMementos)
            restoreInReverse(redoMemento, thingToDeltamemento);
        else
            restoreInOrder(redoMemento, thingToDeltamemento);
    }


    private void restoreInOrder(CompoundMemento redoMemento, Modifiable thingToDeltamemento)
    {
        Iterator<Memento> iterator = subMementos.iterator();
        while(iterator.hasNext())
        {
            Memento memento = iterator.next();
            memento.restore(redoMemento, thingToDeltamemento);
        }
    }


    private void restoreInReverse(CompoundMemento redoMemento, Modifiable thingToDeltamemento)
    {
        // Starting the list iterator at size() puts the cursor after the last element, so
        // previous() walks from the newest memento to the oldest. An empty list gives no steps.
        ListIterator<Memento> listIterator = subMementos.listIterator(subMementos.size());

        while(listIterator.hasPrevious())
        {
            Memento memento = listIterator.previous();
            memento.restore(redoMemento, thingToDeltamemento);
        }
    }

    /**
    Provide an iterator of the list of submementos. DEBUGGING ONLY
     */
    public Iterator debugIterator()
    {
        return subMementos.iterator();
    }


    //<editor-fold desc="methods for the UndoList interface">

    public Iterator<Memento> undoIterator()
    {
        return subMementos.iterator();
    }



    public void operationComplete(com.callazo.logicbuilder.foundation.services.undo.UndoList undoList)
    {
        // This adds the compound even when it holds no mementos, unlike add(Memento), and it does
        // not check whether the compound already joined its parent.
        undoList.add(this);
    }

    //</editor-fold>


//<editor-fold desc="CompoundMemento.Description">
    /**
    This interface is used to describe a compound action. It is used again for the compound memento
    created in the restore() method.
     */
    public interface Description
    {
        /**
         @return the description of the operation
         */
        public String getDescription(LanguageInfo languageInfo);
    }
//</editor-fold>

}
