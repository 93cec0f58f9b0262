/*
 * Success is defined by a null error, so success(null) is a success that carries null, and
 * error(null) also reads as a success. The private constructor leaves the two factories as the
 * only way to build one.
 */
package com.gallanor.laser;

/**
 * A parsed result, or the error that stands in its place.
 */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(GallanorError error);
    }

    public final T result;
    public final GallanorError error;

    private Response(T result, GallanorError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> error(GallanorError error) {
        return new Response<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
