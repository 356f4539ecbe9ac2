/*
 * Defines the Bacview card sequence: a system choice card, a login card and a Bacview system trees
 * card, added to the inherited cards list in that order. It keeps a reference to the choice card
 * so that backward navigation from a trees card can jump straight to it and leave every other card
 * to the base class.
 */
package com.callazo.green.builder.userinterface.graphical.system.bacview;

import com.callazo.green.builder.userinterface.graphical.system.DeckOfCards;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemChoiceCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemLoginCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class BacviewViewDeckOfCards extends DeckOfCards {
    private SystemChoiceCard systemChoiceCard;
	// ----------------------------------------------> PUBLIC <------------
	/**
	 * Constructor method.
	 */ 
	public BacviewViewDeckOfCards(SystemSession sessionInfo, LanguageInfo languageInfo) {
		super();
		init(sessionInfo, languageInfo);
	}
	// ---------------------------------------------> PRIVATE <------------
	/**
	 * Initialization method.
	 */ 
	private void init(SystemSession sessionInfo, LanguageInfo languageInfo) {
		// The assignment inside add keeps the choice card instance that getPreviousCard later
		// returns.
		cards.add(systemChoiceCard = new SystemChoiceCard(sessionInfo, languageInfo));
		cards.add(new SystemLoginCard(sessionInfo, languageInfo));
		// activeSystemTreesCard is inherited; the same instance is stored there and added to the
		// list.
		activeSystemTreesCard = new BacviewViewSystemTreesCard(sessionInfo, languageInfo);
		cards.add(activeSystemTreesCard);
	}
	// going back from the trees card skips the login card
	@Override
        public SystemCard getPreviousCard( SystemCard currentCard ) {
		SystemCard cardToReturn;
		// instanceof matches any SystemTreesCard, not only the instance built in init.
		if( currentCard instanceof SystemTreesCard )
			cardToReturn = systemChoiceCard;
		else
			cardToReturn = super.getPreviousCard( currentCard );
		return cardToReturn;
	}

} // end BacviewViewDeckOfCards
