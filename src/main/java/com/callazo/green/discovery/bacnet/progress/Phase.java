/*
 * Discovery phases, each saying whether it may be cancelled and which message keys mark its start,
 * its completion and its name. DEEP_SCAN, UPLOAD and DOWNLOAD are cancellable and return non-null
 * keys; NORMAL is not cancellable and returns null from all three key methods, so callers must
 * check for null before using a key. All four methods are abstract, so a new constant has to
 * define each of them.
 */
package com.callazo.green.discovery.bacnet.progress;

public enum Phase
{
    /**
     * Start and complete keys follow controller_discovery_<action>_phase_started and _complete,
     * while getKey uses a separate capitalised form such as "Deep_Scanning_Phase".
     */
    DEEP_SCAN
            {
                @Override
                public boolean isCancellable()
                {
                    return true;
                }

                @Override
                public String getStartKey()
                {
                    return "controller_discovery_deep_scanning_phase_started";
                }

                @Override
                public String getCompleteKey()
                {
                    return "controller_discovery_deep_scanning_phase_complete";
                }

                @Override
                public String getKey()
                {
                    return "Deep_Scanning_Phase";
                }
            },
    UPLOAD
            {
                @Override
                public boolean isCancellable()
                {
                    return true;
                }

                @Override
                public String getStartKey()
                {
                    return "controller_discovery_uploading_phase_started";
                }

                @Override
                public String getCompleteKey()
                {
                    return "controller_discovery_uploading_phase_complete";
                }

                @Override
                public String getKey()
                {
                    return "Uploading_Phase";
                }
            },
    DOWNLOAD
            {
                @Override
                public boolean isCancellable()
                {
                    return true;
                }

                @Override
                public String getStartKey()
                {
                    return "controller_discovery_downloading_phase_started";
                }

                @Override
                public String getCompleteKey()
                {
                    return "controller_discovery_downloading_phase_complete";
                }

                @Override
                public String getKey()
                {
                    return "Downloading_Phase";
                }
            },
    /**
     * The only constant that cannot be cancelled and has no message keys.
     */
    NORMAL
            {
                @Override
                public boolean isCancellable()
                {
                    return false;
                }

                @Override
                public String getStartKey()
                {
                    // null, not an empty key; the same for getCompleteKey and getKey below.
                    return null;
                }

                @Override
                public String getCompleteKey()
                {
                    return null;
                }

                @Override
                public String getKey()
                {
                    return null;
                }
            };

    /**
     * true for DEEP_SCAN, UPLOAD and DOWNLOAD, false for NORMAL.
     */
    public abstract boolean isCancellable();

    public abstract String getStartKey();

    public abstract String getCompleteKey();

    /**
     * For example "Uploading_Phase" for UPLOAD.
     */
    public abstract String getKey();
}
