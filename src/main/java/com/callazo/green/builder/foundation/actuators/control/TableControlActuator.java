/*
 * Changes the structure of table controls in a graphic view. setTableSize resizes one table in
 * place. swapTables puts replacement table controls into the view at the positions of the controls
 * that have the same IDs. Neither method takes undo/redo snapshots; both report their changes only
 * through the modification observable.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public class TableControlActuator extends GraphicControlActuator {

    public TableControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) { 
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setTableSize(int rows, int columns, TableControl targetEntity, Object modifyingObject, View view) { 
        // Resizes when either dimension differs. A 3x4 table asked for 3x5 is resized, while a
        // request for 3x4 does nothing.
        if ((targetEntity.getTable().getRowCount() != rows) || (targetEntity.getTable().getColumnCount() != columns)) { 
            targetEntity.setTableSize(rows, columns);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
        
    }

    /**
     * Replaces potentially several tables on the specified view.
     *<UL>
     *<LI>It is assumed that each export table has the same IDed counterpart in the view
     *<LI>grouping is also maintained, ie, if an element is in the group - so it's replacement in also
     *</UL>
     */
    public void swapTables(List tableControls, Object modifyingObject, View view) {
        // A view that is not a GraphicView makes this cast throw ClassCastException before any
        // table is touched.
        GraphicView graphicView = (GraphicView) view;

        for (int i = 0; i < tableControls.size(); i++) {            
            Control thisTable = (Control) tableControls.get(i);

            // The replacement is matched to the control in the view by ID, not by object identity.
            Control old = graphicView.findControl(thisTable.getId());

            // The index is read before removal so the replacement goes back into the same slot.
            // For example, an old table at index 2 is removed and the new one is inserted at index
            // 2.
            int position = graphicView.getEntityPosition(old);
            graphicView.remove(old);            
             
            // swap in new table
            graphicView.clearSelection();
            if (old.isGrouped()) {
                // The group is set on the new table first, so getGroup on the next line returns
                // the old table's group, where the reference is then swapped.
                thisTable.setGroup(old.getGroup());                
                thisTable.getGroup().swapEntityReference(old, thisTable);
            }
             
            graphicView.add(position, thisTable);
        }
        // Selection is made after the loop, so the whole list ends up selected together once every
        // swap is done.
        graphicView.selectControls(tableControls, true);
        
        EntityModificationHint repositionHint = new EntityModificationHint();
        repositionHint.addHint(Hint.BoundaryChanged);
        // The notification carries the whole list, names this actuator as the modifying object,
        // and uses a hint holding only BoundaryChanged.
        modificationObservable.notifyChange(tableControls, view, this, repositionHint);
    }
    
}
