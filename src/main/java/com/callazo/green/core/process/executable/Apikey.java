/*
 * Implements a developer command that manages API keys through the shared KeyManager. The first
 * argument picks an action: "l" lists all keys as pretty JSON, "c" creates a key from a JSON file,
 * "e" prints the current key as compact JSON, "i" updates it from a file, "d" deletes it, and "r"
 * reloads. The "e", "i" and "d" actions act on the current node and first require it to sit under
 * "systemkeys". Errors are written to stderr, and the method returns 0 on every path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.apikey.ApiKey;
import com.callazo.green.apikey.ApiKeyRecord;
import com.callazo.green.apikey.KeyManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public class Apikey extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Debug apikey";
        info.usage =
                "apikey ...";
    }

    public static CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain()
    {
        // With no argument the default is "l", so running the command bare lists every key.
        final String arg = nextStringArg("l");
        final KeyManager keyManager = KeyManager.getInstance();

        try
        {
            if ("l".equals(arg))
            {
                final ObjectMapper objectMapper = new ObjectMapper();
                // Each key is turned into a record and serialized separately, so one record that
                // fails to serialize is reported on stderr and the rest are still printed.
                keyManager.foreach(k -> {
                    final ApiKeyRecord rec1 = k.asRecord();
                    try {
                        stdout.println(objectMapper.registerModule(new JavaTimeModule()).writerWithDefaultPrettyPrinter().writeValueAsString(rec1));
                    } catch (JsonProcessingException e) {
                        stderr.println(e.getMessage());
                    }
                });
            }
            else if ("c".equals(arg))
            {
                final ApiKeyRecord rec = readRecFromArg(ApiKeyRecord.class);
                final ApiKey newKey = keyManager.createApiKey(getUser().getOperator(), rec);

                // The generated secret is printed only when the new key makes it available, shown
                // both as a Basic Auth password and as a "refName:secret" header value.
                final Optional<String> firstTimeVisibleKey = newKey.getFirstTimeVisibleKey();
                if (firstTimeVisibleKey.isPresent())
                {
                    String s = firstTimeVisibleKey.get();
                    stdout.println("Basic Auth password for '" + newKey.getRefName() + "' is " + s);
                    stdout.println("Alternative 'cj-api-key' custom header: " + newKey.getRefName() + ":" + s);
                }
            }
            else if ("e".equals(arg))
            {
                assertAtKey();

                // The key is looked up by the current node's reference name, so the maintainer
                // must first navigate to the key's node.
                final Optional<ApiKey> keyOptional = keyManager.findApiKey(getCurrentNode().getReferenceName());
                if (keyOptional.isPresent()) {
                    stdout.println(new ObjectMapper().registerModule(new JavaTimeModule()).writeValueAsString(keyOptional.get().asRecord()));
                } else {
                    stderr.println("error: key not found!");
                }
            }
            else if ("i".equals(arg))
            {
                assertAtKey();

                final ApiKeyRecord rec = readRecFromArg(ApiKeyRecord.class);
                keyManager.updateApiKey(getUser().getOperator(), getCurrentNode().getReferenceName(), rec);
            }
            else if ("d".equals(arg))
            {
                assertAtKey();
                keyManager.deleteApiKey(getUser().getOperator(), getCurrentNode().getReferenceName());
                // After deleting, the command moves up to the parent node, so the current node no
                // longer points at the deleted key.
                setCurrentNode(getCurrentNode().getParent());
            }
            else if ("r".equals(arg))
            {
                keyManager.reload();
            }
            else
            {
                stderr.println("Huh?");
            }
        } catch (Exception e) {
            // All failures, including a failed assertAtKey or a bad record file, are reported
            // here, and the method still falls through to return 0.
            stderr.printf("Exception %s\n", e.getMessage());
        }

        return 0;
    }

    private void assertAtKey() throws CJException {
        // A node counts as a key only when its parent's reference name is exactly "systemkeys".
        if (!getCurrentNode().getParent().getReferenceName().equals("systemkeys")) {
            throw new CJException("Not at a key");
        }
    }

    private <T> T readRecFromArg(Class<T> clazz) throws IOException {
        final String fileName = nextStringArg("apikey.text");
        File recFile = new File(getCurrentDirectory(), fileName);
        // The file name defaults to "apikey.text" and is resolved against the current directory.
        // It must lie under the product base directory or the system directory before Jackson
        // reads it into the requested class.
        assertDescendency(CJProductDirectories.getBaseDir(), Core.getSystemDirectory(), recFile);
        return new ObjectMapper().registerModule(new JavaTimeModule()).readValue(recFile, clazz);
    }

}
