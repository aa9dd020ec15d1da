/*
 * Compares and trims arrays of stack frames for AsyncStackTrace. The arrays are compared from
 * their ends, where the common outer callers sit.
 */
package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AsyncStackUtils {
    private AsyncStackUtils() {
    }

    /**
     * Given two Object[] arrays with potentially overlapping sub-arrays, this method computes
     * the maximum size of the overlap.
     *
     * @param sourceArray Input A
     * @param otherArray  Input B
     * @param <T>         The shared element type of A and B.
     * @return The length of the overlap
     */
    public static <T> int countOverlappingFrames(T[] sourceArray, T[] otherArray) {
        if (sourceArray == null || otherArray == null) return 0;

        int a = sourceArray.length;
        int b = otherArray.length;

        int maxOverlap = Math.min(a, b);

        // Example: A=[x,y,m,r] and B=[z,m,r]: i=0 compares r with r, i=1 compares m with m, and
        // i=2 compares y with z, which differ, so the result is 2.
        for (int i = 0; i < maxOverlap; i++) {
            T valueInSource = sourceArray[a - i - 1];
            T valueInOther = otherArray[b - i - 1];

            // Identical references, including two nulls, count as equal; otherwise equals decides.
            if ((valueInSource != valueInOther) && (valueInSource == null || valueInOther == null || !valueInSource.equals(valueInOther))) {
                return i;
            }
        }

        return maxOverlap;
    }

    public static <T> List<T> getStackDiff(T[] sourceArray, T[] otherArray, int ignoreFrames) {
        if (sourceArray == null || otherArray == null) throw new IllegalArgumentException();

        int a = sourceArray.length;

        int overlappingFrames = countOverlappingFrames(sourceArray, otherArray);

        // Example: a=10, an overlap of 4 and 2 ignored frames give subList(2,6), four frames. If
        // ignored frames plus overlap exceed the length, the result is empty.
        if (a < overlappingFrames + ignoreFrames) {
            return Collections.emptyList();
        }

        return Arrays.asList(sourceArray).subList(ignoreFrames, a - overlappingFrames);
    }

    public static List<StackTraceElement> trimAsyncFrames(List<StackTraceElement> in) {
        int leadingFrames = 0;
        int trailingFrames = 0;
        boolean isAsyncFrameLeading = true;

        // The trailing dot restricts matches to classes inside Async's package and its
        // subpackages.
        String asyncPackagePrefix = Async.class.getPackage().getName() + ".";
        Iterator<StackTraceElement> iterator = in.iterator();
        while (iterator.hasNext()) {
            StackTraceElement e = iterator.next();
            if (e == null || e.getClassName() == null || !e.getClassName().startsWith(asyncPackagePrefix)) {
                isAsyncFrameLeading = false;
                // The trailing count resets at every other frame, so it ends as the number of
                // library frames after the last non-library frame. The leading count stops at the
                // first non-library frame.
                trailingFrames = 0;
            } else {
                if (isAsyncFrameLeading) {
                    leadingFrames++;
                }

                trailingFrames++;
            }
        }

        // An empty list or one made only of library frames yields empty. Example: [L,L,a,L,b,L]
        // gives leading 2 and trailing 1, so subList(2,5) returns [a,L,b].
        if (isAsyncFrameLeading) {
            return Collections.emptyList();
        } else {
            return in.subList(leadingFrames, in.size() - trailingFrames);
        }
    }
}
