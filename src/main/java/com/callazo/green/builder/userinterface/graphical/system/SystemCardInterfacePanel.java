/*
 * Hosts one card at a time inside cardPanel, above Previous, Next and Close System buttons, and
 * treats the first component in cardPanel as the current card. The active view picks the deck:
 * construction, active-view changes and view closing all go through changeDeckOfCards. That method
 * moves the request-listener registration to the new deck and shows its first card, or its trees
 * card when a session is open. Moves come from the buttons or from cards through the deck's
 * forwarded requests, and each move ends by recomputing button states from the deck and the
 * session.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.system.actions.SystemTreeActionsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Provides an interface to the system card by letting user to navigate between various steps of system navigation.
 * <p/>
 * The interface displays the Card(that implements SystemCard interface)
 * and the navigation buttons such as Next, Previous and Close System.
 * <p/>
 * It also decides as to which card after navigation should be
 * loaded by checking what view is in focus and whether the the session is open or not.
 */
public class SystemCardInterfacePanel extends JPanel implements ViewObserver, DeckOfCards.CardChangeRequestListener
{

    private ViewDirector viewDirector;

    private JPanel cardPanel;

    private LanguageInfo languageInfo;

    private static final String PREVIOUS_BUTTON_RESOURCE_KEY = "system.button.previous";
    private static final String NEXT_BUTTON_RESOURCE_KEY = "system.button.next";
    private static final String CLOSE_SYSTEM_BUTTON_RESOURCE_KEY = "system.button.close-system";

    private JButton previousButton = new JButton();
    /**
     * The field initializers are replaced in init, which builds all three buttons again with
     * localized text.
     */
    public JButton nextButton = new JButton();
    private JButton closeSystemButton = new JButton();

    private SystemTreeActionsDirector systemTreeActionsDirector;

    private DeckOfCards currentDeckOfCards;

    private DeckOfCardsDirector deckOfCardsDirector;

    private SystemSession systemSessionInfo;


    public SystemCardInterfacePanel(SystemSession sessionInfo,
                                    ViewLibrarian viewLibrarian,
                                    ViewDirector viewDirector,
                                    ActuatorsDirector actuatorsDirector,
                                    LogicGraphicsProperties logicGraphicsProperties,
                                    FileChooserAssistant fileChooserAssistant,
                                    LanguageInfo languageInfo)
    {
        this.viewDirector = viewDirector;
        // Must be assigned before init, which reads it for the button labels.
        this.languageInfo = languageInfo;
        init(sessionInfo, viewLibrarian, viewDirector, actuatorsDirector, logicGraphicsProperties, fileChooserAssistant);
        // Registered only after init, so the first deck comes from the default view rather than
        // from an observer callback.
        viewDirector.addViewObserver(this);
    }


