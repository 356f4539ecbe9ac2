/*
 * Builds the editor's table of actuator objects once in init and then hands them out by class.
 * init first creates one shared TokenActuator and then builds each actuator from the observable,
 * the directors passed in, and in many cases that token. It files each actuator either in a
 * general table keyed by class or in one of five per-view tables for cut, copy, paste, delete and
 * view actions. getActuator reads the general table by exact key. The per-view getters instead
 * walk up the superclass chain of the given class until an entry turns up or AbstractView is
 * reached. A non-null class that matches nothing ends in a RuntimeException naming it.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.AddBacviewControlActuator;
import com.callazo.green.builder.foundation.actuators.control.BacnetObjectIDControlActuator;
import com.callazo.green.builder.foundation.actuators.control.BacviewTimeControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DrawingControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DroplistControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DurationControlActuator;
import com.callazo.green.builder.foundation.actuators.control.EquipmentColorControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.actuators.control.GraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.control.HTMLControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ImageControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ImageListControlActuator;
import com.callazo.green.builder.foundation.actuators.control.InlineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.InteractiveThermostatControlActuator;
import com.callazo.green.builder.foundation.actuators.control.MultiLineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.NumberControlActuator;
import com.callazo.green.builder.foundation.actuators.control.OnOffAutoControlActuator;
import com.callazo.green.builder.foundation.actuators.control.RadioButtonControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SetSalesChannelActuator;
import com.callazo.green.builder.foundation.actuators.control.SetpointControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SingleLineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SliderControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TableControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TextToggleControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TimeControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ToggleButtonControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TrendGraphControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.actuators.control.WebAppContentControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ZoneControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewAdvancedMultiStateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewDateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewMultiStateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewNumberControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewScreenLinkControlActuator;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewAdvancedMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DurationControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.HTMLControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageListControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.MultiLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.OnOffAutoControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.PanelControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.interaction.ViewCreationDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.AbstractView;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewCopyPasteTransformer;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.AddTouchViewControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.CustomTouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.HeaderActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveLanguageActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveThemeActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchView4To5InchUpgradeActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewAlarmsActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewCopyActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewCutActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewDeleteActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPasteActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewScreensActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.UnifyWidthActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ButtonControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.CheckBoxControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DateControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DurationControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.HotSpotControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.LabelControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.MultiStateControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.NumberControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.OnOffAutoControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.PrimeValueControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.RadioButtonControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ScreenLinkControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.SetpointControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.StyleActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TableControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TabularViewParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextEntryActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextFieldControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextToggleControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeLocalOverrideControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TouchViewControlAdapterActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ViewPortControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.XYPlotParameterEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableCellAlignmentActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableColumnResizeActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableCopyControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableDeleteColumnActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableDeleteRowActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableInsertColumnActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableInsertRowActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableMoveControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewSizableControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistantFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryUtility;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewConditionalSearcher;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewControlSearcher;

import java.util.Hashtable;
import java.util.Map;

/**
 * Only init fills the tables, and the add helpers are private. No public method adds or removes
 * entries, so after init the tables are read-only in practice.
 */
public class ActuatorsDirector {
    /**
     * General table as a raw Hashtable from Class to Actuator. A key is either the actuator's own
     * class or the class of an entity it edits, so one instance may sit under several keys.
     * Hashtable rejects null keys and values and throws NullPointerException from get on a null
     * key.
     */
    private Hashtable actuators = new Hashtable();

    /**
     * Keys in this table and the next two are view classes (GraphicView, BacviewView,
     * TouchViewAdapter). Each value is the actuator that performs that clipboard action for that
     * kind of view.
     */
    private Hashtable cutActuators = new Hashtable();
    private Hashtable copyActuators = new Hashtable();
    private Hashtable pasteActuators = new Hashtable();
    /**
     * Filled through addDeleteActuator for the same three view classes. GraphicDeleteActuator is
     * also placed in the general table under its own class.
     */
    private Hashtable<Class, DeleteActuator> deleteActuators = new Hashtable<Class, DeleteActuator>();
    /**
     * Keyed either by a view class (GraphicView, BacviewView) or by a panel actuator's own class,
     * such as LocalVariablesActuator or LayersActuator. getViewActuator therefore serves both
     * kinds of key, and the latter are found on the first step of its walk.
     */
    private Hashtable<Class, ViewActuator> viewActuators = new Hashtable<Class, ViewActuator>();

