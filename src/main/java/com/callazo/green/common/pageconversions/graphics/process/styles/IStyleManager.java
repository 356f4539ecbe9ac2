package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.File;

import org.jdom.Element;

/**
 * Builds the output styles of a page from its style rules and the stack of elements, classes and
 * inline styles currently open.
 */
public interface IStyleManager {

    /** Adds the style rules of CSS text from the page. */
    void storeRules(String input);

    /** Adds the style rules of a style sheet file. */
    void storeRules(File input);

    String retrieveStyleIdForText();

    String retrieveStyleIdForControl(Element element);

    void pushClassInfo(String styleClass);

    void pushCategoryInfo(String categoryName);

    void pushStyleProperties(String propertyString);

    void pushIgnoreAbove();

    void pushElementInfo(Element element);

    /**
     * Takes off one pushed entry; callers pair each push with one remove, in reverse order.
     */
    void removeComboInfo();

    int getBaseFontSize();
}
