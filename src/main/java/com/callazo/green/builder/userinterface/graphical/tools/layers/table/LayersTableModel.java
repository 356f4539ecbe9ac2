package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.LayersActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.ToggleEntityLockActuator;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.actuators.control.GraphicControlActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.utility.OptionDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 * The TableModel is the class responsible for storing the data associated with the layers table.
 */
@SuppressWarnings("unused")
public class LayersTableModel extends AbstractTableModel implements EntityModificationObserver
{
    /**
     * These indexes must match the column order built in LayersTable.createColumnModel and the
     * count returned by getColumnCount.
     */
    public static final int LAYERS_CONTROLS_COLUMN_INDEX = 0;
    public static final int LAYERS_NAME_COLUMN_INDEX = 1;
    public static final int LAYERS_VISIBLE_COLUMN_INDEX = 2;
    public static final int LAYERS_LOCK_COLUMN_INDEX = 3;
    public static final int LAYERS_CONDITION_COLUMN_INDEX = 4;

    private GraphicView graphicView;
    private OptionDialog optionDialog;
    private ActuatorsDirector actuatorsDirector;
    private LayersActuator layersActuator;
    private SelectActuator selectActuator;
    private ToggleEntityLockActuator lockActuator;
    private LanguageInfo languageInfo;

    // Icon images that will represent different column values
    private VbImage layerLockedImage = VbImage.PADLOCK_LOCKED_BLUE_22;
    private VbImage controlLockedImage = VbImage.PADLOCK_LOCKED_GOLD_22;
    private VbImage showHideEyeOpen = VbImage.SHOW_HIDE_EYE_OPEN;
    private VbImage droppedDownButtonArrow = VbImage.DROP_DOWN_BUTTON_ARROW;
    private VbImage rightButtonArrow = VbImage.RIGHT_BUTTON_ARROW;
    private VbImage conditionImage = VbImage.ICON_CONDITIONAL_MED;

    private ArrayList<LayersTableRow> rows = new ArrayList<LayersTableRow>();

    public LayersTableModel(GraphicView graphicView, ActuatorsDirector actuatorsDirector,
                            ModificationObservable modificationObservable, LanguageInfo languageInfo,
                            OptionDialog optionDialog)
    {
        this.graphicView = graphicView;
        this.optionDialog = optionDialog;
        this.actuatorsDirector = actuatorsDirector;
        layersActuator = (LayersActuator) this.actuatorsDirector.getActuator(LayersActuator.class);
        selectActuator = (SelectActuator) this.actuatorsDirector.getActuator(SelectActuator.class);
        lockActuator = (ToggleEntityLockActuator) actuatorsDirector.getActuator(ToggleEntityLockActuator.class);
        this.languageInfo = languageInfo;
        // The model registers itself as an entity observer, so every entity change rebuilds the
        // rows.
        modificationObservable.addEntityObserver(this, false);
        updateRows();
    }

    /**
     * Adds a new layer to the view.  This causes the table to be updated.
     */
    public void createLayer()
    {
        layersActuator.addLayer(graphicView);
        updateRows();
    }

    /**
     * Removes the given layer. {@code layerToDelete} must previously be empty.
     *
     * @param layerToDelete layer to delete.
     */
    public void removeLayer(Layer layerToDelete)
    {
        layersActuator.removeLayer(graphicView, layerToDelete);
        updateRows();
    }

    /**
     * Remove a given layer which may not be empty.
     *
     * @param layerToDelete the layer to be removed.
     * @param mergeLayer the layer to merge the removed layer into.
     */
    public void mergeRemoveLayer(Layer layerToDelete, Layer mergeLayer)
    {
        layersActuator.mergeRemoveLayer(graphicView, layerToDelete, mergeLayer);
        updateRows();
    }

    /**
     * Change the name of the layer at the specified row.
     *
     * @param rowIndex row number holding the layer.
     * @param newName replacement name for the layer.
     */
    public void changeName(int rowIndex, String newName)
    {
        int layerIndex = getLayerIndex(rowIndex);
        if(layerIndex > -1)
        {
            // The layer is passed so that its own current name is not reported as a duplicate; on
            // a duplicate, an error is shown and no rename happens.
            if (graphicView.isLayerNameUsed(newName, getLayerAt(rowIndex)))
            {
                String message = languageInfo.getText("layer-duplicate-name-message");
                String title = languageInfo.getText("layer-duplicate-name-title");
                optionDialog.showErrorMessage(message, title);
                return;
            }

            layersActuator.renameLayer(graphicView, layerIndex, newName);
            fireTableDataChanged();
        }
    }

