/*
 * Unchecked base exception: each of its four constructors hands the optional message and cause
 * straight to RuntimeException, so throwers need not declare it.
 */
package com.fenvenex.xxyysngt.exception;

/**
 *
 * 基础异常
 *
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException() {
		super();
	}

	public BaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BaseException(String detailMessage) {
		super(detailMessage);
	}

	public BaseException(Throwable throwable) {
		super(throwable);
	}


}
