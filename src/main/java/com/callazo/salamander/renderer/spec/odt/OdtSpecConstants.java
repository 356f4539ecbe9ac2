/*
 * Holds the string names that tie code to named parts of the ODT template: an equipment section,
 * placeholders, list templates, table templates and two kiosk keys. SpecificationBuilder looks up
 * six of the placeholder names through getPlaceHolder, which throws a RuntimeException when the
 * template has no placeholder of that name. Each of those values must therefore match the name in
 * the template exactly.
 */
package com.callazo.salamander.renderer.spec.odt;

/**
 * Odt Spec constants.
 */
public interface OdtSpecConstants {
    String SECTION_EQUIPMENT                  = "EquipmentSection";

    /**
     * SpecificationBuilder.build fills the products, related sections, bidders table and codes and
     * standards placeholders below by these names.
     */
    String PLACEHOLDER_SECTION_NUMBER              = "SectionNumber";
    String PLACEHOLDER_PROJECT_NAME                = "ProjectName";
    String PLACEHOLDER_PROJECT_NUMBER              = "ProjectNumber";
    String PLACEHOLDER_COMPANY_NAME                = "CompanyName";
    String PLACEHOLDER_HEADER_PROJECT_NAME         = "HeaderProjectName";
    String PLACEHOLDER_HEADER_PROJECT_NUMBER       = "HeaderProjectNumber";
    String PLACEHOLDER_HEADER_SECTION_NUMBER       = "HeaderSectionNumber";
    String PLACEHOLDER_FOOTER_COMPANY_NAME         = "FooterCompanyName";
    String PLACEHOLDER_FOOTER_SECTION_NUMBER       = "FooterSectionNumber";
    /**
     * PLACEHOLDER_PRODUCTS_INTEGRATED receives the products read under the
     * products_not_furnished_not_installed key in SpecificationBuilder.build.
     */
    String PLACEHOLDER_PRODUCTS_FURNISHED_NOT_INSTALLED  = "ProductsFurnishedNotInstalled";
    String PLACEHOLDER_PRODUCTS_INSTALLED_NOT_FURNISHED  = "ProductsInstalledNotFurnished";
    String PLACEHOLDER_PRODUCTS_INTEGRATED               = "ProductsIntegrated";
    String PLACEHOLDER_RELATED_SECTIONS            = "RelatedSections";
    String PLACEHOLDER_CODES_AND_STANDARDS         = "CodesAndStandards";
    String PLACEHOLDER_BIDDERS_TABLE               = "BiddersTable";
    String PLACEHOLDER_EQUIPMENT_SECTION_INCLUDES  = "EquipmentSectionIncludes";
    String PLACEHOLDER_DISABLE_PERIOD              = "DisablePeriod";
    String PLACEHOLDER_WORKSTATIONS                = "Workstations";

    /**
     * Unlike the placeholder names, these list template values contain spaces.
     */
    String LIST_TEMPLATE_UNFORMATTED                 = "Unformatted List";
    String LIST_TEMPLATE_EQUIPMENT_INCLUDES          = "Equipment Includes";
    String LIST_TEMPLATE_EQUIPMENT_SEQUENCE          = "Equipment Sequence";
    String LIST_TEMPLATE_RELATED_SECTIONS            = "Related Sections List";

    String TABLE_TEMPLATE_BIDDERS                   = "BiddersTable";
    String TABLE_TEMPLATE_POINT_SUMMARY             = "PointSummary";
    String TABLE_TEMPLATE_POINT_LIST                = "PointList";

    String SIZE_OF_KIOSKS                      = "SizeOfKiosks";
    String NUMBER_OF_KIOSKS                    = "NumberOfKiosks";


}
