/*
 * Stand-in for GeckoView's GeckoResult, which no package registry here serves: a result that is
 * already complete.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private final T value;

    private GeckoResult(T value) {
        this.value = value;
    }

    public static <T> GeckoResult<T> fromValue(T value) {
        return new GeckoResult<T>(value);
    }

    public T poll(long timeoutMillis) {
        return value;
    }
}