    /**
     * Must run before any getter, or every lookup finds empty tables. Statement order matters for
     * two reasons. Actuators that take another actuator in their constructor are built after it.
     * The duplicate check in addActuator also depends on which classes are already keys at the
     * time of each call.
     */
    public void init(ModificationObservable mObservable, ViewDirector viewDirector,
                     ViewLibrarian viewLibrarian, SerializationDirector serializerDirector,
                     LanguageFontRelations languageFontAssociations, LanguageInfo languageInfo,
                     ControlLibrarianDirector controlLibrarianDirector, TemplateMarker templateMarker,
                     DefaultFormatVersion defaultFormatVersion, ViewCreationDirector creationDirector,
                     MostRecentlyUsedListManager recentlyUsed) {
        // These beans come from Foundation.springContext, so that context has to be ready before
        // init is called. The three factories are shared by the find/replace searchers and the
        // text list and control adapter actuators below.
        CustomConditionalFactory conditionalFactory = Foundation.springContext.getBean(CustomConditionalFactory.class);
        TextListValueFactory textListValueFactory = Foundation.springContext.getBean(TextListValueFactory.class);
        PathFactory pathFactory = Foundation.springContext.getBean(PathFactory.class);

        // Created first because most actuators below take this same instance as a constructor
        // argument. It is also registered under TokenActuator.class, so callers can fetch it.
        TokenActuator saveToken = new TokenActuator(viewLibrarian, mObservable, serializerDirector, languageInfo);
        addActuator(saveToken);

        addActuator(new NewViewActuator(viewLibrarian, viewDirector, templateMarker, defaultFormatVersion, creationDirector));
        addActuator(new OpenViewActuator(viewDirector, serializerDirector, templateMarker, recentlyUsed));
        // Held in a local because CloseViewActuator and ExitActuator are both built around this
        // same save instance.
        SaveViewActuator saveViewAction = new SaveViewActuator(viewDirector, serializerDirector, recentlyUsed);
        addActuator(saveViewAction);
        CloseViewActuator closeViewAction = new CloseViewActuator(viewDirector, saveViewAction);
        addActuator(closeViewAction);
        addActuator(new ImportFrontpageJSPActuator(viewDirector, serializerDirector, mObservable, languageFontAssociations));
        addActuator(new ImportBacviewHtmlActuator(viewLibrarian, viewDirector, mObservable, languageFontAssociations, languageInfo));

        addActuator(new ExitActuator(saveViewAction));

        // Kept because the graphic, bacview and touch view delete actuators are each built with
        // this same select actuator.
        SelectActuator selectAction = new SelectActuator(viewDirector);
        addActuator(selectAction);
        addActuator(new SetActiveViewActuator(viewDirector));

        // Stored under PanelControl.class, not under its own class. The duplicate check looks up
        // GraphicControlActuator.class, which is not yet a key at this point, so the entry is
        // written. A second GraphicControlActuator is registered under its own class further down,
        // so the two keys hold different instances. If this registration were moved below that
        // one, the check would find the key and skip the PanelControl entry.
        GraphicControlActuator graphicControlEditActuator = new GraphicControlActuator(mObservable, saveToken);
        addActuator(PanelControl.class, graphicControlEditActuator);

        // Kept because GraphicPasteActuator takes this instance as an argument.
        MoveEntityActuator moveEntityActuator = new MoveEntityActuator(mObservable, saveToken);
        addActuator(moveEntityActuator);

        // This copy actuator is reused inside both the graphic cut actuator and the graphic paste
        // actuator, so it has to exist before either is built.
        GraphicCopyActuator copyActuator = new GraphicCopyActuator(viewLibrarian, mObservable, serializerDirector, viewDirector, languageInfo);
        addCopyActuator(GraphicView.class, copyActuator);

        // Goes into the delete table for GraphicView and, by the next call, into the general table
        // under GraphicDeleteActuator.class. The graphic cut actuator also wraps it.
        GraphicDeleteActuator deleteActuator = new GraphicDeleteActuator(mObservable, selectAction, saveToken);
        addDeleteActuator(GraphicView.class, deleteActuator);
        addActuator(deleteActuator);

        // Cut is built from the copy and delete actuators above, so it must come after both.
        GraphicCutActuator cutActuator = new GraphicCutActuator(mObservable, copyActuator, deleteActuator);
        addCutActuator(GraphicView.class, cutActuator);

        GraphicPasteActuator pasteActuator = new GraphicPasteActuator(mObservable, serializerDirector, saveToken, copyActuator, moveEntityActuator);
        addPasteActuator(GraphicView.class, pasteActuator);

        // addActuator stores the instance under FlowControlEditActuator.class and returns it. The
        // direct put on the next line then adds FlowControl.class as a second key for the same
        // object. That direct put bypasses the duplicate check.
        Actuator flowControlEditActuator =
                addActuator(new FlowControlEditActuator(mObservable, saveToken, serializerDirector, viewDirector, languageInfo));
        this.actuators.put(FlowControl.class, flowControlEditActuator);

        // The bacview group mirrors the graphic one under BacviewView.class: delete, copy and
        // paste first, then cut built from the copy and delete instances.
        BacviewDeleteActuator bacviewDeleteActuator = new BacviewDeleteActuator(mObservable, selectAction, saveToken);
        addDeleteActuator(BacviewView.class, bacviewDeleteActuator);

        BacviewCopyActuator bacviewCopyActuator = new BacviewCopyActuator(viewLibrarian, mObservable, serializerDirector);
        addCopyActuator(BacviewView.class, bacviewCopyActuator);

        BacviewPasteActuator bacviewPasteActuator = new BacviewPasteActuator(mObservable, saveToken);
        addPasteActuator(BacviewView.class, bacviewPasteActuator);

        BacviewCutActuator bacviewCutActuator = new BacviewCutActuator(bacviewCopyActuator, bacviewDeleteActuator);
        addCutActuator(BacviewView.class, bacviewCutActuator);

        addActuator(new UndoActuator(mObservable));
        addActuator(new RedoActuator(mObservable));

        addActuator(new ChangeViewPropertiesActuator(viewDirector, mObservable));
        addActuator(new AlignTopActuator(mObservable, saveToken));
        addActuator(new AlignBottomActuator(mObservable, saveToken));
        addActuator(new AlignRightActuator(mObservable, saveToken));
        addActuator(new AlignLeftActuator(mObservable, saveToken));
        addActuator(new CenterHorizontalActuator(mObservable, saveToken));
        addActuator(new CenterVerticalActuator(mObservable, saveToken));
        addActuator(new SpaceEvenlyBetweenVerticalActuator(mObservable, saveToken));
        addActuator(new SpaceEvenlyBetweenHorizontalActuator(mObservable, saveToken));
        // Kept in a local because AddSymbolActuator takes this group actuator as an argument.
        GroupEntitiesActuator groupActuator = new GroupEntitiesActuator(mObservable, saveToken);
        addActuator(groupActuator);
        addActuator(new UngroupEntitiesActuator(mObservable, saveToken));
        addActuator(new ResizeActuator(mObservable, saveToken));
        addActuator(new ToggleEntityLockActuator(mObservable, saveToken));
        addActuator(new MoveBackwardActuator(mObservable, saveToken));
        addActuator(new MoveForwardActuator(mObservable, saveToken));
        addActuator(new MoveToBackActuator(mObservable, saveToken));
        addActuator(new MoveToFrontActuator(mObservable, saveToken));
        addActuator(new AddGraphicControlActuator(mObservable, saveToken, controlLibrarianDirector));
        addActuator(new AddSymbolActuator(mObservable, serializerDirector, groupActuator, saveToken));
        // Receives the control librarian that controlLibrarianDirector returns for
        // GraphicView.class.
        addActuator(new AddImageActuator(mObservable, controlLibrarianDirector.getControlLibrarian(GraphicView.class), saveToken));

        ChangeStyleActuator changeStyleActuator = new ChangeStyleActuator(mObservable, saveToken);
        addActuator(changeStyleActuator);

        addActuator(new ChangeLanguageActuator(viewDirector, mObservable));
        addActuator(new EditConditionalActuator(mObservable, saveToken));
        addActuator(new EditEnablerActuator(mObservable, saveToken));
        addActuator(new EditVariableColorActuator(mObservable, saveToken));
        addActuator(new EditLinkActuator(mObservable, saveToken));

        // Both searchers share pathFactory, and the conditional searcher also gets
        // conditionalFactory. Each actuator call creates fresh searcher instances.
        addActuator(new FindReplaceActuator(mObservable, saveToken,
                new TouchViewControlSearcher(pathFactory),
                new TouchViewConditionalSearcher(conditionalFactory, pathFactory)));

        addActuator(new SetSystemBaseActuator(mObservable));

        addActuator(new SetViewPropertiesActuator(mObservable));

        // The cast cannot fail, because addActuator returns the object it was given. The instance
        // ends up under its own class in the general table and under GraphicView.class in the view
        // table.
        GraphicViewActuator summaryViewActuator = (GraphicViewActuator) addActuator(new GraphicViewActuator(viewDirector, mObservable));
        addViewActuator(GraphicView.class, summaryViewActuator);

        // Registered in the view table under its own class rather than a view class.
        // getViewActuator(LocalVariablesActuator.class) therefore returns it on the first step of
        // the walk.
        LocalVariablesActuator localVariablesActuator = (LocalVariablesActuator) addActuator(new LocalVariablesActuator(mObservable, saveToken, viewDirector));
        addViewActuator(LocalVariablesActuator.class, localVariablesActuator);

        LayersActuator layersActuator = (LayersActuator) addActuator(new LayersActuator(mObservable, saveToken, viewDirector, languageInfo));
        addViewActuator(LayersActuator.class, layersActuator);

        // A second GraphicControlActuator, registered under its own class.
        // getActuator(GraphicControlActuator.class) returns this one, while PanelControl.class
        // maps to the instance created earlier.
        addActuator(new GraphicControlActuator(mObservable, saveToken));
        // From here on, graphic control actuators are keyed by the control class they edit.
        // getActuator does an exact match with no superclass walk, so a subclass of one of these
        // controls has no entry unless it is added here.
        addActuator(NumberControl.class, new NumberControlActuator(mObservable, saveToken));
        addActuator(InlineTextControl.class, new InlineTextControlActuator(mObservable, saveToken));
        addActuator(ImageControl.class, new ImageControlActuator(mObservable, saveToken));
        addActuator(SingleLineTextControl.class, new SingleLineTextControlActuator(mObservable, saveToken));
        addActuator(MultiLineTextControl.class, new MultiLineTextControlActuator(mObservable, saveToken));
        addActuator(DateControl.class, new DateControlActuator(mObservable, saveToken));
        addActuator(DroplistControl.class, new DroplistControlActuator(mObservable, saveToken));
        addActuator(TextToggleControl.class, new TextToggleControlActuator(mObservable, saveToken));
        addActuator(TimeControl.class, new TimeControlActuator(mObservable, saveToken));
        addActuator(DurationControl.class, new DurationControlActuator(mObservable, saveToken));
        addActuator(BacnetObjectIDControl.class, new BacnetObjectIDControlActuator(mObservable, saveToken));
        addActuator(TrendGraphControl.class, new TrendGraphControlActuator(mObservable, saveToken));

        // Held in a local so the same instance can also be filed under
        // InteractiveThermostatCarrierControl.class below.
        InteractiveThermostatControlActuator interactiveThermostatControlActuator = new InteractiveThermostatControlActuator(mObservable, saveToken);
        addActuator(InteractiveThermostatControl.class, interactiveThermostatControlActuator);

        addActuator(ToggleButtonControl.class, new ToggleButtonControlActuator(mObservable, saveToken));
        addActuator(RadioButtonControl.class, new RadioButtonControlActuator(mObservable, saveToken));
        addActuator(OnOffAutoControl.class, new OnOffAutoControlActuator(mObservable, saveToken));

        // Held in a local so SetpointExpressControl.class can map to this same instance further
        // down.
        SetpointControlActuator setpointControlActuator = new SetpointControlActuator(mObservable, saveToken);
        addActuator(SetpointControl.class, setpointControlActuator);

        addActuator(SliderControl.class, new SliderControlActuator(mObservable, saveToken));
        addActuator(ImageListControl.class, new ImageListControlActuator(mObservable, saveToken));
        addActuator(HTMLControl.class, new HTMLControlActuator(mObservable, saveToken));
        addActuator(WebAppContentControl.class, new WebAppContentControlActuator(mObservable, saveToken));
        addActuator(TableControl.class, new TableControlActuator(mObservable, saveToken));
        addActuator(ZoneControl.class, new ZoneControlActuator(mObservable, saveToken));
        addActuator(EquipmentColorControl.class, new EquipmentColorControlActuator(mObservable, saveToken));

        // The duplicate check looks for InteractiveThermostatControlActuator.class. That class was
        // never used as a key, so this second key for the same instance is written.
        addActuator(InteractiveThermostatCarrierControl.class, interactiveThermostatControlActuator);

        addActuator(new ExtensionProvidedControlActuator(mObservable, saveToken));

        addActuator(BacviewTimeControl.class, new BacviewTimeControlActuator(mObservable, viewDirector, saveToken));
        addActuator(BacviewDateControl.class, new BacviewDateControlActuator(mObservable, saveToken));
        // Each of the two screen link control classes gets its own
        // BacviewScreenLinkControlActuator instance. The duplicate check uses the actuator class,
        // which is never a key, so both entries are written.
        addActuator(BacviewScreenLinkControl.class, new BacviewScreenLinkControlActuator(mObservable, saveToken));
        addActuator(Bacview2ScreenLinkControl.class, new BacviewScreenLinkControlActuator(mObservable, saveToken));
        addActuator(BacviewNumberControl.class, new BacviewNumberControlActuator(mObservable, saveToken));
        addActuator(BacviewMultiStateControl.class, new BacviewMultiStateControlActuator(mObservable, saveToken));
        addActuator(BacviewAdvancedMultiStateControl.class, new BacviewAdvancedMultiStateControlActuator(mObservable, saveToken));

        // Lands under its own class in the general table and under BacviewView.class in the view
        // table.
        BacviewViewActuator bacviewManagerActuator = (BacviewViewActuator) addActuator(new BacviewViewActuator(mObservable, saveToken, viewDirector));
        addViewActuator(BacviewView.class, bacviewManagerActuator);

        addActuator(new AddBacviewControlActuator(mObservable, saveToken, controlLibrarianDirector));

        // Second key for the setpoint actuator created earlier; the duplicate check passes because
        // SetpointControlActuator.class is not itself a key.
        addActuator(SetpointExpressControl.class, setpointControlActuator);

        addActuator(new DrawingControlActuator(mObservable, saveToken));
        addActuator(new FilePermissionsActuator(mObservable));
        // Keyed explicitly by its own class, which is the same key addActuator(Actuator) would
        // pick. Note that this constructor takes the token before the observable.
        addActuator(SetSalesChannelActuator.class, new SetSalesChannelActuator(saveToken, mObservable));

        // This actuator and the two touch view ones that follow are each stored twice: in the
        // general table and in the view table under their own class.
        SummaryPropertiesActuator summaryPropertiesActuator = (SummaryPropertiesActuator) addActuator(new SummaryPropertiesActuator(viewDirector, mObservable, saveToken));
        addViewActuator(SummaryPropertiesActuator.class, summaryPropertiesActuator);

        TouchViewPropertiesActuator touchViewPropertiesActuator = (TouchViewPropertiesActuator) addActuator(new TouchViewPropertiesActuator(viewDirector, mObservable, saveToken));
        addViewActuator(TouchViewPropertiesActuator.class, touchViewPropertiesActuator);

        TouchViewScreensActuator touchViewScreensActuator = (TouchViewScreensActuator) addActuator(new TouchViewScreensActuator(mObservable, saveToken, viewDirector, languageInfo));
        addViewActuator(TouchViewScreensActuator.class, touchViewScreensActuator);

        // addActuator already stores headerActuator under HeaderActuator.class. The following call
        // therefore finds that key and leaves the table unchanged.
        HeaderActuator headerActuator = (HeaderActuator) addActuator(new HeaderActuator(mObservable, saveToken, controlLibrarianDirector));
        addActuator(headerActuator);


        // The bean is looked up as TouchViewCopyPasteTransformer and used through the
        // TouchViewTransformer type. It and the Jackson utility factory are needed only by the
        // upgrade actuator.
        TouchViewTransformer transformer = Foundation.springContext.getBean(TouchViewCopyPasteTransformer.class);
        JacksonUtilityFactory util = Foundation.springContext.getBean(JacksonUtilityFactory.class);

        TouchView4To5InchUpgradeActuator upgradeActuator = new TouchView4To5InchUpgradeActuator(transformer, util, mObservable, saveToken, viewDirector);
        addActuator(upgradeActuator);

        // Touch view clipboard actions are keyed by TouchViewAdapter.class. Cut wraps the copy and
        // delete instances created just before it, while paste is built on its own.
        TouchViewDeleteActuator deleteAdapter = new TouchViewDeleteActuator(mObservable, saveToken, selectAction);
        addDeleteActuator(TouchViewAdapter.class, deleteAdapter);
        TouchViewCopyActuator copyAdapter = new TouchViewCopyActuator();
        addCopyActuator(TouchViewAdapter.class, copyAdapter);
        addCutActuator(TouchViewAdapter.class, new TouchViewCutActuator(mObservable, saveToken, copyAdapter, deleteAdapter));
        addPasteActuator(TouchViewAdapter.class, new TouchViewPasteActuator(mObservable, saveToken));

        // Touch view actuators below are keyed explicitly by their own class, so callers fetch
        // them with getActuator and the actuator's class.
        addActuator(CustomTouchViewPropertiesActuator.class, new CustomTouchViewPropertiesActuator(viewDirector, mObservable, saveToken));
        addActuator(AddTouchViewControlActuator.class, new AddTouchViewControlActuator(mObservable, saveToken));
        addActuator(LabelControlEditActuator.class, new LabelControlEditActuator(mObservable, saveToken));
        addActuator(CheckBoxControlEditActuator.class, new CheckBoxControlEditActuator(mObservable, saveToken));
        addActuator(RadioButtonControlEditActuator.class, new RadioButtonControlEditActuator(mObservable, saveToken));
        addActuator(TextToggleControlEditActuator.class, new TextToggleControlEditActuator(mObservable, saveToken));
        addActuator(MultiStateControlEditActuator.class, new MultiStateControlEditActuator(mObservable, saveToken));
        addActuator(ButtonControlEditActuator.class, new ButtonControlEditActuator(mObservable, saveToken));
        addActuator(TabularViewParameterEditActuator.class, new TabularViewParameterEditActuator(mObservable, saveToken));
        addActuator(XYPlotParameterEditActuator.class, new XYPlotParameterEditActuator(mObservable, saveToken));
        addActuator(HotSpotControlEditActuator.class, new HotSpotControlEditActuator(mObservable, saveToken));
        addActuator(NumberControlEditActuator.class, new NumberControlEditActuator(mObservable, saveToken));
        addActuator(DateControlEditActuator.class, new DateControlEditActuator(mObservable, saveToken));
        addActuator(TimeControlEditActuator.class, new TimeControlEditActuator(mObservable, saveToken));
        addActuator(DurationControlEditActuator.class, new DurationControlEditActuator(mObservable, saveToken));

        addActuator(SetActiveThemeActuator.class, new SetActiveThemeActuator(mObservable, saveToken));
        addActuator(SetActiveLanguageActuator.class, new SetActiveLanguageActuator(viewDirector, mObservable));
        addActuator(ImageControlEditActuator.class, new ImageControlEditActuator(mObservable, saveToken));

        // Fully qualified because the graphic ImageListControlActuator is imported under the same
        // simple name. The key here is the touch view class, so this instance and the graphic one,
        // filed under ImageListControl.class, are separate entries.
        addActuator(com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator.class,
                new com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator(mObservable, saveToken));

        // The only touch view edit actuator here that receives the text list value factory; it
        // also gets the shared path factory.
        addActuator(TextListControlActuator.class, new TextListControlActuator(mObservable, textListValueFactory, saveToken, pathFactory));
        addActuator(OnOffAutoControlEditActuator.class, new OnOffAutoControlEditActuator(mObservable, saveToken));
        addActuator(SetpointControlEditActuator.class, new SetpointControlEditActuator(mObservable, saveToken));
        addActuator(PrimeValueControlEditActuator.class, new PrimeValueControlEditActuator(mObservable, saveToken));
        addActuator(ViewPortControlEditActuator.class, new ViewPortControlEditActuator(mObservable, saveToken));
        addActuator(TableControlEditActuator.class, new TableControlEditActuator(mObservable, saveToken));
        // Gets a new TextEntryAssistantFactory and TextEntryUtility. TextEntryActuator below
        // builds its own TextEntryUtility, so the two do not share one.
        addActuator(TextFieldControlEditActuator.class, new TextFieldControlEditActuator(mObservable, saveToken, new TextEntryAssistantFactory(), new TextEntryUtility()));

        addActuator(StyleActuator.class, new StyleActuator(mObservable, saveToken));
        addActuator(TouchViewAlarmsActuator.class, new TouchViewAlarmsActuator(mObservable, saveToken, viewDirector));
        addActuator(ScreenLinkControlActuator.class, new ScreenLinkControlActuator(mObservable, saveToken));
        addActuator(ConditionalActuator.class, new ConditionalActuator(mObservable, saveToken));
        addActuator(TextEntryActuator.class, new TextEntryActuator(mObservable, saveToken, new TextEntryUtility()));

        // The two adapter classes get separate TouchViewControlAdapterActuator instances built
        // with the same path factory. The duplicate check looks for
        // TouchViewControlAdapterActuator.class, which is never a key, so both are stored.
        addActuator(TouchViewControlAdapter.class, new TouchViewControlAdapterActuator(mObservable, saveToken, pathFactory));
        addActuator(TouchViewSizableControlAdapter.class, new TouchViewControlAdapterActuator(mObservable, saveToken, pathFactory));

        // Table editing actuators, each keyed by its own class.
        addActuator(TableCellAlignmentActuator.class, new TableCellAlignmentActuator(mObservable, saveToken));
        addActuator(TableInsertRowActuator.class, new TableInsertRowActuator(mObservable, saveToken));
        addActuator(TableDeleteRowActuator.class, new TableDeleteRowActuator(mObservable, saveToken));
        addActuator(TableInsertColumnActuator.class, new TableInsertColumnActuator(mObservable, saveToken));
        addActuator(TableDeleteColumnActuator.class, new TableDeleteColumnActuator(mObservable, saveToken));
        addActuator(TableMoveControlActuator.class, new TableMoveControlActuator(mObservable, saveToken));
        addActuator(TableCopyControlActuator.class, new TableCopyControlActuator(mObservable, saveToken));
        addActuator(TableColumnResizeActuator.class, new TableColumnResizeActuator(mObservable, saveToken));
        addActuator(UnifyWidthActuator.class, new UnifyWidthActuator(mObservable, saveToken));

        addActuator(TimeLocalOverrideControlActuator.class, new TimeLocalOverrideControlActuator(mObservable, saveToken));
    }

