/*
 * Has only a cause constructor, so its message comes from the cause.
 */
package com.gallanor.laser;

/**
 * 回复无法解析
 */
public class ParseError extends GallanorError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
