/*
 * Builds one navigation deck per supported root view class when constructed, then hands out the
 * deck that matches a view. Decks are created once and shared, so every view of the same class
 * gets the same DeckOfCards instance and whatever state it holds. GraphicView and ExpressAreaView
 * get separate GraphicViewDeckOfCards instances, and the two Bacview classes get separate
 * BacviewViewDeckOfCards instances. The equipment and system touch adapters get their touch decks.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.system.actions.SystemTreeActionsDirector;
import com.callazo.green.builder.userinterface.graphical.system.bacview.BacviewViewDeckOfCards;
import com.callazo.green.builder.userinterface.graphical.system.graphic.GraphicViewDeckOfCards;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.userinterface.system.EquipmentTouchDeckOfCards;
import com.callazo.viewbuilder.touchview.userinterface.system.SystemTouchDeckOfCards;

import java.util.HashMap;

public class DeckOfCardsDirector {
    //<RootView Class, DeckOfCards>
    private HashMap<Class, DeckOfCards> mapOfDecks = new HashMap<Class, DeckOfCards>();


    public DeckOfCardsDirector(SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, FileChooserAssistant fileChooserAssistant,
                               SystemTreeActionsDirector systemTreeActionsDirector, LanguageInfo languageInfo) {
        buildDecks(sessionInfo, logicGraphicsProperties, fileChooserAssistant, systemTreeActionsDirector, languageInfo);
    }

    private void buildDecks(SystemSession sessionInfo, LogicGraphicsProperties logicGraphicsProperties, FileChooserAssistant fileChooserAssistant,
                            SystemTreeActionsDirector systemTreeActionsDirector, LanguageInfo languageInfo) {
        // Each put builds a fresh deck, even where two keys use the same deck class, so state such
        // as the active trees card is kept per key and not shared between those view kinds.
        mapOfDecks.put(GraphicView.class, new GraphicViewDeckOfCards(sessionInfo, logicGraphicsProperties, fileChooserAssistant, systemTreeActionsDirector, languageInfo));
        mapOfDecks.put(BacviewView2.class, new BacviewViewDeckOfCards(sessionInfo, languageInfo));
        mapOfDecks.put(BacviewView1.class, new BacviewViewDeckOfCards(sessionInfo, languageInfo));
        mapOfDecks.put(ExpressAreaView.class, new GraphicViewDeckOfCards(sessionInfo, logicGraphicsProperties, fileChooserAssistant, systemTreeActionsDirector, languageInfo));
        mapOfDecks.put(EquipmentTouchViewAdapter.class, new EquipmentTouchDeckOfCards(sessionInfo, logicGraphicsProperties, languageInfo));
        mapOfDecks.put(SystemTouchViewAdapter.class, new SystemTouchDeckOfCards(sessionInfo, logicGraphicsProperties, languageInfo));

    }

    public DeckOfCards getDeck(View view) {
        // The key is whatever TouchViewAdapter.getRequiredClass gives for the view. Lookup is an
        // exact class match, so any class other than the six keys above fails.
        Class viewClass = TouchViewAdapter.getRequiredClass(view);
        if (mapOfDecks.containsKey(viewClass)) {
            return mapOfDecks.get(viewClass);
        } else {
            // Unchecked, and changeDeckOfCards does not catch it, so an unmapped active view
            // propagates out of the view-change callback.
            throw new RuntimeException("DeckOfCardsDirector.getDeck( Class viewClass ): Given view class not found in director!");
        }
    }

}
