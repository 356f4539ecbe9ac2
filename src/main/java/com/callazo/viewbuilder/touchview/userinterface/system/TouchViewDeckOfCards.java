/*
 * Assembles the TouchView system dialog as an ordered card list: system choice, login, system
 * tree, then the device tree card chosen by the subclass. The system tree card also serves as the
 * active trees card and reports card changes to this deck. Backward navigation is overridden only
 * when leaving the system tree card.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.userinterface.graphical.system.DeckOfCards;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemLoginCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public abstract class TouchViewDeckOfCards extends DeckOfCards
{
    private TouchViewSystemChoiceCard touchViewSystemChoiceCard;
    private TouchViewSystemTreeCard touchViewSystemTreeCard;

    protected TouchViewDeckOfCards(TouchViewDeviceTreeCard touchViewDeviceTreeCard, SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, LanguageInfo languageInfo)
    {
        touchViewSystemChoiceCard = new TouchViewSystemChoiceCard(sessionInfo, languageInfo);
        cards.add(touchViewSystemChoiceCard);

        cards.add(new SystemLoginCard(sessionInfo, languageInfo));

        touchViewSystemTreeCard = new TouchViewSystemTreeCard(sessionInfo, touchViewDeviceTreeCard);
        cards.add(touchViewSystemTreeCard);
        touchViewSystemTreeCard.setCardChangeInitiatedListener(this);

        activeSystemTreesCard = touchViewSystemTreeCard;

        cards.add(touchViewDeviceTreeCard);
    }

    @Override
    public SystemCard getPreviousCard(SystemCard currentCard)
    {
        SystemCard cardTocReturn;

        // Going back from the system tree card returns straight to the choice card, skipping the
        // login card that was added between them. Every other card defers to DeckOfCards.
        if (currentCard == touchViewSystemTreeCard)
        {
            // Since this is derived, the only valid previous choice is the TouchView System Choice card
            cardTocReturn = touchViewSystemChoiceCard;
        }
        else
            cardTocReturn = super.getPreviousCard(currentCard);

        return cardTocReturn;
    }
}
