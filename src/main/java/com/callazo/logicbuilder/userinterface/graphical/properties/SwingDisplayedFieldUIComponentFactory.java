/*
 * Builds the Swing editor component for one displayed property field, choosing the class from the
 * field's editor type and, for character-string fields, from its editor hint as well. The three
 * collaborators given to the constructor are held for the factory's lifetime and passed on to the
 * components that need them. The language info and popup assistant arrive with each create call
 * instead. create builds the component through the private selection method and then calls
 * initialize on it, so callers get back a component that has already been initialized.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SwingTimeControl;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.AlarmTextDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.BitCheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.CheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceTreeFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ColorCheckBoxDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ColorDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DateDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.EnumerationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.FillPatternDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.GlyphSetDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.GlyphSizeDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.GlyphStyleDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ImageDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.LabelDirectionDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.LimitedLengthDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.LinePatternDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.MomentaryButtonDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.MultiSegmentCharacterDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.MultistateTextDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.OclDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.StatusColorDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TextDirectionUIFieldComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TimeDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TrendIntervalDurationDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.TrimmedRuleBaseDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownTypeDisplayedFieldUIComponent;

public class SwingDisplayedFieldUIComponentFactory
{
  /**
   * Passed to every component built here except the missing-property and unknown-type ones.
   */
  private FrameParentHTMLViewer frameParentHTMLViewer;
  /**
   * Used only by the ENUM branch, which hands it to the enumeration component.
   */
  private ChoicesFilterLord choicesFilterLord;
  /**
   * Used only for MISSING_PROPERTY fields, where it is the one dependency the unknown-property
   * component takes besides the language info.
   */
  private UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction correctionInteraction;

  /**
   * Stores the references without checking them; each one is passed on unchanged to the components
   * built later.
   */
  public SwingDisplayedFieldUIComponentFactory(ChoicesFilterLord choicesFilterLord,
                                               FrameParentHTMLViewer frameParentHTMLViewer,
                                               UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction correctionInteraction)
  {
    this.frameParentHTMLViewer = frameParentHTMLViewer;
    this.choicesFilterLord = choicesFilterLord;
    this.correctionInteraction = correctionInteraction;
  }

  /**
   * Language info and popup assistant are per-call arguments, so one factory can build components
   * that use different values of both while sharing the same viewer, filter and correction
   * interaction.
   */
  public DisplayedFieldUIComponent create(LanguageInfo applicationLanguageInfo, DisplayedField displayedField, ExternalPopupAssistant externalPopupAssistant)
  {
    // Construction and initialization are kept apart. The private method only instantiates, and
    // initialize runs here once the object exists, so every component returned by create has been
    // initialized exactly once by the factory.
    final DisplayedFieldUIComponent displayedFieldUIComponent = instantiateDisplayedFieldUIComponent(applicationLanguageInfo, displayedField, externalPopupAssistant);
    // Guards the initialize call; a null result would be returned to the caller as is.
    if (displayedFieldUIComponent != null)
    {
      displayedFieldUIComponent.initialize();
    }
    return displayedFieldUIComponent;
  }

  /**
   * Selects the component class through an if/else chain that compares the editor type by
   * identity. Branches are tried in order and the first match wins. A type not listed anywhere
   * falls through to the unknown-type component, so supporting a new editor type means adding a
   * branch before the final else. The field must be non-null because its editor type is read
   * immediately.
   */
  private DisplayedFieldUIComponent instantiateDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, DisplayedField displayedField, ExternalPopupAssistant externalPopupAssistant)
  {
    final EditorType editorType = displayedField.getEditorType();
    if (editorType == EditorType.COLOR_CHECK_BOX)
    {
      return new ColorCheckBoxDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.COLOR_STATUS)
    {
      return new StatusColorDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.DATE || editorType == EditorType.EMSDATE)
    {
      // Both date variants share one component class and constructor arguments.
      return new DateDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.TIME)
    {
      // TIME and EMSTIME share a component class but differ in setup. TIME gets the
      // hours-and-minutes format with a false flag. EMSTIME below gets the hours-minutes-seconds
      // format with a true flag.
      return new TimeDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, new SwingTimeControl.HoursMinutesTimeFormat(false), false,externalPopupAssistant);
    }
    else if (editorType == EditorType.EMSTIME)
    {
      return new TimeDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, new SwingTimeControl.HoursMinutesSecondsTimeFormat(false), true, externalPopupAssistant);
    }
    else if (editorType == EditorType.LABEL_DIRECTION)
    {
      return new LabelDirectionDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.FONT)
    {
      // The three font editor types map to the glyph component family: FONT to the set component,
      // and FONT_SIZE and FONT_STYLE below to the size and style components.
      return new GlyphSetDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.FONT_SIZE)
    {
      return new GlyphSizeDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.FONT_STYLE)
    {
      return new GlyphStyleDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.TEXT_DIRECTION)
    {
      return new TextDirectionUIFieldComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.BOOL || editorType == EditorType.BOOLEAN || editorType == EditorType.BIT)
    {
      // Three types share the plain check box component, while BIT_ONE_ZERO below gets its own bit
      // check box class.
      return new CheckBoxDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.BIT_ONE_ZERO)
    {
      return new BitCheckBoxDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.OCL)
    {
      return new OclDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.CHRSTR)
    {
      // Within CHRSTR the editor hint decides the component. Hints are compared by identity, so
      // only these exact hint constants select the alarm-text component.
      if(EditorType.ChrstrHints.AlarmText == displayedField.getEditorHint())
      {
        return new AlarmTextDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
      }
      else if(EditorType.ChrstrHints.PropertyPageText == displayedField.getEditorHint())
      {
        // PropertyPageText builds the same alarm-text component, with the same arguments, as the
        // AlarmText hint above.
        return new AlarmTextDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
      }
      else
      {
        // Any other hint, including a null one (identity comparison with null is simply false),
        // falls back to the rule-based component.
        return new RuleBasedDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
      }
    }
    else if (editorType == EditorType.ARRAY)
    {
      // ARRAY is the only type that maps to the multistate text component.
      return new MultistateTextDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.REFERENCE_NAME)
    {
      // REFERENCE_NAME, OBJID, the CHRSTR fallback and the long list of numeric and text types
      // below all construct the same rule-based component with identical arguments, so they behave
      // alike in this factory.
      return new RuleBasedDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.OBJID)
    {
      return new RuleBasedDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.COLOR)
    {
      return new ColorDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.REAL)
    {
      // REAL alone uses the limited-length component rather than the rule-based one.
      return new LimitedLengthDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.INT ||
             editorType == EditorType.UNSIGNED_INT ||
             editorType == EditorType.UNSIGNED_INT_2 ||
             editorType == EditorType.UBYTE ||
             editorType == EditorType.UNSIGNED_LONG ||
             editorType == EditorType.LABEL_TEXT ||
             editorType == EditorType.TEXT ||
             editorType == EditorType.MULTIPLY ||
             editorType == EditorType.DIVIDE_AMOUNT_BY_VALUE ||
             editorType == EditorType.DEVICE_ALIAS ||
             editorType == EditorType.DEVICE_ALIAS_REFERENCE ||
             editorType == EditorType.N2_POINT_ADDRESS ||
             editorType == EditorType.MODBUS_REGISTER_NUMBER
             )
    {
      return new RuleBasedDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.NETWORK_VARIABLE_NAME)
    {
      // NETWORK_VARIABLE_NAME alone uses the trimmed rule-based variant.
      return new TrimmedRuleBaseDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.DURATION_HM)
    {
      // The three duration types share one class, set up by a unit and a flag. DURATION_HM gives
      // Minutes with false, DURATION_HMS gives Seconds with true, and DURATION_MILLISECONDS_MS
      // gives Milliseconds with false.
      return new DurationDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, DurationDisplayedFieldUIComponent.Type.Minutes, false, externalPopupAssistant);
    }
    else if (editorType == EditorType.DURATION_HMS)
    {
      return new DurationDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, DurationDisplayedFieldUIComponent.Type.Seconds, true, externalPopupAssistant);
    }
    else if (editorType == EditorType.DURATION_MILLISECONDS_MS)
    {
      return new DurationDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, DurationDisplayedFieldUIComponent.Type.Milliseconds, false, externalPopupAssistant);
    }
    else if (editorType == EditorType.TREND)
    {
      // TREND uses a separate interval-duration component and is not routed through the duration
      // class above.
      return new TrendIntervalDurationDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.ENUM)
    {
      // This is the only branch that receives the choices filter.
      return new EnumerationDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, choicesFilterLord, externalPopupAssistant);
    }
    else if (editorType == EditorType.LINE_PATTERN)
    {
      return new LinePatternDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.FILL_PATTERN)
    {
      return new FillPatternDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.SETPOINT) // odd category, this is an image type property
    {
      return new ImageDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if (editorType == EditorType.MISSING_PROPERTY)
    {
      // Missing properties get a component built only from the correction interaction and the
      // language info. It receives neither the HTML viewer nor the popup assistant.
      return new UnknownPropertyDisplayedFieldUIComponent(correctionInteraction, applicationLanguageInfo);
    }
    else if (editorType == EditorType.MOMENTARY_BUTTON)
    {
      return new MomentaryButtonDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if(editorType == EditorType.ENUM_TREE)
    {
      // Unlike ENUM, the tree choice component is not given the choices filter.
      return new ChoiceTreeFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else if(editorType == EditorType.MULTI_SEGMENT_CHARACTER_DISPLAY)
    {
      return new MultiSegmentCharacterDisplayedFieldUIComponent(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }
    else
    {
      // Fallback for unmatched types. It takes no arguments, so it does not depend on the
      // language, viewer or popup assistant passed in.
      return new UnknownTypeDisplayedFieldUIComponent();
    }
  }
}
