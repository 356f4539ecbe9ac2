/*
 * A tool box for system touch views that passes every dependency, in the same order, to
 * TouchViewToolBoxBase and adds no behaviour of its own. The argument order must match the base
 * constructor's parameter order.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;

public class SystemTouchViewToolBox extends TouchViewToolBoxBase
{
  public SystemTouchViewToolBox(ActuatorsDirector actuatorsDirector,
                                ViewDirector viewDirector,
                                ToolAssistant assistant,
                                ActionsDirector actions,
                                TouchViewControlFactory touchViewControlFactory,
                                LanguageInfo languageInfo,
                                CustomControlEditorDirector customEntityEditorDirector,
                                CursorInformationObserver cursorInformationObserver,
                                TouchViewMenuFacility touchViewMenuFacility,
                                PreferencesContainer preferencesContainer,
                                CreationEditorDirector creationEditorDirector,
                                ModificationObservable modificationObservable)
  {
    // Arguments are forwarded one for one; customEntityEditorDirector fills the base's custom
    // control editor director parameter.
    super(actuatorsDirector,
          viewDirector,
          assistant,
          actions,
          touchViewControlFactory,
          languageInfo,
          customEntityEditorDirector,
          cursorInformationObserver,
          touchViewMenuFacility,
          preferencesContainer,
          creationEditorDirector,
          modificationObservable);
  }
}
