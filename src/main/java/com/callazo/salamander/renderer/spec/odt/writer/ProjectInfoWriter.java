/*
 * Writes the project name, project number, company name and section number into the body, header
 * and footer placeholders of the document. The same values go to each matching placeholder, so the
 * header and footer repeat the body text.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.Settings;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Placeholders;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;

public class ProjectInfoWriter {

    public void write(Document document, Settings settings) {

        // The name, number and company are passed through numeric-entity decoding; the section
        // number is written as the settings return it.
        String projectName = StringUtility.decodeNumericEntities(settings.getProjectName());
        String projectNumber = StringUtility.decodeNumericEntities(settings.getProjectNumber());
        String companyName = StringUtility.decodeNumericEntities(settings.getCompanyName());

        Placeholders placeholders = document.getPlaceholders();
        replacePlaceholder("SectionNumber", settings.getSectionNumber(), placeholders);
        replacePlaceholder("ProjectName", projectName, placeholders);
        replacePlaceholder("ProjectNumber", projectNumber, placeholders);
        replacePlaceholder("CompanyName", companyName, placeholders);

        replacePlaceholder("HeaderProjectName", projectName, placeholders);
        replacePlaceholder("HeaderProjectNumber", projectNumber, placeholders);
        replacePlaceholder("HeaderSectionNumber", settings.getSectionNumber(), placeholders);

        replacePlaceholder("FooterCompanyName", companyName, placeholders);
        replacePlaceholder("FooterSectionNumber", settings.getSectionNumber(), placeholders);
    }

    private void replacePlaceholder(final String placeholderName, final String placeholderValue,
                                    final Placeholders placeholders) {
        Placeholder placeHolder = placeholders.getPlaceHolder(placeholderName);
        // A placeholder name for which the lookup returns null is skipped, so the remaining
        // placeholders are still filled.
        if (placeHolder != null) {
            placeHolder.replace(placeholderValue);
        }
    }
}