    /**
     * Makes the layer at the specified row the active layer.
     *
     * @param rowIndex row number of the layer
     */
    public void makeActiveLayer(int rowIndex)
    {
        int layerIndex = getLayerIndex(rowIndex);
        if(layerIndex > -1)
        {
            layersActuator.makeActiveLayer(graphicView, graphicView.getLayer(layerIndex));
            fireTableDataChanged();
        }
    }

    /**
     * Get the row number of the focused control, or of the active layer when no control is focused.
     *
     * @return A row number, or -1 if none is found.
     */
    public int getAppropriateSelectionsIndex()
    {
        int appropriateSelectionsIndex = -1;
        if(graphicView == null)
        {
            return appropriateSelectionsIndex;
        }
        Control focusedControl = graphicView.getFocusedControl();
        if(focusedControl == null)
        {
            return getActiveLayerIndex();
        }
        else
        {
            Iterator<LayersTableRow> iterator = rows.iterator();
            // Only the first row holding the same control instance is used; instances are compared
            // with == and not with equals.
            while(appropriateSelectionsIndex == -1 && iterator.hasNext())
            {
                LayersTableRow next = iterator.next();
                if(focusedControl == next.getControl())
                {
                    appropriateSelectionsIndex = rows.indexOf(next);
                }
            }
        }
        return appropriateSelectionsIndex;
    }

    private int getActiveLayerIndex()
    {
        int activeLayerIndex = -1;
        Layer activeLayer = graphicView.getActiveLayer();
        if(activeLayer != null)
        {
            Iterator<LayersTableRow> iterator = rows.iterator();
            while(activeLayerIndex == -1 && iterator.hasNext())
            {
                LayersTableRow next = iterator.next();
                if(activeLayer == next.getLayer())
                {
                    activeLayerIndex = rows.indexOf(next);
                }
            }
        }
        return activeLayerIndex;
    }

    @Override
    @SuppressWarnings({"ReturnOfNull"})
    public Class<?> getColumnClass(int c)
    {
        // The type is read from row 0, so this fails when there are no rows; every cell of a
        // column returns the same class apart from the name column, which holds text, and the icon
        // columns, which hold ImageIcon.
        return getValueAt(LAYERS_CONTROLS_COLUMN_INDEX, c).getClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        //Note that the data/cell address is constant,
        //no matter where the cell appears onscreen.
        if (isLayer(rowIndex) && columnIndex == LAYERS_NAME_COLUMN_INDEX)
        {
            return true; //We can edit a layer name.
        }
        else
        {
            return false; //We can't edit anything but layer names.
        }
    }

    @Override
    public int getRowCount()
    {
        // An empty row list causes a rebuild on each call, so an empty table keeps repopulating
        // while it is drawn.
        if(rows.size() == 0)
        {
            updateRows();
        }
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return 5;
    }

