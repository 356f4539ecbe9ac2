/*
 * Writes a touch view's GQL path strings to one archive entry, gql/gqlpaths.source, with one path
 * per CRLF-ended line, and returns the paths it wrote. When encrypt is true the entry name ends in
 * _t and non-empty content goes through ByteEncryptor. A view with no paths produces no entry and
 * an empty list.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class PathWriter {

    private final ByteEncryptor encryptor;

    @Autowired
    public PathWriter(ByteEncryptor encrypter) {
        this.encryptor = encrypter;
    }

    public List<String> write(TouchView touchview, DataOutputter dataOutputter, Boolean encrypt) throws TouchViewIOException {

        List<String> pathStrings = new ArrayList<>();
        try {
            List<Path> paths = touchview.getPaths();
            if(!paths.isEmpty()) {
                String entryName = createEntryName(encrypt);
                StringBuilder gqlPaths = new StringBuilder();
                for(Path path : paths) {
                    // Null elements and paths for which hasPath is false are skipped, so the
                    // returned list can be shorter than the view's list.
                    if(path != null && path.hasPath()) {
                        gqlPaths.append(path.getPath() + "\r\n");
                        pathStrings.add(path.getPath());
                    }
                }
                // getBytes() without a charset uses the platform default encoding; if every path
                // was skipped, an empty entry is still written.
                writePathBytes(entryName, gqlPaths.toString().getBytes(), dataOutputter, encrypt);
            }
        } catch (Exception e) {
            // Any failure, including one from the encryptor or the outputter, reaches callers only
            // as TouchViewIOException.
            throw new TouchViewIOException("Error accessing GQL paths.", e);
        }
        return pathStrings;
    }

    private void writePathBytes(String entryName, byte[] bytes, DataOutputter zipOutputStream, Boolean encrypt) throws Exception {
        // Empty content is written as is, without encryption, even when the entry name carries _t.
        if(encrypt && bytes.length > 0) {
            zipOutputStream.writeEntry(entryName, encryptor.encrypt(bytes));
        } else {
            zipOutputStream.writeEntry(entryName, bytes);
        }
    }

    private String createEntryName(Boolean encrypt) {
        return "gql/gqlpaths.source" + (encrypt ? "_t" : "");
    }


}
