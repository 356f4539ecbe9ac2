/*
 * Builds a Swing editor for a custom touch view's header: eight per-slot button editors, one for
 * each of Aspect.Type Custom1 to Custom8, stacked vertically in a scroll pane. The constructor
 * creates one ParameterizedControlEditorLibrarian per slot before the editors that take them. load
 * binds the panel to a CustomTouchViewAdapter and gets the header button librarian from its touch
 * view. For each slot it loads the matching control adapter only when the slot is supported, and
 * hides the slot otherwise. save then runs all eight slot saves and notifies the view's
 * screen-change listeners, so load must have succeeded before any save.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.view;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.ParameterizedControlEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomHeaderButtonLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ScreenLinkControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewScreenLinkControlPanel;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Saving goes through saveWithNoUndoRedoToken; save only delegates to it.
 */
public class HeaderEditor extends BasicEditorAbstract implements NoTokenSaveEditor {

    /**
     * Null until load accepts a CustomTouchViewAdapter; saveWithNoUndoRedoToken dereferences it
     * without a check.
     */
    private CustomTouchViewAdapter viewForEdit;

    private BuilderUI builderUI;
    private LanguageInfo languageInfo;

    /**
     * Editor N always edits slot Aspect.Type.CustomN, both in setupUI and in load.
     */
    private CustomHeaderButtonEditor customHeaderButtonEditor1;
    private CustomHeaderButtonEditor customHeaderButtonEditor2;
    private CustomHeaderButtonEditor customHeaderButtonEditor3;
    private CustomHeaderButtonEditor customHeaderButtonEditor4;
    private CustomHeaderButtonEditor customHeaderButtonEditor5;
    private CustomHeaderButtonEditor customHeaderButtonEditor6;
    private CustomHeaderButtonEditor customHeaderButtonEditor7;
    private CustomHeaderButtonEditor customHeaderButtonEditor8;

    /**
     * Librarian N is handed only to editor N, so no two slots share one.
     */
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian1;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian2;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian3;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian4;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian5;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian6;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian7;
    private ParameterizedControlEditorLibrarian parameterizedControlEditorLibrarian8;

    private CreationEditorDirector creationEditorDirector;
    private ScreenLinkControlActuator screenLinkControlActuator;
    private PathFactory pathFactory;

    /**
     * Captures collaborators before init runs, because setupUI passes languageInfo,
     * creationEditorDirector and pathFactory into every slot editor.
     */
    public HeaderEditor(BuilderUI builderUI, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, CreationEditorDirector creationEditorDirector) {
        super();
        this.builderUI= builderUI;
        this.languageInfo = languageInfo;
        this.creationEditorDirector = creationEditorDirector;
        this.screenLinkControlActuator = ((ScreenLinkControlActuator) actuatorsDirector.getActuator(ScreenLinkControlActuator.class));
        // One PathFactory from the Spring context is shared by all eight slot editors.
        this.pathFactory = Foundation.springContext.getBean(PathFactory.class);
        init(actuatorsDirector);
    }

