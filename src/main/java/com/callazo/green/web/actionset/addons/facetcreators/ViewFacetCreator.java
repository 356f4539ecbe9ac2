/*
 * Builds facets for saved view files: a URL ending in .view is resolved as a path under the view
 * storage directory and read as a ViewFileInfo, and the first ActionInfo it holds becomes the
 * facet's target, labelled with the placement tab's texts. Any other URL, and any exception while
 * reading the view, falls back to a SimpleFacetCreator facet pointing at a blank page, so
 * createFacet returns a facet in every case.
 */
package com.callazo.green.web.actionset.addons.facetcreators;

import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.addonsupport.web.pages.PageTab;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.web.actionset.DefaultGraphicFileInfo;
import com.callazo.green.web.actionset.Facet;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ViewFacetCreator implements FacetCreator {
    private static final String END = ".view";

    private final File viewStorage;

    public ViewFacetCreator(File viewStorage) {
        this.viewStorage = viewStorage;
    }

    @NotNull
    public Facet createFacet(@NotNull String url, @NotNull PagePlacement page) {
        try {
            if (isView(url)) {
                ActionSetFileInfo fileInfo = getViewFileInfo(url);
                // Only the first ActionInfo is used; an empty list throws here and lands in the
                // blank-page fallback.
                ActionInfo info = fileInfo.getActionInfo().get(0);
                PageTab tab = page.getTab();
                return new Facet(tab.getName(), tab.getDisplay(), tab.getHover(), info);
            }
        } catch (Exception e) {
            // Ignore since we will render a blank file
        }
        return new SimpleFacetCreator().createFacet("/_common/lvl5/darkblank.html", page);
    }

    public boolean isView(String url) {
        return url.endsWith(END);
    }

    private ActionSetFileInfo getViewFileInfo(String viewInAddon) throws Exception {
        File expectedLocation = getViewFromPrivateDirectory(viewInAddon);
        ViewFileInfo fileInfo = createViewFileInfo(expectedLocation);

        // A phantom view is not generated: its first ActionInfo is wrapped in a
        // DefaultGraphicFileInfo, and only real views get generateDisplay called.
        if (fileInfo.isPhantom())
            return new DefaultGraphicFileInfo(fileInfo.getActionInfo().get(0));
        fileInfo.generateDisplay();
        return fileInfo;
    }

    protected ViewFileInfo createViewFileInfo(File expectedLocation) throws CJInvalidFileException {
        return new ViewFileInfo(expectedLocation);
    }

    private File getViewFromPrivateDirectory(String viewInAddon) {
        return new File(viewStorage, viewInAddon);
    }
}
