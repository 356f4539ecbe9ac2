package com.callazo.green.comm.bacnetsc.datalink;

/** sets websocket callouts to wss if enabled, utilizes system property 'sctls'.*/
public class TlsEnable
    {
        /**
         * Mutable and public; read by getWsScheme on every call.
         */
        public static boolean isEnabled;

        static {
            final String property = System.getProperty("sctls");
            if (property == null)
            {
                isEnabled = true; // enabled by default
            }
            else
            {
                // Anything other than "true", ignoring case, turns TLS off, so a misspelled value
                // falls back to plain ws.
                isEnabled = Boolean.parseBoolean(property);
            }
        }

        public static String getWsScheme()
        {
            return isEnabled ? "wss" : "ws";
        }

        public static String getWsPrefix()
        {
            return getWsScheme() + ":";
        }
    }
