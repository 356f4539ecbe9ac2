/*
 * Lists the states a discovered device can be in, each carrying a string key and a mismatch flag.
 * A constant built without a key takes its own name in lower case, so CONFIRMED gets "confirmed";
 * the rest pass an explicit key. Six constants, all named MISMATCH_, return true from isMismatch;
 * every other constant returns false.
 */
package com.callazo.green.discovery.bacnet;

public enum DiscoveryState
{
    /**
     * Explicit key "new_device" rather than the derived "new".
     */
    NEW("new_device")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Key "unknown" does not follow the constant name.
     */
    EXISTING("unknown")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Empty parentheses call the no-argument constructor, so the key becomes "confirmed"; the same
     * holds for every constant below that gives no key.
     */
    CONFIRMED()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Key "unsupported_device" extends the derived name.
     */
    UNSUPPORTED("unsupported_device")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    BLANK_MODULE()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NO_COMM()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    MODULE_HALTED()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    MISSING_SOURCE_FILES()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Its derived key "error" is the same as ROUTER_CONFLICT's explicit key, so a lookup by key
     * cannot tell the two apart.
     */
    ERROR()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    PROCESSING_CLIPPING()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    BUSY()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Key "processing", not "queued".
     */
    QUEUED("processing")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * First constant whose isMismatch returns true.
     */
    MISMATCH_MEMORY("needs_resolve_memory")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    MISMATCH_PARAMETERS("needs_resolve_equip_params")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    /**
     * Returns false although named MISMATCH_, so code that tests isMismatch does not group it with
     * the six flagged states.
     */
    MISMATCH_DRIVER_PARAMS("needs_resolve_driver_params")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }     /* TODO: true? */
            },
    MISMATCH_DOWNLOAD_ONLY("needs_download")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    MISMATCH_UPLOAD_ONLY("needs_import")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    MISMATCH_UPLOAD_ONLY_DEVICE("mismatch_upload_only_device")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    /**
     * Key "module_replaced" drops the MISMATCH_ prefix, while MISMATCH_UPLOAD_ONLY_DEVICE keeps it
     * in its key.
     */
    MISMATCH_MODULE_REPLACED("module_replaced")
            {
                @Override
                public boolean isMismatch()
                {
                    return true;
                }
            },
    /**
     * Both staged download states return false, so they are not counted as mismatches.
     */
    STAGED_DOWNLOAD_FILES("needs_download_files")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    STAGED_DOWNLOAD_INSTALL("needs_download_install")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Shares the key "error" with ERROR.
     */
    ROUTER_CONFLICT("error")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * DOWNLOADING and UPLOADING take the derived keys "downloading" and "uploading".
     */
    DOWNLOADING()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    UPLOADING()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    /**
     * Key "canceled" is spelled with one l, unlike the derived "cancelled".
     */
    CANCELLED("canceled")
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    DOWNLOAD_FAILED()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NO_UPLOAD_PERMISSION()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NO_DOWNLOAD_PERMISSION()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NEEDS_DOWNLOAD_SCHEDS()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NEEDS_DOWNLOAD_PARAMS()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    MODULE_OFFLINE()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    MODULE_DISABLED()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    NO_CONNECTION()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            },
    FAILED_CONNECTION()
            {
                @Override
                public boolean isMismatch()
                {
                    return false;
                }
            };

    /**
     * Set once by the constructor; never null, because a null argument is replaced by the
     * lower-cased name.
     */
    private String key;

    /**
     * Passes null so the one-argument constructor derives the key.
     */
    private DiscoveryState()
    {
        this(null);
    }

    private DiscoveryState(String key)
    {
        // name() already holds the constant name while the constructor runs; for example NO_COMM
        // becomes "no_comm".
        this.key = key == null ? name().toLowerCase() : key;
    }

    /**
     * Abstract, so every constant must give its own body and a new constant cannot compile without
     * choosing a value.
     */
    public abstract boolean isMismatch();

    /**
     * Returns the explicit or derived key, e.g. "blank_module" for BLANK_MODULE and "needs_import"
     * for MISMATCH_UPLOAD_ONLY.
     */
    public String getKey()
    {
        return key;
    }
}
