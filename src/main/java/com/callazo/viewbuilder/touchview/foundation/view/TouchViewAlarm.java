/*
 * An alarm entry identified by an alarm id, with a horn flag and a language value key. It takes
 * part in language value handling through LanguageValueUser. It accepts every language value and
 * gives out a new DoNothingResourceCopier on each request.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.DoNothingResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;

public class TouchViewAlarm implements LanguageValueUser {

    private String              alarmId;
    private Boolean             useHorn;
    private LanguageValueKey    languageValueKey;

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String sAlarmId) {
        alarmId = sAlarmId;
    }

    /**
     * Returns the boxed flag, which is null until set, so unboxing it before a set throws.
     */
    public Boolean isUseHorn() {
        return useHorn;
    }

    public void setUseHorn(Boolean useAlarmHorn) {
        useHorn = useAlarmHorn;
    }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey key) {
        languageValueKey = key;
    }

    @Override
    public boolean validateLanguageValue(String languageValue) {
        return true;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return new DoNothingResourceCopier();
    }
}
