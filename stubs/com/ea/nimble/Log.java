// Stand-in for the Nimble SDK's Log: writes to Android's log, tagged with the source's title.
package com.ea.nimble;

public class Log {
    public static class Helper {
        public static void LOGW(Object source, String message) {
            android.util.Log.w(tag(source), message);
        }

        public static void LOGD(Object source, String message) {
            android.util.Log.d(tag(source), message);
        }

        private static String tag(Object source) {
            return source instanceof LogSource ? ((LogSource) source).getLogSourceTitle() : source.getClass().getName();
        }
    }
}
