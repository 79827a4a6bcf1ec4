// Stand-in for the Batch push SDK, which no registry here serves and whose push
// service can't be reached: it holds the token that setPushToken last gave, null at first.
package com.batch.android;

public final class Batch {
    public static final class Push {
        private static volatile String token;

        /** Plays the push service's registration; only tests and the start call it. */
        public static void setPushToken(String pushToken) {
            token = pushToken;
        }

        public static String getLastKnownPushToken() {
            return token;
        }
    }
}
