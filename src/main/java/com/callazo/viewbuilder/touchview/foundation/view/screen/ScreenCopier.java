/*
 * Duplicates a custom screen by serializing it to JSON and reading it back, then rebinds the copy
 * to a target touch view. copy drives the steps: the JSON round trip, attaching the copy to the
 * view's attributes, swapping in a language key, and walking the controls, including those nested
 * in aggregate controls. For each control it copies language values and runs preview and
 * post-paste setup. Screens that are not custom screens are not copied and yield null.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.JsonFilter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ScreenCopier {

  private ObjectMapper objectMapper;
  /**
   * Writer restricted by the undo/redo filter, so the copy carries only the properties that filter
   * lets through.
   */
  private ObjectWriter objectWriter;

  @Autowired
  public ScreenCopier(JacksonUtilityFactory jacksonUtilityFactory) {
    objectMapper = jacksonUtilityFactory.createObjectMapper();
    objectWriter = objectMapper.writer(JsonFilter.FOR_UNDO_REDO_JSON_FILTER);
  }

  /**
   * Callers must handle null, returned for any screen that is not a CustomScreen; serialization
   * errors surface as TouchViewIOException with the IOException as cause.
   */
  public CustomScreen copy(Screen screen, TouchViewAdapter touchviewAdapter) throws TouchViewIOException {
    if (screen instanceof CustomScreen) {
      try {
        CustomScreen copiedScreen = createCopyOf(screen);
        initializeCopiedScreen(copiedScreen, touchviewAdapter);
        return copiedScreen;
      } catch (IOException e) {
        throw new TouchViewIOException("Error transforming Screen to json.", e);
      }
    }
    return null;
  }

  private void initializeCopiedScreen(CustomScreen copiedScreen, TouchViewAdapter touchViewAdapter) {
    TouchView touchView = touchViewAdapter.getTouchView();
    // Done first, so the copy is attached to the destination view before its language values and
    // controls are touched.
    copiedScreen.initTouchViewAttributes(touchView);
    copyLanguageValue(copiedScreen, touchView);
    initializeCopiedControls(copiedScreen.getAdaptedControls(), touchViewAdapter);
  }

  /**
   * Every element must be a TouchViewControlAdapter, since each is cast without a check. For an
   * aggregate, its children are handled before the aggregate's own preview and post-paste steps
   * run.
   */
  private void initializeCopiedControls(List<Control> copiedControls, TouchViewAdapter touchViewAdapter) {
    for (Control copiedAdaptedControl : copiedControls) {
      TouchViewControl copiedControl = ((TouchViewControlAdapter)copiedAdaptedControl).getTouchViewControl();
      if (copiedControl instanceof LanguageValueUser) {
        copyLanguageValue((LanguageValueUser)copiedControl, touchViewAdapter.getTouchView());
      }
      if (copiedControl.isAggregateControl()) {
        initializeCopiedControls(((AggregateControl)copiedControl).getAdaptedControls(), touchViewAdapter);
      }
      copiedAdaptedControl.renderPreview(touchViewAdapter);
      ((TouchViewControlAdapter)copiedAdaptedControl).doPostPasteInitialization(touchViewAdapter);
    }
  }

  private CustomScreen createCopyOf(Screen screen) throws IOException {
    // The @class property declared on Screen lets readValue rebuild the concrete subclass, such as
    // PasswordLevelUserCustomScreen, rather than a plain CustomScreen.
    return objectMapper.readValue(objectWriter.writeValueAsString(screen), CustomScreen.class);
  }

  private void copyLanguageValue(LanguageValueUser languageValueUser, TouchView touchView) {
    // Replaces the object's key with the one copyLanguageValue returns for its current key.
    LanguageValueKey copiedLanguageValueKey = touchView.copyLanguageValue(languageValueUser.getLanguageValueKey());
    languageValueUser.setLanguageValueKey(copiedLanguageValueKey);
  }

}
