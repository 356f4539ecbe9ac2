/*
 * Presents the web operator authentication providers as a list of choices, tracks which one is
 * currently active, and lets a caller pick another and save it. The constructor fills the list
 * sorted with "Default" first. It then reads the activation info to find the current choice,
 * appending a placeholder choice when the active provider is not installed, is not listed, or
 * cannot be read. Finally it derives that choice's state by comparing the stored provider hash and
 * name. save() reactivates a provider only when needed, through the inner Choice, which shares
 * this editor's authentication manager.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.extensionsupport.Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthenticationEditor {

    private AuthenticationManager authenticationManager;
    private List<Choice> choices = new ArrayList<Choice>();
    private Choice currentChoice;
    private Choice originalChoice;
    /**
     * Appended by toString only for a choice whose state is Active while its extension is
     * disabled.
     */
    private static final String ACTIVE_BUT_DISABLED_SUFFIX = " (active but disabled)";

    public enum ActiveState {
        Active, NotActive, Missing, Modified, NewlyAuthorized
    }

    public class Choice implements Comparable<Choice>
    {
        private Extension extension; // null if SYSTEM
        private String displayName;
        private ActiveState state = ActiveState.NotActive;
        private boolean isEnabled;

        public Choice(Extension extension, String displayName, ActiveState state, boolean isEnabled) {
            this.extension = extension;
            this.displayName = displayName;
            this.state = state;
            this.isEnabled = isEnabled;
        }

        @Override
        public String toString()
        {
            if(state == ActiveState.Active && !isEnabled)
                return displayName + ACTIVE_BUT_DISABLED_SUFFIX;
            return displayName;
        }

        public boolean isEnabled()
        {
            return isEnabled;
        }

        private void setState(ActiveState state) {
            this.state = state;
        }

        public ActiveState getState() {
            return state;
        }

        /**
         * The operands are reversed, so Collections.sort gives descending case-insensitive order
         * of the displayed text, including any suffix; "beta" sorts before "Alpha".
         */
        public int compareTo(Choice other) {
            return other.toString().compareToIgnoreCase(toString());
        }

        // will do nothing if provider already activated
        public void enableAndAuthorizeProvider() throws IOException {
            // The state becomes NewlyAuthorized only at the end of this method, so a second save
            // in the same session skips reactivation.
            if (state == ActiveState.NewlyAuthorized)
                return;

            if (!isEnabled) {
                authenticationManager.setEnabled(extension, true);
            }
            authenticationManager.activateProvider(extension);
            if (extension == null) // this is SYSTEM, assume enabled
                isEnabled = true;
            else {
                // The flag is re-read from the manager after activation so toString and save see
                // the manager's current value.
                isEnabled = authenticationManager.isEnabled(extension); // should be!
            }
            state = ActiveState.NewlyAuthorized;
        }
    }

    public AuthenticationEditor() {
        this(new AuthenticationManager());
    }

    public AuthenticationEditor(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;

        // Must run before the lookup below, because findMatchingChoice searches this list.
        buildChoices();
        try {
            final AuthenticationManager.ActivationInfo info = authenticationManager.readActivationInfo();
            Extension activatedProvider = authenticationManager.getActivatedProvider(info);
            // find matching choice and set current
            if (activatedProvider == null) {
                // The activation info names a provider, but no installed extension matches it.
                currentChoice = new Choice(null, "Selected provider '" + info.providerName + "' not installed", ActiveState.Missing, false);
                choices.add(currentChoice); // add missing provider as last choice
            } else {
                currentChoice = findMatchingChoice(activatedProvider);
                if (currentChoice == null) {
                    currentChoice = new Choice(activatedProvider, activatedProvider.getDisplayName(), ActiveState.Missing, false);
                    choices.add(currentChoice); // shouldn't happen
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Reached when reading the activation info fails; the placeholder lets the editor
            // still have a non-null current choice.
            currentChoice = new Choice(null, "Could not determine current choice", ActiveState.NotActive, false);
            choices.add(currentChoice); // add missing provider as last choice
        }

        // now we can determine state of active provider
        currentChoice.setState( determineStateOfActiveProvider(currentChoice) );
        // Stored by reference; save compares identity, not equality.
        originalChoice = currentChoice;
    }

    // find the choice matching the activated provider
    private Choice findMatchingChoice(final Extension activatedProvider)
    {
        return ListUtil.find(choices, new ListUtil.Criteria<Choice>() {
            public boolean matches(Choice choice) {
                // A system-type provider maps to the choice with a null extension, which is the
                // "Default" entry added by buildChoices.
                if (activatedProvider.getType() == Extension.Type.system)
                    return choice.extension == null;
                else
                    return activatedProvider.equals(choice.extension);
            }
        });
    }

    private void buildChoices()
    {
        List<Extension> extensions = authenticationManager.findWebOperatorProviders();
        for (Extension extension : extensions) {
            boolean isEnabled = authenticationManager.isEnabled(extension);
            choices.add(new Choice(extension, extension.getDisplayName(), ActiveState.NotActive, isEnabled));
        }
        // Sorting happens before "Default" is inserted so that it stays at index 0 whatever the
        // ordering.
        Collections.sort(choices);

        // Add default at top of list.
        choices.add(0, new Choice(null, "Default", ActiveState.NotActive, true));
    }

    public List<Choice> getChoices()
    {
        // Read-only view of the live list, so placeholders added by the constructor are included.
        return Collections.unmodifiableList(choices);
    }

    public Choice getCurrentChoice()
    {
        return currentChoice;
    }

    public void setCurrentChoice(Choice choice)
    {
        currentChoice = choice;
    }

    public boolean hasAnyCustomProviders() {
        // "Default" is always present, so any further entry counts, including a placeholder
        // appended by the constructor.
        return choices.size() > 1;
    }

    public void save() throws IOException
    {
        // We only need to reactivate it if there was a change or the choice is disabled.
        if(currentChoice != originalChoice || !currentChoice.isEnabled())
            currentChoice.enableAndAuthorizeProvider();
    }

    private ActiveState determineStateOfActiveProvider(Choice currentChoice) {
        if (currentChoice.state == ActiveState.Missing) // no point of getting more info
            return ActiveState.Missing;

        final AuthenticationManager.ActivationInfo activationInfo;
        try {
            activationInfo = authenticationManager.readActivationInfo();
        } catch (IOException e) {
            // A read failure is reported as NotActive rather than thrown.
            return ActiveState.NotActive; // just report active is not available
        }

        // We don't compute the hash for native (SYSTEM)
        if (currentChoice.extension != null) {
            String hash;
            try {
                hash = authenticationManager.computeProviderHash(currentChoice.extension);
            } catch (IOException e) {
                return ActiveState.NotActive; // just report active is not available
            }
            // The hash is checked before the name, so a listed provider whose content changed
            // reports Modified even when its name matches.
            if (!hash.equals(activationInfo.providerHash)) {
                return ActiveState.Modified;
            }
        }

        // With a null extension this falls through to Active; for example, "Default" with readable
        // activation info is reported Active.
        if (currentChoice.extension != null && !activationInfo.providerName.equals(currentChoice.extension.getName()))
            // provider names don't match
            return ActiveState.NotActive;
        else
            return ActiveState.Active;
    }
}
