/*
 * Runs each registered source fixer at most once per source document. It keeps an
 * "applied-source-fixers" DIR element under the root, reads the fixer_id of each child, runs every
 * fixer whose id is not listed and then appends a "fixer" child with that id. The record lives in
 * the document, so later runs skip fixers already applied to it.
 */
package com.callazo.logicbuilder.foundation.fixers.sourcefixer;

import com.callazo.green.common.foundation.JDomUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.jdom.Element;

public class SourceFixerRunner {
    private List<SourceFixer> fixers;

    public static SourceFixerRunner create() {
        // The default runner holds only the LonWorks direction fixer.
        return new SourceFixerRunner(LonWorksDirectionFixer.create());
    }

    SourceFixerRunner(SourceFixer... fixers) {
        // Arrays.asList gives a fixed-size list backed by the argument array, and getFixers
        // exposes it directly.
        this.fixers = Arrays.asList(fixers);
    }

    public void fix(Element sourceRoot) {
        Element fixersElement = JDomUtility.getChild(sourceRoot, "reference-name", "applied-source-fixers");
        if (fixersElement == null) {
            // Created before reading, so a first run sees an empty applied list.
            fixersElement = JDomUtility.addElement(sourceRoot, "DIR", "reference-name", "applied-source-fixers");
        }
        List<String> appliedFixers = getAppliedFixers(fixersElement);

        for (SourceFixer fixer : fixers) {
            if (!appliedFixers.contains(fixer.id())) {
                fixer.fix(sourceRoot);
                // Recorded only after fix returns; if fix throws, the id is not written and the
                // fixer runs again next time.
                applyFixer(fixersElement, fixer.id());
            }
        }
    }

    private List<String> getAppliedFixers(Element appliedFixersElement) {
        List<String> appliedFixers = new ArrayList<>();
        List<Element> children = appliedFixersElement.getChildren();
        for (Element child : children) {
            appliedFixers.add(child.getAttributeValue("fixer_id"));
        }
        return appliedFixers;
    }

    private void applyFixer(Element appliedFixersElement, String fixerID) {
        JDomUtility.addElement(appliedFixersElement, "fixer", "fixer_id", fixerID);
    }

    public List<SourceFixer> getFixers() {
        return fixers;
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.reflectionToString(this);
    }
}
