/*
 * Writes a custom view's active theme into the output archive. It writes one "theme/theme.info"
 * entry holding "name=<theme name>" and one "theme/<image name>" entry per image, adding "_t" to
 * every name when encrypting, which is the layout the theme reader looks for. It also returns a
 * text fingerprint of the theme, which the view writer passes into the download signature.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewTheme;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeImage;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TouchViewThemeWriter {

    private final ByteEncryptor encryptor;

    @Autowired
    public TouchViewThemeWriter(ByteEncryptor encryptor){
        this.encryptor = encryptor;
    }

    /**
     * The returned string joins the theme name with each image name and its bytes as printed by
     * Arrays.toString. For example, theme "Dark" with one image "a.png" of bytes {1, 2} gives
     * "Darka.png[1, 2]". A view that is not custom, or whose theme has no images, writes nothing
     * and returns "".
     */
    public String write(TouchView touchview, DataOutputter dataOutputter, boolean encrypt) throws Exception {
        if (touchview.getType() == TouchViewType.CUSTOM) {
            CustomTouchView customview = (CustomTouchView) touchview;
            TouchViewTheme theme = customview.getActiveTheme();
            List<TouchViewThemeImage> images = theme.getThemeImages();
            if (!images.isEmpty()) {
                final StringBuilder builder = new StringBuilder();
                builder.append(theme.getThemeName());
                // The info entry is written before any image, as a single "name=" line that the
                // reader parses with Properties.load.
                dataOutputter.writeEntry(getThemeTextEntryName(encrypt), getThemeTextEntryContent(theme, encrypt));
                for (TouchViewThemeImage image : images) {
                    builder.append(image.getName());
                    builder.append(Arrays.toString(image.getFileContent()));
                    dataOutputter.writeEntry(
                            createImageEntryName(image, encrypt),
                            getThemeImageEntryContent(image, encrypt)
                    );
                }
                return builder.toString();
            }
        }
        return "";
    }

    private byte[] getThemeTextEntryContent(TouchViewTheme theme, boolean encrypt) {
        // The bytes come from String.getBytes with the platform default charset.
        byte[] content =  ("name=" + theme.getThemeName()).getBytes();
        return processContent(content, encrypt);
    }

    private byte[] getThemeImageEntryContent(TouchViewThemeImage image, boolean encrypt) {
        return processContent(image.getFileContent(), encrypt);
    }

    /**
     * Content is encrypted only when an encryptor was injected and encryption was requested. In
     * every other case the bytes pass through unchanged.
     */
    private byte[] processContent(byte[] content, boolean encrypt) {
        if (isEncrypted(encrypt)) {
            content = encryptor.encrypt(content);
        }
        return content;
    }

    private boolean isEncrypted(boolean encrypt) {
        return (encryptor != null && encrypt);
    }

    private String getThemeTextEntryName(boolean encrypt) {
        return "theme/theme.info" + getSuffix(encrypt);
    }

    private String createImageEntryName(TouchViewThemeImage image, Boolean encrypt) {
        return "theme/" + image.getName() + getSuffix(encrypt);
    }

    /**
     * The suffix depends only on the flag. The reader decides what to decrypt by this same "_t"
     * ending.
     */
    private String getSuffix(Boolean encrypt) {
        return encrypt ? "_t" : "";
}
}
