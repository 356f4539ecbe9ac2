/*
 * Orders semantic creations by the integer that follows the id prefix, so numeric order holds:
 * with prefix "t", "t2" sorts before "t10", although plain string comparison would put "t10"
 * first.
 */
package com.callazo.green.semantics;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Helps to sort SemanticCreation subclasses instances, which ids are a prefix and a unique integer number
 */
public class SemanticCreationComparator implements Comparator<SemanticCreation> {
    private final SemanticIdPrefixer idPrefixer;

    public SemanticCreationComparator(@NotNull SemanticIdPrefixer idPrefixer) {
        this.idPrefixer = idPrefixer;
    }

    @Override
    public int compare(@NotNull SemanticCreation creation1, @NotNull SemanticCreation creation2) {
        // Only the prefix length is stripped; the prefix text itself is not checked. A suffix that
        // is not an integer makes parseInt throw NumberFormatException, and an id shorter than the
        // prefix makes substring throw.
        Integer creation1NumericSuffix = Integer.parseInt(creation1.getId().substring(idPrefixer.getIdPrefix().length()));
        Integer creation2NumericSuffix = Integer.parseInt(creation2.getId().substring(idPrefixer.getIdPrefix().length()));
        return creation1NumericSuffix.compareTo(creation2NumericSuffix);
    }
}
