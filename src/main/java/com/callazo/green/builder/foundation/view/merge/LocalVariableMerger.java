/*
 * Carries local variables from a source view into a destination view, keeping only those the
 * destination uses. Each source variable is looked up by exact name in the destination. A missing
 * one is added as is, and one with the same type defers to the existing entry. One with a
 * different type is renamed with a numeric suffix and added, and its $$name$$ references in the
 * source view are rewritten by a find-and-replace pass. The LocalVariable objects from the source
 * are added and renamed directly, not copied.
 */
package com.callazo.green.builder.foundation.view.merge;

import com.callazo.green.builder.foundation.actuators.GraphicFindReplaceEditor;
import com.callazo.green.builder.foundation.actuators.LocalVariablesActuator;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class LocalVariableMerger {
    private final LocalVariablesActuator localVariablesActuator;
    private final GraphicView sourceView;
    private final GraphicView destinationView;

    public LocalVariableMerger(LocalVariablesActuator localVariablesActuator, GraphicView sourceView,
                               GraphicView destinationView) {
        this.localVariablesActuator = localVariablesActuator;
        this.sourceView = sourceView;
        this.destinationView = destinationView;
    }

    public void merge() {
        for (LocalVariable localVariable: sourceView.getLocalVariables()) {
            addLocalVariable(localVariable);
        }
    }

    private void addLocalVariable(LocalVariable localVariable) {

        // Variables the actuator reports as unused in the destination view are skipped, even when
        // the destination lacks them.
        if(!localVariablesActuator.isLocalVariableUsedInView(destinationView, localVariable.getName())) {
            return;
        }

        Optional<LocalVariable> optionalLocalVariable = getExistingLocalVariableInDestination(localVariable.getName());

        if (optionalLocalVariable.isEmpty()) {
            destinationView.getLocalVariables().add(localVariable);
        } else {
            LocalVariable existingLocalVariable = optionalLocalVariable.get();
            // Matching names with different types need a distinct name to coexist; matching names
            // with equal types fall through, and the destination's variable stands.
            if (existingLocalVariable.getType() != localVariable.getType()) {
                mergeLocalVariable(localVariable);
            }
        }
    }

    private Optional<LocalVariable> getExistingLocalVariableInDestination(String name) {
        for (LocalVariable localVariable: destinationView.getLocalVariables()) {
            // Comparison is exact and case-sensitive, so "Total" and "total" count as different
            // variables.
            if (localVariable.getName().equals(name)) {
                return Optional.of(localVariable);
            }
        }
        return Optional.empty();
    }

    private void mergeLocalVariable(LocalVariable localVariable) {
        String originalName = localVariable.getName();
        String newName = generateUniqueName(originalName);
        // The source's own object is renamed before it is added, so anything holding it sees the
        // new name too.
        localVariable.setName(newName);
        destinationView.getLocalVariables().add(localVariable);
        // Runs after the rename so that expressions in the source view refer to the variable under
        // its new name.
        replaceExistingVariableName(originalName, newName);
    }

    private String generateUniqueName(String baseName) {
        // Suffixes start at 2 and climb until the name is free: base "count" yields "count_2", or
        // "count_3" if "count_2" is already in the destination.
        int counter = 2;
        String name = baseName + '_' + counter;
        while(getExistingLocalVariableInDestination(name).isPresent()) {
            counter++;
            name = baseName + '_' + counter;
        }
        return name;
    }

    /**
     * Package-private factory for the editor, so a subclass in this package can supply a different
     * editor by overriding it.
     */
    GraphicFindReplaceEditor createFindReplaceEditor(GraphicView view, String findWhat, boolean caseSensitive) {
        return new GraphicFindReplaceEditor(view, findWhat, caseSensitive);
    }

    private String createExpressionSyntax(String variableName) {
        // Expressions refer to a variable by its name wrapped in double dollar signs, for example
        // "$$count$$".
        return "$$" + variableName + "$$";
    }

    private void replaceExistingVariableName(String originalName, String newName) {
        String originalExpression = createExpressionSyntax(originalName);
        String newExpression = createExpressionSyntax(newName);
        // The search is case-sensitive, so only the exact original expression is matched.
        GraphicFindReplaceEditor findReplaceEditor = createFindReplaceEditor(sourceView, originalExpression, true);
        final SearchResultsCaptor searchResultsCaptor = new SearchResultsCaptor();
        // find must run before replace because replace works only on the matches the captor
        // collected.
        findReplaceEditor.find(searchResultsCaptor);
        findReplaceEditor.replace(searchResultsCaptor.results, newExpression);
    }

    /**
     * Collects every match for one find-and-replace pass, never cancels the search, and reports
     * the source view's locale.
     */
    private class SearchResultsCaptor implements SearchInteraction {
        private List<SearchResult> results;

        private SearchResultsCaptor() {
            results = new ArrayList<>();
        }
        @Override
        public void foundAMatch(SearchResult searchResult, boolean isInGroup) {
            results.add(searchResult);
        }

        @Override
        public boolean hasCanceled() {
            return false;
        }

        @Override
        public Locale getLocale() {
            return sourceView.getLanguageInfo().getLocale();
        }
    }
}
