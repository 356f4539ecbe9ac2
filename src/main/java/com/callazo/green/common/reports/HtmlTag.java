package com.callazo.green.common.reports;

import java.util.Locale;

/**
 * HTML elements written by {@link HtmlDocumentHandler}; toString gives the element name.
 */
public enum HtmlTag
{
    HTML, HEAD, TITLE, META, LINK, STYLE, SCRIPT, BODY,
    DIV, SPAN, P, BR, HR, PRE, A, IMG,
    H1, H2, H3, H4, H5, H6,
    B, I, U, EM, STRONG, SMALL, FONT,
    UL, OL, LI,
    TABLE, CAPTION, COLGROUP, COL, THEAD, TBODY, TFOOT, TR, TH, TD,
    FORM, INPUT, SELECT, OPTION, TEXTAREA, BUTTON, LABEL;

    @Override
    public String toString()
    {
        // Locale.ROOT keeps names like LI and TITLE lowercase ASCII under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
