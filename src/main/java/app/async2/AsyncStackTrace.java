/*
 * Records asynchronous stack traces across callback hops. While the enabled flag is false, capture
 * and push return null and restore returns at once. A thread-local chain of Frames marks the trace
 * a callback was scheduled under. push adds a frame before such a callback runs, and restore must
 * receive the frame push returned so the chain unwinds afterwards. A trace created inside a frame
 * keeps that frame as its parent, so getFrames can walk from trace to parent trace and cut each
 * segment where its stack meets the stack at the push.
 */
package app.async2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.Logger;

public class AsyncStackTrace {
    private static final String TAG = AsyncStackTrace.class.getSimpleName();
    private static boolean enabled = false;

    /**
     * Links a trace to the Throwable taken when it was pushed and to the frame that was current
     * before it, forming a per-thread stack.
     */
    public static class Frame {
        private final AsyncStackTrace trace;
        private final Throwable origin;
        private final Frame previous;

        private Frame(AsyncStackTrace trace, Throwable origin, Frame previous) {
            this.trace = trace;
            this.origin = origin;
            this.previous = previous;
        }
    }

    private static ThreadLocal<Frame> currentFrame = new ThreadLocal<>();

    public static AsyncStackTrace capture(int skipFrames) {
        if (!enabled) {
            return null;
        }

        // skipFrames + 1 also hides this capture call from the recorded stack.
        return create(new Throwable(), skipFrames + 1);
    }

    public static AsyncStackTrace create(Throwable throwable, int skipFrames) {
        return new AsyncStackTrace(throwable, skipFrames, currentFrame.get());
    }

    public static Frame push(AsyncStackTrace trace) {
        if (!enabled) {
            return null;
        }

        Throwable throwable = new Throwable();

        Frame before = currentFrame.get();
        currentFrame.set(new Frame(trace, throwable, before));

        // Returns the previous frame, which the caller must pass to restore to pop this one.
        return before;
    }

    public static void restore(Frame frame) {
        if (!enabled) {
            return;
        }

        Frame current = currentFrame.get();
        if (current == null) {
            Logger.error(TAG, "Tried to restore async stack on wrong thread where no stack was saved.");
            return;
        }

        // missedRestore stays true only when the current frame sits directly above the target.
        // Each extra step down means a nested push was never restored; this is logged, but the
        // chain is still unwound.
        boolean missedRestore = true;
        while (current != null && current.previous != frame) {
            current = current.previous;
            missedRestore = false;
        }

        // Reaching the bottom without meeting frame means it was never on this thread's chain, so
        // the chain is left unchanged.
        if (current == null) {
            Logger.error(TAG, "Tried to restore async stack on wrong thread.");
            return;
        } else if (!missedRestore) {
            Logger.error(TAG, "Missed restoring async stack frame.");
        }

        currentFrame.set(frame);
    }

    private final Throwable throwable;
    private final int skipFrames;
    private final Frame parent;

    private AsyncStackTrace(Throwable throwable, int skipFrames, Frame parent) {
        this.throwable = throwable;
        this.skipFrames = skipFrames;
        this.parent = parent;
    }

    public StackTraceElement[] getStackTrace() {
        return throwable.getStackTrace();
    }

    public List<List<StackTraceElement>> getFrames() {
        List<List<StackTraceElement>> frames = new ArrayList<>();

        AsyncStackTrace current = this;
        while (current != null) {
            List<StackTraceElement> frame;
            // A root trace has no push point to trim against, so only its first skipFrames entries
            // are dropped. With 3 elements and skipFrames 5 the segment is left out entirely.
            if (current.parent == null) {
                StackTraceElement[] elements = current.throwable.getStackTrace();
                if (current.skipFrames <= elements.length) {
                    frame = Arrays.asList(elements).subList(current.skipFrames, elements.length);
                    frames.add(frame);
                }
            } else {
                // For a nested trace, the frames it shares at the bottom with the stack at push
                // time are trimmed, leaving only what ran inside the callback.
                frame = StackTraceUtils.trimCommonFrames(
                        current.throwable.getStackTrace(),
                        current.parent.origin.getStackTrace(),
                        current.skipFrames);
                frames.add(frame);
            }
            // Moves on to the trace that was active when the parent frame was pushed.
            current = current.parent == null ? null : current.parent.trace;
        }

        return frames;
    }

    public void printTo(PrintWriter printWriter) {
        boolean isFirst = true;
        for (List<StackTraceElement> frame : getFrames()) {
            if (frame == null) {
                continue;
            }
            // Frames of the async package are stripped from both ends of each segment, and
            // segments after the first are separated by a "<~>" line.
            frame = StackTraceUtils.filterAsyncFrames(frame);
            if (isFirst) {
                isFirst = false;
            } else {
                printWriter.println("  <~>");
            }
            for (StackTraceElement stackTraceElement : frame) {
                if (stackTraceElement != null) {
                    printWriter.println("  at " + stackTraceElement.toString());
                }
            }
        }
    }

    @Override
    public String toString() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printTo(printWriter);
        printWriter.flush();

        return stringWriter.toString();
    }
}
