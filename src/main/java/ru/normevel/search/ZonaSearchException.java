/*
 * Wraps another exception and renders its class, message, stack and chain of causes as text, which
 * is cached on first use. getMessage exposes only a generic label, plus a network-unreachable hint
 * for matching failures.
 */
package ru.normevel.search;

import java.net.UnknownHostException;

import ru.normevel.core.utils.IValueProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

public class ZonaSearchException extends Exception {
    private Exception innerException;
    private String stackTrace = null;

    /**
     * The inner message is compared against this provider's value before it is included in
     * toString.
     */
    private static final IValueProvider<String> ZONA_HOST = ComplexVariable.create("search.", Variable.ZONA_RU);

    /**
     * The inner exception is not passed to super, so getCause on this exception returns null; only
     * getInnerException exposes it.
     */
    public ZonaSearchException(Exception innerException) {
        this.innerException = innerException;
    }

    @Override
    public String toString() {
        if (stackTrace == null) {
            String message;
            StringBuilder builder = new StringBuilder("ZonaSearchException occured: " + innerException.getClass() + "\n");

            message = innerException.getMessage();
            // messages mentioning the search host are left out
            if (message != null && !message.contains(ZONA_HOST.getValue())) {
                builder.append("message: ").append(message).append("\n");
            }

            for (StackTraceElement element : innerException.getStackTrace()) {
                builder.append("  ").append(element.toString()).append("\n");
            }

            Throwable cause = innerException.getCause();
            while (cause != null) {
                // Each cause contributes only this prefix and its stack frames, without its class
                // or message.
                builder.append("Caused by:");
                for (StackTraceElement element : cause.getStackTrace()) {
                    builder.append("  ").append(element.toString()).append("\n");
                }
                cause = cause.getCause();
            }

            stackTrace = builder.toString();
        }
        return stackTrace;
    }

    public Exception getInnerException() {
        return innerException;
    }

    /**
     * Prints the cached rendering to stderr in place of the standard trace.
     */
    public void printStackTrace() {
        System.err.println(toString());
    }

    /**
     * Never includes the inner message text. Example: an inner UnknownHostException yields
     * "ZonaSearchException: Network is unreachable", while any other failure yields just
     * "ZonaSearchException".
     */
    public String getMessage() {
        StringBuilder builder = new StringBuilder("ZonaSearchException");
        if (innerException instanceof UnknownHostException ||
            (innerException.getMessage() != null && innerException.getMessage().contains("Network is unreachable"))) {
            builder.append(": Network is unreachable");
        }
        return builder.toString();
    }
}
