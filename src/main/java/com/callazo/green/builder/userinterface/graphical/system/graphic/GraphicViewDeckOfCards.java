/*
 * Builds the four cards of the graphic view system wizard and redirects navigation between them.
 * From the choice card, a valid file choice jumps straight to the logic graphics trees card, while
 * a valid database choice goes to the login card. Whichever trees card is reached becomes
 * activeSystemTreesCard. Going back from any trees card returns to the choice card, and trees
 * cards have no next card. The cards list and activeSystemTreesCard come from DeckOfCards.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.system.DeckOfCards;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemLoginCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.actions.BaseNodeAction;
import com.callazo.green.builder.userinterface.graphical.system.actions.SystemTreeActionsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class GraphicViewDeckOfCards extends DeckOfCards
{
    private GraphicSystemChoiceCard graphicSystemChoiceCard;
    private SystemLoginCard systemDatabaseLoginCard;
    private GraphicViewSystemTreesCard logicGraphicsTreesCard;
    private GraphicViewSystemTreesCard systemDatabaseTreesCard;

    public GraphicViewDeckOfCards(SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, FileChooserAssistant fileChooserAssistant, SystemTreeActionsDirector systemTreeActionsDirector, LanguageInfo languageInfo)
    {
        init(sessionInfo, logicGraphicsProperties, fileChooserAssistant, systemTreeActionsDirector, languageInfo);
    }

    private void init(SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, FileChooserAssistant fileChooserAssistant, SystemTreeActionsDirector systemTreeActionsDirector, LanguageInfo languageInfo)
    {
        graphicSystemChoiceCard = new GraphicSystemChoiceCard(logicGraphicsProperties, sessionInfo, fileChooserAssistant, languageInfo);
        systemDatabaseLoginCard = new SystemLoginCard(sessionInfo, languageInfo);

        // The logic graphics trees card gets no popup, while the database trees card gets the
        // BaseNodeAction popup from the actions director.
        logicGraphicsTreesCard = new GraphicViewSystemTreesCard(sessionInfo, logicGraphicsProperties, languageInfo);
        systemDatabaseTreesCard = new GraphicViewSystemTreesCard(sessionInfo, logicGraphicsProperties, systemTreeActionsDirector.getPopup(BaseNodeAction.class), languageInfo);

        cards.add(graphicSystemChoiceCard);
        cards.add(systemDatabaseLoginCard);
        cards.add(systemDatabaseTreesCard);
        cards.add(logicGraphicsTreesCard);

        // The database trees card is the active one until navigation reaches another trees card.
        activeSystemTreesCard = systemDatabaseTreesCard;
    }

    public SystemCard getNextCard(SystemCard currentCard, boolean validationNeeded)
    {
        SystemCard cardToReturn;
        // Validation always runs when leaving the choice card, whatever validationNeeded says, so
        // its side effects happen here: loading properties or setting the session's system. An
        // invalid choice card falls through to the base navigation.
        if (currentCard == graphicSystemChoiceCard && graphicSystemChoiceCard.validateCard())
        {
            if(graphicSystemChoiceCard.getSystemChoice() == GraphicSystemChoiceCard.SystemChoice.logicProperties)
            {
                cardToReturn = logicGraphicsTreesCard;
            }
            else
            {
                cardToReturn = systemDatabaseLoginCard;
            }
        }
        else
        {
            cardToReturn = super.getNextCard(currentCard, validationNeeded);
        }

        // Records the reached trees card so the deck knows which tree is in use, for either path.
        if(cardToReturn instanceof SystemTreesCard)
            activeSystemTreesCard = (SystemTreesCard) cardToReturn;

        return cardToReturn;
    }

    public SystemCard getPreviousCard(SystemCard currentCard)
    {
        SystemCard cardToReturn;
        // Back from either trees card skips the login card and returns to the choice card, so the
        // user can pick a different source.
        if (currentCard instanceof SystemTreesCard)
        {
            cardToReturn = graphicSystemChoiceCard;
        }
        else
        {
            cardToReturn = super.getPreviousCard(currentCard);
        }

        return cardToReturn;
    }

    /**
     * Trees cards end the wizard; for other cards the base class decides.
     */
    public boolean hasAnotherCard(SystemCard afterThisCard)
    {
        if (!(afterThisCard instanceof SystemTreesCard))
        {
            return super.hasAnotherCard(afterThisCard);
        }
        else
        {
            return false;
        }

    }


}