    /**
     * A null class returns null without touching the map, which keeps Hashtable.get from throwing
     * on a null key. A non-null class with no exact entry throws a RuntimeException naming the
     * class. Superclasses are not searched.
     */
    private Actuator getActuator(Class actuatorClass, Map actuatorsMap) {
        Actuator actuator = null;
        if (actuatorClass != null) {
            actuator = (Actuator) actuatorsMap.get(actuatorClass);
            if (null != actuator)
                return actuator;
            throw new RuntimeException(actuatorClass.getName() + " not found in ActuatorDirector!");
        }
        return actuator;
    }

    /**
     * Example: getActuator(NumberControl.class) returns the NumberControlActuator filed in init,
     * while getActuator(null) returns null.
     */
    public Actuator getActuator(Class actuatorClass) {
        return getActuator(actuatorClass, actuators);
    }

    /**
     * Unlike getActuator, this never throws on a miss. It returns null for a null or absent key so
     * the per-view getters can keep walking up the chain.
     */
    private Actuator getViewTypeActuator(Class viewClass, Map actuatorsMap) {
        Actuator actuator = null;
        if (viewClass != null) {
            actuator = (Actuator) actuatorsMap.get(viewClass);
            if (null != actuator)
                return actuator;
        }
        return actuator;
    }