    private void init(final ActuatorsDirector actuatorsDirector) {
        // Created before setupUI, since each slot editor takes its librarian at construction.
        parameterizedControlEditorLibrarian1 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian2 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian3 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian4 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian5 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian6 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian7 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        parameterizedControlEditorLibrarian8 = new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo, false);
        setupUI(actuatorsDirector);
    }

    private void setupUI(ActuatorsDirector actuatorsDirector) {
        // Stacks this editor's children top to bottom; the only child added is the scroll pane.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel customHeaderButtonsPanel = new JPanel();
        customHeaderButtonsPanel.setLayout(new BoxLayout(customHeaderButtonsPanel, BoxLayout.Y_AXIS));

        // Each slot gets its own new TouchViewScreenLinkControlPanel, while the director, path
        // factory and language info are shared.
        customHeaderButtonEditor1 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian1, Aspect.Type.Custom1);
        customHeaderButtonEditor2 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian2, Aspect.Type.Custom2);
        customHeaderButtonEditor3 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian3, Aspect.Type.Custom3);
        customHeaderButtonEditor4 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian4, Aspect.Type.Custom4);
        customHeaderButtonEditor5 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian5, Aspect.Type.Custom5);
        customHeaderButtonEditor6 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian6, Aspect.Type.Custom6);
        customHeaderButtonEditor7 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian7, Aspect.Type.Custom7);
        customHeaderButtonEditor8 = new CustomHeaderButtonEditor(actuatorsDirector, creationEditorDirector, new TouchViewScreenLinkControlPanel(), languageInfo, pathFactory, parameterizedControlEditorLibrarian8, Aspect.Type.Custom8);

        // Insertion order sets display order, with Custom1 at the top and Custom8 at the bottom.
        customHeaderButtonsPanel.add(customHeaderButtonEditor1);
        customHeaderButtonsPanel.add(customHeaderButtonEditor2);
        customHeaderButtonsPanel.add(customHeaderButtonEditor3);
        customHeaderButtonsPanel.add(customHeaderButtonEditor4);
        customHeaderButtonsPanel.add(customHeaderButtonEditor5);
        customHeaderButtonsPanel.add(customHeaderButtonEditor6);
        customHeaderButtonsPanel.add(customHeaderButtonEditor7);
        customHeaderButtonsPanel.add(customHeaderButtonEditor8);

        // Lets the eight stacked slot editors exceed the visible height.
        JScrollPane scrollPane = new JScrollPane(customHeaderButtonsPanel);
        // Each scroll unit, such as one arrow click, moves 27 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(27);
        add(scrollPane);
    }

    @Override
    public void initialize() {}

    @Override
    public Class getEditClass() {
        // Instances of this class are the only edit objects load accepts.
        return CustomTouchViewAdapter.class;
    }

    @Override
    public Object getEditedObject() {
        // Returns null before the first successful load.
        return viewForEdit;
    }

    @Override
    public boolean saveWithNoUndoRedoToken() {
        // The non-short-circuit |= runs every slot's save even after one returns true. For
        // example, results false, true, false… give true, with all eight saves executed.
        boolean changesApplied = customHeaderButtonEditor1.save();
        changesApplied |= customHeaderButtonEditor2.save();
        changesApplied |= customHeaderButtonEditor3.save();
        changesApplied |= customHeaderButtonEditor4.save();
        changesApplied |= customHeaderButtonEditor5.save();
        changesApplied |= customHeaderButtonEditor6.save();
        changesApplied |= customHeaderButtonEditor7.save();
        changesApplied |= customHeaderButtonEditor8.save();

        // Fires once, after all slots are saved, even when no slot reported a change.
        viewForEdit.notifyScreensChangeListeners();

        return changesApplied;
    }

    @Override
    public void valuesChanged(Object source) {}

    @Override
    public void save() {
        // Discards the changed/unchanged result.
        saveWithNoUndoRedoToken();
    }

    @Override
    public boolean load(Object editObject, View owningView, BasicEditor rootEditor) {
        // A null or differently typed object fails this test, so the previous binding stays
        // untouched.
        if (editObject instanceof CustomTouchViewAdapter){
            // Stores the owning view in the field inherited from BasicEditorAbstract.
            view = owningView;
            viewForEdit = (CustomTouchViewAdapter) editObject;
            // The cast assumes the adapter wraps a CustomTouchView; any other touch view throws
            // ClassCastException.
            CustomHeaderButtonLibrarian customHeaderButtonLibrarian = ((CustomTouchView) viewForEdit.getTouchView()).getCustomHeaderButtonLibrarian();
            // Every slot is refreshed on each load, so visibility always matches the newly bound
            // view.
            initCustomHeaderButtonEditor(customHeaderButtonEditor1, customHeaderButtonLibrarian, Aspect.Type.Custom1, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor2, customHeaderButtonLibrarian, Aspect.Type.Custom2, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor3, customHeaderButtonLibrarian, Aspect.Type.Custom3, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor4, customHeaderButtonLibrarian, Aspect.Type.Custom4, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor5, customHeaderButtonLibrarian, Aspect.Type.Custom5, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor6, customHeaderButtonLibrarian, Aspect.Type.Custom6, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor7, customHeaderButtonLibrarian, Aspect.Type.Custom7, rootEditor);
            initCustomHeaderButtonEditor(customHeaderButtonEditor8, customHeaderButtonLibrarian, Aspect.Type.Custom8, rootEditor);
            return true;
        }
        return false;
    }

    /**
     * Unsupported slots are not loaded, so they keep any state from an earlier load while hidden.
     */
    private void initCustomHeaderButtonEditor(CustomHeaderButtonEditor customHeaderButtonEditor, CustomHeaderButtonLibrarian customHeaderButtonLibrarian, Aspect.Type aspectType, BasicEditor rootEditor) {
        // Checked once and reused both to gate loading and to set visibility.
        boolean isSupportyAspectType = customHeaderButtonLibrarian.isSupported(aspectType);
        if (isSupportyAspectType) {
            TouchViewControlAdapter touchViewControlAdapter = customHeaderButtonLibrarian.getControlAdapter(aspectType);
            // The slot editor gets the header view adapter as its parent, not the owning view.
            customHeaderButtonEditor.load(touchViewControlAdapter, viewForEdit, rootEditor);
        }
        // Runs whether or not the slot is supported, hiding a slot that an earlier view had shown.
        customHeaderButtonEditor.setVisible(isSupportyAspectType);
    }

    @Override
    public String getTitleResourceKey() {
        // Returns a resource key, not display text.
        return "touchview.header.title";
    }
}
