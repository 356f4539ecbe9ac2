/*
 * Starts a scaled merge. Each trigger builds a new ScaledMergeOverlord from the language lookup,
 * view director and serialization director stored at construction, then hands it the merge
 * interaction to carry out the merge. This class keeps no merge state between triggers.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.ScaledMergeOverlord;
import com.callazo.green.builder.foundation.association.interaction.ScaleMergeInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class ScaleMergeAction extends AbstractBuilderAction
{
    private LanguageInfo lookup;
    private ViewDirector viewDirector;
    private ScaleMergeInteraction interaction;
    private SerializationDirector serializerDirector;

    public ScaleMergeAction(LanguageInfo lookup, ViewDirector viewDirector,
                            ScaleMergeInteraction interaction,
                            SerializationDirector serializerDirector)
    {
        super("image-association-file.merge", lookup);

        this.lookup = lookup;
        this.viewDirector = viewDirector;
        this.interaction = interaction;
        this.serializerDirector = serializerDirector;
    }

    public void actionPerformed(ActionEvent e)
    {
        startMerge();
    }

    private void startMerge()
    {
        // A fresh overlord is created per call, so each merge starts from a new instance.
        ScaledMergeOverlord scaledOverlord = new ScaledMergeOverlord(lookup, viewDirector, serializerDirector);
        scaledOverlord.startMerge(interaction);
    }
}
