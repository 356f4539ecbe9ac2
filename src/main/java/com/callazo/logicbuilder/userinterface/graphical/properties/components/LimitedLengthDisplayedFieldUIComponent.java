/*
 * Text box whose document is a LimitedLengthValidationDocument, which refuses any insert that
 * would push the text past 17 characters while validation is on and a displayed field is set. The
 * inherited rule-based focus, key and mouse adapters are attached after the document is in place.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

/**
 * Text box component that limits the number of characters that can be input, using a
 * {@link LimitedLengthValidationDocument}.
 */
public class LimitedLengthDisplayedFieldUIComponent extends RuleBasedDisplayedFieldUIComponent {

    public LimitedLengthDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);

        setupUI();
    }

    @Override
    protected void setupUI() {
        textField = createField();
        // The document is installed before the listeners are attached; it holds this component so
        // it can check the validation flag and displayed field on each insert.
        validationDocument = new LimitedLengthValidationDocument(this);
        textField.setDocument(validationDocument);


        textField.addFocusListener(new RuleBasedFocusAdapter());
        textField.addKeyListener(new RuleBasedKeyAdapter());
        textField.addMouseListener(new RuleBasedMouseAdapter());
    }
}
