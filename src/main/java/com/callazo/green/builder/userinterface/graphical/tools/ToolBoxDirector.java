/*
 * Creates one DynamicToolBox for each view type that the foundation's ViewLibrarian reports as
 * supported, preloads it with the editors, menus and other collaborators that type needs, and
 * keeps it in a list. Boxes are added in a fixed order: graphic, Bacview2, Bacview1, Express Area,
 * then the equipment and system touch view boxes, which appear together only when touch views are
 * supported. getToolBoxes hands the list out as an array, the form the ToolsDirector constructor
 * accepts, and getToolBox finds a box by its view class key. All boxes are built in the
 * constructor.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenusDirector;
import com.callazo.green.builder.userinterface.graphical.statusbar.StatusBar;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;

import java.util.ArrayList;

public class ToolBoxDirector {
    private Foundation foundation;
    /**
     * Only init adds to this list, so its order is the order of the checks below and stays fixed
     * after construction.
     */
    private ArrayList<DynamicToolBox> toolBoxesList = new ArrayList<DynamicToolBox>();

    public ToolBoxDirector(Foundation foundation, Artist artist, ActionsDirector actionsDirector,
                           LanguageInfo languageInfo, CustomControlEditorDirector customControlEditorDirector,
                           StatusBar status, MenusDirector menusDirector,
                           PreferencesContainer preferences,
                           CreationEditorDirector creationEditorDirector,
                           ModificationObservable modificationObservable,
                           BuilderUI builderUI) {
        // Delegates all setup to init, so the box list is complete once the constructor returns.
        init(foundation, artist, actionsDirector, languageInfo, customControlEditorDirector, status,
                menusDirector, preferences,
                creationEditorDirector, modificationObservable, builderUI);
    }

    private void init(Foundation theFoundation, Artist artist, ActionsDirector actionsDirector,
                      LanguageInfo languageInfo, CustomControlEditorDirector customControlEditorDirector,
                      final StatusBar status, MenusDirector menusDirector,
                      PreferencesContainer preferences,
                      CreationEditorDirector creationEditorDirector,
                      ModificationObservable modificationObservable,
                      BuilderUI builderUI) {
        // This must come first, because the next line reads the field rather than the parameter
        // and would throw on a null field otherwise.
        this.foundation = theFoundation;

        ViewLibrarian vLibrarian = foundation.getViewLibrarian();

        // Graphic tool box
        if (vLibrarian.isViewSupported(GraphicView.class)) {
            // Each box is built with its view class, the foundation and a true flag, then
            // preloaded before it joins the list.
            DynamicToolBox graphicToolBox = new DynamicToolBox(GraphicView.class, foundation, true);

            // The graphic box receives the actions director, preferences, modification observable
            // and builder UI on top of the shared collaborators, plus the control librarian and
            // menu facility looked up for GraphicView.
            graphicToolBox.preLoadGraphicToolBox(
                    foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    actionsDirector,
                    foundation.getControlLibrarianDirector().getControlLibrarian(GraphicView.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    menusDirector.getMenuFacility(GraphicView.class),
                    preferences,
                    creationEditorDirector,
                    modificationObservable,
                    builderUI);

            toolBoxesList.add(graphicToolBox);
        }

        // Bacview2
        if (vLibrarian.isViewSupported(BacviewView2.class)) {
            DynamicToolBox bacview2ToolBox = new DynamicToolBox(BacviewView2.class, foundation, true);

            // Bacview boxes get a shorter preload with no actions director, preferences,
            // modification observable or builder UI; the librarian and menu facility here are
            // looked up by BacviewView2.
            bacview2ToolBox.preLoadBacviewToolBox(
                    foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    foundation.getControlLibrarianDirector().
                            getControlLibrarian(BacviewView2.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    menusDirector.getMenuFacility(BacviewView2.class),
                    creationEditorDirector);

            toolBoxesList.add(bacview2ToolBox);
        }

        // Bacview1
        if (vLibrarian.isViewSupported(BacviewView1.class)) {
            DynamicToolBox bacview1ToolBox = new DynamicToolBox(BacviewView1.class, foundation, true);

            // Same preload as the Bacview2 box, but with the BacviewView1 librarian and menu
            // facility.
            bacview1ToolBox.preLoadBacviewToolBox(
                    foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    foundation.getControlLibrarianDirector().
                            getControlLibrarian(BacviewView1.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    menusDirector.getMenuFacility(BacviewView1.class),
                    creationEditorDirector);

            toolBoxesList.add(bacview1ToolBox);
        }

        // Express Area
        if (vLibrarian.isViewSupported(ExpressAreaView.class)) {
            DynamicToolBox expressAreaToolBox = new DynamicToolBox(ExpressAreaView.class, foundation, true);

            // Takes the same arguments as the graphic preload, looked up by ExpressAreaView
            // instead.
            expressAreaToolBox.preLoadExpressArea(foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    actionsDirector,
                    foundation.getControlLibrarianDirector().getControlLibrarian(ExpressAreaView.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    menusDirector.getMenuFacility(ExpressAreaView.class), preferences,
                    creationEditorDirector,
                    modificationObservable,
                    builderUI);

            toolBoxesList.add(expressAreaToolBox);
        }

        // Touch View Controls
        if (vLibrarian.isTouchViewTypeSupported()) {
            // A single support check creates two boxes, equipment first and then system, each
            // built for its adapter class.
            DynamicToolBox touchViewToolBox = new DynamicToolBox(EquipmentTouchViewAdapter.class, foundation, true);

            // The librarian and menu facility are cast to touch view types, so a lookup returning
            // another type throws ClassCastException and construction fails. Unlike the graphic
            // box, no builder UI is passed.
            touchViewToolBox.preLoadTouchViewToolBox(
                    foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    actionsDirector,
                    (EquipmentTouchViewControlFactory) foundation.getControlLibrarianDirector().
                            getControlLibrarian(EquipmentTouchViewAdapter.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    (TouchViewMenuFacility) menusDirector.getMenuFacility(EquipmentTouchViewAdapter.class),
                    preferences,
                    creationEditorDirector,
                    modificationObservable);

            toolBoxesList.add(touchViewToolBox);

            // Mirrors the equipment box but uses the system adapter class and casts to the system
            // factory and menu facility.
            DynamicToolBox systemTouchViewToolBox = new DynamicToolBox(SystemTouchViewAdapter.class, foundation, true);

            systemTouchViewToolBox.preLoadSystemTouchViewToolBox(
                    foundation.getActuatorsDirector(), foundation.getViewDirector(), artist,
                    actionsDirector,
                    (SystemTouchViewControlFactory) foundation.getControlLibrarianDirector().
                            getControlLibrarian(SystemTouchViewAdapter.class),
                    languageInfo,
                    customControlEditorDirector, status,
                    (TouchViewMenuFacility) menusDirector.getMenuFacility(SystemTouchViewAdapter.class),
                    preferences,
                    creationEditorDirector,
                    modificationObservable);

            toolBoxesList.add(systemTouchViewToolBox);
        }
    }

    /**
     * The array is sized to the list, so toArray fills and returns that same array; with no
     * supported views it is empty.
     */
    public ToolBox[] getToolBoxes() {
        ToolBox[] toolBoxes = new ToolBox[toolBoxesList.size()];

        return toolBoxesList.toArray(toolBoxes);
    }

    // Find the tool box with the same ViewClassKey. If it is not found, throw a RuntimeException.
    public ToolBox getToolBox(Class viewClass) {
        // Compares Class objects by identity and returns the first box whose key matches. A class
        // with no box, such as an unsupported view type, makes the method throw rather than return
        // null, and a null argument with no match throws NullPointerException on getName.
        for (ToolBox toolbox : toolBoxesList) {
            if (toolbox.getViewClassKey() == viewClass)
                return toolbox;
        }

        // Unable to find the ToolBox
        throw new RuntimeException(viewClass.getName() + " class key not found in ToolBoxDirector!");
    }

    private void loadToolBoxesNow() {
    }
}
