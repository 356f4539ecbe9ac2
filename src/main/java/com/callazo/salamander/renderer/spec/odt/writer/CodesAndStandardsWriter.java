/*
 * Turns the selected building codes into a list, nests each code's selected references in a
 * sub-list under it, and puts that list where the placeholder sits. write builds the list only
 * when at least one code is selected; otherwise the placeholder stays unchanged. The outer list
 * and the inner lists use the same template name.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

public class CodesAndStandardsWriter {
    public void write(Document document, BuildingCodes buildingCodes, Placeholder placeholder){
        final Templates templates = document.getTemplates();
        if (buildingCodes.areAnyBuildingCodesSelected()) {
            List codeList = buildCodeList(templates, buildingCodes);
            placeholder.replace(codeList);
        }
    }

    private List buildCodeList(final Templates templates, BuildingCodes buildingCodes) {
        ListTemplate buildingCodeTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        ListTemplate codeReferenceTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        List codeList = new List(buildingCodeTemplate, true);
        java.util.List<BuildingCode> buildingCodeList = buildingCodes.getBuildingCodes();
        // An unselected code is skipped together with all of its references, even selected ones.
        for (BuildingCode buildingCode : buildingCodeList) {
            if (buildingCode.isSelected()) {
                codeList.addRow(buildingCode.getDescription());
                // The sub-list is attached right after the code's row and filled afterward, so it
                // appears beneath that code; references that are not selected get no row.
                if (buildingCode.hasSelectedReferences()) {
                    java.util.List<CodeReference> references = buildingCode.getReferences();
                    List referencesList = new List(codeReferenceTemplate, true);
                    codeList.addFragment(referencesList);
                    for (CodeReference reference : references) {
                        if (reference.isSelected()) {
                            referencesList.addRow(reference.getDescription());
                        }
                    }
                }
            }
        }
        return codeList;
    }
}
