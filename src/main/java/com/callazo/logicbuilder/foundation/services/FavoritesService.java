/*
 * Loads and saves a list of favorite symbols as an XML file inside a favorites directory, and
 * tells registered observers when that list changes. initialize first records the directory on the
 * FavoritesLord. It then reads each favorite element into a FavoriteSymbolInstance, adds it to the
 * lord and notifies observers. saveSettings rebuilds the whole document from the lord's current
 * contents and overwrites the file in the directory the lord holds, so initialize must run before
 * it for a given lord. The service also keeps the shared dependencies it hands to each
 * FavoritesEditor it creates.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbol;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbolInstance;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class FavoritesService {

    /**
     * Name of the definition file, resolved against the favorites directory on both load and save.
     */
    private static String FAVORITES_DEFINITION_FILE_NAME = "favorites.xml";
    /**
     * Element and attribute names shared by buildDefinitionFile and initialize, so a saved file
     * reads back into the same name, file and description values.
     */
    private static final String FAVORITE_TAG = "favorite";
    private static final String NAME = "name";
    private static final String FILE = "file";
    private static final String DESCRIPTION = "description";

    /**
     * Callback fired through notifyFavoritesModified, both after initialize has loaded a file and
     * whenever a caller reports a change.
     */
    public interface FavoritesObserver {
        public void favoritesModified(FavoritesLord favoritesLord);
    }

    private FormatLord formatLord;
    private ServiceDirector serviceDirector;
    private ControlProgramLord controlProgramLord;
    private Librarian librarian;
    private Foundation.ApplicationContext applicationContext;

    /**
     * Holds the registered FavoritesObserver instances; adding, removing and notifying all go
     * through it.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public FavoritesService(FormatLord formatLord, ServiceDirector serviceDirector,
                            ControlProgramLord controlProgramLord, Librarian librarian, Foundation.ApplicationContext applicationContext) {
        this.formatLord = formatLord;
        this.serviceDirector = serviceDirector;
        this.controlProgramLord = controlProgramLord;
        this.librarian = librarian;
        this.applicationContext = applicationContext;
    }

    /**
     * Combines the dependencies fixed at construction with the caller's lord, observer and
     * language settings.
     */
    public FavoritesEditor createEditor(FavoritesLord favoritesLord, FavoritesEditor.FavoritesEditorObserver favoritesEditorObserver, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator) {
        return new FavoritesEditor(favoritesLord, favoritesEditorObserver, formatLord, serviceDirector, controlProgramLord, librarian, languageInfo, languageLocaleCorrelator, applicationContext);
    }

    public void addFavoritesObserver(FavoritesObserver FavoritesObserver, boolean callFromEventThreadAsynchronously) {
        observableOverlord.addObserver(FavoritesObserver, callFromEventThreadAsynchronously);
    }

    public void removeFavoritesObserver(FavoritesObserver FavoritesObserver) {
        observableOverlord.removeObserver(FavoritesObserver);
    }

    public void notifyFavoritesModified(final FavoritesLord favoritesLord) {
        // Each registered observer is cast to FavoritesObserver here, so only that type can be
        // registered with this service.
        observableOverlord.notifyObservers(new ObserverNotification() {
            @Override
            public void notify(Object observer) {
                ((FavoritesObserver) observer).favoritesModified(favoritesLord);
            }
        });
    }

    /**
     * The directory is stored on the lord before anything else, so a later saveSettings has
     * somewhere to write even when no file exists yet.
     */
    public void initialize(FavoritesLord favoritesLord, File favoritesDirectory) {
        favoritesLord.setFavoritesDirectory(favoritesDirectory);
        if (!favoritesDirectory.exists()) {
            favoritesDirectory.mkdirs();
        }
        File file = new File(favoritesDirectory, FAVORITES_DEFINITION_FILE_NAME);
        // No file means there is nothing to load, and observers are not notified in this case.
        if (!file.exists()) {
            return;
        }
        SAXBuilder builder = new SAXBuilder();
        // The favorites file never needs external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = null;
        // A parse failure is printed and loading stops, so the lord is left unchanged and
        // observers hear nothing.
        try {
            document = builder.build(file);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Only direct children named favorite under the root are read, and the root's own name is
        // not checked. Each child becomes one symbol, added in document order.
        Iterator iterator = document.getRootElement().getChildren(FAVORITE_TAG).iterator();
        while (iterator.hasNext()) {
            Element element = (Element)iterator.next();
            String name = element.getAttributeValue(NAME);
            String filePath = element.getAttributeValue(FILE);
            String description = element.getAttributeValue(DESCRIPTION);
            FavoriteSymbol favoriteSymbol = new FavoriteSymbolInstance(new File(filePath), name, description);
            favoritesLord.add(favoriteSymbol);
        }
        // Observers are told about the load only after every entry has been added.
        notifyFavoritesModified(favoritesLord);
    }

    /**
     * The whole file is replaced with the lord's current list. An IOException is printed and not
     * passed on to the caller.
     */
    public void saveSettings(FavoritesLord favoritesLord) {
        Document document = buildDefinitionFile(favoritesLord);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        File file = new File(favoritesLord.getFavoritesDirectory(), FAVORITES_DEFINITION_FILE_NAME);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            outputter.output(document, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a favorites root with one favorite element per symbol, in the lord's iteration order.
     * The file attribute holds the absolute path, so a reload does not depend on the working
     * directory.
     */
    private Document buildDefinitionFile(FavoritesLord favoritesLord) {
        Element root = new Element("favorites");
        for (Iterator<FavoriteSymbol> iterator = favoritesLord.iterator(); iterator.hasNext();) {
            FavoriteSymbol favoriteSymbol = iterator.next();
            Element favoriteElement = new Element(FAVORITE_TAG);
            favoriteElement.setAttribute(NAME, favoriteSymbol.getName());
            favoriteElement.setAttribute(DESCRIPTION, favoriteSymbol.getDescription());
            favoriteElement.setAttribute(FILE, favoriteSymbol.getFile().getAbsolutePath());
            root.addContent(favoriteElement);
        }

        return new Document(root);
    }

}
