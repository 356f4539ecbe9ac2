/*
 * Imports a file through BacviewHtmlToCjvConverter into a new view and makes that view the active
 * one. If conversion yields a view, the unmodified default view is removed, and the new view is
 * marked modified, added, activated and announced as a view change. The view is returned, or null
 * when there is no file or no result. getLocaleForImport gives the locale of the application's
 * default language-font relation.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.imports.bacview.BacviewFrontPageHTMLException;
import com.callazo.green.builder.foundation.imports.bacview.BacviewHtmlToCjvConverter;
import com.callazo.green.builder.foundation.imports.bacview.CJFatalBacviewHtmlConversionException;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.ImageIcon;

public class ImportBacviewHtmlActuator
        extends ActuatorAbstract {

    public String getTitleResourceKey() {
        return  "file.import.bacview-html";
    }

    public ImageIcon getIcon() {
        return VbImage.BLANK.getIcon();
    }

    /**
     * Handed to the converter along with the language info.
     */
    private ViewLibrarian viewLibrarian;
    private ViewDirector viewDirector;
    private ActuatorsDirector actuatorsDirector;
    private ModificationObservable modificationObservable;
    private LanguageFontRelations languageFontRelations;
    private LanguageInfo languageInfo;

    public ImportBacviewHtmlActuator(
        ViewLibrarian viewLibrarian, ViewDirector viewDirector, ModificationObservable modificationObservable,
        LanguageFontRelations languageFontRelations, LanguageInfo languageInfo )
    {
        this.viewLibrarian = viewLibrarian;
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
        this.languageFontRelations = languageFontRelations;
        this.languageInfo = languageInfo;
    }

    /**
     * Only passes the observer to the superclass; the collaborators stay unset.
     */
    public ImportBacviewHtmlActuator(ActuatorFiredObserver observer, boolean isObserverInEventQue) {
        super(observer, isObserverInEventQue);
    }

    public View activate(File sourceFile)
        throws IOException, CJFatalBacviewHtmlConversionException, BacviewFrontPageHTMLException
    {
        // Without a file, no converter is created and the view director is left untouched.
        if (sourceFile == null) {
            return null;
        }
        BacviewHtmlToCjvConverter htmlConverter = new BacviewHtmlToCjvConverter( this.viewLibrarian, this.languageInfo );
        // Conversion exceptions reach the caller before any view is registered.
        View view = htmlConverter.importFile( sourceFile );

        if (view != null) {
            // The default view is removed before the import is added, so the imported view does
            // not end up beside an empty default.
            viewDirector.removeUnmodifiedDefaultView();
            // Marked modified so the imported view counts as unsaved.
            view.setModified( true );
            viewDirector.addView(view);
            viewDirector.changeActiveView(view);
            modificationObservable.viewChange(view, this);
        }
        return view;
    }

    public Locale getLocaleForImport() {
        return this.languageFontRelations.getDefaultLanguageFontRelationForApplication().getLocale();
    }



}
