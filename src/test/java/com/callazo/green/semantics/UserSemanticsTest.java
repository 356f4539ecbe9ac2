/*
 * Checks that user edits to semantic group membership persist in the user archive and come back on
 * a fresh load. Each test points the product directories at a temporary installation and puts the
 * old ones back afterwards. Both the system and the user archive are read from and written to the
 * same temporary directory. A test builds system and user semantics, edits them through the
 * provider, and then load() rebuilds everything from disk so the results can be compared.
 */
package com.callazo.green.semantics;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.serialization.SemanticsFileSystemProvider;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** User changes to the semantic groups, stored in the user archive and read back. */
class UserSemanticsTest {
    @TempDir
    Path dir;
    /**
     * Holds the product directories in force before the test so restore() can put them back;
     * without it, later tests would keep using a temporary installation that has been deleted.
     */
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

    private SemanticsArchive archive(SemanticCreatorType creator) {
        // getSourceDirectory is overridden to return the temporary directory whatever creator is
        // passed, so the system and user archives share one directory.
        return new SemanticsArchive(new SemanticsFileSystemProvider(creator) {
            @Override
            protected Path getSourceDirectory(SemanticCreatorType c) {
                return dir;
            }
        });
    }

    private SemanticsProviderImpl load() {
        SystemSemantics system = new SystemSemantics(archive(SemanticCreatorType.System));
        system.read();
        // The user semantics is created before the provider, because the provider wraps both
        // semantics, but it is only read afterwards, since read takes the provider.
        UserSemantics user = new UserSemantics(archive(SemanticCreatorType.User));
        SemanticsProviderImpl provider = new SemanticsProviderImpl(system, user);
        user.read(provider);
        return provider;
    }

    @Test
    void tagMovedFromAUserGroupIntoASystemGroupStaysOutOfTheUserGroup() throws Exception {
        SystemSemantics system = new SystemSemantics(archive(SemanticCreatorType.System));
        system.read();
        UserSemantics user = new UserSemantics(archive(SemanticCreatorType.User));
        SemanticsProviderImpl provider = new SemanticsProviderImpl(system, user);
        user.read(provider);
        SemanticGroup pumps = system.addGroup("Pumps", "Pumps", false, Locale.ENGLISH, provider);
        SemanticTag spare = user.addTag("spare_pump", "Spare pump", "A spare pump", SemanticTagType.MarkerTag, Locale.ENGLISH, provider);
        SemanticGroup mine = user.addGroup("My pumps", "Pumps of mine", false, Locale.ENGLISH, provider);
        user.setGroupMembers(mine, Collections.singletonList(spare), Locale.ENGLISH, provider);

        // The tag is moved into the system group through the user semantics; the reload below
        // expects it to be gone from the user group it was in.
        user.setGroupMembers(pumps, Collections.singletonList(spare), Locale.ENGLISH, provider);

        SemanticsProviderImpl reloaded = load();
        // The expected sets hold tag objects from before the reload, so the check relies on tag
        // equality across loads rather than on identity.
        assertEquals(Set.of(), reloaded.getGroupById(mine.getId()).getMemberTags());
        assertEquals(Set.of(spare), reloaded.getGroupById(pumps.getId()).getMemberTags());
    }
}
