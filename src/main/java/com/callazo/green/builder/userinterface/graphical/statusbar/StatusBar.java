/*
 * A horizontal Swing status bar for the builder window. It shows status and progress text, the
 * active view's type, permissions, active layer, indicators for the selected control, cursor and
 * selection coordinates, an error or warning icon, and a "Modified" marker. The constructor
 * fetches labels from StatusBarUICache and registers the bar with the view director and the
 * modification observable. initialize() must then be called to build and add the sub-panels.
 * Callbacks for progress, cursor, view, selection and entity changes pass through small private
 * setters that rewrite label text. They share currentView, which activeViewChanged updates and the
 * permissions callback reads.
 */
package com.callazo.green.builder.userinterface.graphical.statusbar;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ProgressUpdate;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.ViewLayerObserver;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.ImportErrorsWarningsDialog;
import com.callazo.green.builder.userinterface.graphical.ProgressOverlord;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.FilePermissionsAction;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.ui.permissions.PermissionsStatusBarComponent;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jetbrains.annotations.Nullable;

/**
 * Implements seven callback interfaces. The constructor registers this instance only for view,
 * view-layer, view-flag and entity notifications.
 */
public class StatusBar extends JPanel implements ProgressUpdate, CursorInformationObserver, ViewChangeObserver,
                                                 ViewObserver, SelectionObserver, EntityModificationObserver, ViewLayerObserver
{
    /** The width for the layer panel if a layered view is active. */
    private static final int LAYER_VIEW_WIDTH = 200;
    /** The width for the layer panel if a NON-layered view is active. */
    private static final int NON_LAYER_VIEW_WIDTH = 50;

    /**
     * Height of each label and sub-panel. The bar itself is given BAR_HEIGHT + 4, so it is 24
     * pixels tall.
     */
    private static final int BAR_HEIGHT = 20;
    private BuilderUI builder;
    private JLabel statusLabel;
    private JLabel viewTypeLabel;
    private JPanel viewTypePanel;
    /**
     * Default tooltip for the view type panel, restored whenever no view is active.
     */
    private static final String viewTypeHoverText = "View Type";
    private JProgressBar progressBar;
    /**
     * Asked after each progress update whether further progress is pending; if none is, the status
     * text falls back to "Ready".
     */
    private ProgressOverlord overlord;
    private ActionsDirector actionsDirector;
    /**
     * Queried for the active view when formatting the cursor position and when the error icon is
     * clicked.
     */
    private ViewDirector viewDirector = null;
    private InternationalizationLord internationalizationLord;
    private LanguageInfo languageInfo;

    /**
     * Its width switches between LAYER_VIEW_WIDTH and NON_LAYER_VIEW_WIDTH whenever the active
     * view changes.
     */
    private JPanel layerPanel;
    /**
     * Driven directly by this class and also registered with the view director as a layer observer
     * in its own right.
     */
    private LayerStatusPanel layerStatusPanel;
    private JLabel positionLabel;
    // This label displays an error or warning icon if applicable (see setErrorIndicator()).
    private JLabel errorIndicatorLabel;
    // This label displays extra position info, like the position of a drag or the size of a resize.
    private JLabel extraPositionLabel;
    // This label displays messages like "Modified".
    private JLabel progressLabel;

    /**
     * Supplies the shared labels keyed by StatusBarComponents. It is initialized in the
     * constructor before any label is fetched from it.
     */
    private StatusBarUICache statusBarUICache;
    /**
     * Built on the same cache, so it works with the same label instances this class reads.
     */
    private StatusBarIndicator statusBarIndicator;

    /**
     * Created only in createPermissionsComponent, so it is null until initialize() has run.
     */
    private PermissionsStatusBarComponent permissionsStatusBarComponent;

    /** Tracks the current view so it can be referenced later. */
    private View currentView;

    /**
     * The order matters: the cache must be initialized before StatusBarIndicator and
     * initializeUIComponents fetch labels from it. Only the labels are prepared here. The panels
     * that hold them are built later by initialize().
     */
    public StatusBar(final BuilderUI builder, final ProgressOverlord overlord, final ViewDirector viewDirector, final ModificationObservable modificationObservable,
                     final ActionsDirector actionsDirector, final InternationalizationLord internationalizationLord)
    {
        this.builder = builder;
        this.overlord = overlord;
        this.actionsDirector = actionsDirector;
        this.viewDirector = viewDirector;

        this.internationalizationLord = internationalizationLord;
        // Captured once. setViewTypeLabel re-reads the current language for the view title but
        // uses this cached copy for its size suffixes.
        this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        viewDirector.addViewObserver(this);
        viewDirector.addViewLayerObserver(this);

        statusBarUICache = new StatusBarUICache();
        statusBarUICache.initialize();

        statusBarIndicator = new StatusBarIndicator(statusBarUICache);

        initializeUIComponents();
        modificationObservable.addViewFlagObserver(this, false);
        modificationObservable.addEntityObserver(this, false);
    }

    /**
     * Call this exactly once after construction. Each call appends another full set of sub-panels.
     * It must run before any callback that touches viewTypeLabel, layerPanel, layerStatusPanel or
     * the permissions component, since those are created only here.
     */
    public void initialize()
    {
        setupUI();
    }

    private void initializeUIComponents()
    {
        progressBar = new JProgressBar();
        statusBarIndicator.initializeUIComponents(languageInfo);

        statusLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.STATUS_LABEL);
        // A preferred width of 500, a minimum of 1 and an unbounded maximum let this label stretch
        // or shrink to absorb the bar's spare width.
        statusLabel.setPreferredSize(new Dimension(500, BAR_HEIGHT));
        statusLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, BAR_HEIGHT));
        statusLabel.setMinimumSize(new Dimension(1, BAR_HEIGHT));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Plain (non-bold) font for the position labels.
        Font font = statusLabel.getFont().deriveFont(Font.PLAIN);

        positionLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.POSITION_LABEL);
        positionLabel.setFont(font);

        JLabel enableDisableIndicatorLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.ENABLE_DISABLE_INDICATOR_LABEL);
        // Both condition indicators start disabled, so their icons appear greyed until something
        // enables them.
        enableDisableIndicatorLabel.setEnabled(false);
        enableDisableIndicatorLabel.setIcon(VbImage.IMAGE_ENABLE_DISABLE.getIcon());
        enableDisableIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.enabler"));

        JLabel variableColorIndicatorLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.VARIABLE_COLOR_INDICATOR_LABEL);
        variableColorIndicatorLabel.setEnabled(false);
        variableColorIndicatorLabel.setIcon(VbImage.IMAGE_VARIABLE_COLOR.getIcon());
        variableColorIndicatorLabel.setToolTipText(languageInfo.getText("status.edit.variable-color"));

        errorIndicatorLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.ERROR_INDICATOR_LABEL);
        // The size is fixed at 16x16 so the slot keeps its size when setErrorIndicator clears the
        // icon to null.
        Dimension labelSize = new Dimension(16, 16);
        errorIndicatorLabel.setMinimumSize(labelSize);
        errorIndicatorLabel.setPreferredSize(labelSize);
        errorIndicatorLabel.setSize(labelSize);
        // Clicks do nothing when there is no active view. Otherwise the dialog is built on the
        // first click, with the builder's parent as owner, and reused afterwards.
        errorIndicatorLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                // If there is an active view and the user has clicked on the error indicator,
                // show the errors and warnings of that view.
                View view = viewDirector.getActiveView();
                if(view != null)
                {
                    if(errorsWarningsDialog == null) // Created lazily on first use.
                        errorsWarningsDialog = new ImportErrorsWarningsDialog((Frame)StatusBar.this.builder.getParent(), StatusBar.this.languageInfo);
                    // The icon is refreshed from the view's error flag only when show returns
                    // true.
                    if(errorsWarningsDialog.show(view))
                        setErrorIndicator(view.getViewErrorFlag());
                }
            }
        });
        // Holds the "Modified" marker. Its blank state is a single space, set through
        // setProgressText.
        progressLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.PROGRESS_LABEL);

        extraPositionLabel = (JLabel)statusBarUICache.getComponent(StatusBarComponents.EXTRA_POSITION_LABEL);
        extraPositionLabel.setFont(font);
    }

    /** The window showing errors and warnings for the current view. */
    private ImportErrorsWarningsDialog errorsWarningsDialog;

    /**
     * Panels are added left to right in this order. createStatusPanel is evaluated before the
     * first add and sets this bar's BoxLayout, so the layout is in place before any child is
     * added.
     */
    private void setupUI()
    {
        add(createStatusPanel());
        add(createViewTypePanel());
        add(createPermissionsComponent());
        add(createLayerPanel());
        add(statusBarIndicator.createIndicatorsPanel());
        add(createPositionPanel());
        add(createExtraPositionPanel());
        add(createErrorIndicatorPanel());
        add(createProgressPanel());
    }

    /**
     * Besides building the status panel, this sets the bar's own X-axis layout and its 24-pixel
     * preferred, minimum and maximum heights. It is the first panel built in setupUI for that
     * reason.
     */
    public JPanel createStatusPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setPreferredSize(new Dimension(600, BAR_HEIGHT + 4));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, BAR_HEIGHT + 4));
        setMinimumSize(new Dimension(1, BAR_HEIGHT + 4));
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Five-pixel rigid areas pad the status text inside the bevel border.
        statusPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        return statusPanel;
    }

    public JPanel createViewTypePanel()
    {
        viewTypeLabel = new JLabel();
        // The preferred width starts at LAYER_VIEW_WIDTH (200), and the label can still grow or
        // shrink between 1 and unlimited.
        viewTypeLabel.setPreferredSize(new Dimension(LAYER_VIEW_WIDTH, BAR_HEIGHT));
        viewTypeLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, BAR_HEIGHT));
        viewTypeLabel.setMinimumSize(new Dimension(1, BAR_HEIGHT));
        viewTypeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        viewTypePanel = new JPanel();
        viewTypePanel.setLayout(new BoxLayout(viewTypePanel, BoxLayout.X_AXIS));
        viewTypePanel.setBorder(BorderFactory.createLoweredBevelBorder());
        viewTypePanel.setToolTipText(viewTypeHoverText);
        viewTypePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        viewTypePanel.add(viewTypeLabel);
        viewTypePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        return viewTypePanel;
    }

    /**
     * A 22x20 slot. The glue on both sides centres the 16-pixel icon label between one-pixel
     * struts.
     */
    public JPanel createErrorIndicatorPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(Box.createHorizontalStrut(1));
        panel.add(Box.createHorizontalGlue());
        panel.add(errorIndicatorLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(1));
        Dimension size = new Dimension(BAR_HEIGHT + 2, BAR_HEIGHT);
        panel.setMinimumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);
        return panel;
    }

    /**
     * The permissions callback reads currentView each time it is asked, so it follows the latest
     * activeViewChanged. It answers false when no view is active.
     */
    public Component createPermissionsComponent()
    {
        permissionsStatusBarComponent = new PermissionsStatusBarComponent();
        FilePermissionsAction action = (FilePermissionsAction)actionsDirector.getAction(FilePermissionsAction.class);
        permissionsStatusBarComponent.initialize(internationalizationLord, action, new PermissionsStatusBarComponent.GeneralPermissionsInteraction()
        {
            public boolean arePermissionsEnabled()
            {
                if(currentView == null) return false;
                return currentView.isPermissionsProtected();
            }
        });
        return permissionsStatusBarComponent.getComponent();
    }

    /**
     * The layer status panel is registered with the view director here. The setupUI order means
     * this happens during initialize(), not in the constructor.
     */
    public JPanel createLayerPanel()
    {
        layerStatusPanel = new LayerStatusPanel();
        viewDirector.addViewLayerObserver(layerStatusPanel);
        layerPanel = new JPanel();
        layerPanel.setLayout(new BoxLayout(layerPanel, BoxLayout.X_AXIS));
        layerPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        layerPanel.add(Box.createHorizontalStrut(5));
        layerPanel.add(layerStatusPanel);
        layerPanel.add(Box.createHorizontalGlue());
        layerPanel.add(Box.createHorizontalStrut(5));
        layerPanel.setToolTipText("Active layer information.");
        // layerPanel must already be assigned, because sizeLayerPanel sets its sizes directly.
        sizeLayerPanel(LAYER_VIEW_WIDTH);
        return layerPanel;
    }

    /**
     * Set the size of the layer panel.
     * @param leftBoundaryWidth the width of the layer panel.
     */
    private void sizeLayerPanel(final int leftBoundaryWidth)
    {
        // Minimum, preferred and current size are set to the same width. For example, a
        // non-layered view gives a 50x20 slot.
        Dimension size = new Dimension(leftBoundaryWidth, BAR_HEIGHT);
        layerPanel.setMinimumSize(size);
        layerPanel.setPreferredSize(size);
        layerPanel.setSize(size);
    }

    public JPanel createProgressPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(Box.createHorizontalGlue());
        panel.add(progressLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(5));
        // The progress slot is fixed at 70 pixels wide for minimum, preferred and current size.
        Dimension size = new Dimension(70, BAR_HEIGHT);
        panel.setMinimumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);
        // Starts blank. A single space rather than empty text keeps the label at a text-line
        // height.
        setProgressText(" ");
        return panel;
    }

    public JPanel createPositionPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(Box.createHorizontalGlue());
        panel.add(positionLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(5));
        panel.setToolTipText("The cursor's current position.");
        // The position slot is 75 pixels wide, the same as the extra position slot.
        Dimension size = new Dimension(75, BAR_HEIGHT);
        panel.setMinimumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);
        // With null, the short-circuit in setPositionText blanks the label without consulting the
        // view director.
        setPositionText(null);
        return panel;
    }

    public JPanel createExtraPositionPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(Box.createHorizontalGlue());
        panel.add(extraPositionLabel);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(5));
        Dimension size = new Dimension(75, BAR_HEIGHT);
        panel.setMinimumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);
        panel.setToolTipText("Position or size (if resizing) of the currently selected control.");
        // Starts blank, because a null entity takes the blank branch.
        setExtraPositionTextAsDrag(null);
        return panel;
    }

    /**
     * When the operation is complete, the bar is reset to 0 with the text "Done" and disabled.
     * Otherwise the step text is shown: one level gives "Import", two or more levels give "Import
     * (Views)". The completion value is treated as a fraction, so 0.42 becomes 42. Either way,
     * "Ready" then overwrites the status text if the overlord reports no more progress.
     */
    public void update(LengthyOperationProgressUpdate progress)
    {
        progressBar.setEnabled(true);

        if(progress.isOperationComplete())
        {
            progressBar.setValue(0);
            progressBar.setString("Done");
            progressBar.setEnabled(false);
        }
        else
        {
            String text;
            if(progress.getMaximumLevelsDeep() < 2)
                text = progress.getCurrentStepText(0);
            else
                text = progress.getCurrentStepText(0) + " (" + progress.getCurrentStepText(1) + ")";

            statusLabel.setText(text);
            progressBar.setValue((int)(progress.getCurrentPercentageComplete() * 100f));
        }

        if(!overlord.hasMoreProgress())
            statusLabel.setText("Ready");
    }

    /**
     * Forwards the layer change to the layer status panel, which renders it.
     */
    public void activeLayerChanged(LayeredView view)
    {
        layerStatusPanel.activeLayerChanged(view);
    }

    /**
     * A null point, or no active view, blanks the position label instead of showing coordinates.
     */
    public void cursorPositionChanged(Point newPoint)
    {
        setPositionText(newPoint);
    }

    /**
     * Shows the entity's top-left corner while it is being dragged.
     */
    public void draggedEntity(Entity focusedEntity)
    {
        setExtraPositionTextAsDrag(focusedEntity);
    }

    /**
     * Shows the entity's width and height while it is being resized.
     */
    public void resize(Entity focusedEntity)
    {
        setExtraPositionTextAsResize(focusedEntity);
    }

    /**
     * Null maps to a single space, so callers can clear the marker by passing null.
     */
    private void setProgressText(@Nullable String text)
    {
        if(text == null)
        {
            progressLabel.setText(" ");
        }
        else
        {
            progressLabel.setText(text);
        }
    }

    /**
     * For example, the point (120, 45) is shown as "(120, 45)". The active view is checked on
     * every call, so positions reported while no view is open are blanked.
     */
    private void setPositionText(@Nullable Point newPoint)
    {
        if(newPoint == null || viewDirector.getActiveView() == null)
            positionLabel.setText(" ");
        else
            positionLabel.setText("(" + newPoint.x + ", " + newPoint.y + ")");
    }

    /**
     * Reads the entity's bounds. A 200x50 control is shown as "200 x 50".
     */
    private void setExtraPositionTextAsResize(Entity entity)
    {
        if(entity == null)
            extraPositionLabel.setText(" ");
        else
            extraPositionLabel.setText(entity.getBounds().width + " x " + entity.getBounds().height);
    }

    /**
     * Same bounds as the resize case, but shows the origin instead. A control at x 10, y 30 is
     * shown as "(10, 30)".
     */
    private void setExtraPositionTextAsDrag(@Nullable Entity focusedEntity)
    {
        if(focusedEntity == null)
            extraPositionLabel.setText(" ");
        else
            extraPositionLabel.setText("(" + focusedEntity.getBounds().x + ", " + focusedEntity.getBounds().y + ")");
    }

    /**
     * Refreshes only the Modified marker. The view is dereferenced, so it must not be null.
     */
    public void viewChange(View view)
    {
        setModifiedFlagAppropriately(view);
    }

    /**
     * The indicator panels are swapped using the previous currentView, so the swap has to come
     * before currentView is overwritten. With a null view, the text, error icon, permissions and
     * layer info are cleared, but the layer panel keeps whatever width it last had.
     */
    public void activeViewChanged(View newView)
    {
        statusBarIndicator.swapIndicatorPanels(currentView, newView);
        currentView = newView; // Update the current view.
        // Set the view type label.
        setViewTypeLabel(newView);
        // Show the modified state, error state, permissions and layer of the new view.
        if(newView != null)
        {
            if(newView.isModified())
                setProgressText("Modified");
            else
                setProgressText(null);
            // For example, a layered view gets a 200-pixel layer slot and any other view gets 50.
            sizeLayerPanel(newView.supportsLayering() ? LAYER_VIEW_WIDTH : NON_LAYER_VIEW_WIDTH);
            setErrorIndicator(newView.getViewErrorFlag());
            setBarPermissions(newView.getPermissionsMarker());
            if(newView.supportsLayering())
            {
                // The cast relies on supportsLayering() being true only for LayeredView instances.
                layerStatusPanel.activeLayerChanged((LayeredView)newView);
            }
            else
            {
                layerStatusPanel.clear();
            }
        }
        else
        {
            setProgressText(null);
            setErrorIndicator(0);
            setBarPermissions(null);
            layerStatusPanel.clear();
        }
    }

    /** Calculate and set the view type label based on the passed in view. */
    private void setViewTypeLabel(View newView)
    {
        if(newView != null)
        {
            // Default to the built in description.
            StringBuffer viewTypeValue = new StringBuffer(internationalizationLord.getCurrentApplicationLanguageInfo().getText(newView.getTitleResourceKey()));
            // Only touch views get extra size information.
            if(newView instanceof TouchViewAdapter)
            {
                // Get the specific type.
                TouchViewType touchViewType = ((TouchViewAdapter)newView).getType();
                // Get the appropriate name corresponding to that type.
                switch(touchViewType)
                {
                    // The CUSTOM case casts the view to CustomTouchViewAdapter and its touch view
                    // to CustomTouchView to read the device name. Touch types not listed in this
                    // switch get no suffix.
                    case CUSTOM:
                        TargetDeviceAttributes targetDeviceAttributes = ((CustomTouchView)((CustomTouchViewAdapter)newView).getTouchView()).getTargetDeviceAttributes();
                        viewTypeValue.append(" - (" + targetDeviceAttributes.getName() + ")");
                        break;
                    case SYSTEM_TOUCH:
                    case IMPRESS:
                        viewTypeValue.append(" - (" + languageInfo.getText("touchview.creation-editor.screen-size.4-inch.label") + ")");
                        break;
                    case SYSTEM_TOUCH_PLUS:
                    case EQUIPMENT_TOUCH_PLUS:
                        viewTypeValue.append(" - (" + languageInfo.getText("touchview.creation-editor.screen-size.5-inch.label") + ")");
                        break;
                }
            }
            viewTypeLabel.setText(viewTypeValue.toString());
            // The tooltip repeats the full label text after the fixed "View Type: " prefix.
            viewTypePanel.setToolTipText("View Type: " + viewTypeValue);
        }
        else
        {
            // With no view, the label is emptied and the tooltip returns to the plain default.
            viewTypeLabel.setText("");
            viewTypePanel.setToolTipText(viewTypeHoverText);
        }
    }

    private void setBarPermissions(@Nullable Permissions permissions)
    {
        // Passing null clears the permissions shown, as activeViewChanged does when no view is
        // active.
        permissionsStatusBarComponent.setCurrentPermissions(permissions);
    }

    public void viewOpened(View view)
    {
    }

    public void viewClosed(View view)
    {
    }

    /**
     * Refreshes both the Modified marker and the error icon from the saved view. The view must not
     * be null.
     */
    public void viewSaved(View view)
    {
        setModifiedFlagAppropriately(view);
        setErrorIndicator(view.getViewErrorFlag());
    }

    /**
     * Refreshes the control indicators, rebuilds the layer info and shows the focused entity's
     * position. A null focused entity blanks the extra position label.
     */
    public void selectionChanged(View view, Entity newFocusedEntity)
    {
        statusBarIndicator.updateIndicators(view, newFocusedEntity);
        updateLayer(view);
        setExtraPositionTextAsDrag(newFocusedEntity);
    }

    public void entityCreated(Entity entity, View view, Object createdBy)
    {
    }

    public void entityRemoved(List removedEntities, Object removedBy, View view)
    {
    }

    /**
     * Indicators are recomputed only when the modified entity is the focused control and one of
     * the five listed hints is present. A location change re-runs the whole selectionChanged path
     * for the entity. updateLayer runs on every call, so with a location change the layer info is
     * rebuilt twice.
     */
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint)
    {
        //See if we need to update control indicators
        if(entity == view.getFocusedControl())
        {
            if(hint.areAnyOfTheseHintedAt(Hint.LinkChanged, Hint.EnableDisableConditionChanged, Hint.ShowHideConditionChanged, Hint.StyleChanged, Hint.VariableColorChanged))
                statusBarIndicator.updateIndicators(view, entity);
        }
        if(hint.isHintedAt(Hint.LocationChanged))
            selectionChanged(view, entity);
        // FIXME: might be able to optimize this to be in the hintedAt(...) check above.
        updateLayer(view);
    }

    public void entitiesModified(List entityList, View view, Object changedBy, EntityModificationHint hint)
    {
        // Everything here is gated on the list containing the focused control. Unlike
        // entityModified, the layer info is left alone when the focused control is not in the
        // list.
        if(entityList.contains(view.getFocusedControl()))
        {
            if(hint.areAnyOfTheseHintedAt(Hint.LinkChanged, Hint.EnableDisableConditionChanged, Hint.ShowHideConditionChanged, Hint.StyleChanged, Hint.VariableColorChanged))
                statusBarIndicator.updateIndicators(view, view.getFocusedControl());
            if(hint.isHintedAt(Hint.LocationChanged))
                selectionChanged(view, view.getFocusedControl());
            // FIXME: might be able to optimize this to be in the hintedAt(...) check above.
            updateLayer(view);
        }
    }

    // FIXME - make this happen only if layered view shows which layer contains this item.
    private void updateLayer(View view)
    {
        // First, clear the status panel.
        layerStatusPanel.clear();
        // Trigger it if possible.
        if(view != null && view.supportsLayering())
            layerStatusPanel.activeLayerChanged((LayeredView)view);
    }

    /**
     * Set the error indicator to show the proper status.
     * @param status the status of the error indicator: 1 for error, 2 for warning, 3 for stale, anything else for none.
     */
    private void setErrorIndicator(int status)
    {
        // The status values come from View.getViewErrorFlag(). activeViewChanged passes 0 when no
        // view is active, which falls to the default branch and removes the icon.
        switch(status)
        {
            case 1:
                errorIndicatorLabel.setIcon(VbImage.IMAGE_ERROR.getIcon());
                break;
            case 2:
                errorIndicatorLabel.setIcon(VbImage.IMAGE_WARNING.getIcon());
                break;
            case 3:
                errorIndicatorLabel.setIcon(VbImage.IMAGE_STALE_ERROR_OR_WARNING.getIcon());
                break;
            default:
                errorIndicatorLabel.setIcon(null);
                break;
        }
    }

    /**
     * Uses the same mapping as activeViewChanged: a modified view shows "Modified", and an
     * unmodified one gets a blank single space.
     */
    private void setModifiedFlagAppropriately(View view)
    {
        if(view.isModified())
            setProgressText("Modified");
        else
            setProgressText(null);
    }
}
