/*
 * Searches one graphic view for a text and applies replacements to earlier results. find first
 * asks every Searchable control, then every trait of each trait class known to the view's trait
 * director, then each layer's trait of those same classes. All matches are reported through the
 * SearchInteraction. Cancellation is checked between controls and between trait classes, but not
 * between the traits of one class. replace reuses the search text and case setting given to the
 * constructor.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirector;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.Searchable;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.util.ArrayList;
import java.util.List;

public class GraphicFindReplaceEditor {

    private GraphicView view;
    private String findWhat;
    boolean caseSensitive;

    public GraphicFindReplaceEditor(GraphicView view, String findWhat, boolean caseSensitive) {
        this.view = view;
        this.findWhat = findWhat;
        this.caseSensitive = caseSensitive;
    }

    public void find(SearchInteraction searchInteraction) {
        // An empty search text searches nothing, so the interaction receives no results.
        if (!findWhat.equals("")) {
            findInGraphicView(searchInteraction);
        }

    }

    private void findInGraphicView(SearchInteraction searchInteraction) {
        for (Control control : view.getControls()) {
            if (searchInteraction.hasCanceled())
                break;

            if (control instanceof Searchable) {
                ((Searchable) control).search(view, findWhat, caseSensitive, searchInteraction);
            }
        }

        // The same array of class keys drives both the entity-trait search and the layer search.
        Class[] traitClasses = view.getTraitDirectorsDirector().getClassKeys();
        searchTraits(traitClasses, searchInteraction);
        searchLayers(traitClasses, searchInteraction);
    }

    private void searchTraits(Class[] traitClasses, SearchInteraction searchInteraction) {
        for (int x = 0; x < traitClasses.length; x++) {
            if (searchInteraction.hasCanceled())
                break;

            Class traitClass = traitClasses[x];

            TraitDirector traitDirector = view.getTraitDirectorsDirector().getTraitDirector(traitClass);
            Trait[] traits = traitDirector.getTraits();

            // Every trait of the class is searched here, even if the search is cancelled partway
            // through them.
            for (Trait trait : traits) {
                trait.search(view, findWhat, caseSensitive, searchInteraction);
            }
        }
    }

    /**
     * The loop runs by trait class first and then by layer; layers that have no trait of that
     * class are skipped.
     */
    private void searchLayers(Class[] traitClasses, SearchInteraction searchInteraction) {
        for (int x = 0; x < traitClasses.length; x++) {
            if (searchInteraction.hasCanceled())
                break;

            Class traitClass = traitClasses[x];

            for (Layer layer : view.getLayers()) {
                Trait trait = layer.getTrait(traitClass);

                if (trait != null) {
                    // The layer name is passed along, so a match can be reported against the layer
                    // rather than against an entity.
                    trait.searchNonEntityTrait(findWhat, caseSensitive, searchInteraction, layer.getName());
                }
            }
        }
    }

    /**
     * Returns only the results whose own replace reported success, in input order; results that
     * fail are left out and nothing is rolled back.
     */
    public List<SearchResult> replace(List<SearchResult> searchResults, String replaceWith) {
        List<SearchResult> successfulReplacements = new ArrayList<SearchResult>();

        for (SearchResult searchResult : searchResults) {
            if (searchResult.replace(view, findWhat, replaceWith, caseSensitive)) // Do the replace
                successfulReplacements.add(searchResult);
        }

        return successfulReplacements;
    }
}
