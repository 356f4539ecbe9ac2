/*
 * Builds the TouchView card deck whose last card picks a device-tree node together with a BACnet
 * property path. All of the deck wiring is left to TouchViewDeckOfCards.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class SystemTouchDeckOfCards extends TouchViewDeckOfCards
{
    public SystemTouchDeckOfCards(SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, LanguageInfo languageInfo)
    {
        super(new SystemTouchDeviceTreeCard(sessionInfo, languageInfo), sessionInfo, logicGraphicsProperties, languageInfo);
    }
}
