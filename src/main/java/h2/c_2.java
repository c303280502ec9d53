package h2;

import kotlin.ranges.RangesKt;

/** Base of the app's executors; also carries coerceIn for Java callers. */
public class c_2 {
    public static int t(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
