/*
 * Error kinds, each carrying the HTTP status code that getCode returns.
 */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {

	HTTP_FORBIDDEN(403), HTTP_INTERNAL_ERROR(500);

	private final int code;

	ApiErrorCode(int code) {
		this.code = code;
	}

	public int getCode() { return code; }
}