    /**
     * Starts at viewClass and moves to its superclass after each miss, stopping before
     * AbstractView itself, so an entry keyed by AbstractView would never be read. Example: a class
     * extending GraphicView with no entry of its own misses on the first pass, the key becomes
     * GraphicView, and the second pass returns GraphicCutActuator. Passing AbstractView.class
     * skips the loop and throws. The caller must pass a class that has an entry on its chain or
     * descends from AbstractView. Otherwise the walk passes Object, reaches null, and the
     * getSuperclass call throws NullPointerException.
     */
    public CutActuator getCutActuator(Class viewClass) {
        Class viewClassKey = viewClass;
        CutActuator cutActuator = null;
        while (cutActuator == null && viewClassKey != AbstractView.class) {
            cutActuator = (CutActuator) getViewTypeActuator(viewClassKey, cutActuators);
            viewClassKey = viewClassKey.getSuperclass();
        }
        if (null != cutActuator)
            return cutActuator;
        // The message names the class originally asked for, not the last superclass tried.
        throw new RuntimeException(viewClass.getName() + " not found in ActuatorDirector!");
    }

    /**
     * Same superclass walk as getCutActuator, over copyActuators. A TouchViewAdapter subclass with
     * no entry of its own resolves to TouchViewCopyActuator.
     */
    public CopyActuator getCopyActuator(Class viewClass) {
        Class viewClassKey = viewClass;
        CopyActuator copyActuator = null;
        while (copyActuator == null && viewClassKey != AbstractView.class) {
            copyActuator = (CopyActuator) getViewTypeActuator(viewClassKey, copyActuators);
            viewClassKey = viewClassKey.getSuperclass();
        }
        if (null != copyActuator)
            return copyActuator;
        throw new RuntimeException(viewClass.getName() + " not found in ActuatorDirector!");
    }

