/*
 * Loads a source view through the serialization director and wraps it in an
 * ImageAssociationOverlord, using the view's own theme or the ViewBuilderTheme fallback. It then
 * asks the interaction to pick one image map from the view's image controls, and hands control
 * back to the interaction only when a map was chosen. applyScaledAssociations replays each source
 * association, in z-order, into a destination overlord, scaling its original point by a percentage
 * and shifting it by an offset. startMerge must run before applyScaledAssociations,
 * getImageToMerge and getOverlord, which all read sourceOverlord; complete clears that state.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.ViewBuilderTheme;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.association.interaction.ScaleMergeInteraction;
import com.callazo.green.builder.foundation.association.node.ImageAssociationNodeFactoryFactory;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.ThemeableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ScaledMergeOverlord
{
    private ImageAssociationOverlord sourceOverlord = null;
    private View sourceView = null;
    /**
     * Evaluated during construction, so the "scale" folder under user.dir is created (if absent)
     * as soon as an instance exists, not when a merge starts.
     */
    private File workingDirectory = createTemporaryWorkingDirectory();
    private LanguageInfo lookup;
    private ViewDirector viewDirector;
    private SerializationDirector serializerDirector;
    /**
     * Set by applyScaledAssociations and passed on to each copyAssociation call.
     */
    private AssociationInteraction interaction;
    private ScaleMergeInteraction scaledInteraction;

    public ScaledMergeOverlord(LanguageInfo lookup, ViewDirector viewDirector, SerializationDirector serializerDirector)
    {
        this.lookup = lookup;
        this.viewDirector = viewDirector;
        this.serializerDirector = serializerDirector;
    }

    public void startMerge(ScaleMergeInteraction scaledInteraction)
    {
        this.scaledInteraction = scaledInteraction;

        // The loaded view may be null; selectMap returns null for it, so setupMerge is then
        // skipped.
        sourceView = serializerDirector.serializeIn(scaledInteraction, null, viewDirector, lookup);
        Theme viewTheme = ThemeLibrarian.getTheme(ViewBuilderTheme.class);
        if(sourceView instanceof ThemeableView)
            viewTheme = ((ThemeableView) sourceView).getTheme();

        sourceOverlord = new ImageAssociationOverlord(new ImageAssociationNodeFactoryFactory().createFactory(sourceView),
                                                      viewTheme, lookup);

        // When no map is chosen, sourceOverlord is still replaced but setupMerge is not called, so
        // the interaction never continues the merge.
        ImageMap map = selectMap(sourceView);
        if (map != null)
        {
            sourceOverlord.setImageMap(map);
            scaledInteraction.setupMerge(this);
        }
    }

    /**
     * Collects the non-null image maps of every ImageControl among the view's controls. It returns
     * null for a null view or when no control has a map; otherwise the interaction chooses among
     * them, given the view's file.
     */
    private ImageMap selectMap(View sourceView)
    {
        if(sourceView == null)
            return null;

        List imageMaps = new Vector();
        Iterator iterator = sourceView.getControls().iterator();
        while(iterator.hasNext())
        {
            Entity entity = (Entity)iterator.next();
            if(entity instanceof ImageControl)
            {
                if(((ImageControl)entity).getImageMap() != null)
                    imageMaps.add(((ImageControl)entity).getImageMap());
            }
        }

        if(imageMaps.size() == 0)
            return null;
        else
            return scaledInteraction.selectImageMap(sourceView.getFile(), imageMaps);
    }

    public void applyScaledAssociations(ImageAssociationOverlord destinationOverlord, int scalePercentage, int xOffset, int yOffset,
                                        AssociationInteraction interaction, LengthyOperationProgressUpdate progress)
    {
        this.interaction = interaction;
        Iterator iterator = sourceOverlord.getAssociatedObjectsInZOrder().iterator();
        // The progress total grows by one step per source association, matching the single
        // stepCompleted call after each loop pass.
        progress.addToTotalNumberOfSteps(sourceOverlord.getAssociatedObjectsInZOrder().size());
        // The destination selection is cleared, and then disableSelection is called, before any
        // association is copied, with this object passed as the source.
        destinationOverlord.getSelectionOverlord().clear(this);

        destinationOverlord.getSelectionOverlord().disableSelection(false, this);
        ImageAssociation association = null;
        while (iterator.hasNext())
        {
            association = (ImageAssociation)iterator.next();
            makeAssociation(destinationOverlord, association, scalePercentage, xOffset, yOffset);
            progress.stepCompleted();
        }
    }

    /**
     * Associations without an original point are reported to the user and skipped, so the
     * destination may receive fewer associations than the source holds.
     */
    private void makeAssociation(ImageAssociationOverlord destinationOverlord, ImageAssociation association, int scalePercentage,
                                 int xOffset, int yOffset)
    {
        Point newPoint = getDestinationPoint(association, scalePercentage, xOffset, yOffset);
        if (newPoint == null)
        {
            scaledInteraction.informUserAssociationWasNotAutomaticAndCannotBeScaledAutomatically(association);
            return;
        }

        // The interaction decides the association type for each copy, and the source view's
        // default style is passed along with it.
        int associationType = scaledInteraction.getAssociationTypes(association);
        destinationOverlord.copyAssociation(association, associationType, interaction, sourceView.getViewsDefaultStyle());
    }

    /**
     * Scales with integer division and then offsets. For example, point (250, 80) at 150% with
     * offset (10, -5) gives 250*150/100 + 10 = 385 and 80*150/100 - 5 = 115. Small results
     * truncate toward zero, so 3 at 33% becomes 0. The result is written into the Point returned
     * by getOriginalPoint, and that same object is returned.
     */
    private Point getDestinationPoint(ImageAssociation association, int scalePercentage, int xOffset, int yOffset)
    {
        Point point = association.getOriginalPoint();
        if(point == null)
            return null;

        int scaledX = (point.x * scalePercentage) / 100;
        int scaledY = (point.y * scalePercentage) / 100;
        int x = scaledX + xOffset;
        int y = scaledY + yOffset;
        point.setLocation(x, y);
        return point;
    }

    private File createTemporaryWorkingDirectory()
    {
        File file = new File(System.getProperty("user.dir") + File.separator + "scale");
        if(!file.exists())
            file.mkdirs();

        return file;
    }

    /**
     * Requests deletion of the working directory and drops the source view and overlord;
     * getImageToMerge and getOverlord then return or dereference null until startMerge runs again.
     */
    public void complete()
    {
        workingDirectory.delete();
        sourceView = null;
        sourceOverlord = null;
    }

    public BufferedImage getImageToMerge()
    {
        return sourceOverlord.getOriginalBufferedImage();
    }

    public ImageAssociationOverlord getOverlord()
    {
        return sourceOverlord;
    }
}
