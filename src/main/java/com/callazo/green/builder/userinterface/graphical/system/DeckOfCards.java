/*
 * Keeps an ordered list of SystemCard steps, filled by subclasses, and answers forward and back
 * navigation by list position, validating the current card before a forward move when asked.
 * Whenever navigation lands on a SystemTreesCard, that card is remembered as the active trees
 * card. Next and previous requests raised by cards are passed on to the single registered
 * listener, so a card can drive the hosting panel.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import java.util.ArrayList;

public abstract class DeckOfCards implements SystemCard.CardChangeRequestListener {
    protected ArrayList<SystemCard> cards = new ArrayList<SystemCard>();
    private CardChangeRequestListener cardChangeRequestListeners;
    /**
     * Stays null until getNextCard or getPreviousCard returns a SystemTreesCard, unless a subclass
     * assigns it.
     */
    protected SystemTreesCard activeSystemTreesCard = null;

    public SystemTreesCard getSystemTreesCard() {
        return activeSystemTreesCard;
    }

    public SystemCard[] getCards() {
        SystemCard[] cardsArray = new SystemCard[cards.size()];
        return cards.toArray(cardsArray);
    }

    public SystemCard getFirstCard() {
        // Assumes the subclass has added at least one card; an empty list throws
        // IndexOutOfBoundsException.
        return cards.get(0);
    }

    //validationNeeded is used for navigation between cards - need to always validate going forward.
    public SystemCard getNextCard(SystemCard currentCard, boolean validationNeeded) {
        int indexOfCurrentCard = cards.indexOf(currentCard);
        // Clears the card's earlier error state on every call, even when validation is skipped.
        currentCard.resetValidity();
        SystemCard cardToReturn = null;

        // Short-circuit skips validateCard when validationNeeded is false; with three cards and
        // the current one at index 1, a passing card yields index 2, while index 2 or an unknown
        // card yields null.
        if ((!validationNeeded || currentCard.validateCard()) &&
                hasAnotherCard(currentCard)) {
            cardToReturn = cards.get(indexOfCurrentCard + 1);
        }
        //if the card that is returned is SystemTreesCard then set up the class
        if (cardToReturn instanceof SystemTreesCard) {
            activeSystemTreesCard = (SystemTreesCard) cardToReturn;
        }


        return cardToReturn;
    }

    public SystemCard getPreviousCard(SystemCard currentCard) {
        int indexOfCurrentCard = cards.indexOf(currentCard);
        SystemCard cardToReturn = null;
        // Index -1 (card not in the deck) and index 0 both give null.
        if (hasPreviousCard(currentCard)) {
            cardToReturn = cards.get(indexOfCurrentCard - 1);
        }

        if (cardToReturn instanceof SystemTreesCard) {
            activeSystemTreesCard = (SystemTreesCard) cardToReturn;
        }

        return cardToReturn;
    }

    public boolean hasAnotherCard(SystemCard afterThisCard) {
        int indexOfThisCard = cards.indexOf(afterThisCard);
        // indexOf returns -1 for a card not in the deck, including null, which counts as having no
        // next card.
        if (indexOfThisCard > -1) {
            return indexOfThisCard < (cards.size() - 1);
        } else {
            return false;
        }
    }

    public boolean hasPreviousCard(SystemCard beforeThisCard) {
        int indexOfThisCard = cards.indexOf(beforeThisCard);
        return indexOfThisCard > 0;
    }

    public void setCardChangeInitiatedListener(CardChangeRequestListener cardChangeRequestListener) {
        // Only one listener is held; a new call replaces it and null detaches it.
        this.cardChangeRequestListeners = cardChangeRequestListener;
    }

    public interface CardChangeRequestListener {
        public void nextCardRequest();

        public void previousCardRequest();
    }

    public void nextCardRequest() {
        // With no listener registered, the request is silently dropped.
        if (cardChangeRequestListeners != null) {
            cardChangeRequestListeners.nextCardRequest();
        }
    }

    public void previousCardRequest() {
        if (cardChangeRequestListeners != null) {
            cardChangeRequestListeners.previousCardRequest();
        }
    }
}
