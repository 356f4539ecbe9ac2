/*
 * Round-trips user semantic tags and their translated names through a semantics archive file, and
 * checks that an archive edited after writing is refused on read. Each test points the product
 * directories at a temporary installation and restores them afterwards. Writing takes two steps:
 * archive() collects the tag and name stores, then write() puts them on disk. Reading mirrors
 * this: read() loads and checks the file, then dearchive() fills fresh stores.
 */
package com.callazo.green.semantics.serialization;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.Version;
import com.callazo.green.semantics.language.LanguageValueStore;
import com.callazo.green.semantics.language.UserResourceStrategy;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticTagsStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** User semantic tags with their translated names, written to a semantics archive and read back. */
class SemanticsArchiveTest {
    @TempDir
    Path dir;
    private CJDirectory oldDirs;

    @BeforeEach
    void useTempInstallation() {
        oldDirs = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(dir.resolve("install").toFile()));
    }

    @AfterEach
    void restore() {
        CJProductDirectories.init(oldDirs);
    }

    SemanticsFileSystemProvider files() {
        // Returns a new provider on each call, each sending the User archive to the temporary
        // directory, so the writer and the reader find the same file.
        return new SemanticsFileSystemProvider(SemanticCreatorType.User) {
            @Override
            protected Path getSourceDirectory(SemanticCreatorType creator) {
                return dir;
            }
        };
    }

    @Test
    void tagsAndNamesSurviveWriteAndRead() throws Exception {
        LanguageValueStore names = new LanguageValueStore();
        UserResourceStrategy strategy = new UserResourceStrategy(names);
        SemanticTagsStore tags = new SemanticTagsStore(SemanticCreatorType.User);
        // The name and the description are stored as keys into the language store; the tag keeps
        // only these keys.
        String nameKey = names.addLanguageValue(Locale.ENGLISH, "Supply fan").getKey();
        String descKey = names.addLanguageValue(Locale.ENGLISH, "Fan on the supply duct").getKey();
        SemanticTag fan = tags.addTag("supply_fan", nameKey, descKey, SemanticTagType.MarkerTag, strategy);

        SemanticsArchive out = new SemanticsArchive(files());
        out.archive(tags, names);
        // Only this call writes the archive file; archive() alone leaves the disk untouched.
        out.write(new Version());

        SemanticsArchive in = new SemanticsArchive(files());
        in.read(new Version());
        LanguageValueStore readNames = new LanguageValueStore();
        // The names go into readNames, and the strategy given to the tags below resolves through
        // it, so the display name and description come back as text.
        in.dearchive(readNames);
        SemanticTagsStore readTags = new SemanticTagsStore(SemanticCreatorType.User);
        in.dearchive(readTags, new UserResourceStrategy(readNames));

        // The tag is looked up by the id it had before writing, so the archive must keep tag ids.
        SemanticTag back = readTags.getTagById(fan.getId());
        assertEquals("supply_fan", back.getTagName());
        assertEquals(SemanticTagType.MarkerTag, back.getTagType());
        assertEquals("Supply fan", back.getDisplayName(Locale.ENGLISH));
        assertEquals("Fan on the supply duct", back.getDescription(Locale.ENGLISH));
    }

    @Test
    void editedArchiveFailsItsSignature() throws Exception {
        SemanticTagsStore tags = new SemanticTagsStore(SemanticCreatorType.User);
        LanguageValueStore names = new LanguageValueStore();
        tags.addTag("zone", names.addLanguageValue(Locale.ENGLISH, "Zone").getKey(),
                names.addLanguageValue(Locale.ENGLISH, "A zone").getKey(), SemanticTagType.MarkerTag, new UserResourceStrategy(names));
        SemanticsArchive out = new SemanticsArchive(files());
        out.archive(tags, names);
        out.write(new Version());

        // change one entry of the zip, keep the stored signature
        Path file = files().getSemanticArchivePath();
        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        // The edited zip is built in memory and written over the file only after both streams
        // close, since the file is still open for reading inside the loop.
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(file));
             ZipOutputStream zout = new ZipOutputStream(edited)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Each entry is read whole as UTF-8 text and written to a new entry with the same
                // name; only the tags file has its text changed.
                String text = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                if (e.getName().equals(SemanticTagsStore.TAGS_FILE_NAME))
                    text = text.replace("zone", "zonk");
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(text.getBytes(StandardCharsets.UTF_8));
                zout.closeEntry();
            }
        }
        Files.write(file, edited.toByteArray());

        // The failure comes from read() itself, before any dearchive call.
        assertThrows(SemanticException.class, () -> new SemanticsArchive(files()).read(new Version()));
    }
}
