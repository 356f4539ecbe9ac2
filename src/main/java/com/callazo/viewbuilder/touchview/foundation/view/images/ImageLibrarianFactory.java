package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.green.builder.foundation.Foundation;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * ImageLibrarianFactory
 * Hands out ImageLibrarian objects from the Spring context. Since ImageLibrarian is a prototype
 * bean, each call to createImageLibrarian returns a fresh ImageLibrarian.
 * The factory itself is @Lazy, so the container only creates it when it is asked for.
 */
@Component
@Lazy
public class ImageLibrarianFactory {
    public ImageLibrarianFactory(){

    }

    public ImageLibrarian createImageLibrarian(){
        // Each call creates a new ImageLibrarian because the bean is prototype-scoped;
        // Foundation.springContext must already be set.
        return  Foundation.springContext.getBean(ImageLibrarian.class);
    }
}
