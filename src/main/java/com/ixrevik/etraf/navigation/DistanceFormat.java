/*
 * Turns route metres and seconds into display strings.
 */
package com.ixrevik.etraf.navigation;

public final class DistanceFormat {
    public static String formatDistance(int meters) {
        // Under 1000 m stays in whole metres (999 gives 999米); otherwise float kilometres, so 1500
        // gives 1.5千米.
        if (meters / 1000 == 0) {
            return meters + "米";
        } else {
            return (meters / 1000f) + "千米";
        }
    }

    public static String formatDuration(int seconds) {
        // Under an hour gives minutes and seconds (125 gives 2分钟5秒); otherwise hours and minutes
        // with the seconds dropped (3725 gives 1小时2分钟).
        if (seconds / 3600 == 0) {
            return (seconds / 60) + "分钟" + seconds % 60 + "秒";
        } else {
            return seconds / 3600 + "小时" + (seconds % 3600 / 60) + "分钟";
        }
    }
}
