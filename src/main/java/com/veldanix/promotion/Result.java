/*
 * Models a closed set of download outcomes. The private constructor lets only the three nested
 * classes extend Result, so callers test with instanceof and then cast to read data or exception.
 */
package com.veldanix.promotion;

/**
 * Outcome of a download: Success with its data, Error, or TimeOut.
 */
public abstract class Result<T> {

    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }

    public static final class TimeOut<T> extends Result<T> {
        public Exception exception;

        public TimeOut(Exception exception) {
            this.exception = exception;
        }
    }
}
