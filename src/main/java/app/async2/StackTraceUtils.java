/*
 * Shortens stack traces for asynchronous traces. One helper trims the bottom frames a stack shares
 * with an earlier stack; the other strips async-package frames from both ends.
 */
package app.async2;

import app.async.Async;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StackTraceUtils {
    /**
     * Counts equal entries from the ends of both arrays. For example, [x, y, m, r] against [z, m,
     * r] gives 2, and a null array gives 0.
     */
    private static <T> int commonSuffixLength(T[] a, T[] b) {
        if (a == null || b == null) {
            return 0;
        }

        int aLength = a.length;
        int bLength = b.length;
        int maxSuffixLength = Math.min(aLength, bLength);

        for (int i = 0; i < maxSuffixLength; i++) {
            T aValue = a[aLength - i - 1];
            T bValue = b[bLength - i - 1];

            // Checks reference equality first so that two nulls count as equal.
            if (aValue != bValue && (aValue == null || bValue == null || !aValue.equals(bValue))) {
                return i;
            }
        }

        return maxSuffixLength;
    }

    public static <T> List<T> trimCommonFrames(T[] platformFrames, T[] previousFrames, int skipFrames) {
        if (platformFrames == null || previousFrames == null) {
            throw new IllegalArgumentException();
        }

        int platformFramesLength = platformFrames.length;
        int commonSuffixLength = commonSuffixLength(platformFrames, previousFrames);

        // Keeps entries from skipFrames up to where the shared bottom begins, or returns an empty
        // list when these overlap. Length 10, common 4 and skip 2 keep indexes 2 to 5; length 5,
        // common 4 and skip 2 give an empty list.
        return platformFramesLength < commonSuffixLength + skipFrames
                ? Collections.emptyList()
                : Arrays.asList(platformFrames).subList(skipFrames, platformFramesLength - commonSuffixLength);
    }

    public static List<StackTraceElement> filterAsyncFrames(List<StackTraceElement> stackTraceElements) {
        boolean allAsync = true;
        int prefixAsyncFrameCount = 0;
        int postfixAsyncFrameCount = 0;
        String asyncPackage = Async.class.getPackage().getName() + ".";

        for (StackTraceElement stackTraceElement : stackTraceElements) {
            // The prefix count stops at the first non-async frame. The postfix count resets at
            // every non-async frame, so it ends as the length of the async run at the bottom.
            if (stackTraceElement != null && stackTraceElement.getClassName() != null && stackTraceElement.getClassName().startsWith(asyncPackage)) {
                if (allAsync) {
                    ++prefixAsyncFrameCount;
                }
                ++postfixAsyncFrameCount;
            } else {
                allAsync = false;
                postfixAsyncFrameCount = 0;
            }
        }

        // An empty list, or one made only of async frames, yields an empty list. For example [A,
        // A, u, A, v, A], with A async, gives [u, A, v].
        return allAsync
                ? Collections.emptyList()
                : stackTraceElements.subList(prefixAsyncFrameCount, stackTraceElements.size() - postfixAsyncFrameCount);
    }
}
