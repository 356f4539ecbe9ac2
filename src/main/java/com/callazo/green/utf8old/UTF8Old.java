/*
 * Charset registered under the name "X-UTF-8-OLD" with no aliases. Encoding is delegated to the
 * standard UTF-8 encoder, while decoding uses the nested Decoder. Its decodeLoop classifies each
 * lead byte, then checks and accumulates the continuation bytes. It emits either the decoded code
 * point or a U+FFFD standing for the lead byte alone, and then resumes at the next unconsumed
 * byte.
 */
package com.callazo.green.utf8old;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 with the lenient decoding of older Java releases: every byte that does not start or continue
 * a well-formed sequence decodes to U+FFFD on its own, and decoding never fails. Signed archives
 * turn their digests into property strings with it, so the strings must come out the same on every
 * Java version. Encoding is plain UTF-8.
 */
public class UTF8Old extends Charset
{
    public UTF8Old()
    {
        super("X-UTF-8-OLD", new String[0]);
    }

    @Override
    public boolean contains(Charset cs)
    {
        return cs instanceof UTF8Old || StandardCharsets.UTF_8.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder()
    {
        return new Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder()
    {
        return StandardCharsets.UTF_8.newEncoder();
    }

    private static class Decoder extends CharsetDecoder
    {
        Decoder(Charset charset)
        {
            // One char per byte on average and at most holds: a lone byte gives one char, and only
            // four-byte sequences give two chars.
            super(charset, 1.0f, 1.0f);
        }

        private static boolean isContinuation(int b)
        {
            // Continuation bytes have the form 10xxxxxx (0x80-0xBF). The mask also works on the
            // sign-extended byte values passed in by the prefix check.
            return (b & 0xC0) == 0x80;
        }

        @Override
        protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
        {
            while (in.hasRemaining())
            {
                int start = in.position();
                int b0 = in.get(start) & 0xFF;
                int needed;
                int codePoint;
                if (b0 < 0x80)
                {
                    needed = 0;
                    codePoint = b0;
                }
                else if (b0 >= 0xC2 && b0 <= 0xDF)
                {
                    needed = 1;
                    codePoint = b0 & 0x1F;
                }
                else if (b0 >= 0xE0 && b0 <= 0xEF)
                {
                    needed = 2;
                    codePoint = b0 & 0x0F;
                }
                else if (b0 >= 0xF0 && b0 <= 0xF4)
                {
                    needed = 3;
                    codePoint = b0 & 0x07;
                }
                else
                {
                    // Reached by 0xC0 and 0xC1, which can only begin overlong forms, by 0xF5-0xFF
                    // and by stray continuation bytes. Because needed is negative, length stays 1.
                    needed = -1;
                    codePoint = 0xFFFD;
                }

                int length = 1;
                if (needed > 0)
                {
                    // When fewer than needed+1 bytes remain, as with a buffer ending in E2 82, the
                    // sequence is left unconsumed and UNDERFLOW is returned, provided every byte
                    // after the lead is a continuation byte.
                    if (in.remaining() < needed + 1)
                    {
                        // may be completed by the next buffer
                        boolean prefixOk = true;
                        for (int i = 1; i < in.remaining(); i++)
                        {
                            prefixOk &= isContinuation(in.get(start + i));
                        }
                        if (prefixOk)
                        {
                            return CoderResult.UNDERFLOW;
                        }
                        // A non-continuation byte in that prefix means the sequence can never
                        // complete, so the lead byte alone decodes to U+FFFD.
                        codePoint = 0xFFFD;
                    }
                    else
                    {
                        boolean wellFormed = true;
                        for (int i = 1; i <= needed; i++)
                        {
                            int b = in.get(start + i) & 0xFF;
                            if (!isContinuation(b))
                            {
                                wellFormed = false;
                                break;
                            }
                            // Adds six payload bits per byte: E2 82 AC gives 0x2, then 0x82, then
                            // 0x20AC.
                            codePoint = (codePoint << 6) | (b & 0x3F);
                        }
                        // Two-byte forms are already shortest because 0xC0 and 0xC1 were excluded.
                        // E0 80 80 yields 0, which is below 0x800, so it is rejected.
                        boolean shortest = needed == 1 || (needed == 2 && codePoint >= 0x800) || (needed == 3 && codePoint >= 0x10000);
                        if (wellFormed && shortest && codePoint <= 0x10FFFF && (codePoint < 0xD800 || codePoint > 0xDFFF))
                        {
                            length = needed + 1;
                        }
                        else
                        {
                            // Only the lead byte is consumed, and the bytes after it are re-read
                            // on their own. So E0 80 80 and ED A0 80 (a surrogate) each become
                            // three U+FFFD, and F4 90 80 80 (0x110000) becomes four.
                            codePoint = 0xFFFD;
                        }
                    }
                }

                int charsNeeded = Character.charCount(codePoint);
                if (out.remaining() < charsNeeded)
                {
                    // Returning before the position moves leaves the current sequence in place for
                    // the next call, once the caller has drained the output.
                    return CoderResult.OVERFLOW;
                }
                out.put(Character.toChars(codePoint));
                in.position(start + length);
            }
            return CoderResult.UNDERFLOW;
        }
    }
}
