/*
 * An ImageIO service provider for SVG: it declares names, suffix and MIME types, checks a stream
 * by its first four non-whitespace bytes and creates SvgReader instances. canDecodeInput marks the
 * stream, reads ahead and resets it, so the position is unchanged for whichever reader ImageIO
 * then chooses.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.support;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class SvgImageReaderSpi extends ImageReaderSpi {

    private static final String vendorName = "Sample Vendor";
    private static final String version = "1.0";
    private static final String[] names = {"svg", "SVG"};
    private static final String[] suffixes = {"svg"};
    private static final String[] MIMETypes = {"image/svg", "image/svg+xml"};
    /**
     * Must name the class that createReaderInstance actually builds.
     */
    private static final String readerClassName = "com.callazo.viewbuilder.touchview.foundation.serialization.support.SvgReader";
    /**
     * Null means no image writer is paired with this reader.
     */
    private static final String[] writerSpiNames = null;

    /**
     * Each prefix is exactly four characters because only four non-whitespace bytes are read
     * before comparing.
     */
    private static final String XML_TAG = "<?xm";
    private static final String DOCTYPE_TAG = "<!DO";
    private static final String SVG_TAG = "<svg";
    private static final String COMMENT = "<!--";

    public SvgImageReaderSpi() {
        // The only input type is ImageInputStream, which is why canDecodeInput rejects other
        // sources. Both standard metadata formats are flagged as supported, and no native or extra
        // formats are given.
        super(vendorName, version, names, suffixes, MIMETypes, readerClassName,
                new Class[]{ImageInputStream.class}, writerSpiNames, true, null, null, null, null,
                true, null, null, null, null);
    }

    @Override
    public boolean canDecodeInput(Object pSource) throws IOException {
        return (pSource instanceof ImageInputStream)
                && canDecode((ImageInputStream) pSource);

    }

    private static boolean canDecode(ImageInputStream inputStream) throws IOException {

        boolean canDecode = false;
        try {
            // The mark is paired with the reset in finally, so the stream rewinds whether the
            // prefix matched, failed to match or threw.
            inputStream.mark();
            String firstFour = readFirstFourNonWhitespaceCharacters(inputStream);
            // A leading comment or DOCTYPE is accepted without looking further, so any XML-like
            // stream with those prefixes qualifies.
            canDecode = firstFour.equals(XML_TAG) || firstFour.equals(DOCTYPE_TAG) || firstFour.equals(COMMENT) || firstFour.equals(SVG_TAG);
        } catch (EOFException ignored) {
        } finally {
            inputStream.reset();
        }
        return canDecode;
    }

    private static String readFirstFourNonWhitespaceCharacters(ImageInputStream inputStream) throws IOException {
        byte[] characters = new byte[4];
        int count = 0;
        while (count < 4) {
            // At end of stream read() returns -1, which casts to char 0xFFFF; that is not
            // whitespace, so it fills a slot and the result matches no tag.
            int c = inputStream.read();
            // Whitespace is skipped anywhere in the first bytes, not only at the start: "\n  <?
            // xml" collects '<', '?', 'x', 'm' and matches XML_TAG.
            if (!Character.isWhitespace((char) c)) {
                characters[count] = (byte) c;
                count++;
            }
        }
        // Decodes with the platform charset; all four tags are ASCII.
        return new String(characters);
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        // The extension argument is ignored; each call returns a new reader bound to this
        // provider.
        return new SvgReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "Scalable Vector Graphics (SVG) reader";
    }

}
