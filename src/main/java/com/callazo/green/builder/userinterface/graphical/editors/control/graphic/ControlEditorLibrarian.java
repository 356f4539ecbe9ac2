/*
 * Builds one editor per kind of control when constructed and hands back the matching editor when a
 * control is selected. initializeEditors looks up each control's actuator through the
 * ActuatorsDirector, wraps it in an editor and stores the editor in a map keyed by a Class.
 * getControlEditor then sends extension-provided controls to a freshly created editor, touch-view
 * controls to one shared tabbed adapter editor that is rebuilt on every call, and all other
 * controls to an exact-class map lookup. Editors are constructed eagerly but initialized lazily,
 * on the first request that returns them.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.control.BacnetObjectIDControlActuator;
import com.callazo.green.builder.foundation.actuators.control.BacviewTimeControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DrawingControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DroplistControlActuator;
import com.callazo.green.builder.foundation.actuators.control.DurationControlActuator;
import com.callazo.green.builder.foundation.actuators.control.EquipmentColorControlActuator;
import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.actuators.control.HTMLControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ImageControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ImageListControlActuator;
import com.callazo.green.builder.foundation.actuators.control.InlineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.InteractiveThermostatControlActuator;
import com.callazo.green.builder.foundation.actuators.control.MultiLineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.NumberControlActuator;
import com.callazo.green.builder.foundation.actuators.control.OnOffAutoControlActuator;
import com.callazo.green.builder.foundation.actuators.control.RadioButtonControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SetpointControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SingleLineTextControlActuator;
import com.callazo.green.builder.foundation.actuators.control.SliderControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TextToggleControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TimeControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ToggleButtonControlActuator;
import com.callazo.green.builder.foundation.actuators.control.TrendGraphControlActuator;
import com.callazo.green.builder.foundation.actuators.control.WebAppContentControlActuator;
import com.callazo.green.builder.foundation.actuators.control.ZoneControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewAdvancedMultiStateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewDateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewMultiStateControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewNumberControlActuator;
import com.callazo.green.builder.foundation.actuators.control.bacview.BacviewScreenLinkControlActuator;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactorySingleton;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.controls.Control;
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
import com.callazo.green.builder.foundation.entities.controls.graphic.RadioButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.EllipseDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.InteractiveThermostatCarrierControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewAdvancedMultiStateControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewDateControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewMultiStateControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewNumberControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewScreenLinkControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.bacview.BacviewTimeControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.drawing.DrawingControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table.TableControlEditor;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ButtonControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.CheckBoxControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DateControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.DurationControlEditActuator;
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
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextFieldControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextListControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TextToggleControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TimeLocalOverrideControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ViewPortControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.ButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.ControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableRow;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.CloseScreenEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewButtonControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewButtonControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewCheckBoxControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewCheckBoxControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlAdapterEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStyleEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlStylePanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewDateControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewDateControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewDurationControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewDurationControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewLabelControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewLabelControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewMultiStateControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewMultiStateControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewNumberControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewNumberControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewOnOffAutoControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewOnOffAutoControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewPrimeValueControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewPrimeValueControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewRadioButtonControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewRadioButtonControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewScreenLinkControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewScreenLinkControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewSetpointControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTextFieldControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTextToggleControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTextToggleControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTimeControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTimeControlPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewTimeLocalOverrideControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewViewPortControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.image.TouchViewImageListControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.table.TouchViewTableControlEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.table.TouchViewTableRowConditionalEditor;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.textlist.TouchViewTextListControlEditor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * This stores and controls the editors used to edit Controls.
 *
 * @see Control
 *
 */
@SuppressWarnings({"UnnecessaryLocalVariable"})
public class ControlEditorLibrarian {

