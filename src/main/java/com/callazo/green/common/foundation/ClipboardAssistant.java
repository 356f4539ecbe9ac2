package com.callazo.green.common.foundation;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Puts text, images and application data (byte arrays of a named flavor) on the system
 * clipboard and reads them back.
 */
public class ClipboardAssistant
{
    private ClipboardAssistant()
    {
    }

    /**
     * Clipboard flavor of application data carried as a byte array; flavors of different names
     * are different MIME types (application/x-&lt;name&gt;), so they do not mix.
     */
    public static class ByteArrayDataFlavor extends DataFlavor
    {
        public ByteArrayDataFlavor(String name)
        {
            super(createMimeType(name), name);
        }

        private static String createMimeType(String name)
        {
            // Characters outside letters, digits and ".+-" become '-': "my data" gives
            // application/x-my-data. "[B" is the JVM name of byte[], making byte[] the
            // representation class.
            return "application/x-" + name.replaceAll("[^A-Za-z0-9.+-]", "-") + ";class=\"[B\"";
        }
    }

    private static Clipboard getClipboard()
    {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private static final ClipboardOwner NO_OWNER = new ClipboardOwner()
    {
        public void lostOwnership(Clipboard clipboard, Transferable contents)
        {
        }
    };

    public static void setClipboard(String text)
    {
        StringSelection selection = new StringSelection(text);
        getClipboard().setContents(selection, selection);
    }

    public static void setClipboard(final Image image)
    {
        // NO_OWNER ignores losing the clipboard; nothing is held that needs releasing.
        getClipboard().setContents(new SingleFlavorTransferable(DataFlavor.imageFlavor, image), NO_OWNER);
    }

    public static void setClipboard(byte[] data, ByteArrayDataFlavor flavor)
    {
        // Copied here and again on reading, so the caller and the clipboard never share an array.
        getClipboard().setContents(new SingleFlavorTransferable(flavor, data.clone()), NO_OWNER);
    }

    /**
     * @return the clipboard's text, or null if it holds none
     */
    public static String getStringFromClipboard()
    {
        return (String) getData(DataFlavor.stringFlavor);
    }

    /**
     * @return the clipboard's image, or null if it holds none
     */
    public static Image getImageFromClipboard()
    {
        return (Image) getData(DataFlavor.imageFlavor);
    }

    /**
     * @return the clipboard's data of the flavor, or null if it holds none
     */
    public static byte[] getByteArrayFromClipboard(ByteArrayDataFlavor flavor)
    {
        byte[] data = (byte[]) getData(flavor);
        return data == null ? null : data.clone();
    }

    private static Object getData(DataFlavor flavor)
    {
        try
        {
            Clipboard clipboard = getClipboard();
            // The clipboard can change between these two calls; getData then throws, which also
            // reads as null.
            return clipboard.isDataFlavorAvailable(flavor) ? clipboard.getData(flavor) : null;
        }
        catch (UnsupportedFlavorException e)
        {
            // Every failure reads as an empty clipboard, so callers cannot tell "none" from an
            // error.
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
        catch (IllegalStateException e)
        {
            // the clipboard is in use by another program
            return null;
        }
    }

    private static class SingleFlavorTransferable implements Transferable
    {
        private final DataFlavor flavor;
        private final Object data;

        SingleFlavorTransferable(DataFlavor flavor, Object data)
        {
            this.flavor = flavor;
            this.data = data;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[]{flavor};
        }

        public boolean isDataFlavorSupported(DataFlavor candidate)
        {
            // DataFlavor equality ignores the human-presentable name, so flavors built from the
            // same name match.
            return flavor.equals(candidate);
        }

        public Object getTransferData(DataFlavor candidate) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(candidate))
            {
                throw new UnsupportedFlavorException(candidate);
            }
            return data;
        }
    }
}
