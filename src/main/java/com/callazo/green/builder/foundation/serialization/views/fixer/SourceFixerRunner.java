/*
 * Applies each registered source fixer once per view file, using a fixes element under the root to
 * see which fixers earlier runs recorded. fix collects the recorded fixer_id values and runs the
 * remaining fixers in registration order. It adds the id of each one that completes and returns
 * the combined set. Writing that set back into the file is not done here. The shared instance
 * holds only FontFamilySourceFixer.
 */
package com.callazo.green.builder.foundation.serialization.views.fixer;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.ViewType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom.Element;

/**
 * Runs all registered SourceFixers.
 */
public class SourceFixerRunner {

    private final static SourceFixerRunner SINGLETON = new SourceFixerRunner(
            new FontFamilySourceFixer()
    );

    public static final String FIXES_ROOT_ELEMENT_NAME = "fixes";
    public static final String SINGLE_FIXER_ELEMENT_NAME = "fix";
    public static final String FIXER_ID_ATTRIBUTE = "fixer_id";
    private final List<SourceFixer> fixers;

    public static SourceFixerRunner getInstance() {
        return SINGLETON;
    }

    /**
     * Package-private, so only code in this package can build a runner with its own fixer list;
     * the list is fixed-size.
     */
    SourceFixerRunner(SourceFixer... fixers) {
        this.fixers = Arrays.asList(fixers);
    }

    /**
     *
     * @param sourceRoot jdom Element for the root of the .CJV file
     * @param viewType type of the view
     * @return set of fixer ids that have been applied to the source
     */
    public Set<String> fix(Element sourceRoot, ViewType viewType) {
        // The same set is passed on and filled in place, so the result holds old and new ids. For
        // example, a source already listing font-family returns just that id and runs nothing.
        Set<String> appliedFixers = getAppliedFixers(sourceRoot);
        applyAllFixes(sourceRoot, viewType, appliedFixers);
        return appliedFixers;
    }

    private Set<String> getAppliedFixers(Element sourceRoot) {
        Set<String> appliedFixers = new LinkedHashSet<>();
        Element fixesElement = sourceRoot.getChild(FIXES_ROOT_ELEMENT_NAME, CJVSerializer.XMLNS);
        if( fixesElement != null) {
            List<Element> children = fixesElement.getChildren(SINGLE_FIXER_ELEMENT_NAME, CJVSerializer.XMLNS);
            for (Element child : children) {
                // A fix element without fixer_id adds null, which the set accepts and which
                // matches no fixer.
                appliedFixers.add(child.getAttributeValue(FIXER_ID_ATTRIBUTE));
            }
        }
        return appliedFixers;
    }

    private void applyAllFixes(Element sourceRoot, ViewType viewType, Set<String> appliedFixers) {
        for (SourceFixer fixer : fixers) {
            if( ! appliedFixers.contains(fixer.id())) {
                try {
                    // A fixer that throws is logged and its id is not added, so it is tried again
                    // on the next call.
                    fixer.fix(sourceRoot, viewType);
                    appliedFixers.add(fixer.id());
                } catch (Exception e) {
                    System.out.println("Error running fixer: "+fixer.id());
                    e.printStackTrace();
                }
            }
        }
    }

    public Set<String> getFixerIds() {
        // Collects into a set with no order guarantee, unlike the insertion-ordered set returned
        // by fix.
        return fixers.stream().map(SourceFixer::id).collect(Collectors.toSet());
    }
}
