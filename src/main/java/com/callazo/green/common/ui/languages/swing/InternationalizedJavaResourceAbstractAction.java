package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.ImageIcon;

/**
 * An internationalized action whose icon is an image on the class path (given by its path)
 * instead of a language resource; its texts still come from language resource keys.
 */
public abstract class InternationalizedJavaResourceAbstractAction extends InternationalizedAbstractAction
{
    public InternationalizedJavaResourceAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imagePath)
    {
        // The path takes the image key's place, so getImageResourceKey returns the class path.
        super(languageInfo, textResourceKey, imagePath);
    }

    /**
     * @param imagePath class path of the icon image
     */
    public InternationalizedJavaResourceAbstractAction(LanguageInfo languageInfo, String textResourceKey, String imagePath, String mnemonicResourceKey,
                                                       String toolTipResourceKey, String acceleratorResourceKey)
    {
        super(languageInfo, textResourceKey, imagePath, mnemonicResourceKey, toolTipResourceKey, acceleratorResourceKey);
    }

    /**
     * Also runs from the superclass constructor. It uses only its arguments, so it works before
     * this object is fully built.
     */
    protected ImageIcon lookupImageIcon(LanguageInfo languageInfo, String imagePath)
    {
        return languageInfo.readImageIconAsResource(imagePath);
    }
}