    public void init(SystemSession sessionInfo,
                     ViewLibrarian viewLibrarian,
                     ViewDirector viewDirector,
                     ActuatorsDirector actuatorsDirector,
                     LogicGraphicsProperties logicGraphicsProperties,
                     FileChooserAssistant fileChooserAssistant)
    {
        systemSessionInfo = sessionInfo;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        cardPanel = new JPanel();

        cardPanel.setLayout(new BoxLayout(cardPanel, BoxLayout.Y_AXIS));
        cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        previousButton = new JButton(languageInfo.getText(PREVIOUS_BUTTON_RESOURCE_KEY));
        nextButton = new JButton(languageInfo.getText(NEXT_BUTTON_RESOURCE_KEY));
        closeSystemButton = new JButton(languageInfo.getText(CLOSE_SYSTEM_BUTTON_RESOURCE_KEY));
        // Starts disabled; the buttonEnabler call at the end of init sets it from the session
        // state.
        closeSystemButton.setEnabled(false);
        systemTreeActionsDirector = new SystemTreeActionsDirector(sessionInfo, viewLibrarian, viewDirector, actuatorsDirector, languageInfo);

        deckOfCardsDirector = new DeckOfCardsDirector(sessionInfo, logicGraphicsProperties, fileChooserAssistant, systemTreeActionsDirector, languageInfo);
        // Placed after the buttons and deckOfCardsDirector exist, because changeDeckOfCards calls
        // showCard and buttonEnabler, which use them.
        changeDeckOfCards(viewLibrarian.getDefaultView());

        JPanel buttonPanel = new JPanel();

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(previousButton);// button need to be created and then add it to panel
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(nextButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(closeSystemButton);
        buttonPanel.add(Box.createHorizontalGlue());

        previousButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                previous();
            }
        });

        nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                next();
            }
        });

        closeSystemButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Closing the session sends the user back to the first card of the current deck,
                // with the buttons recomputed.
                systemSessionInfo.closeSession();
                buttonEnabler();
                firstCard();
            }
        });

        add(cardPanel);
        add(buttonPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));
        this.setSize(300, 400);
        buttonEnabler();
    }

    public SystemTreeActionsDirector getSystemTreeActionsDirector()
    {
        return systemTreeActionsDirector;
    }

    /**
     * Starts from the parent's parent, so the immediate parent is never tested. Returns the first
     * JDialog ancestor found, or null when there is none.
     */
    private JDialog getParentWindow()
    {
        Component framingParent = this.getParent();
        boolean framingParentFound = false;
        while (framingParent != null && !framingParentFound)
        {
            framingParent = framingParent.getParent();
            if (framingParent instanceof JDialog)
            {
                framingParentFound = true;
            }
        }

        return (JDialog) framingParent;
    }

    private void next()
    {

        SystemCard currentCard = getCurrentCard();
        JDialog parentWindow = getParentWindow();
        // next() expects the panel to sit inside a JDialog; the wait cursor covers the dialog's
        // glass pane while the card validates and the next one loads.
        WaitCursorAssistant waitCursor = new WaitCursorAssistant(parentWindow.getGlassPane(), parentWindow);
        waitCursor.beginWaitCursor();


        // Passing true forces validation, so an invalid card keeps itself on screen; a null result
        // leaves the display and buttons untouched.
        SystemCard nextCard = currentDeckOfCards.getNextCard(currentCard, true);
        if (nextCard != null)
        {
            showCard(nextCard);
            buttonEnabler();
        }
        waitCursor.endWaitCursor();
    }

    private void changeDeckOfCards(View view)
    {
        if (view != null)
        {
            DeckOfCards deckOfCards = deckOfCardsDirector.getDeck(view);
            // Two views mapped to the same deck instance leave the current card in place.
            if (deckOfCards != currentDeckOfCards)
            {
                if (currentDeckOfCards != null)
                {
                    // Detaching the old deck stops its cards' requests from reaching this panel.
                    currentDeckOfCards.setCardChangeInitiatedListener(null);
                }
                currentDeckOfCards = deckOfCards;
                currentDeckOfCards.setCardChangeInitiatedListener(this);
                currentDeckOfCards.getCards();
                SystemCard activeCard = currentDeckOfCards.getFirstCard();
                // With an open session, the deck's trees card is shown instead. Its two-argument
                // initialize runs first, then showCard calls the one-argument initialize with the
                // director's active view.
                if (systemSessionInfo.isSessionOpen())
                {
                    activeCard = currentDeckOfCards.getSystemTreesCard();
                    ((SystemTreesCard) activeCard).initialize(view, false);
                }
                showCard(activeCard);

                // Requires the deck's trees card to be set by this point, since the session's tree
                // types always come from it.
                systemSessionInfo.setSystemTreeTypes(currentDeckOfCards.getSystemTreesCard().getTreeTypes());

                buttonEnabler();
                this.validate();
                this.repaint();
            }
        }
    }

    private void previous()
    {
        SystemCard previousCard = currentDeckOfCards.getPreviousCard(getCurrentCard());
        // Example: on the first card with a session open, getPreviousCard gives null, so the
        // session is closed and the card stays. The session is also closed when the card moved
        // onto reports shouldCloseSession, but only if a session or database is open.
        if ((previousCard == null || previousCard.shouldCloseSession()) &&
                (systemSessionInfo.isSessionOpen() || systemSessionInfo.isDatabaseOpen()))
        {
            systemSessionInfo.closeSession();
        }

        if (previousCard != null)
        {
            showCard(previousCard);
        }
        buttonEnabler();
    }

    private void buttonEnabler()
    {
        // When cardPanel is empty this is null; indexOf(null) returns -1, so both navigation
        // buttons turn off.
        SystemCard currentCard = getCurrentCard();

        previousButton.setEnabled(currentDeckOfCards.hasPreviousCard(currentCard));
        nextButton.setEnabled(currentDeckOfCards.hasAnotherCard(currentCard));

        closeSystemButton.setEnabled(systemSessionInfo.isSessionOpen());
    }

    private void firstCard()
    {
        showCard(currentDeckOfCards.getFirstCard());
        buttonEnabler();
    }

    private SystemCard getCurrentCard()
    {
        // Only index 0 is read, which relies on showCard keeping exactly one component in
        // cardPanel.
        Component[] components = cardPanel.getComponents();
        if (components.length > 0)
        {
            return ((SystemCard) components[0]);
        } else
        {
            return null;
        }
    }

    /**
     * @return -1 if no card is currently visible
     */
    private int getCurrentCardsIndex()
    {
        // Because showCard leaves a single component, the result is 0 when that card is visible
        // and -1 otherwise.
        int currentCardsIndex = -1;
        Component[] components = cardPanel.getComponents();
        for (int index = 0; index < components.length && currentCardsIndex == -1; index++)
        {
            Component current = components[index];
            if (current.isVisible())
            {
                currentCardsIndex = index;
            }
        }
        return currentCardsIndex;
    }

    private void showCard(SystemCard showCard)
    {
        //ask the cards if they want to override the next buttons label
        if (showCard instanceof NextCardLabelIdentifier)
        {
            // The label is reset on every show, so a card without its own key always returns to
            // the default Next text.
            nextButton.setText(languageInfo.getText(((NextCardLabelIdentifier) showCard).getNextButtonResourceKey()));
        } else
        {
            nextButton.setText(languageInfo.getText(NEXT_BUTTON_RESOURCE_KEY));
        }
        // removeAll keeps cardPanel at exactly one child, which getCurrentCard depends on.
        cardPanel.removeAll();
        cardPanel.add((Component) showCard);
        // The card is initialized after it is added, with the director's active view rather than
        // the view that triggered a deck change.
        showCard.initialize(viewDirector.getActiveView());
        this.validate();
        this.repaint();
    }


    public void activeViewChanged(View view)
    {
        changeDeckOfCards(view);
    }

    public void viewOpened(View view)
    {
    }

    public void viewClosed(View view)
    {
        // The deck follows whichever view is now active; if none is active, changeDeckOfCards does
        // nothing and the current card stays.
        changeDeckOfCards(viewDirector.getActiveView());
    }

    public void viewSaved(View view)
    {
    }

    public void nextCardRequest()
    {
        // Requests raised by a card take the same path as the Next button, including validation
        // and the wait cursor.
        next();
    }

    public void previousCardRequest()
    {
        previous();
    }
}
