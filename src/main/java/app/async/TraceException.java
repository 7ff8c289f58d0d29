/*
 * Wraps a failure together with the async trace captured where it was raised, and prints a report
 * that joins the thrown frames with that trace. printStackTrace first writes the chain of class
 * names ending in the innermost message. It then writes each cause's frames, innermost first, with
 * every block ending in a --- line, and finally the captured trace.
 */
package app.async;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import app.async2.AsyncStackTrace;
import app.async2.StackTraceUtils;

public class TraceException extends Exception {

    private final AsyncStackTrace context;

    public TraceException(Exception source, AsyncStackTrace context) {
        super(source);
        this.context = context;
    }

    /**
     * Skips nested TraceExceptions and returns the first other cause. A TraceException built with
     * a null source has a null cause, so this returns null.
     */
    public Exception getRootException(){
        Throwable root = this;
        do {
            root = root.getCause();
        } while(root instanceof TraceException);

        return (Exception) root;
    }

    private void printContext(PrintWriter writer) {
        context.printTo(writer);
    }

    private void printAll(PrintWriter writer) {
        printChain(writer);
        printCauses(writer);
    }

    /**
     * With no trace, only the frames are printed. A nested TraceException delegates, so the
     * innermost wrapper's trace is used. Otherwise the cause's frames are printed against the
     * trace's stack, followed by the trace.
     */
    private void printCauses(PrintWriter writer) {
        if (context == null) {
            printFrames(writer, null, this);
            return;
        }

        if (getCause() instanceof TraceException) {
            ((TraceException)getCause()).printCauses(writer);
            return;
        }

        printFrames(writer, context.getStackTrace(), getCause());
        printContext(writer);
    }

    /**
     * For example, a TraceException wrapping IOException("x") prints "app.async.TraceException:
     * java.io.IOException: x" on one line.
     */
    private void printChain(PrintWriter writer) {
        Throwable ex = this;
        while(true) {
            writer.print(ex.getClass().getName() + ": ");
            if(ex.getCause() != null && ex.getCause() != ex) {
                ex = ex.getCause();
                continue;
            }

            writer.println(ex.getMessage());
            break;
        }
    }

    /**
     * Recursing into the cause first, with this throwable's own frames as context, makes the
     * output run from the innermost cause outward.
     */
    private void printFrames(PrintWriter writer, StackTraceElement[] context, Throwable toPrint) {
        if (toPrint == null) {
            return;
        }

        if (toPrint.getCause() != toPrint) {
            printFrames(writer, toPrint.getStackTrace(), toPrint.getCause());
        }

        List<StackTraceElement> filteredOuters;

        if (context == null) {
            filteredOuters = Arrays.asList(toPrint.getStackTrace());
        } else {
            // Frames pass through StackTraceUtils.trimCommonFrames against context; a null return
            // prints no frames for this level.
            filteredOuters = StackTraceUtils.trimCommonFrames(toPrint.getStackTrace(), context, 0);
        }

        if (filteredOuters != null) {
            filteredOuters = StackTraceUtils.filterAsyncFrames(filteredOuters);
            for (StackTraceElement stackTraceElement : filteredOuters) {
                if (stackTraceElement != null) {
                    writer.println("  at " + stackTraceElement.toString());
                }
            }
        }

        writer.println("---");
    }

    @Override
    public void printStackTrace(PrintStream stream) {
        // The writer wraps the stream without autoflush, so the flush in finally is what pushes
        // the output, even if printing throws.
        PrintWriter writer = new PrintWriter(stream, false);
        try {
            printAll(writer);
        } finally {
            writer.flush();
        }
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        printAll(writer);
    }
}
