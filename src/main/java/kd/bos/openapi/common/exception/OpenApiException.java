/*
 * An unchecked exception that carries an ApiErrorCode along with its message and optional cause.
 * The two-argument constructor leaves the cause null.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

	private final ApiErrorCode errorCode;

	public OpenApiException(ApiErrorCode errorCode, String message) {
		this(null, errorCode, message);
	}

	public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ApiErrorCode getErrorCode() { return errorCode; }
}
