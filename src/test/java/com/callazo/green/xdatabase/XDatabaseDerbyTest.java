/*
 * Exercises the add-on database API on embedded Derby in a temporary installation: a NotesDb
 * subclass declares the note table, and tests create, connect, query, update, delete, upgrade and
 * copy databases, and save and read connection info files. Before each test the product
 * directories and derby.system.home point at the JUnit temp directory, and both are restored
 * afterwards. A database is created or connected before it runs queries and is closed in finally
 * blocks. Connecting with a schema version other than the stored one throws
 * DatabaseVersionMismatchException, whose stored version drives an upgrade.
 */
package com.callazo.green.xdatabase;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.Database;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseSchema;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.addonsupport.xdatabase.Func;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoFileImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.copy.CopyMessageHandler;
import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** An add-on database on embedded Derby, used the way an add-on uses it. */
class XDatabaseDerbyTest {
    /** A schema as an add-on writes it: a subclass of Database that adds its tables. */
    static class NotesDb extends Database {
        /**
         * Handles for the table and its columns, kept so tests can pass them to set, eq, asc and
         * the build methods.
         */
        final TableSchema notes;
        final IntColumn id;
        final StringColumn text;
        final IntColumn rank;

        /**
         * version is the schema version this instance expects; connect compares it with the stored
         * one, as the mismatch tests show.
         */
        NotesDb(int version) {
            super("notes", version);
            notes = addTable("note");
            id = notes.addIntColumn("id");
            text = notes.addStringColumn("text", 40);
            rank = notes.addIntColumn("rank");
            // id is the primary key, so each insert below uses a distinct id.
            notes.setPrimaryKey(id);
        }

        /**
         * Exposes the inherited schema so tests can hand it to runUpgrade or add tables to it.
         */
        DatabaseSchema schema() {
            return schema;
        }

        /**
         * Selects text ordered by rank ascending inside runQuery and collects the rows in that
         * order; conn may be this database or another connection, such as one returned by copyTo.
         */
        List<String> textsByRank(DatabaseConnection conn) throws DatabaseException {
            return conn.runQuery(access -> {
                List<String> out = new ArrayList<>();
                Result r = access.execute(buildSelect(text).orderBy(rank.asc()));
                while (r.next())
                    out.add(r.get(text));
                return out;
            });
        }
    }

    /** The next release of the add-on: the same table with one more column. */
    static class NotesDbV2 extends NotesDb {
        final StringColumn color;

        NotesDbV2() {
            super(2);
            // The new column allows null, so rows stored under version 1 can gain it without a
            // value.
            color = notes.addStringColumn("color", 10, AllowNull.TRUE);
        }
    }

    /**
     * JUnit makes a fresh directory for each test, so every test starts with no database.
     */
    @TempDir
    Path tmp;
    private CJDirectory oldDirs;
    private String oldHome;

