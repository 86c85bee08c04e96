/*
 * Static helpers with no shared state: a base URL, a check of the foreground task's top activity,
 * conversion of up to four bytes to an int, and lookups between an angle index and a pulse count.
 * The head table has 61 ascending entries (angles 0 to 60) and the foot table has 33 (0 to 32).
 * The forward lookups index a table directly, and the reverse ones search the same values for the
 * nearest entry.
 */
package com.melderel.rondure_hump.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class Constants {
    /**
     * Base URL of the weather service; the system property weather.url points it elsewhere.
     */
    public static String weatherUrl() {
        return System.getProperty("weather.url", "http://api.openweathermap.org/data/2.5/");
    }

    /**
     * Asks the ActivityManager for one running task, the most recent, and compares its top
     * activity's fully qualified class name with activityName. Returns false if no task comes back
     * or the names differ.
     */
    public static boolean isTopActivity(Context context, String activityName){
    boolean isTop = false;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
    for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {
        Log.d("Constants" ,taskInfo.topActivity.getClassName());
        if (taskInfo.topActivity.getClassName().equals(activityName)) {
            isTop = true;
            break;
        }
    }
        return isTop;
    }

    public static int headPulseAccordingToAngle(int i) {
        int[] pulse = new int[]{0,327,577,855,1148,1676,2083,2401,2711,3020,3402,3679,4019,4529,4864,5262,5633,6024,6453,6826,7239,7611,8015,8423,8862,9240,9632,
                10029,10404,10840,11245,11640,11976,12351,12752,13106,13511,13819,14169,14518,14901,15217,15556,15856,16177,16530,16788,17118,17389,17700,18000,18268,
                18481,18767,19035,19260,19487,19757,19970,20164,20413};
        // An index outside 0 to 60 throws ArrayIndexOutOfBoundsException; the table is rebuilt on
        // every call.
        return pulse[i];
    }
    public static int footPulseAccordingToAngle(int i) {
        int[] pulse = new int[]{0,570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,3290,3578,3819,4039,4261,
                4544,4895,5170,5461,5723,6020,6334,6631,6922,7243,7546,7810,8174,8546,8718};
        // Valid indexes are 0 to 32.
        return pulse[i];
    }
    public static final int getInt(byte[] data, boolean isDesc)
    {
        int r = 0;
        if (data == null)
        {
            throw new IllegalArgumentException("byte array is null!");
        }
        if (data.length > 4)
        {
            throw new IllegalArgumentException("byte array size > 4 !");
        }

        // With isDesc the first byte becomes the least significant, so {0x01, 0x02} gives 0x0201;
        // otherwise it is the most significant and gives 0x0102. An empty array returns 0, and
        // four bytes whose top byte is 0x80 or more give a negative int.
        if (isDesc)
        {
            for (int i = data.length - 1; i >= 0; i--)
            {
                r <<= 8;
                // Masking stops a negative byte from sign-extending into the higher bits already
                // collected.
                r |= (data[i] & 0x000000ff);
            }
        } else {
            for (int i = 0; i < data.length; i++)
            {
                r <<= 8;
                r |= (data[i] & 0x000000ff);
            }
        }

        return r;
    }

    // Finds the angle whose pulse count is nearest; counts from 32768 up are mirrored as 65535 - count.
    public static int headAngleAccordingToPulse(int count) {
        int[] pulse = new int[]{0,327,577,855,1148,1676,2083,2401,2711,3020,3402,3679,4019,4529,4864,5262,5633,6024,6453,6826,7239,7611,8015,8423,8862,9240,9632,
            10029,10404,10840,11245,11640,11976,12351,12752,13106,13511,13819,14169,14518,14901,15217,15556,15856,16177,16530,16788,17118,17389,17700,18000,18268,
            18481,18767,19035,19260,19487,19757,19970,20164,20413};
        // Example: 65000 becomes 535, which is nearest 577 and so gives angle 2.
        count = count >= 32768? 65535 - count:count;
        // Anything past the last table value clamps to 60; this also keeps pulse[mid + 1] below in
        // range.
        if (count > pulse[pulse.length - 1]) {
            return pulse.length - 1;
        }
        int start = 0;
        int end = pulse.length - 1;

        while (start <= end) {
            int mid = (start + end) / 2;
            if (pulse[mid] < count) {
                start = mid + 1;
                if (count < pulse[mid + 1]) {
                    // Rounds to the nearer neighbour, a tie going to the lower angle: 600 lies
                    // between 577 and 855, whose midpoint is 716, so the result is 2.
                    return count > ((pulse[mid] + pulse[mid + 1]) / 2) ? mid + 1 : mid;
                }
            } else if (pulse[mid] > count) {
                end = mid - 1;
                if (count > pulse[mid - 1]) {
                    return count > ((pulse[mid] + pulse[mid - 1]) / 2) ? mid : mid - 1;
                }
            } else {
                return mid;
            }
        }
        return 0;
    }
    // Finds the angle whose pulse count is nearest; counts from 32768 up are mirrored as 65535 - count.
    public static int footAngleAccordingToPulse(int count) {
        int[] pulse = new int[]{0,570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,3290,3578,3819,4039,4261,
                4544,4895,5170,5461,5723,6020,6334,6631,6922,7243,7546,7810,8174,8546,8718};
        // Same mirroring, clamping and nearest-value search as the head version, over the 33-entry
        // foot table, so counts past 8718 give 32.
        count = count >= 32768? 65535 - count:count;
        if (count > pulse[pulse.length - 1]) {
            return pulse.length - 1;
        }
        int start = 0;
        int end = pulse.length - 1;

        while (start <= end) {
            int mid = (start + end) / 2;
            if (pulse[mid] < count) {
                start = mid + 1;
                if (count < pulse[mid + 1]) {
                    return count > ((pulse[mid] + pulse[mid + 1]) / 2) ? mid + 1 : mid;
                }
            } else if (pulse[mid] > count) {
                end = mid - 1;
                if (count > pulse[mid - 1]) {
                    return count > ((pulse[mid] + pulse[mid - 1]) / 2) ? mid : mid - 1;
                }
            } else {
                return mid;
            }
        }
        return 0;
    }
}
