/*
 * Spring configuration that declares the "updateApplyDialog" bean, from which update dialogs are
 * obtained.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Window;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring definitions of the update user interface beans.
 */
@Configuration
public class UpdateUiConfig
{
    /**
     * Prototype scope makes every lookup build a fresh dialog. Each one is bound to the parent
     * window, language info and interaction that Spring resolves as arguments for that lookup.
     */
    @Bean(name = "updateApplyDialog")
    @Scope("prototype")
    public UpdateApplyDialog updateApplyDialog(Window parent, LanguageInfo languageInfo, UpdateApplyDialog.UpdateInteraction updateInteraction)
    {
        return new UpdateApplyDialog(parent, languageInfo, updateInteraction);
    }
}
