/*
 * Reads a view through the serialization director, with an interaction supplied by the caller, and
 * opens it as the active view. On a non-null result it removes the unmodified default view, marks
 * the new view modified and sets an error flag from validation. It then adds and activates the
 * view and notifies observers of all its controls with ThemeChanged. getLocaleForImport gives the
 * locale of the application's default language-font relation.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Locale;

import javax.swing.ImageIcon;

public class ImportFrontpageJSPActuator
        extends ActuatorAbstract {

    public String getTitleResourceKey() {
        return "file.import.frontpage-jsp";
    }

    public ImageIcon getIcon() {
        return VbImage.BLANK.getIcon();
    }

    private ViewDirector viewDirector;
    private SerializationDirector serializerDirector;
    private ModificationObservable modificationObservable;
    private LanguageFontRelations languageFontRelations;

    /**
     * Leaves every collaborator null, so callers must use the public constructor.
     */
    @SuppressWarnings("unused")
    private ImportFrontpageJSPActuator() {
    }

    public ImportFrontpageJSPActuator(
            ViewDirector viewDirector,
            SerializationDirector serializerDirector,
            ModificationObservable modificationObservable,
            LanguageFontRelations languageFontRelations) {
        this.viewDirector = viewDirector;
        this.serializerDirector = serializerDirector;
        this.modificationObservable = modificationObservable;
        this.languageFontRelations = languageFontRelations;
    }

    public ImportFrontpageJSPActuator(ActuatorFiredObserver observer, boolean isObserverInEventQue) {
        super(observer, isObserverInEventQue);
    }

    public View activate(SerializationDirector.SerializeInInteraction interaction, LanguageInfo lookup) {
        // The interaction and the lookup are passed on unchanged to the serialization director.
        View view = serializerDirector.serializeIn(interaction, null, viewDirector, lookup);

        // A null result registers nothing and is returned as is.
        if (view != null) {
            viewDirector.removeUnmodifiedDefaultView();

            view.setModified(true);
            // Deal with validation errors here:
            if (view.hasErrors(view)) {
                view.setViewErrorFlag(1);
            } else if (view.hasWarnings(view)) {
                view.setViewErrorFlag(2);
            } else {
                view.setViewErrorFlag(0);
            }

            // The flag is set before the view is added, so the director receives a view that
            // already carries its validation state.
            viewDirector.addView(view);
            viewDirector.changeActiveView(view);

            EntityModificationHint hint = new EntityModificationHint();

            hint.addHint(Hint.ThemeChanged);
            // Every control in the new view is reported as changed in a single notification.
            modificationObservable.notifyChange(view.getControls(), view, this, hint);
        }

        return view;
    }

    public Locale getLocaleForImport() {
        return this.languageFontRelations.getDefaultLanguageFontRelationForApplication().getLocale();
    }
}
