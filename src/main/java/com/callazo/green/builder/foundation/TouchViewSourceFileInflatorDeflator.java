/*
 * Computes a download signature for a packaged zip view, and otherwise passes file bytes straight
 * through for inflate and deflate. getDownloadSignature opens the zip and reads source.json, the
 * gql path list, every language map and the theme text, then hands them in that order to the
 * signature creator. Every entry read goes through findEntry, which prefers the "_t" variant and
 * decrypts it, falls back to the plain name, and returns empty bytes when neither exists. inflate
 * writes bytes to a file and deflate reads a file into bytes.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.common.foundation.touchview.TeaByteEncryptor;
import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class TouchViewSourceFileInflatorDeflator implements SourceFileInflatorDeflator
{
    private static final String SOURCE_ENTRY_NAME = "source.json";
    private static final String LANGUAGES_DIRECTORY_NAME = "languages/";
    private static final String LANGUAGES_MAP_FILENAME_EXTENSION = ".map";
    /**
     * Marks an entry stored encrypted, e.g. source.json_t; findEntry appends it and
     * trimEncryptedSuffix strips it, so both depend on this one value.
     */
    private static final String TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX = "_t";
    private static final String THEME_DIRECTORY_NAME = "theme/";
    private static final String THEME_INFO_ENTRY_NAME = THEME_DIRECTORY_NAME + "theme.info";
    private static final String NAME_ENTRY = "name";
    /**
     * Shared by every readEntry call on this instance to decrypt "_t" entries.
     */
    private final TeaByteEncryptor encryptor = new TeaByteEncryptor();

    private final TouchViewDownloadSignatureCreator downloadSignatureCreator = new TouchViewDownloadSignatureCreator();

    /**
     * Creates a download signature used by TouchView from a touchview file
     *
     * The source file will be read from the touchview zip file, as well as the gqlpaths.source, languages map values
     * and the theme.
     *
     * @param file the full path to the zip package built for touchview
     * @return return the download signature for a given view.
     */
    @Override
    public String getDownloadSignature(File file) throws CJException {
        // Declared outside the try so the finally block can close the zip however the reads end.
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(file);
            String source = readSource(zipFile);
            // The read order here matches the argument order below; the builder's hash depends on
            // the order of its input.
            List<String> gqlPaths = readEntryList("gql/gqlpaths.source", zipFile);
            List<String> languageValues = readLanguageValues(zipFile);
            String theme = readTheme(zipFile);
            return downloadSignatureCreator.create(source, gqlPaths, languageValues, theme);
        }
        catch (IOException e)
        {
            // IOException from any read is wrapped so callers only handle CJException.
            throw new CJException(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (zipFile != null) { zipFile.close(); }
            }
            catch (IOException e)
            {
                // An exception thrown here replaces whatever the try block was returning or
                // throwing.
                throw new CJException(e.getMessage(), e);
            }
        }
    }

    private String readSource(ZipFile zipFile) throws IOException
    {
        return new String(findEntry(SOURCE_ENTRY_NAME, zipFile), StandardCharsets.UTF_8);
    }

    private List<String> readLanguageValues(ZipFile zipFile) throws IOException
    {
        List<String> languageValues = new ArrayList<>();
        // Entries are taken in the zip's enumeration order, and that order carries into the
        // signature.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()) {
            ZipEntry nextElement = entries.nextElement();
            if (isValidLanguageMapEntry(nextElement.getName()))
            {
                // The suffix is stripped because findEntry adds it back: languages/en.map_t
                // becomes languages/en.map, then findEntry finds en.map_t first and decrypts it.
                languageValues.addAll(readEntryList(trimEncryptedSuffix(nextElement.getName()), zipFile));
            }
        }

        return languageValues;
    }

    private String readTheme(ZipFile zipFile) throws IOException
    {
        StringBuilder stringBuilder = new StringBuilder();
        // A missing theme.info reads as empty text, so the theme name becomes "".
        String themeInfo = new String(findEntry(THEME_INFO_ENTRY_NAME, zipFile), StandardCharsets.UTF_8);
        String themeName = extractThemeNameFromInfo(themeInfo);
        stringBuilder.append(themeName);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()) {
            ZipEntry nextElement = entries.nextElement();
            if (isValidThemeImageEntry(nextElement.getName()))
            {
                // For an accepted entry theme/bg.png_t, the lookup name is theme/bg.png and the
                // text appended is bg.png.
                String imageName = trimEncryptedSuffix(nextElement.getName());
                stringBuilder.append(trimDirectoryPrefix(THEME_DIRECTORY_NAME, imageName));
                // Arrays.toString renders the bytes as a bracketed decimal list such as "[12,
                // -3]", so image content enters the signature as text.
                stringBuilder.append(Arrays.toString(findEntry(imageName, zipFile)));
            }
        }

        return stringBuilder.toString();
    }

    private String extractThemeNameFromInfo(String info) {
        Scanner scanner = new Scanner(info);
        while(scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.startsWith(NAME_ENTRY)) {
                // The value is everything after the first '='; with no '=' the index is -1, so the
                // whole line is kept.
                String name = line.substring(line.indexOf('=') + 1);
                scanner.close();
                return name;
            }
        }
        scanner.close();
        // Reached when no line starts with "name".
        return "";
    }

    private boolean isValidThemeImageEntry(String zipEntry)
    {
        // Accepts both plain and "_t" image entries, since the suffix is removed before the type
        // check.
        return zipEntry.startsWith(THEME_DIRECTORY_NAME) && (ImageType.getType(trimEncryptedSuffix(zipEntry)) != ImageType.unknown);
    }

    private String trimDirectoryPrefix(final String directoryName, final String zip)
    {
        // Needs zip to start with directoryName; readTheme only calls this after
        // isValidThemeImageEntry has checked that prefix.
        return zip.substring(directoryName.length());
    }

    private List<String> readEntryList(String zipEntry, ZipFile zipFile) throws IOException {
        List<String> gqlExpressions = new ArrayList<>();
        String gqlExpressionsString = new String(findEntry(zipEntry, zipFile), StandardCharsets.UTF_8);
        // Splits only on CRLF; an empty entry yields a single empty string rather than an empty
        // list.
        String[] split = gqlExpressionsString.split("\r\n");
        for (String path : split)
        {
            gqlExpressions.add(path);
        }
        return gqlExpressions;
    }

    private byte[] findEntry(String zipEntryName, ZipFile zipFile) throws IOException
    {
        // The encrypted name is tried first, so when both forms exist the "_t" entry wins.
        ZipEntry zipEntry = zipFile.getEntry(zipEntryName + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX);
        Boolean decrypt = Boolean.TRUE;
        if (zipEntry == null)
        {
            zipEntry = zipFile.getEntry(zipEntryName);
            decrypt = Boolean.FALSE;
        }
        return readEntry(zipEntry, zipFile, decrypt);
    }

    private byte[] readEntry(ZipEntry entry, ZipFile zipFile, Boolean decrypt) throws IOException
    {
        // A missing entry gives empty bytes, which callers turn into empty text.
        if (entry == null) { return new byte[0]; }
        InputStream inputStream = null;
        try
        {
            inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
            // The buffer is sized from the entry's recorded uncompressed size and filled with one
            // read call.
            byte[] sourceBytes = new byte[(int) entry.getSize()];
            inputStream.read(sourceBytes);
            // Empty content skips the decryptor.
            if (decrypt && sourceBytes.length > 0)
            {
                sourceBytes = encryptor.decrypt(sourceBytes);
            }
            return sourceBytes;
        }
        finally
        {
            // Runs on both paths; closing errors are ignored here.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public void initializeForInflate() throws CJException {
        return;
    }

    @Override
    public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction sourceFileInflatorDeflatorInteraction) {
        // No locking is done; every call returns false.
        return false;
    }

    @Override
    public void inflate(byte[] bytes, File outputFile, SourceFileInflatorDeflatorInteraction sourceFileInflatorDeflatorInteraction) throws CJException {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(outputFile));
            output.write(bytes);
            // Closing inside the try lets a failed flush surface as CJException; closeQuietly in
            // finally covers the error path.
            output.close();
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    @Override
    public byte[] deflate(File file, SourceFileInflatorDeflatorInteraction sourceFileInflatorDeflatorInteraction) throws CJException {
        try {
            // Returns the file's bytes unchanged.
            return CJIoUtils.getFileContentsAsByteArray(file);
        } catch (IOException e) {
            throw new CJException(e.getMessage(), e);
        }
    }

    @Override
    public void shutdown() {

    }

    /**
     *  Language maps are found in languages/ directory and end with .map extension or _t (for teaEncrypted files).
     */
    private boolean isValidLanguageMapEntry(String zipEntry)
    {
        // Matches e.g. languages/en.map and languages/en.map_t, but not a .map file outside
        // languages/.
        return zipEntry.startsWith(LANGUAGES_DIRECTORY_NAME) && (zipEntry.endsWith(LANGUAGES_MAP_FILENAME_EXTENSION) || zipEntry.endsWith(LANGUAGES_MAP_FILENAME_EXTENSION + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX));
    }

    private String trimEncryptedSuffix(String zipEntryName)
    {
        if (!isEncrypted(zipEntryName))
        {
            return zipEntryName;
        }

        // Removes the two-character "_t", so a.map_t becomes a.map.
        return zipEntryName.substring(0, zipEntryName.length() - TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX.length());
    }

    private boolean isEncrypted(String zipEntry)
    {
        return zipEntry.endsWith(TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX);
    }

    /**
     * Prints the signature of one fixed file and prints the stack trace if reading fails.
     */
    public static void main(String[] args) {
        try {
            TouchViewSourceFileInflatorDeflator tor = new TouchViewSourceFileInflatorDeflator();
            System.out.println("Signature: " + tor.getDownloadSignature(new File("c:\\Users\\user\\Desktop\\teser.stv")));
        } catch (CJException e) {
            e.printStackTrace();
        }
    }
}