    // Tab icons for the attribute editors are built once at class load. The four touch-view icons
    // get a border of TouchViewControl.DEFAULT_IMAGE_PADDING, while the style and conditional
    // icons below use the plain image.
    private static final ImageIcon SCREEN_LINK_ICON = VbImage.LINK_ICON_TOUCHVIEW_24X24.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    private static final ImageIcon VIEW_PORT_ICON = VbImage.VIEW_PORT_CONTROL_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    private static final ImageIcon TABLE_ICON = VbImage.TABLE_ICON_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    private static final ImageIcon TABLE_CONDITIONAL_ICON = VbImage.TABLE_CONDITIONAL_TOUCHVIEW.getBorderedIcon(TouchViewControl.DEFAULT_IMAGE_PADDING);
    private static final ImageIcon CONTROL_STYLE_ICON = VbImage.STYLE_ICON_22X22.getIcon();
    private static final ImageIcon CONDITIONAL_ICON = VbImage.CONDITIONAL_ICON_TOUCHVIEW_24X24.getIcon();

    // Maps an edit class to the editor that handles it; the map is filled only during
    // construction. A later put with the same key replaces the earlier editor, so the order of
    // registration decides which editor wins a shared key. Legacy controls are matched by their
    // exact class, and touch-view controls by their class or the nearest registered superclass.
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    private Map<Class,BasicEditor> editors = new HashMap<>();

    // Kept from initialization so getControlEditor can build a new editor for extension-provided
    // controls on each request, since those editors are not stored in the map.
    private ActuatorsDirector storedActuatorsDirector;
    // Captured at the end of initializeEditors from a second call to the internationalization
    // lord, not from the local languageInfo, so it holds whatever language info that call returns
    // at that moment.
    private LanguageInfo storedLanguageInfo;
    // The same expression popup menu that the built-in editors receive, passed on to editors
    // created for extension-provided controls.
    private JPopupMenu storedExpressionPopupMenu;

    // Constructing the librarian builds every editor right away, so each actuator the code asks
    // the ActuatorsDirector for must already be available at this point.
    public ControlEditorLibrarian(JFrame parentFrame, ViewDirector viewDirector, ActionsDirector actionsDirector, ActuatorsDirector actuatorsDirector,
                                 InternationalizationLord internationalizationLord, FileChooserAssistant fileChooserAssistant,
                                 CreationEditorDirector creationEditorDirector,
                                 CustomControlEditorDirector customControlEditorDirector,
                                 CustomControlEditor unitControlEditor,
                                 JPopupMenu setExpressionPopupMenu,
                                 JPopupMenu setObjectNamePopupMenu,
                                 PreferencesContainer preferences) {
        // All setup happens in initializeEditors, which also fills the stored fields that
        // getControlEditor needs later.
        initializeEditors(parentFrame, viewDirector, actionsDirector, actuatorsDirector, internationalizationLord, fileChooserAssistant,
                          creationEditorDirector, customControlEditorDirector, unitControlEditor,
                          setExpressionPopupMenu, setObjectNamePopupMenu, preferences);
    }