    /**
     * Same walk over pasteActuators. It returns a plain Actuator because that table is raw and no
     * cast is applied, so callers cast as needed.
     */
    public Actuator getPasteActuator(Class viewClass) {
        Class viewClassKey = viewClass;
        Actuator pasteActuator = null;
        while (pasteActuator == null && viewClassKey != AbstractView.class) {
            pasteActuator = getViewTypeActuator(viewClassKey, pasteActuators);
            viewClassKey = viewClassKey.getSuperclass();
        }
        if (null != pasteActuator)
            return pasteActuator;
        throw new RuntimeException(viewClass.getName() + " not found in ActuatorDirector!");
    }

    /**
     * Same walk over deleteActuators, which is typed, so the cast only narrows what the map
     * already holds.
     */
    public DeleteActuator getDeleteActuator(Class viewClass) {
        Class viewClassKey = viewClass;
        DeleteActuator deleteActuator = null;
        while (deleteActuator == null && viewClassKey != AbstractView.class) {
            deleteActuator = (DeleteActuator) getViewTypeActuator(viewClassKey, deleteActuators);
            viewClassKey = viewClassKey.getSuperclass();
        }
        if (null != deleteActuator)
            return deleteActuator;
        throw new RuntimeException(viewClass.getName() + " not found in ActuatorDirector!");
    }

