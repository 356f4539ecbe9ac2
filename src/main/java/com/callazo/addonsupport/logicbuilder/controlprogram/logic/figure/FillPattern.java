/*
 * Fill patterns for geometric figures, each holding a fixed string that getName returns.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import org.jetbrains.annotations.NotNull;

public enum FillPattern
{
    /**
     * SOLID is the only constant whose name is a word; every other name is a numeric string, and
     * no two constants share one, so each name maps back to exactly one constant. Declaration
     * order does not follow the numeric names, so ordinal() cannot stand in for them.
     */
    SOLID("solid"),
    DIAGONAL("24"),
    CHECKED("2"),
    DOT("31"),
    WAVE("22"),
    WAVE2("5"),
    SPECKED("1"),
    BRICK("29"),
    ZIGZAG("7"),
    BIG_LITTLE_STRIPE("10"),
    BIG_STRIPE("9"),
    BIG_STRIPE2("14"),
    DIAGONAL2("25"),
    DIAGONAL3("26"),
    DIAGONAL_DASH("6"),
    HORIZONTAL_STRIPE("16"),
    HORIZONTAL_STRIPE2("17"),
    HORIZONTAL_STRIPE3("18"),
    HORIZONTAL_STRIPE4("19"),
    HORIZONTAL_STRIPE5("20"),
    HORIZONTAL_ZIGZAG("13"),
    HORIZONTAL_ZIGZAG2("15"),
    INVERSE_BRICK("30"),
    INVERSE_DIAGONAL("28"),
    INVERSE_SPECKLED("4"),
    PINSTRIPE("8"),
    PINSTRIPE2("11"),
    PINSTRIPE3("12"),
    PINSTRIPE4("21"),
    SQUARE("23"),
    SQUARE2("27"),
    WIDE_CHECK("3");

    private String name;

    private FillPattern(final String name)
    {
        this.name=name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
