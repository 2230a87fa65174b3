package com.talletro.common.exception;

/**
 * Checked exception thrown by every helper; it carries a CcpErrorCode, and its message names that
 * code, so a logged message tells which failure it was.
 */
public class CcpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 错误码
	 */
	private final CcpErrorCode errorCode;

	public CcpException(CcpErrorCode errorCode) {
		super(getMessage(errorCode));
		this.errorCode = errorCode;
	}

	public CcpException(CcpErrorCode errorCode, Throwable cause) {
		super(getMessage(errorCode), cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the errorCode
	 */
	public CcpErrorCode getErrorCode() {
		return errorCode;
	}

	private static String getMessage(CcpErrorCode errorCode) {
		return errorCode.name() + "(" + errorCode.getCode() + "): " + errorCode.getDescription();
	}
}