    @BeforeEach
    void useTempInstallation() {
        oldDirs = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(tmp.toFile()));
        // setProperty returns the previous value, or null when it was unset; restore() uses it to
        // undo the change.
        oldHome = System.setProperty("derby.system.home", tmp.toString());
    }

    @AfterEach
    void restore() {
        CJProductDirectories.init(oldDirs);
        // The property is cleared rather than set, since System.setProperty rejects a null value.
        if (oldHome == null) System.clearProperty("derby.system.home");
        else System.setProperty("derby.system.home", oldHome);
    }

    /**
     * An environment with only a diagnostics name and a database location; each test picks its own
     * folder under tmp.
     */
    static DatabaseEnvironment envIn(File dir) {
        return new DatabaseEnvironment() {
            public String getNameForDiagnostics() { return "test"; }
            public File getDatabaseLocation() { return dir; }
        };
    }

    @Test
    void createQueryEditAndReconnect() throws Exception {
        DatabaseConnectionInfo info = envIn(tmp.resolve("db").toFile()).newDatabaseConnectionInfo();
        NotesDb db = new NotesDb(1);
        db.create(info);
        try {
            // The quote and comment marker in this text are stored and read back unchanged, so
            // they do not alter the statement.
            db.insert(db.id.set(1), db.text.set("b'; drop table note --"), db.rank.set(20));
            db.insert(db.id.set(2), db.text.set("a"), db.rank.set(10));
            db.insert(db.id.set(3), db.text.set("c"), db.rank.set(30));
            assertEquals(List.of("a", "b'; drop table note --", "c"), db.textsByRank(db));

            // The rank of id 3 drops from 30 to 5, then row "a" (rank 10) is deleted, leaving c at
            // 5 before b at 20.
            db.execute(db.buildUpdate(db.rank.set(5)).where(db.id.eq(3)));
            db.execute(db.buildDelete(db.notes).where(db.text.eq("a")));
            assertEquals(List.of("c", "b'; drop table note --"), db.textsByRank(db));
        } finally {
            db.close();
        }

        // A new instance of the same version reconnects to the closed database and sees the two
        // remaining rows, so the data was kept on disk.
        NotesDb again = new NotesDb(1);
        again.connect(info);
        try {
            assertEquals(2, again.textsByRank(again).size());
        } finally {
            again.close();
        }
        // The stored version is 1, so an instance of version 2 is refused on connect.
        assertThrows(DatabaseVersionMismatchException.class, () -> new NotesDb(2).connect(info));
    }

    @Test
    void upgradeAddsColumnAndVersion() throws Exception {
        DatabaseConnectionInfo info = envIn(tmp.resolve("db").toFile()).newDatabaseConnectionInfo();
        NotesDb v1 = new NotesDb(1);
        v1.create(info);
        v1.insert(v1.id.set(1), v1.text.set("a"), v1.rank.set(1));
        v1.close();

        NotesDbV2 v2 = new NotesDbV2();
        DatabaseVersionMismatchException mismatch = assertThrows(DatabaseVersionMismatchException.class, () -> v2.connect(info));
        // The exception reports the stored version, which drives the upgrade below.
        assertEquals(1, mismatch.getDatabaseVersion());

        // The upgrade runs from an instance matching the stored version, with the version 2 schema
        // as its target.
        NotesDb old = new NotesDb(mismatch.getDatabaseVersion());
        old.connect(info);
        try {
            old.runUpgrade(v2.schema(), access -> {
                // The column is added without constraints, then every row is set to red, since the
                // update has no where clause.
                StringColumn color = access.addColumnWithoutConstraints(v2.color);
                access.execute(old.buildUpdate(color.set("red")));
            });
        } finally {
            old.close();
        }

        // v2 was refused before; succeeding now shows that the upgrade stored version 2.
        v2.connect(info);
        try {
            String color = v2.runQuery(access -> {
                Result r = access.execute(v2.buildSelect(v2.color).where(v2.id.eq(1)));
                return r.next() ? r.get(v2.color) : null;
            });
            assertEquals("red", color);
        } finally {
            v2.close();
        }
    }

    @Test
    void connectBeforeCreateIsRefused() {
        DatabaseConnectionInfo info = envIn(tmp.resolve("none").toFile()).newDatabaseConnectionInfo();
        // Nothing was created in the folder named none, so connect throws with this message.
        DatabaseException e = assertThrows(DatabaseException.class, () -> new NotesDb(1).connect(info));
        assertEquals("The database has not been created", e.getMessage());
        // A database never created or connected cannot run queries.
        assertThrows(IllegalStateException.class, () -> new NotesDb(1).runQuery(access -> null));
    }

    @Test
    void copyToSecondDatabase() throws Exception {
        NotesDb db = new NotesDb(1);
        db.create(envIn(tmp.resolve("a").toFile()).newDatabaseConnectionInfo());
        DatabaseConnectionInfo target = envIn(tmp.resolve("b").toFile()).newDatabaseConnectionInfo();
        List<String> messages = new ArrayList<>();
        try {
            db.insert(db.id.set(1), db.text.set("x"), db.rank.set(2));
            db.insert(db.id.set(2), db.text.set("y"), db.rank.set(1));
            // copyTo reports progress as text through the consumer; the test only requires at
            // least one message.
            db.copyTo(target, messages::add);
        } finally {
            db.close();
        }
        assertFalse(messages.isEmpty());

        NotesDb copy = new NotesDb(1);
        copy.connect(target);
        try {
            // Ordered by rank, y (1) comes before x (2), so both rows and their values survived
            // the copy.
            assertEquals(List.of("y", "x"), copy.textsByRank(copy));
        } finally {
            copy.close();
        }
    }

    @Test
    void connectionInfoFileKeepsPasswordEncrypted() throws Exception {
        DatabaseEnvironment env = envIn(tmp.resolve("db").toFile());
        DatabaseConnectionInfo info = env.newDatabaseConnectionInfo();
        info.setUser("reporter");
        info.setPasswd("s3cret-pw");
        File file = tmp.resolve("conn/notes.db.properties").toFile();
        new DatabaseConnectionInfoFileImpl(env, file).save(info, false);

        // The plain password text is absent from the saved file, yet reading the file back returns
        // it.
        assertFalse(Files.readString(file.toPath()).contains("s3cret-pw"));
        DatabaseConnectionInfo read = new DatabaseConnectionInfoFileImpl(env, file).read(false);
        assertEquals("s3cret-pw", read.getPasswd());
        assertEquals("reporter", read.getUser());
        assertEquals(info.getType(), read.getType());
    }

    @Test
    void averageOfAnIntColumnKeepsItsFraction() throws Exception {
        NotesDb db = new NotesDb(1);
        db.create(envIn(tmp.resolve("db").toFile()).newDatabaseConnectionInfo());
        try {
            db.insert(db.id.set(1), db.text.set("a"), db.rank.set(1));
            db.insert(db.id.set(2), db.text.set("b"), db.rank.set(2));
            // The average of ranks 1 and 2 is 1.5; an integer result would be 1.
            SQLNumber average = Func.avg(db.rank);
            Number value = db.runQuery(access -> {
                Result r = access.execute(db.buildSelect(average));
                return r.next() ? r.get(average) : null;
            });
            assertEquals(1.5, value.doubleValue());
        } finally {
            db.close();
        }
    }

    @Test
    void upgradeAddsNotNullColumn() throws Exception {
        NotesDb v1 = new NotesDb(1);
        v1.create(envIn(tmp.resolve("db").toFile()).newDatabaseConnectionInfo());
        NotesDb v2 = new NotesDb(2);
        // stars is added to the version 2 table without AllowNull, unlike color.
        IntColumn stars = v2.notes.addIntColumn("stars");
        try {
            // The column is added first without constraints and gets them in a second step; the
            // test passes when neither step throws.
            v1.runUpgrade(v2.schema(), access -> access.addColumnConstraints(access.addColumnWithoutConstraints(stars)));
        } finally {
            v1.close();
        }
    }

    @Test
    void copyReturnsAnOpenConnection() throws Exception {
        NotesDb db = new NotesDb(1);
        db.create(envIn(tmp.resolve("a").toFile()).newDatabaseConnectionInfo());
        DatabaseConnection copy = null;
        try {
            db.insert(db.id.set(1), db.text.set("x"), db.rank.set(2));
            // A null progress handler is passed; copyTo returns an open connection to the target,
            // which the query then reads and the finally block closes.
            copy = db.copyTo(envIn(tmp.resolve("b").toFile()).newDatabaseConnectionInfo(), null);
            assertEquals(List.of("x"), db.textsByRank(copy));
        } finally {
            db.close();
            if (copy != null) copy.close();
        }
    }

    @Test
    void copyProgressWithoutRowCountSendsNothing() {
        List<String> messages = new ArrayList<>();
        // A handler that never received a row count reports nothing when a row is copied.
        new CopyMessageHandler(messages::add).rowCopied();
        assertEquals(List.of(), messages);
    }

    @Test
    void connectionInfoWithoutUserOrPasswordIsSaved() throws Exception {
        DatabaseEnvironment env = envIn(tmp.resolve("db").toFile());
        DatabaseConnectionInfo info = env.newDatabaseConnectionInfo();
        info.setUser(null);
        info.setPasswd(null);
        File file = tmp.resolve("conn/notes.db.properties").toFile();
        new DatabaseConnectionInfoFileImpl(env, file).save(info, false);
        // With no user or password saved, the password reads back as null.
        assertNull(new DatabaseConnectionInfoFileImpl(env, file).read(false).getPasswd());
    }

    @Test
    void doubleExpressionIsRead() throws Exception {
        NotesDb db = new NotesDb(1);
        db.create(envIn(tmp.resolve("db").toFile()).newDatabaseConnectionInfo());
        try {
            db.insert(db.id.set(1), db.text.set("a"), db.rank.set(1));
            // rank plus 0.5 is computed in the query; for rank 1 the result is 1.5.
            SQLNumber half = db.rank.plus(0.5);
            Number value = db.runQuery(access -> {
                Result r = access.execute(db.buildSelect(half));
                return r.next() ? r.get(half) : null;
            });
            assertEquals(1.5, value.doubleValue());
        } finally {
            db.close();
        }
    }

    /** Copying a table keeps its foreign keys, both to another table and to itself. */
    @Test
    void tableCopyKeepsForeignKeys() {
        NotesDb db = new NotesDb(1);
        TableSchema tag = db.schema().addTable("tag");
        IntColumn tagId = tag.addIntColumn("id");
        tag.addForeignKey("tag_note", tag.addIntColumn("note")).references(db.id);
        tag.addForeignKey("tag_parent", tag.addIntColumn("parent")).references(tagId);

        DatabaseDefinition copy = new DatabaseDefinition("copy");
        // Only the note table is added to the copy, so tag's reference to note.id has to resolve
        // to the copied note column.
        copy.addTable(new TableDefinition(((TableSchemaImpl) db.notes).getDefinition(), copy));
        TableDefinition tagCopy = new TableDefinition(((TableSchemaImpl) tag).getDefinition(), copy);
        List<ForeignKeyImpl> keys = tagCopy.getForeignKeyConstraints();
        assertSame(copy.getTable("note").getColumn("id"), keys.get(0).getForeignColumns().get(0));
        // tagCopy itself is never added to copy, yet its self-reference points at its own id
        // column and at tagCopy as the table.
        assertSame(tagCopy.getColumn("id"), keys.get(1).getForeignColumns().get(0));
        assertSame(tagCopy, keys.get(1).getForeignTableDefinition());
    }
}
