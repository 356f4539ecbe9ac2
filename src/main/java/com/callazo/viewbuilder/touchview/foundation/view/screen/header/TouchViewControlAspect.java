package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * <p>
 * The TouchView Control Aspect class links a TouchViewControl to the aspect.
 * It contains a reference to the TouchViewControlAdapter {@link #touchViewControlAdapter}
 * {@link HeaderAspectFactory#createAspect(Aspect.Type, Header)}
 * <p>
 * This aspect class is being used for the Touch view header created by the {@link HeaderAspectFactory}
 */
public class TouchViewControlAspect extends Aspect {

    /**
     * Stays null until setControlAdapter is called, and isUsed reports false until then.
     */
    private TouchViewControlAdapter touchViewControlAdapter = null;

    /**
     * Constructor.
     */
    public TouchViewControlAspect(Type type) {
        super(type);
    }

    /**
     * Get the status of the aspect. An aspect may be unused.
     *
     * @return <code>true</code> if the aspect is used, otherwise <code>false</code>
     */
    @Override
    public Boolean isUsed() {
        // Used only when both the flag is set and an adapter is attached, so an aspect flagged
        // used but without a control reads as unused.
        if (used)
            return touchViewControlAdapter != null;
        return false;
    }

    @JsonIgnore
    boolean isStyleUserAspect() {
        // isUsed guarantees the adapter is non-null before it is dereferenced.
        if (this.isUsed())
            return touchViewControlAdapter.getTouchViewControl() instanceof StyleUser;
        return false;
    }

    @JsonIgnore
    boolean isLanguageValueUserAspect() {
        if (this.isUsed())
            return touchViewControlAdapter.getTouchViewControl() instanceof LanguageValueUser;
        return false;
    }

    @JsonIgnore
    void setControlAdapter(TouchViewControlAdapter touchViewControlAdapter) {
        this.touchViewControlAdapter = touchViewControlAdapter;
    }

    @JsonIgnore
    TouchViewControlAdapter getControlAdapter() {
        return this.touchViewControlAdapter;
    }

    /**
     * No null check, unlike the style and language checks; it throws NullPointerException before
     * an adapter is set.
     */
    TouchViewControl getControl() {
        return this.touchViewControlAdapter.getTouchViewControl();
    }
}
