/*
 * Holds a working copy of a view's local variables in a LocalVariableIdManager, lets the table
 * edit, add and delete entries in that copy, and writes the differences back through a
 * LocalVariablesActuator only when applyChanges is called. createWorkingCopiesOfLocalVariables
 * must run before any other use, since idManager stays null until then. Rows map to variables
 * through the manager's sorted id list, and most row-based methods catch
 * IndexOutOfBoundsException, print it and fall back to null, false or no change. Deletion and
 * applying ask the actuator whether the view uses a name, to confirm with the user or to rewrite
 * or strip expressions.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view.localvariables;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.LocalVariablesActuator;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class LocalVariablesTableModel extends AbstractTableModel
{

    private LanguageInfo languageInfo;
    private LocalVariablesActuator localVariablesActuator;
    /**
     * Rebuilt on each createWorkingCopiesOfLocalVariables; its master and temp maps are looked up
     * with the same ids, master for the variables as given and temp for the editable copies.
     */
    private LocalVariableIdManager idManager;

    public LocalVariablesTableModel(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo)
    {
        // Used by isNameUsedInView; applyChanges fetches its own actuator from the director it is
        // given.
        localVariablesActuator = (LocalVariablesActuator) actuatorsDirector.getActuator(LocalVariablesActuator.class);

        this.languageInfo = languageInfo;


    }
    public void createWorkingCopiesOfLocalVariables(List<LocalVariable> viewVariables)
    {


        // Replacing the manager discards any edits, additions and deletions not yet applied.
        idManager = new LocalVariableIdManager();
        idManager.createMasterMap(viewVariables);
        idManager.createTempMap();


        // Tells the table to re-read row count and values.
        fireTableDataChanged();
    }

    public void createLocalVariable()
    {
        // The new name is made unique against the current working copies, so earlier additions are
        // taken into account.
        List<LocalVariable> list = new ArrayList<LocalVariable>(idManager.getTempMap().values());

        String newName = LocalVariable.getUniqueName(list);

        // New variables start as BOOLEAN; this method fires no table event itself.
        LocalVariable newLocalVariable = new LocalVariable(LocalVariable.Type.BOOLEAN, newName);
        idManager.add(newLocalVariable);
    }

    public void deleteLocalVariables(int[] indexesOfLocalVariablesToRemove, GraphicView graphicView)
    {
        List<Integer> variablesToRemove = new ArrayList<Integer>();

        for (int row : indexesOfLocalVariablesToRemove)
        {
            try
            {
                // Only variables that existed when the working copy was made are checked against
                // the view; newly added ones are removed without asking. The usage check uses the
                // original name, which the view still refers to, while the prompt shows the
                // current working name.
                if (!idManager.isAdded(idManager.getIdAtRow(row)))
                {
                    String originalName = idManager.getMasterVariable(idManager.getIdAtRow(row)).getName();
                    if (isNameUsedInView(graphicView, originalName))
                    {
                        String newName = idManager.getVariableAtRow(row).getName();
                        if (!userWantsDelete(newName))
                        {
                            // Declined rows are skipped; the rest are collected and removed
                            // together after the loop, so removals don't shift the row indexes
                            // still being read.
                            continue;
                        }
                    }
                }

                variablesToRemove.add(row);
            }
            catch (IndexOutOfBoundsException indexOutOfBoundsException)
            {
                // A bad row index is logged and skipped, and the remaining rows are still
                // processed.
                indexOutOfBoundsException.printStackTrace();
            }
        }

        idManager.deleteAtRows(variablesToRemove);
    }

    private boolean userWantsDelete(String name)
    {
        String message = languageInfo.getText("local-variables-confirm-delete-message");
        String title = languageInfo.getText("local-variables-confirm-delete-title");
        // The message's {0} placeholder receives the name, so a pattern such as "Delete {0}?" with
        // "x" gives "Delete x?".
        message = MessageFormat.format(message, name);

        int result = JOptionPane.showConfirmDialog(null, message, title,JOptionPane.YES_NO_OPTION);

        // Closing the dialog returns CLOSED_OPTION, which counts as no.
        return JOptionPane.YES_OPTION == result;
    }

    public void changeType(int selectedRow, String strType)
    {

        try
        {
            LocalVariable localVariable = idManager.getVariableAtRow(selectedRow);
            // strType is the localized label chosen in the table's combo box; turning it into a
            // type is left to setType.
            localVariable.setType(strType);
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            indexOutOfBoundsException.printStackTrace();
        }
    }


    /**
     * Tells whether the given name matches, ignoring case, the name of the nth element of the working list.
     *
     * @param index position in the working list
     * @param name the name to compare
     * @return true if the names match; false if they differ or the index is out of range
     */

    public boolean isNewNameSameAsOld(int index, String name)
    {
        List<LocalVariable> usefulList = getValidList();

        try
        {
            LocalVariable nthVariable = usefulList.get(index);

            // Determine if the newName is the same as the original
            return nthVariable.getName().equalsIgnoreCase(name);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isNameUnique(String newName)
    {
        List<LocalVariable> usefulList = getValidList();

        // Determine if it is unique
        if (LocalVariable.IsNameInList(newName, usefulList))
        {
            // The dialog is shown here, so callers only need to abandon the edit when false is
            // returned.
            String message = languageInfo.getText("local-variables-duplicate-message");
            String title = languageInfo.getText("local-variables-duplicate-title");

            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public boolean isNameUsedInView(GraphicView graphicView, String name)
    {
        return localVariablesActuator.isLocalVariableUsedInView(graphicView, name);

    }

    public void changeName(int index, String newName)
    {
        try
        {
            LocalVariable nthVariable = idManager.getVariableAtRow(index);

            nthVariable.setName(newName);
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            indexOutOfBoundsException.printStackTrace();
        }
    }

    private List<LocalVariable> getValidList()
    {
        List<LocalVariable> usefulList;
        // Copying means changes to the list don't touch the map, though the variables themselves
        // are shared; order follows the map's iteration, not the table's sort order.
        usefulList = new ArrayList<LocalVariable>(idManager.getTempMap().values());
        return usefulList;
    }

    @Override
    public Class<?> getColumnClass(int c)
    {
        // The class is taken from whatever row 0 holds in column c.
        return getValueAt(0, c).getClass();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Every cell is editable; committing the edits is left to the table's cell editor
        // listeners, which call changeType and changeName.
        return true;
    }

    @Override
    public int getRowCount()
    {
        // The sorted id list is what maps row indexes to variables, so its size is the row count.
        return idManager.getSortedIdList().size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        try
        {
            LocalVariable localVariable = idManager.getVariableAtRow(rowIndex);

            switch (columnIndex)
            {
                case 0 :
                    // The type is shown as its localized label, the same texts the combo box
                    // offers.
                    return localVariable.getTypeAsString(languageInfo);
                case 1 :
                    return localVariable.getName();
                default :
                    return null;
            }
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            indexOutOfBoundsException.printStackTrace();
        }

        return null;
    }

    public LocalVariable getValueAt(int rowIndex)
    {

        try
        {
            return idManager.getVariableAtRow(rowIndex);
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            indexOutOfBoundsException.printStackTrace();
        }

        return null;
    }

    public void sort(int columnToSortBy, boolean sortAscending)
    {
        // Reorders the manager's id list, then fireTableDataChanged redraws the rows in the new
        // order.
        idManager.sort(columnToSortBy, sortAscending);

        fireTableDataChanged();
    }

    public boolean applyChanges(GraphicView graphicView, ActuatorsDirector actuatorsDirector)
    {

        // Becomes true once any addition, rename, type change or deletion is sent to the actuator.
        boolean madeActualChange = false;


        LocalVariablesActuator localVariablesActuator = (LocalVariablesActuator) actuatorsDirector.getActuator(LocalVariablesActuator.class);



        // Additions==============================================================
        Set<Integer> tempIdSet = idManager.getTempMap().keySet();
        for (int tempId : tempIdSet)
        {
            if (idManager.isAdded(tempId))
            {
                // Added variables are sent whole, so their name and type need no separate change
                // calls.
                localVariablesActuator.addLocalVariable(graphicView,
                        idManager.getTempMap().get(tempId));

                madeActualChange = true;
                continue; // All is added - so no need to check when the type and the name changed
            }

            // Name and Type Changes==================================================
            if (idManager.isChanged(tempId))
            {
                LocalVariable oldLv = idManager.getMasterVariable(tempId);
                LocalVariable newLv = idManager.getTempVariable(tempId);
                if (isNameChanged(oldLv, newLv))
                {
                    String oldName = oldLv.getName();
                    String newName = newLv.getName();

                    // The usage check and the expression rewrite run while the master variable
                    // still has its old name, before changeLocalVariableName renames it.
                    if(isNameUsedInView(graphicView, oldName))
                    {
                        localVariablesActuator.renameLocalVariableInExpressions(graphicView, oldName, newName);
                    }

                    localVariablesActuator.changeLocalVariableName(oldLv, newName);;
                    madeActualChange = true;
                }

                if (isTypeChanged(oldLv, newLv))
                {
                    LocalVariable.Type newType = newLv.getType();

                    // The master variable is passed with the type taken from the working copy.
                    localVariablesActuator.changeLocalVariableType(oldLv, newType);
                    madeActualChange = true;
                }
            }
        }

        // Delete==============================================================
        Set<Integer> IdsOfDeleted = idManager.getDeletedSet();
        for (int id : IdsOfDeleted)
        {
            // If the variable is used in the view's expressions, remove them.
            String originalName = idManager.getMasterVariable(id).getName();
            // Expressions naming the variable are stripped by its original name before the master
            // variable itself is deleted.
            if (isNameUsedInView(graphicView,originalName))
            {
                localVariablesActuator.removeLocalVariableFromExpressions(graphicView, originalName);
            }


            // Delete Local Variable
            localVariablesActuator.deleteLocalVariable(graphicView, idManager.getMasterVariable(id));

            // Each deletion counts as a change even when the view never used the variable.
            madeActualChange = true;
        }

        // Trigger a view change=====================================================
        localVariablesActuator.triggerViewChange(graphicView);



        // Return actual change
        return madeActualChange;
    }


    private boolean isNameChanged(LocalVariable oldLv, LocalVariable newLv)
    {
        // Case-sensitive comparison, so "count" and "Count" count as a rename here.
        return !oldLv.getName().equals(newLv.getName());
    }

    private boolean isTypeChanged(LocalVariable oldLv, LocalVariable newLv)
    {
        // Types are compared by identity with !=.
        return oldLv.getType() != newLv.getType();
    }


}
