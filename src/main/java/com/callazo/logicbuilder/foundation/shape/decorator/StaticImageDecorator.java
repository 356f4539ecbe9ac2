/*
 * Image decorator that always draws one fixed image. It overrides the evaluated lookup to return
 * the stored image, so the inherited size, paint and highlight ignore the expression and the
 * true/false images.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class StaticImageDecorator extends VariableImageDecorator {
    public static final String NAME = "image-decoration";
    private LBImage image;

    public StaticImageDecorator(LBImage image) {
        super();
        this.image = image;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getImageID() {
        return image.getID();
    }

    public LBImage getImage()  {
        return image;
    }

    protected LBImage getImage(Evaluator evaluator,ValueSetIdentifier valueSetLord) {
        return image;
    }

    /**
     * Replacing the image changes what getSize, paint, highlight and getImageID use on their next
     * call.
     */
    public void setImage(LBImage newImage) {
        this.image = newImage;
    }

    public boolean isDynamic() {
        return false;
    }

    public boolean isDisplayedOnLogicPageBackground() {
        return true;
    }
}