    // Registers the legacy graphic and bacview editors first, then the touch-view control and
    // attribute editors, and stores the shared collaborators last. Each editor is handed the
    // actuator registered for its control class or actuator class. The cast on each lookup fails
    // with a ClassCastException at construction time if the ActuatorsDirector returns a different
    // actuator type.
    private void initializeEditors(final JFrame parentFrame, ViewDirector viewDirector, ActionsDirector actionsDirector,
                                           ActuatorsDirector actuatorsDirector,
                                           InternationalizationLord internationalizationLord,
                                           FileChooserAssistant fileChooserAssistant,
                                           CreationEditorDirector creationEditorDirector,
                                           CustomControlEditorDirector customControlEditorDirector,
                                           CustomControlEditor unitControlEditor,
                                           JPopupMenu expressionPopupMenu,
                                           JPopupMenu setObjectNamePopupMenu,
                                           PreferencesContainer preferences) {
        // Reused for each legacy editor so that the put after each construction can read that
        // editor's own getEditClass key.
        BasicEditor editor;
        // Both factories come from the Spring context by type. Spring's getBean(Class) throws if
        // no single matching bean is defined, so construction needs a configured context.
        PathFactory pathFactory = Foundation.springContext.getBean(PathFactory.class);
        CustomConditionalFactory customConditionalFactory = Foundation.springContext.getBean(CustomConditionalFactory.class);

        // Read once and shared by every editor built here, so all editors show the language that
        // is current at construction time.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        // The number editor is the only legacy editor here that receives the unit control editor.
        editor = new NumberControlEditor((NumberControlActuator)actuatorsDirector.getActuator(NumberControl.class), languageInfo, unitControlEditor, expressionPopupMenu);
        // The key is whatever class the editor reports as its edit class, not the class used to
        // find its actuator.
        editors.put(editor.getEditClass(), editor);

        editor = new InlineTextControlEditor((InlineTextControlActuator)actuatorsDirector.getActuator(InlineTextControl.class), languageInfo);
        editors.put(editor.getEditClass(), editor);

        // Image and web-app content editors each receive the ResizeActuator in addition to their
        // own control actuator, looked up separately by the actuator's class.
        editor = new ImageControlEditor((ImageControlActuator)actuatorsDirector.getActuator(ImageControl.class),
                (ResizeActuator)actuatorsDirector.getActuator(ResizeActuator.class),
                languageInfo, fileChooserAssistant, customControlEditorDirector, ColorMapFeaturesFactorySingleton.getColorMapFeaturesFactory());
        editors.put(editor.getEditClass(), editor);

        editor = new SingleLineTextControlEditor((SingleLineTextControlActuator) actuatorsDirector.getActuator(SingleLineTextControl.class), languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new MultiLineTextControlEditor((MultiLineTextControlActuator)actuatorsDirector.getActuator(MultiLineTextControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new DateControlEditor((DateControlActuator) actuatorsDirector.getActuator(DateControl.class), languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new DroplistControlEditor((DroplistControlActuator) actuatorsDirector.getActuator(DroplistControl.class), languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new TextToggleControlEditor((TextToggleControlActuator)actuatorsDirector.getActuator(TextToggleControl.class), languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new TimeControlEditor((TimeControlActuator)actuatorsDirector.getActuator(TimeControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new DurationControlEditor((DurationControlActuator)actuatorsDirector.getActuator(DurationControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new BacnetObjectIDControlEditor((BacnetObjectIDControlActuator)actuatorsDirector.getActuator(BacnetObjectIDControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new TrendGraphControlEditor((TrendGraphControlActuator)actuatorsDirector.getActuator(TrendGraphControl.class), languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new InteractiveThermostatControlEditor((InteractiveThermostatControlActuator)actuatorsDirector.getActuator(InteractiveThermostatControl.class), languageInfo,
                 expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        // This thermostat variant casts the actuator found for its own control class to the same
        // InteractiveThermostatControlActuator type that the previous entry uses.
        editor = new InteractiveThermostatCarrierControlEditor((InteractiveThermostatControlActuator)actuatorsDirector.getActuator(InteractiveThermostatCarrierControl.class), languageInfo,
                 expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new ToggleButtonControlEditor((ToggleButtonControlActuator)actuatorsDirector.getActuator(ToggleButtonControl.class),languageInfo, fileChooserAssistant,
                expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new RadioButtonControlEditor((RadioButtonControlActuator)actuatorsDirector.getActuator(RadioButtonControl.class),languageInfo, fileChooserAssistant,
                expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new OnOffAutoControlEditor((OnOffAutoControlActuator)actuatorsDirector.getActuator(OnOffAutoControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        // There are two SetpointControlEditor instances, one here and one for
        // SetpointExpressControl below. Each is keyed explicitly by its control class rather than
        // by getEditClass, so each control class gets its own instance and its own actuator
        // whatever the editor reports as its edit class.
        editor = new SetpointControlEditor((SetpointControlActuator)actuatorsDirector.getActuator(SetpointControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(SetpointControl.class, editor);

        editor = new SliderControlEditor((SliderControlActuator)actuatorsDirector.getActuator(SliderControl.class), languageInfo, fileChooserAssistant,
                expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new ImageListControlEditor((ImageListControlActuator)actuatorsDirector.getActuator(ImageListControl.class), languageInfo, fileChooserAssistant);
        editors.put(editor.getEditClass(), editor);

        editor = new HTMLControlEditor((HTMLControlActuator)actuatorsDirector.getActuator(HTMLControl.class), languageInfo, fileChooserAssistant);
        editors.put(editor.getEditClass(), editor);

        editor = new WebAppContentControlEditor((WebAppContentControlActuator)actuatorsDirector.getActuator(WebAppContentControl.class),
                (ResizeActuator)actuatorsDirector.getActuator(ResizeActuator.class), languageInfo);
        editors.put(editor.getEditClass(), editor);

        // The table editor takes no actuator, only the language info and the custom control editor
        // director.
        editor = new TableControlEditor(languageInfo, customControlEditorDirector);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewTimeControlEditor((BacviewTimeControlActuator)actuatorsDirector.getActuator(BacviewTimeControl.class),languageInfo);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewDateControlEditor((BacviewDateControlActuator)actuatorsDirector.getActuator(BacviewDateControl.class),languageInfo);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewNumberControlEditor((BacviewNumberControlActuator)actuatorsDirector.getActuator(BacviewNumberControl.class),
                languageInfo, setObjectNamePopupMenu);
        editors.put(editor.getEditClass(), editor);

        // The boolean argument is what separates these two screen-link editors. Each is stored
        // under its own getEditClass, so if both reported the same class, the second put would
        // replace the first.
        editor = new BacviewScreenLinkControlEditor((BacviewScreenLinkControlActuator)actuatorsDirector.getActuator(BacviewScreenLinkControl.class),
                false, languageInfo);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewScreenLinkControlEditor((BacviewScreenLinkControlActuator)actuatorsDirector.getActuator(Bacview2ScreenLinkControl.class),
                true, languageInfo);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewMultiStateControlEditor((BacviewMultiStateControlActuator)actuatorsDirector.getActuator(BacviewMultiStateControl.class),
                languageInfo, setObjectNamePopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new BacviewAdvancedMultiStateControlEditor((BacviewAdvancedMultiStateControlActuator)actuatorsDirector.getActuator(BacviewAdvancedMultiStateControl.class),
                languageInfo, setObjectNamePopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new ZoneControlEditor((ZoneControlActuator)actuatorsDirector.getActuator(ZoneControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new EquipmentColorControlEditor((EquipmentColorControlActuator)actuatorsDirector.getActuator(EquipmentColorControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(editor.getEditClass(), editor);

        editor = new SetpointControlEditor((SetpointControlActuator)actuatorsDirector.getActuator(SetpointExpressControl.class),
                languageInfo, expressionPopupMenu);
        editors.put(SetpointExpressControl.class, editor);

        // The flow editor's actuator is looked up by the actuator's class, not a control class,
        // and the editor is keyed explicitly by FlowControl.class.
        editor = new FlowControlEditor(actionsDirector, (FlowControlEditActuator)actuatorsDirector.getActuator(FlowControlEditActuator.class), languageInfo);
        editors.put(FlowControl.class, editor);

        // A single drawing editor instance serves all four drawing shapes. Whatever state it holds
        // is shared between line, polygon, rectangle and ellipse controls.
        editor = new DrawingControlEditor(actionsDirector, (DrawingControlActuator)actuatorsDirector.getActuator(DrawingControlActuator.class), viewDirector, languageInfo);
        editors.put(LineDrawingControl.class, editor);
        editors.put(PolygonDrawingControl.class, editor);
        editors.put(RectangleDrawingControl.class, editor);
        editors.put(EllipseDrawingControl.class, editor);

        // One conditional actuator and one dialog are shared by the image list, text list,
        // conditional and table-row conditional editors, so those editors all open the same dialog
        // instance.
        final ConditionalActuator conditionalActuator = (ConditionalActuator) actuatorsDirector.getActuator(ConditionalActuator.class);
        TouchViewConditionalEditorDialog conditionalDialog = new TouchViewConditionalEditorDialog(parentFrame, conditionalActuator, internationalizationLord, expressionPopupMenu, customConditionalFactory);

        // Worked out once here and passed to the check box, text toggle and number editors. A
        // later change to the supported channels does not affect editors that are already built.
        boolean licenseAllowsForce = licenseAllowsForce();

        // From here on, editors register under their own getEditClass through addEditor.
        // getTouchViewControlEditor later fetches this adapter editor by the
        // TouchViewControlAdapter.class key and casts it back.
        addEditor(new TouchViewControlAdapterEditor());
        addEditor(new TouchViewLabelControlEditor((LabelControlEditActuator) actuatorsDirector.getActuator(LabelControlEditActuator.class), new TouchViewLabelControlPanel(),
                languageInfo, pathFactory));
        addEditor(new TouchViewCheckBoxControlEditor((CheckBoxControlEditActuator) actuatorsDirector.getActuator(CheckBoxControlEditActuator.class),
                new TouchViewCheckBoxControlPanel(), expressionPopupMenu, languageInfo, pathFactory, licenseAllowsForce));
        addEditor(new TouchViewRadioButtonControlEditor((RadioButtonControlEditActuator) actuatorsDirector.getActuator(RadioButtonControlEditActuator.class),
                new TouchViewRadioButtonControlPanel(), expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewTimeLocalOverrideControlEditor((TimeLocalOverrideControlActuator) actuatorsDirector.getActuator(TimeLocalOverrideControlActuator.class)
                , expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewTimeControlEditor((TimeControlEditActuator) actuatorsDirector.getActuator(TimeControlEditActuator.class), new TouchViewTimeControlPanel(),
                expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewTextToggleControlEditor((TextToggleControlEditActuator) actuatorsDirector.getActuator(TextToggleControlEditActuator.class),
                new TouchViewTextToggleControlPanel(), expressionPopupMenu,  languageInfo, pathFactory, licenseAllowsForce));
        addEditor(new TouchViewMultiStateControlEditor((MultiStateControlEditActuator) actuatorsDirector.getActuator(MultiStateControlEditActuator.class),
                new TouchViewMultiStateControlPanel(), expressionPopupMenu,  languageInfo, pathFactory));
        addEditor(new TouchViewDateControlEditor((DateControlEditActuator) actuatorsDirector.getActuator(DateControlEditActuator.class), new TouchViewDateControlPanel(),
                expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewNumberControlEditor((NumberControlEditActuator) actuatorsDirector.getActuator(NumberControlEditActuator.class), new TouchViewNumberControlPanel(),
                expressionPopupMenu, languageInfo, pathFactory, licenseAllowsForce));
        // Each of the button and screen-link editors gets its own
        // ParameterizedControlEditorLibrarian, built from the same actuators director and language
        // info.
        addEditor(new TouchViewButtonControlEditor((ButtonControlEditActuator) actuatorsDirector.getActuator(ButtonControlEditActuator.class), new TouchViewButtonControlPanel(),
                 languageInfo, pathFactory, new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo)));
        addEditor(new TouchViewDurationControlEditor((DurationControlEditActuator) actuatorsDirector.getActuator(DurationControlEditActuator.class), new TouchViewDurationControlPanel(),
                expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewOnOffAutoControlEditor((OnOffAutoControlEditActuator)actuatorsDirector.getActuator(OnOffAutoControlEditActuator.class), new TouchViewOnOffAutoControlPanel(),
                expressionPopupMenu, languageInfo, pathFactory));
        addEditor(new TouchViewSetpointControlEditor((SetpointControlEditActuator)actuatorsDirector.getActuator(SetpointControlEditActuator.class), expressionPopupMenu,
                 languageInfo, pathFactory));
        addEditor(new TouchViewPrimeValueControlEditor((PrimeValueControlEditActuator)actuatorsDirector.getActuator(PrimeValueControlEditActuator.class),
                new TouchViewPrimeValueControlPanel(), expressionPopupMenu,  languageInfo, pathFactory));
        addEditor(new TouchViewViewPortControlEditor((ViewPortControlEditActuator)actuatorsDirector.getActuator(ViewPortControlEditActuator.class), languageInfo));
        addEditor(new TouchViewTableControlEditor((TableControlEditActuator)actuatorsDirector.getActuator(TableControlEditActuator.class), languageInfo));
        addEditor(new TouchViewScreenLinkControlEditor((ScreenLinkControlActuator)actuatorsDirector.getActuator(ScreenLinkControlActuator.class), new TouchViewScreenLinkControlPanel(), languageInfo,
                pathFactory, new ParameterizedControlEditorLibrarian(actuatorsDirector, languageInfo)));
        // This style editor is the one stored in the map and used as the style tab for every
        // StyleUser control.
        addEditor(new TouchViewControlStyleEditor((StyleActuator)actuatorsDirector.getActuator(StyleActuator.class), new TouchViewControlStylePanel(), languageInfo));
        addEditor(new TouchViewTextFieldControlEditor(actionsDirector, languageInfo, (TextFieldControlEditActuator)actuatorsDirector.getActuator(TextFieldControlEditActuator.class)));
        // The fully qualified ImageListControlActuator is the touch-view actuator, which is
        // distinct from the legacy ImageListControlActuator imported for the legacy image list
        // editor above.
        addEditor(new TouchViewImageListControlEditor(parentFrame, viewDirector, languageInfo,
                (com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator)actuatorsDirector.getActuator(com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ImageListControlActuator.class),
                creationEditorDirector, preferences, conditionalActuator, conditionalDialog, customConditionalFactory));
        // A second style editor, built with the extra true flag, used only inside the text list
        // editor.
        final TouchViewControlStyleEditor textListsTouchViewControlStyleEditor = new TouchViewControlStyleEditor(
                (StyleActuator) actuatorsDirector.getActuator(StyleActuator.class), new TouchViewControlStylePanel(), languageInfo, true);
        // Initialized here because it never goes into the map. getControlEditor only initializes
        // editors it returns, so it would otherwise never initialize this one.
        textListsTouchViewControlStyleEditor.initialize();
        addEditor(new TouchViewTextListControlEditor(parentFrame, languageInfo, (TextListControlActuator) actuatorsDirector.getActuator(TextListControlActuator.class),
                textListsTouchViewControlStyleEditor, conditionalActuator, conditionalDialog, expressionPopupMenu, customConditionalFactory));

        // Serves as the conditional tab for ConditionalUser controls, looked up by that key in
        // getTouchViewControlEditor.
        addEditor(new TouchViewConditionalEditor(conditionalActuator, conditionalDialog, customConditionalFactory));

        // Serves as the table-row conditional tab, looked up by TableRow.class when a table is the
        // active container.
        addEditor(new TouchViewTableRowConditionalEditor(conditionalActuator, conditionalDialog,
                TABLE_CONDITIONAL_ICON,
                customConditionalFactory));

        // These assignments come after all editors are built and are only read by getControlEditor
        // for extension-provided controls.
        storedActuatorsDirector = actuatorsDirector;
        storedLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        storedExpressionPopupMenu = expressionPopupMenu;
    }

    // Registers an editor under the class it reports it edits. A duplicate class silently replaces
    // the previous editor.
    private void addEditor(BasicEditor editor)
    {
        editors.put(editor.getEditClass(), editor);
    }

    // Returns the editor for the selected control, or null when none applies, and initializes it
    // the first time it is handed out. The branch order matters: the extension check comes first,
    // so a control that is both an extension-provided adapter and a touch-view adapter gets the
    // extension editor.
    @SuppressWarnings({"VariableNotUsedInsideIf"})
    public BasicEditor getControlEditor(Control control, View view) {
        // A null control fails both instanceof tests and reaches the legacy lookup with a null
        // key. That lookup finds an editor only if one was stored under null.
        Class controlClass = control != null ? control.getControlClass() : null;
        BasicEditor editor;

        if (control instanceof ExtensionProvidedControlAdapter) {
            ExtensionProvidedControlAdapter extensionProvidedControl =
                    (ExtensionProvidedControlAdapter) control;
            // Builds a new editor on every request from the stored director, language info and
            // popup menu, so nothing is cached for these controls.
            editor = extensionProvidedControl.createPropertiesEditor(view, storedActuatorsDirector,
                    storedLanguageInfo, storedExpressionPopupMenu);
        }
        else if (control instanceof TouchViewControlAdapter) {
            // Returns the shared tabbed adapter editor, refilled for this control, or null when no
            // tab applies.
            editor = getTouchViewControlEditor((TouchViewControlAdapter)control, view);
        }
        else {
            // Exact-class lookup with no superclass search. A legacy control whose class has no
            // registered editor gets null.
            editor = getLegacyControlEditor(controlClass);
        }

        // Initialization runs at most once per editor, on the first request that returns it. A
        // null result skips this step and is passed straight back to the caller.
        if (editor != null && !editor.isInitialized()) {
            editor.initialize();
        }
        return editor;
    }

    // Rebuilds the single shared adapter editor as a set of tabs for the given control, in this
    // order: main editor, screen link, style, conditional, view port, table and table-row
    // conditional. The view must be a TouchViewAdapter, or the cast below fails. Because the same
    // adapter instance is cleared and refilled, an editor returned by an earlier call changes when
    // this runs again.
    private BasicEditor getTouchViewControlEditor(TouchViewControlAdapter controlAdapter, View view)
    {
        TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();

        // Relies on the TouchViewControlAdapterEditor registered in initializeEditors being keyed
        // by TouchViewControlAdapter.class. If it were not, get would return null and clear()
        // would throw.
        TouchViewControlAdapterEditor touchViewControlEditor = (TouchViewControlAdapterEditor) editors.get(TouchViewControlAdapter.class);
        // Clearing first removes the tabs from the previously selected control, so tabs never pile
        // up across selections.
        touchViewControlEditor.clear();

        // check whether the view port or the table is the active control container
        ControlContainer activeControlContainer = ((TouchViewAdapter)view).getTouchView().getActiveControlContainer();
        // A view port and a table can each be active. The flags decide both whether the control's
        // own tabs are skipped and whether the container tabs are appended.
        Boolean isViewPortActive = activeControlContainer.isType(ControlContainerType.viewPort);
        Boolean isTableActive = activeControlContainer.isType(ControlContainerType.table);

        // Looked up before the tab decision even though it is used only inside it; the search
        // walks the control's class hierarchy.
        BasicEditor editorPanel = findTouchViewControlEditor(controlAdapter);

        // add tabs only when not adding contents to either the view port or the table that are
        // currently active
        if ((!isViewPortActive || controlAdapter.getControlClass() != ViewPortControl.class)
                && (!isTableActive || controlAdapter.getControlClass() != TableControl.class)) {

            // add the main editor tab to the adapter if a main-type control editor is found
            if (editorPanel != null) {
                // The main tab uses the control's palette icon and appears only if some class in
                // the control's hierarchy below ControlBase has a registered editor.
                touchViewControlEditor.addTab(touchViewControl.iconForPalette(), editorPanel);
            }

            // add required control attribute editors
            if (!(touchViewControl instanceof ButtonControlBase)) {
                // Button controls never get the screen-link tab, even when isScreenLink reports
                // true.
                if (touchViewControl.isScreenLink()) {
                    touchViewControlEditor.addTab(SCREEN_LINK_ICON, editors.get(ScreenLink.class));
                }
            }

            // add all optional attribute editors
            if (touchViewControl instanceof StyleUser) {
                // The tab editor is the one keyed by StyleUser.class, which is the style editor
                // registered through addEditor.
                touchViewControlEditor.addTab(CONTROL_STYLE_ICON, editors.get(StyleUser.class));
            }
            // Header controls are left out of the conditional tab even when they implement
            // ConditionalUser.
            if (touchViewControl instanceof ConditionalUser && !(touchViewControl instanceof HeaderControl)) {
                touchViewControlEditor.addTab(CONDITIONAL_ICON, editors.get(ConditionalUser.class));
            }
        }

        // The view port tab is appended whenever a view port is active, including when the
        // selected control is the view port itself and all other tabs were skipped.
        if (isViewPortActive) {
            BasicEditor editor = editors.get(ViewPortControl.class);
            touchViewControlEditor.addTab(VIEW_PORT_ICON, editor);
            // The editor stored under ViewPortControl.class must be a CloseScreenEditor, because
            // its close button is placed on the shared adapter editor.
            touchViewControlEditor.addCloseScreenButton(((CloseScreenEditor)editor).getCloseButton());
        }

        // Same pattern as the view port branch, this time for an active table and the editor
        // stored under TableControl.class.
        if (isTableActive) {
            BasicEditor editor = editors.get(TableControl.class);
            touchViewControlEditor.addTab(TABLE_ICON, editor);
            touchViewControlEditor.addCloseScreenButton(((CloseScreenEditor)editor).getCloseButton());

            // The row-conditional tab is added only when the selected control is itself a table.
            // In that case it follows the table tab, while the control's main tabs were skipped
            // above.
            if (touchViewControl instanceof TableControl) {
                touchViewControlEditor.addTab(TABLE_CONDITIONAL_ICON, editors.get(TableRow.class));
            }
        }

        // An active container always makes the adapter editor the result. Otherwise the result is
        // null when no tab was added, for example for a button control with no main editor that is
        // neither a StyleUser nor a ConditionalUser.
        return isViewPortActive || isTableActive || touchViewControlEditor.hasTabs() ? touchViewControlEditor : null;
    }

    // Looks up only the exact class. Subclasses of a registered legacy control do not inherit its
    // editor.
    private BasicEditor getLegacyControlEditor(Class controlClass) {
        return editors.get(controlClass);
    }

    // Finds the editor for the nearest class in the hierarchy that has one, starting at the
    // control's own class. For example, for a class C that extends B that extends ControlBase, it
    // tries C, then B, and stops before ControlBase, returning null if neither is registered.
    private BasicEditor findTouchViewControlEditor(TouchViewControlAdapter controlAdapter) {
        Class controlClassKey = controlAdapter.getControlClass();
        BasicEditor editorPanel = null;

        // ControlBase itself is never looked up. The walk expects the control class to descend
        // from ControlBase, or to find an editor before reaching the top of its hierarchy.
        while (editorPanel == null && controlClassKey != ControlBase.class) {
            editorPanel = editors.get(controlClassKey);
            // Moves up one level only after a failed lookup, because the loop stops as soon as
            // editorPanel is set.
            controlClassKey = controlClassKey.getSuperclass();
        }
        return editorPanel;
    }

    // Decides from the product's supported channels whether the force option is offered in the
    // check box, text toggle and number editors.
    private boolean licenseAllowsForce() {
        SupportedVendors supportedVendors = new SupportedVendors(CJProduct.getSupportedChannels());
        // The check passes only when the vendor list built from the supported channels contains
        // the literal vendor name given here.
        return supportedVendors.inList("carrier");
    }

}
