package com.callazo.viewbuilder.touchview.foundation.view.clipboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.Test;

/**
 * Pasting touch view controls: the clipboard bytes are read back only as the builder's own data.
 */
class TouchViewClipboardDataTest
{
    /** Another program's object; records whether it was read. */
    static class OtherProgramData implements Serializable
    {
        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            read = true;
        }
    }

    /**
     * Bytes of another class placed under the builder's flavor are refused before that class is
     * read, while the builder's own copy, with an image, still pastes.
     */
    @Test
    void pasteReadsOnlyBuilderData()
    {
        byte[] image = { 1, 2, 3 };
        ImageResource resource = new ImageResource("logo.png", ImageType.png, image);
        byte[] copied = new TouchViewClipboardData("{\"controls\":[]}", Map.of(resource.getImageResourceKey(), resource)).getBytes();

        TouchViewClipboardData pasted = TouchViewClipboardData.createFrom(copied);
        assertEquals("{\"controls\":[]}", pasted.getCopiedControlsJson());
        Map<ImageResourceKey, ImageResource> images = pasted.getControlImages();
        assertEquals(1, images.size());
        assertArrayEquals(image, images.get(resource.getImageResourceKey()).getBytes());

        OtherProgramData.read = false;
        byte[] other = SerializationUtils.serialize(new OtherProgramData());
        assertThrows(SerializationException.class, () -> TouchViewClipboardData.createFrom(other));
        assertFalse(OtherProgramData.read);
    }
}
