package com.callazo.addonsupport.logicbuilder.symbol;

/**
 * Implement this interface to be notified when logic has been <b>pasted</b> into a logic panel. This
 * is a more specifically filtered way to listen than {@link SymbolInsertionListener} which listens for
 * both {@value Resources#PASTED} and {@value Resources#PLACED} insertions.
 * <p>
 * Note that any changes you make to the logic being pasted (including changing values, adding microblocks,
 * removing microblocks, etc.) will be made <b>before</b> the insertion actually takes place. If you remove
 * all microblocks then the insertion never takes places.
 * <p>
 * None of you changes are undo-able. This is a given that you need to expect that the insertion will persist
 * and there is no undo option revert your changes yourself.
 *
 * @see PasteListenerManager
 * @see SymbolInsertionListener
 */
public interface PasteListener extends LogicInsertedListener
{
}