    /**
     * Same walk over viewActuators. Keys that are actuator classes, such as LayersActuator.class,
     * match on the first step before any superclass is tried.
     */
    public ViewActuator getViewActuator(Class viewClass) {
        Class viewClassKey = viewClass;
        ViewActuator viewActuator = null;
        while (viewActuator == null && viewClassKey != AbstractView.class) {
            viewActuator = (ViewActuator) getViewTypeActuator(viewClassKey, viewActuators);
            viewClassKey = viewClassKey.getSuperclass();
        }
        if (null != viewActuator)
            return viewActuator;
        throw new RuntimeException(viewClass.getName() + " not found in ActuatorDirector!");
    }

    /**
     * These five helpers differ only in the target table, and each returns its argument so init
     * can keep the instance.
     */
    private Actuator addCutActuator(Class viewClass, Actuator actuator) {
        return addActuator(viewClass, actuator, cutActuators);
    }

    private Actuator addCopyActuator(Class viewClass, Actuator actuator) {
        return addActuator(viewClass, actuator, copyActuators);
    }

    private Actuator addPasteActuator(Class viewClass, Actuator actuator) {
        return addActuator(viewClass, actuator, pasteActuators);
    }

    private Actuator addDeleteActuator(Class viewClass, Actuator actuator) {
        return addActuator(viewClass, actuator, deleteActuators);
    }