    /**
     * Update all of the rows in the layers table.  This will cause the table to be repopulated.
     */
    public void updateRows()
    {
        // The rows list is rebuilt in full on every call: each layer is followed by its controls,
        // but only when that layer is expanded.
        rows.clear();
        if(graphicView != null)
        {
            List<Layer> layers = graphicView.getLayers();
            for(Layer layer : layers)
            {
                rows.add(new LayersTableRow(layer));
                if(layer.isShowingControls())
                {
                    List<Control> controls = layer.getControls();
                    for(Control control : controls)
                    {
                        rows.add(new LayersTableRow(control));
                    }
                }
            }
            // No change event is fired when there is no view, so rows that were cleared then are
            // not repainted until the next update.
            fireTableDataChanged();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if(rows.size() == 0)
        {
            updateRows();
        }

        LayersTableRow row = rows.get(rowIndex);
        if(row.isLayer())
        {
            return getLayerValueAt(row, columnIndex);
        }
        else
        {
            return getControlValueAt(row, columnIndex);
        }
    }

    /**
     * gets the number of layers in the view.
     *
     * @return the number of layers in the view
     */
    public int getLayerCount()
    {
        return getAllLayers().size();
    }

    private Object getLayerValueAt(LayersTableRow row, int columnIndex)
    {
        Layer layer = row.getLayer();
        if (columnIndex == LAYERS_NAME_COLUMN_INDEX)
        {
            return layer.getName();
        }
        else if (columnIndex == LAYERS_VISIBLE_COLUMN_INDEX)
        {
            if(!layer.isHidden())
            {
                return showHideEyeOpen.getIcon();
            }
        }
        else if (columnIndex == LAYERS_LOCK_COLUMN_INDEX)
        {
            if(layer.isLocked())
            {
                return layerLockedImage.getIcon();
            }
        }
        else if (columnIndex == LAYERS_CONTROLS_COLUMN_INDEX)
        {
            if(layer.hasControls())
            {
                if(layer.isShowingControls())
                {
                    return droppedDownButtonArrow.getIcon();
                }
                else
                {
                    return rightButtonArrow.getIcon();
                }
            }
        }
        else if(columnIndex == LAYERS_CONDITION_COLUMN_INDEX)
        {
            if(layer.hasCondition())
            {
                return conditionImage.getIcon();
            }
        }
        // An empty icon is returned in place of null, so the icon columns always hold an ImageIcon
        // for getColumnClass and the renderers.
        return new ImageIcon();
    }

    private Object getControlValueAt(LayersTableRow row, int columnIndex)
    {
        Control control = row.getControl();
        if (columnIndex == LAYERS_NAME_COLUMN_INDEX)
        {
            // The three leading spaces indent the control names under their layer in the name
            // column.
            return "   " + control.getTitle(languageInfo);
        }
        else if (columnIndex == LAYERS_VISIBLE_COLUMN_INDEX)
        {
            if(!control.isHidden())
            {
                return showHideEyeOpen.getIcon();
            }
        }
        else if (columnIndex == LAYERS_LOCK_COLUMN_INDEX)
        {
            if(control.isLocked())
            {
                return controlLockedImage.getIcon();
            }
        }

        return new ImageIcon();
    }

    /**
     * Moves a layer up one row in the table
     *
     * @param rowIndex row number to move.
     */
    public void moveLayerUp(int rowIndex)
    {
        // The table row index is mapped to a layer index, and the rows are not rebuilt here.
        int layerIndex = getLayerIndex(rowIndex);
        if(layerIndex > -1)
        {
            layersActuator.moveLayerUp(graphicView, layerIndex);
        }
    }

    /**
     * Moves a layer down one row in the table
     *
     * @param rowIndex row number to move.
     */
    public void moveLayerDown(int rowIndex)
    {
        int layerIndex = getLayerIndex(rowIndex);
        if(layerIndex > -1)
        {
            layersActuator.moveLayerDown(graphicView, layerIndex);
        }
    }

    /**
     * This method is meant to respond to the click of the mouse on a cell of the table.  Currently, handles changes in
     * editable cells and changes in layer lock and visibility.
     *
     * @param rowIndex row that was clicked.
     * @param columnIndex column that was clicked.
     */
    public void handleMousePressed(int rowIndex, int columnIndex)
    {
        LayersTableRow row = rows.get(rowIndex);
        if(row.isLayer())
        {
            handleLayerMousePressed(row, columnIndex);
        }
        else
        {
            handleControlMousePressed(row, columnIndex);
        }
        // The rows are rebuilt because any click may expand a layer or change its lock or
        // visibility.
        updateRows();
        fireTableDataChanged();
    }

    private void handleLayerMousePressed(LayersTableRow row, int columnIndex)
    {
        Layer layer = row.getLayer();
        if (columnIndex == LAYERS_NAME_COLUMN_INDEX)
        {
            layersActuator.makeActiveLayer(graphicView, layer);
        }
        else if (columnIndex == LAYERS_VISIBLE_COLUMN_INDEX)
        {
            layersActuator.toggleVisible(graphicView, layer);
        }
        else if (columnIndex == LAYERS_LOCK_COLUMN_INDEX)
        {
            layersActuator.toggleLock(graphicView, layer);
        }
        else if (columnIndex == LAYERS_CONTROLS_COLUMN_INDEX)
        {
            toggleShowControls(layer);
        }
    }

    private void handleControlMousePressed(LayersTableRow row, int columnIndex)
    {
        Control control = row.getControl();
        if (columnIndex == LAYERS_NAME_COLUMN_INDEX)
        {
            if(!control.isLocked())
            {
                selectActuator.selectControl(control, graphicView, false);
            }
        }
        else if (columnIndex == LAYERS_VISIBLE_COLUMN_INDEX)
        {
            GraphicControlActuator graphicControlActuator = getGraphicControlActuator(control);
            graphicControlActuator.setIsHidden(! control.isHidden(), control, graphicView, graphicView);
        }
        else if(columnIndex == LAYERS_LOCK_COLUMN_INDEX)
        {
            // The control is selected before the lock toggle, so the lock applies to the
            // selection.
            selectActuator.selectControl(control, graphicView, false);
            lockActuator.activate(control, graphicView, !control.isLocked(), graphicView);
        }
    }

    private GraphicControlActuator getGraphicControlActuator(Control control)
    {
        // The actuator is looked up by the control class, but extension-provided controls share a
        // single actuator class.
        Class soughtActuatorClass = control.getClass();
        if(control instanceof ExtensionProvidedControlAdapter)
        {
            soughtActuatorClass = ExtensionProvidedControlActuator.class;
        }
        return (GraphicControlActuator) actuatorsDirector.getActuator(soughtActuatorClass);
    }

    public boolean isActiveLayer(int rowIndex)
    {
        // rows.get throws for an index that is out of range, so the null check never catches a bad
        // index.
        LayersTableRow row = rows.get(rowIndex);
        if(row != null && row.isLayer())
        {
            return graphicView.isActiveLayer(row.getLayer());
        }
        return false;
    }

    public boolean isLayer(int rowIndex)
    {
        LayersTableRow row = rows.get(rowIndex);
        return row.isLayer();
    }

    /**
     * Returns null for a control row or an out-of-range index, so the callers above can pass any
     * row index.
     */
    public Layer getLayerAt(int rowIndex)
    {
        try
        {
            LayersTableRow row = rows.get(rowIndex);
            if(! row.isLayer())
            {
                return null;
            }
            return row.getLayer();
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    public int getLayerIndex(int rowIndex)
    {
        Layer layer = getLayerAt(rowIndex);
        if (layer != null)
        {
            List<Layer> layers = graphicView.getLayers();
            // A table row index differs from a layer index once controls are expanded, so this
            // maps the row to the layer position in the view.
            return layers.indexOf(layer);
        }
        return -1;
    }

    /**
     * If the row {@code rowIndex} contains a layer, this method returns
     * {@code rowIndex}. If the row does not contain a layer, this method
     * works upwards through the table until it finds a row containing a layer
     * and returns the index of that row.
     *
     * @param rowIndex The index where to begin the search for a layer.
     * @return the index of the found layer, or 0 if
     * no layer is found above it.
     */
    public int getParentLayerIndex(int rowIndex)
    {
        boolean isLayer = isLayer(rowIndex);
        int layerIndex = rowIndex;
        // Returns 0 when no layer row is found above; the row passed in must be within range.
        while(!isLayer && layerIndex > 0)
        {
            layerIndex--;
            isLayer = isLayer(layerIndex);
        }
        return layerIndex;
    }

    public List<Layer> getAllLayers()
    {
        if(graphicView != null)
        {
            return graphicView.getLayers();
        }
        return Collections.emptyList();
    }

    public boolean isLayerLocked(int row)
    {
        Layer layer = getLayerAt(row);
        if(layer != null)
        {
            return layer.isLocked();
        }
        return false;
    }

    public void setActiveView(GraphicView view)
    {
        // Rows are rebuilt only when a different view instance is set, so setting the same view
        // again does nothing.
        if(view != graphicView)
        {
            this.graphicView = view;
            updateRows();
        }
    }

    public void toggleShowControls(Layer layer)
    {
        if(layer != null)
        {
            if(layer.isShowingControls())
            {
                layer.hideControls();
            }
            else
            {
                layer.showControls();
            }
        }
        updateRows();
    }

    @Override
    public void entityCreated(Entity entity, View view, Object createdBy)
    {
        updateRows();
    }

    @Override
    public void entityRemoved(List removedEntities, Object removedBy, View view)
    {
        updateRows();
    }

    @Override
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint)
    {
        updateRows();
    }

    @Override
    public void entitiesModified(List entityList, View view, Object changedBy, EntityModificationHint hint)
    {
        updateRows();
    }
}
