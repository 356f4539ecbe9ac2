/*
 * Turns a page URL and its placement into a Facet of one of four kinds (compatible, incompatible,
 * embedded or view) by handing both to the matching FacetCreator. The creators are fixed when the
 * factory is constructed. They are either passed in directly or built from an extension: its name
 * feeds the compatible, incompatible and embedded creators, the compatible one also gets the
 * location path, and the view creator is given the extension's private directory. The create
 * methods keep no state of their own, so they can be called in any order and any number of times.
 */
package com.callazo.green.web.actionset.addons;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.impl.AddOnInfoImpl;
import com.callazo.green.addonsupport.web.pages.PagePlacement;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.actionset.addons.facetcreators.AddonFacetCreator;
import com.callazo.green.web.actionset.addons.facetcreators.CompatibleFacetCreator;
import com.callazo.green.web.actionset.addons.facetcreators.EmbeddedFacetCreator;
import com.callazo.green.web.actionset.addons.facetcreators.FacetCreator;
import com.callazo.green.web.actionset.addons.facetcreators.ViewFacetCreator;

import java.io.File;

/** A factory for creating different types of facets.
 */
public class AddonFacetFactory {
    /**
     * Each creator is set once and used by exactly one create method; the injecting constructor
     * does not check for null, so a null creator only fails when its create method is called.
     */
    private final FacetCreator compatibleFacetCreator;
    private final FacetCreator incompatibleFacetCreator;
    private final FacetCreator embeddedFacetCreator;
    private final FacetCreator viewFacetCreator;

    /** Creates an AddonFacetFactory for creating facets of various types
     *  @param compatibleFacetCreator Facet creator for compatible facets.
     *  @param incompatibleFacetCreator Facet creator for facets which are <span style="color: red">NOT</span> compatible.
     *  @param embeddedFacetCreator Facet creator for embedded facets.
     *  @param viewFacetCreator Facet creator for 'View' pages.
     */
    public AddonFacetFactory(FacetCreator compatibleFacetCreator,
                             FacetCreator incompatibleFacetCreator,
                             FacetCreator embeddedFacetCreator,
                             FacetCreator viewFacetCreator) {
        this.compatibleFacetCreator = compatibleFacetCreator;
        this.incompatibleFacetCreator = incompatibleFacetCreator;
        this.embeddedFacetCreator = embeddedFacetCreator;
        this.viewFacetCreator = viewFacetCreator;
    }

    /**
     * Builds all four creators for a single extension, so every facet this factory makes is tied
     * to that extension; the extension must be non-null because its name is read at once.
     */
    public AddonFacetFactory(String locationPath, Extension extension) {
        this.compatibleFacetCreator = new CompatibleFacetCreator(extension.getName(), locationPath);
        this.incompatibleFacetCreator = new AddonFacetCreator(extension.getName());
        this.embeddedFacetCreator = new EmbeddedFacetCreator(extension.getName());
        AddOnInfoInternal.getAddOnInfo().getPrivateDir();
        // The view creator is keyed to the extension's private directory, not to its name like the
        // other three.
        File privateDir = new AddOnInfoImpl(extension).getPrivateDir();
        this.viewFacetCreator = new ViewFacetCreator(privateDir);
    }

    public Facet createCompatible(String url, PagePlacement pagePlacement) {
        return compatibleFacetCreator.createFacet(url, pagePlacement);
    }

    /**
     * Built from the extension constructor, this is an AddonFacetCreator that gets only the
     * extension name, not the location path.
     */
    public Facet createIncompatible(String url, PagePlacement pagePlacement) {
        return incompatibleFacetCreator.createFacet(url, pagePlacement);
    }

    public Facet createEmbedded(String url, PagePlacement pagePlacement) {
        return embeddedFacetCreator.createFacet(url, pagePlacement);
    }

    public Facet createView(String url, PagePlacement pagePlacement) {
        return viewFacetCreator.createFacet(url, pagePlacement);
    }
}
