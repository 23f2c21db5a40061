// Stand-in for com.google.devtools.build.android.desugar.runtime.ThrowableExtension (desugar
// runtime): on Java 7+ runtimes it hands on to Throwable itself.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
