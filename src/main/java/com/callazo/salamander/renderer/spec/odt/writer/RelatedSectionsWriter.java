/*
 * Turns the selected sections of a RelatedSections into a two-level list and puts it where a
 * placeholder sits in an ODT document. write checks for any selection first, and only then does
 * buildSectionsList fetch two named list templates. It puts an intro line in the outer list and
 * nests an inner list holding one row per selected section. When nothing is selected the
 * placeholder is left untouched.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Section;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

import java.util.Iterator;

/**
 * Add Related Section Info
 *
 */
public class RelatedSectionsWriter {
    public RelatedSectionsWriter() {
    }

    public void write(Document document, RelatedSections relatedSections, Placeholder sectionsPlaceholder) {
        Templates ts = document.getTemplates();
        // Without this guard, a list with only the intro line and an empty inner list would
        // replace the placeholder.
        if (relatedSections.areAnySectionsSelected()) {
            List sectionsList = buildSectionsList(ts, relatedSections);
            sectionsPlaceholder.replace(sectionsList);
        }
    }

    private List buildSectionsList(Templates ts, RelatedSections relatedSections) {
        final String lowerCaseLetterListTemplate = "Related Sections List";
        final String numberListTemplate = "Unformatted List";
        ListTemplate lowerCaseLetterTemplate = (ListTemplate) ts.getTemplate(lowerCaseLetterListTemplate);
        ListTemplate unformattedList = (ListTemplate) ts.getTemplate(numberListTemplate);
        List sectionsLetterList = new List(lowerCaseLetterTemplate, true);

        java.util.List sections = relatedSections.getSections();
        final String introLine = "The following sections constitute related work:";
        sectionsLetterList.addRow(introLine);
        List sectionsList = new List(unformattedList, true);
        // The inner list is attached right after the intro row, so it sits below that row; its
        // rows are added by the loop below.
        sectionsLetterList.addFragment(sectionsList);

        Iterator itor = sections.iterator();
        while (itor.hasNext()) {
            Section section = (Section) itor.next();
            // Unselected sections are skipped; a selected section numbered 5 with display name
            // Controls becomes the row "Section 5 - Controls".
            if (section.isSelected()) {
                String relatedSectionEntry = "Section " +
                        section.getSectionNumber() + " - " +
                        section.getDisplayName();
                sectionsList.addRow(relatedSectionEntry);
            }
        }

        return sectionsLetterList;
    }
}
