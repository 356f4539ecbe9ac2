/*
 * Supplies the list of property editors for a view, chosen by the view's runtime type and built
 * lazily on first request. getViewDocumentEditors tests the view against five kinds in a fixed
 * order. On the first request for a kind it calls the matching private init method, which fetches
 * actuators from the shared ActuatorsDirector, builds the editors and stores them in editorsMap
 * under that kind's class. Later requests return the same cached list, so one set of editor
 * instances serves every view of that kind. The constructor only stores collaborators, and nothing
 * is built until the first lookup.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ChangeLanguageActuator;
import com.callazo.green.builder.foundation.actuators.GraphicViewActuator;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.editors.view.localvariables.LocalVariablesEditor;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.userinterface.editors.view.ActiveImagesViewerEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.view.HeaderEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.view.LanguageEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.view.TouchViewPropertiesGeneralEditor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ViewPropertiesEditorLibrarian
{
    private BuilderUI builderUI;
    private ActuatorsDirector actuatorsDirector;
    private LanguageFontRelations languageFontRelations;
    private LanguageInfo languageInfo;
    private CreationEditorDirector creationEditorDirector;
    /**
     * Cache keyed by the kind's class, not by the view's own class, so every view passing the
     * GraphicView test shares the GraphicView.class entry. Each value is a fixed-size list from
     * Arrays.asList, so callers cannot add editors to it or remove them.
     */
    HashMap<Class, List<NoTokenSaveEditor>> editorsMap = new HashMap<Class, List<NoTokenSaveEditor>>();


    public ViewPropertiesEditorLibrarian(BuilderUI builderUI, ActuatorsDirector actuatorsDirector,
                                         LanguageFontRelations languageFontRelations, LanguageInfo languageInfo,
                                         CreationEditorDirector creationEditorDirector)
    {
        this.builderUI = builderUI;
        this.actuatorsDirector = actuatorsDirector;
        this.languageFontRelations = languageFontRelations;
        this.languageInfo = languageInfo;
        this.creationEditorDirector = creationEditorDirector;
    }

    private void initGraphicViewPropertiesEditor()
    {
        // Both actuators are looked up by class and cast, so the director must hold instances of
        // these types or the cast fails. Only the local variables editor is initialized here, and
        // it is listed after the properties editor.
        NoTokenSaveEditor graphicViewPropertiesEditor = new GraphicViewPropertiesEditor(builderUI, (GraphicViewActuator) actuatorsDirector.getActuator(GraphicViewActuator.class),
                (ChangeLanguageActuator) actuatorsDirector.getActuator(ChangeLanguageActuator.class), languageFontRelations, languageInfo);

        NoTokenSaveEditor graphicViewLocalVariablesEditor = new LocalVariablesEditor(actuatorsDirector, languageInfo);
        graphicViewLocalVariablesEditor.initialize();
        List<NoTokenSaveEditor> viewEditors = Arrays.asList(graphicViewPropertiesEditor, graphicViewLocalVariablesEditor);

        editorsMap.put(GraphicView.class, viewEditors);
    }

    private void initExpressViewPropertiesEditor()
    {
        // Same pair as for graphic views but with the express-specific properties editor; each
        // kind gets its own LocalVariablesEditor instance rather than sharing one.
        NoTokenSaveEditor expressViewPropertiesEditor = new ExpressViewPropertiesEditor(builderUI, (GraphicViewActuator) actuatorsDirector.getActuator(GraphicViewActuator.class),
                (ChangeLanguageActuator) actuatorsDirector.getActuator(ChangeLanguageActuator.class), languageFontRelations, languageInfo);
        NoTokenSaveEditor expressViewLocalVariablesEditor = new LocalVariablesEditor(actuatorsDirector, languageInfo);
        expressViewLocalVariablesEditor.initialize();
        List<NoTokenSaveEditor> viewEditors = Arrays.asList(expressViewPropertiesEditor, expressViewLocalVariablesEditor);

        editorsMap.put(ExpressAreaView.class, viewEditors);
    }

    private void initBacviewViewPropertiesEditor()
    {
        // Bacview views get a single editor that needs only the language info, so no actuators are
        // fetched and hasLocalVariablesEditor is false for them.
        NoTokenSaveEditor bacviewViewPropertiesEditor = new BacviewViewPropertiesEditor( languageInfo);
        List<NoTokenSaveEditor> viewEditors = Arrays.asList(bacviewViewPropertiesEditor);

        editorsMap.put(BacviewView.class, viewEditors);
    }

    private void initTouchViewPropertiesEditor()
    {
        // One TouchViewPropertiesActuator drives both the general editor and the language editor.
        TouchViewPropertiesActuator touchViewPropertiesActuator =
                (TouchViewPropertiesActuator) actuatorsDirector.getActuator(TouchViewPropertiesActuator.class);
        NoTokenSaveEditor touchViewPropertiesEditor = new TouchViewPropertiesGeneralEditor(touchViewPropertiesActuator, languageInfo);
        NoTokenSaveEditor translationsFileEditor = new LanguageEditor(touchViewPropertiesActuator, builderUI, languageInfo);
        List<NoTokenSaveEditor> viewEditors = Arrays.asList(touchViewPropertiesEditor,
                translationsFileEditor);

        editorsMap.put(TouchViewAdapter.class, viewEditors);
    }

    private void initCustomTouchViewPropertiesEditor()
    {
        // Starts with the same two editors as a plain touch view, built as separate instances,
        // then adds the header and active image editors, giving four editors in this order.
        TouchViewPropertiesActuator touchViewPropertiesActuator =
                (TouchViewPropertiesActuator) actuatorsDirector.getActuator(TouchViewPropertiesActuator.class);
        NoTokenSaveEditor touchViewPropertiesEditor = new TouchViewPropertiesGeneralEditor(touchViewPropertiesActuator, languageInfo);
        NoTokenSaveEditor translationsFileEditor = new LanguageEditor(touchViewPropertiesActuator, builderUI, languageInfo);
        NoTokenSaveEditor headerOptionsEditor = new HeaderEditor(builderUI, actuatorsDirector, languageInfo, creationEditorDirector);
        NoTokenSaveEditor activeImageViewerEditor = new ActiveImagesViewerEditor(languageInfo);

        List<NoTokenSaveEditor> viewEditors = Arrays.asList(touchViewPropertiesEditor,
                translationsFileEditor,
                headerOptionsEditor,
                activeImageViewerEditor);

        editorsMap.put(CustomTouchViewAdapter.class, viewEditors);
    }

    /**
     * Returns the cached editor list for the view's kind, building it on the first call, or null
     * when the view matches none of the five kinds. Branch order matters: ExpressAreaView is
     * tested before GraphicView and CustomTouchViewAdapter before TouchViewAdapter, so a view
     * passing both tests gets the more specific list. The view must be non-null when it reaches
     * the touch branches, because they call getClass on it.
     */
    public List<NoTokenSaveEditor> getViewDocumentEditors(View view)
    {
        if(view instanceof ExpressAreaView)
        {
            if(!editorsMap.containsKey(ExpressAreaView.class))
            {
                initExpressViewPropertiesEditor();
            }
            return editorsMap.get(ExpressAreaView.class);
        }
        else if(view instanceof GraphicView)
        {
            if(!editorsMap.containsKey(GraphicView.class))
            {
                initGraphicViewPropertiesEditor();
            }
            return editorsMap.get(GraphicView.class);
        }
        else if(view instanceof BacviewView)
        {
            if(!editorsMap.containsKey(BacviewView.class))
            {
                initBacviewViewPropertiesEditor();
            }
            return editorsMap.get(BacviewView.class);
        }
        else if (CustomTouchViewAdapter.class.isAssignableFrom(view.getClass() ))
        {
            if (!editorsMap.containsKey(CustomTouchViewAdapter.class))
            {
                initCustomTouchViewPropertiesEditor();
            }
            return editorsMap.get(CustomTouchViewAdapter.class);
        } else if (TouchViewAdapter.class.isAssignableFrom(view.getClass() ))
        {
            if (!editorsMap.containsKey(TouchViewAdapter.class))
            {
                initTouchViewPropertiesEditor();
            }
            return editorsMap.get(TouchViewAdapter.class);
        }
        // Unknown view kinds get null, not an empty list, so callers must check before iterating.
        return null;
    }

    /**
     * True exactly for the two kinds whose lists contain a LocalVariablesEditor, and answered
     * without building any editors.
     */
    public boolean hasLocalVariablesEditor(View view)
    {
        return ((view instanceof GraphicView) || (view instanceof ExpressAreaView));
    }
}
