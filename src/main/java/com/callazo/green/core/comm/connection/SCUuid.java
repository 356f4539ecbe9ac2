package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * This class handles saving to and reading from the program properties directory to persist
 * the BACnetSC stack's UUID.
 */
class SCUuid
{
    private static final String UUID_FILE = "bacnetsc_uuid.properties";
    private static final String UUID_PROP = "sc_uuid=";

    /**
     * Returns the persisted stack UUID, or a fresh one when none can be read, so a value is always
     * returned.
     */
    UUID loadUuid()
    {
        final Path path = getUuidPath();

        if (Files.exists(path))
        {
            try (final InputStream is = Files.newInputStream(path))
            {
                byte[] all = is.readAllBytes();
                String uuidString = new String(all, StandardCharsets.UTF_8).trim();
                // A file without the prefix falls through to creating and overwriting a new UUID,
                // the same as a missing file.
                if (uuidString.startsWith(UUID_PROP))
                {
                    String suuid = uuidString.substring(UUID_PROP.length());
                    // Throws IllegalArgumentException on a malformed value, caught below so a new
                    // UUID replaces it.
                    return UUID.fromString(suuid);
                }
            }
            catch (IllegalArgumentException | IOException e)
            {
                CJProduct.logFault("Cannot read " + UUID_FILE, e);
            }
        }
        // We only get here if the file is missing, unreadable or malformed, so we will create a new UUID and attempt to save it.
        return createUuid();
    }

    /**
     * A write failure is only logged; the new UUID is still returned but will differ on the next
     * load.
     */
    private UUID createUuid()
    {
        UUID uuid = UUID.randomUUID();
        Path path = getUuidPath();
        try (OutputStream os = Files.newOutputStream(path))
        {
            // Written without a newline; loadUuid trims anyway, so either form reads back.
            String s = UUID_PROP + uuid.toString();
            os.write(s.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            CJProduct.logFault("Cannot write " + UUID_FILE, e);
        }
        return uuid;
    }

    private Path getUuidPath()
    {
        return Paths.get(CJProductDirectories.getProgramPropertiesDir().getAbsolutePath(), UUID_FILE);
    }
}