    private Actuator addViewActuator(Class viewClass, Actuator actuator) {
        return addActuator(viewClass, actuator, viewActuators);
    }

    /**
     * Uses the actuator's runtime class as the key. A subclass instance is therefore filed under
     * the subclass, not under any declared parent type.
     */
    private Actuator addActuator(Actuator actuator) {
        return addActuator(actuator.getClass(), actuator);
    }

    /**
     * Skips the put only when the actuator's own runtime class is already a key, whatever
     * actuatorClass is. If that check passes, any existing entry under actuatorClass is replaced.
     * The argument is returned on every path, which is why init can assign and cast the result.
     * Example: the second headerActuator call finds HeaderActuator.class and changes nothing.
     */
    private Actuator addActuator(Class actuatorClass, Actuator actuator) {
        Actuator act = (Actuator) actuators.get(actuator.getClass());
        if (act == null) {
            actuators.put(actuatorClass, actuator);
        }
        return actuator;
    }

    /**
     * The check reads the map by the actuator's class while the write uses viewClass. For entries
     * keyed by a view class, the check only stops the write if that actuator's class is itself a
     * key in the same table.
     */
    private Actuator addActuator(Class viewClass, Actuator actuator, Map map) {
        Actuator act = (Actuator) map.get(actuator.getClass());
        if (act == null) {
            map.put(viewClass, actuator);
        }
        return actuator;
    }
}
