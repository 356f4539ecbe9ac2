/*
 * Upgrades an equipment or system touch view to its "plus" type and scales it for the 5 inch
 * display. upgradeTouchView serializes the old view to JSON and hands the tree to
 * createUpgradedTouchView, which rewrites the "type" field and rebuilds an adapter through the
 * transformer. upgradeTouchView then copies state from the old view onto the new one and calls
 * adjustControls. adjustControls runs three passes over each custom screen: it sizes every
 * contained control, resizes the inner parts of top-level viewports and tables, then moves the
 * top-level controls. Finally the new view becomes active in the view director and the old one is
 * removed.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.JsonFilter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableCell;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableRow;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Dimension;
import java.util.List;
import java.util.stream.Collectors;

public class TouchView4To5InchUpgradeActuator extends ViewActuator {

    /**
     * Converts the old TouchView to a JSON string and builds the new adapter from the rewritten
     * JSON.
     */
    private final TouchViewTransformer touchViewTransformer;

    /**
     * Built once by the factory in the constructor; it parses the tree and writes it back in
     * createUpgradedTouchView.
     */
    private final ObjectMapper objectMapper;

    /**
     * Scaling and offset values applied to controls when upgrading a view to the 5 inch display.
     */
    private static final float SCALING_VALUE = 1.47f;
    /**
     * Pixels added to a top-level control's top after scaling. Controls inside a viewport get 0
     * instead.
     */
    private static final int UPGRADE_VERTICAL_OFFSET = 40;
    /**
     * Pixels added to a top-level control's left after scaling, e.g. left 100 becomes round(100 *
     * 1.47) + 47 = 147 + 47 = 194.
     */
    private static final int UPGRADE_HORIZONTAL_OFFSET = 47;

    public TouchView4To5InchUpgradeActuator(TouchViewTransformer touchViewTransformer,
                                            JacksonUtilityFactory jacksonUtilityFactory,
                                            ModificationObservable modificationObservable,
                                            TokenActuator undoRedoTokenActuator,
                                            ViewDirector viewDirector) {
        super(modificationObservable, undoRedoTokenActuator, viewDirector);
        this.touchViewTransformer = touchViewTransformer;
        // The same mapper serves every upgrade made by this actuator instance.
        this.objectMapper = jacksonUtilityFactory.createObjectMapper();
    }

    /**
     * Take the old view and create new upgraded view that has been scaled for the resolution of the new 5 inch screen from
     * the device touch.  Also take care of properly adjusting the type of view, i.e. EquipmentTouchView to EquipmentTouchViewPlus
     * and set flags for upgraded view state.
     * The controls contained within the old view are adjusted using a specified scaling value so that their size and location
     * is scaled to represent the new view resolution.
     * @param view - The current view contained within the active tab that we want to upgrade and replace.
     */
    public void upgradeTouchView(View view) {

        // Views that are not TouchViewAdapters are ignored, with no error.
        if (view instanceof TouchViewAdapter) {

            TouchView touchView = ((TouchViewAdapter) view).getTouchView();
            // Only equipment and system touch views can be upgraded; any other TouchView is left
            // as it is.
            if (isUpgradeableTouchView(touchView)) {

                try {

                    // Going through a JSON string and tree lets the type be rewritten before the
                    // new view is built. The scaling below then acts on controls rebuilt from the
                    // JSON, not on the old view's control objects.
                    String touchViewJson = touchViewTransformer.intoString(touchView);
                    JsonNode rootNode = objectMapper.readTree(touchViewJson);

                    /**
                     * Create the upgraded TouchView and populate some key properties.  Also make sure to set up isUpgradedView state.
                     */
                    TouchViewAdapter upgradedTouchViewAdapter = createUpgradedTouchView(rootNode);
                    // Marks the rebuilt view as upgraded, named and modified. It also keeps the
                    // old view's permissions marker, file and revision history.
                    upgradedTouchViewAdapter.setUpgradedViewState(true);
                    upgradedTouchViewAdapter.setPermissionsMarker(view.getPermissionsMarker());
                    upgradedTouchViewAdapter.setFile(view.getFile());
                    upgradedTouchViewAdapter.setNamedView(true);
                    upgradedTouchViewAdapter.setModified(true);
                    // revision history is carried over from the old view.
                    upgradedTouchViewAdapter.setRevisionHistory(view.getRevisionHistory());

                    TouchView upgradedTouchView = upgradedTouchViewAdapter.getTouchView();
                    // These properties are set from the old TouchView directly, rather than taken
                    // from the rebuilt JSON.
                    upgradedTouchView.setImageResources(touchView.getImageResources());
                    upgradedTouchView.setLanguageValueDirector(touchView.getLanguageValueDirector());
                    upgradedTouchView.setName(touchView.getName());
                    upgradedTouchView.createdBy(touchView.createdBy());
                    upgradedTouchView.setViewInfo(touchView.viewInfo());
                    upgradedTouchView.setExcludedFromDownload(touchView.getExcludedFromDownload());

                    /**
                     * Finish off the upgrade process by adjusting the controls so they fit an appropriate size for
                     * the new display. Also render the preview image and make the newly upgraded view the active view and
                     * remove the old one...
                     */
                    adjustControls(upgradedTouchViewAdapter);

                    // Both calls run only after the controls are scaled, so the view that becomes
                    // active already has its final sizes. Activation comes before the old view is
                    // removed.
                    viewDirector.changeActiveView(upgradedTouchViewAdapter);
                    viewDirector.removeView(view);

                } catch (JsonProcessingException e) {
                    // A JSON failure stops the upgrade before the view director is touched, so the
                    // old view stays in place and only the stack trace is printed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any type other than SYSTEM_TOUCH (case-insensitive) becomes EQUIPMENT_TOUCH_PLUS. For
     * example, "system_touch" maps to SYSTEM_TOUCH_PLUS, and "EQUIPMENT_TOUCH" maps to
     * EQUIPMENT_TOUCH_PLUS. The same flag then picks which transformer method deserializes the
     * JSON. The cast to ObjectNode assumes the root node is a JSON object.
     */
    private TouchViewAdapter createUpgradedTouchView(JsonNode rootNode) throws JsonProcessingException {

        String typeValue = rootNode.get("type").textValue();
        String upgradedTypeValue = TouchViewType.EQUIPMENT_TOUCH_PLUS.name();
        boolean isSystemTouchType = typeValue.equalsIgnoreCase(TouchViewType.SYSTEM_TOUCH.name());

        if (isSystemTouchType) {
            upgradedTypeValue = TouchViewType.SYSTEM_TOUCH_PLUS.name();
        }

        ((ObjectNode) rootNode).put("type", upgradedTypeValue);

        // Writes the edited tree back to a string, with the undo/redo JSON filter attached to the
        // writer.
        ObjectWriter objectWriter = objectMapper.writer(JsonFilter.FOR_UNDO_REDO_JSON_FILTER);
        String upgradedTouchViewJson = objectWriter.writeValueAsString(rootNode);

        TouchViewAdapter upgradedTouchViewAdapter;
        if (isSystemTouchType) {
            upgradedTouchViewAdapter = touchViewTransformer.intoSystemTouchViewAdapter(upgradedTouchViewJson);
        } else {
            upgradedTouchViewAdapter = touchViewTransformer.intoEquipmentTouchViewAdapter(upgradedTouchViewJson);
        }

        return upgradedTouchViewAdapter;
    }

    /**
     * Only CustomScreen instances are adjusted; other screen kinds keep their controls unchanged.
     * The same factor is used both horizontally and vertically.
     */
    private void adjustControls(TouchViewAdapter touchViewAdapter) {

        TouchView touchView = touchViewAdapter.getTouchView();
        List<CustomScreen> customScreens = touchView.getScreens().stream()
                .filter(screen -> screen instanceof CustomScreen)
                .map(screen -> (CustomScreen)screen)
                .collect(Collectors.toList());

        customScreens.forEach(customScreen -> adjustScreenControlsSpacing(touchViewAdapter, customScreen,
                                                                        SCALING_VALUE, SCALING_VALUE,
                                                                        UPGRADE_VERTICAL_OFFSET, UPGRADE_HORIZONTAL_OFFSET));
    }

    /**
     * The passes must run in this order. Sizing covers every control collected from the screen,
     * including contained ones. The aggregate pass and the move pass take only the screen's own
     * adapted controls, because moveControl handles viewport children itself.
     */
    private void adjustScreenControlsSpacing(TouchViewAdapter touchViewAdapter, CustomScreen customScreen,
                                             float verticalScalingValue, float horizontalScalingValue,
                                             int verticalOffset, int horizontalOffset) {

        List<TouchViewControlAdapter> allControlAdapters = customScreen.collectAllContainedAdaptedControls();
        allControlAdapters.forEach(controlAdapter -> sizeControl(touchViewAdapter, controlAdapter,
                                                                         verticalScalingValue, horizontalScalingValue));

        List<TouchViewControlAdapter> controlAdapters = customScreen.getAdaptedControls().stream()
                .map(controlAdapter -> (TouchViewControlAdapter)controlAdapter)
                .collect(Collectors.toList());

        controlAdapters.forEach(controlAdapter -> sizeAggregateControl(controlAdapter, verticalScalingValue,
                                                                       horizontalScalingValue));


        // Only top-level controls are moved here. Children of a viewport are moved by recursion
        // inside moveControl.
        controlAdapters.forEach(controlAdapter -> moveControl(controlAdapter, verticalScalingValue,
                                                              horizontalScalingValue, verticalOffset,
                                                              horizontalOffset));

    }

    /**
     * Fixed-width mode is switched off while the preview is rendered and the new size is applied,
     * and is restored afterwards. Example for a control sized All at 100x40: it becomes round(100
     * * 1.47) x round(40 * 1.47) = 147x59.
     */
    private void sizeControl(TouchViewAdapter touchViewAdapter, TouchViewControlAdapter controlAdapter,
                                    float verticalScalingValue, float horizontalScalingValue) {

        TouchViewControl control = controlAdapter.getTouchViewControl();

        Size size = control.getSize();
        Sizable.Type sizableType = control.getSizableType();

        boolean hasFixedWidthMode = control instanceof FixedWidthMode;
        // The original fixed-width flag is saved here so it can be restored once the resize is
        // done.
        boolean inFixedWidth = hasFixedWidthMode? ((FixedWidthMode)control).getInFixedWidth() : false;

        int width = size.getWidth();
        int height = size.getHeight();

        if (hasFixedWidthMode) {
            ((FixedWidthMode)control).setInFixedWidth(false);
        }

        // The first render happens with fixed width off, before the new dimensions are worked out.
        controlAdapter.renderPreview(touchViewAdapter);

        // A sizable type other than the three cases keeps the width and height read before the
        // render, so setSize writes them back unchanged.
        switch(sizableType) {
            case All:
                width = Math.round(size.getWidth() *  horizontalScalingValue);
                height = Math.round(size.getHeight() * verticalScalingValue);
                break;
            case Vertical:
                // Here the unscaled dimension is read from the control again after the render, not
                // taken from the saved width or height.
                width = control.getSize().getWidth();
                height = Math.round(size.getHeight() * verticalScalingValue);
                break;
            case Horizontal:
                width = Math.round(size.getWidth() * horizontalScalingValue);
                height = control.getSize().getHeight();
                break;
        }

        controlAdapter.setSize(new Dimension(width, height));

        if (hasFixedWidthMode) {
            ((FixedWidthMode)control).setInFixedWidth(inFixedWidth);
        }

        // Rendering a second time, after the fixed-width flag is restored, makes the preview
        // reflect the final size.
        controlAdapter.renderPreview(touchViewAdapter);
    }

    /**
     * Viewports get their inner screen size scaled and tables get their cells scaled; every other
     * control is left alone here.
     */
    private void sizeAggregateControl(TouchViewControlAdapter controlAdapter, float verticalScalingValue,
                                             float horizontalScalingValue) {

        TouchViewControl control = controlAdapter.getTouchViewControl();

        if (control instanceof ViewPortControl) {
            sizeViewPort((ViewPortControl)control, verticalScalingValue, horizontalScalingValue);
        } else if (control instanceof TableControl) {
            sizeTableControl((TableControl)control, verticalScalingValue, horizontalScalingValue);
        }
    }

    /**
     * Scales the viewport's inner screen size, e.g. 200x100 becomes 294x147, and then sets it back
     * on the control.
     */
    private void sizeViewPort(ViewPortControl viewPortControl, float verticalScalingValue, float horizontalScalingValue) {

        Size size = viewPortControl.getScreenSize();

        size.setWidth(Math.round(size.getWidth() * horizontalScalingValue));
        size.setHeight(Math.round(size.getHeight() * verticalScalingValue));

        viewPortControl.setScreenSize(size);
    }

    /**
     * Scales the cells of every row first, then calls reconfigure once, after all the sizes have
     * changed.
     */
    private void sizeTableControl(TableControl tableControl, float verticalScalingValue, float horizontalScalingValue) {

        tableControl.getTableScreen().getTableRows().stream().forEach(tableRow -> sizeTableCells(tableRow, verticalScalingValue,
                                                                                                       horizontalScalingValue));
        tableControl.reconfigure();
    }

    /**
     * Each cell is scaled on its own, with rounding per cell, so the sum of the scaled widths in a
     * row may differ from the scaled row total.
     */
    private void sizeTableCells(TableRow tableRow, float verticalScalingValue, float horizontalScalingValue) {

        for (TableCell tableCell: tableRow.getCells()) {

            Size size = tableCell.getSize();
            size.setWidth(Math.round(size.getWidth() * horizontalScalingValue));
            size.setHeight(Math.round(size.getHeight() * verticalScalingValue));

            tableCell.setSize(size);
        }
    }

    /**
     * Scales the location and then adds the offset. For example, left 100 and top 20 become left
     * 194 and top round(29.4) + 40 = 69.
     */
    private void moveControl(TouchViewControlAdapter controlAdapter, float verticalScalingValue,
                                    float horizontalScalingValue, int verticalOffset, int horizontalOffset) {

        TouchViewControl control = controlAdapter.getTouchViewControl();
        Location location = control.getLocation();

        location.setLeft(Math.round(location.getLeft() * horizontalScalingValue) + horizontalOffset);
        location.setTop(Math.round(location.getTop() * verticalScalingValue) + verticalOffset);

        // The adapter receives the new coordinates read from the updated location.
        controlAdapter.setLocation(location.getLeft(), location.getTop());

        // Children of a viewport are scaled with zero offsets, so they keep their position
        // relative to the viewport. A nested viewport makes this recurse further.
        if (control instanceof ViewPortControl) {
            ((ViewPortControl)control).getAdaptedControls().forEach(viewPortControlAdapters -> {
                moveControl((TouchViewControlAdapter)viewPortControlAdapters, verticalScalingValue, horizontalScalingValue,
                                                                                        0, 0);
            });
        }
    }

    private boolean isUpgradeableTouchView(TouchView touchView) {
        return (touchView instanceof EquipmentTouchView) || (touchView instanceof SystemTouchView);
    }

}
