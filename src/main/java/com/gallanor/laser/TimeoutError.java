package com.gallanor.laser;

/**
 * 请求超时
 */
public class TimeoutError extends GallanorError {
}
