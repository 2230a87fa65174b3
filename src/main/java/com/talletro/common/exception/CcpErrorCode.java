/*
 * Lists the kinds of failure a CcpException can carry. Each constant pairs a numeric code with a
 * short English description, and CcpException puts both into its message. The leading digits group
 * the codes: 100000 is internal, 101xxx JSON, 102xxx MINA, 103xxx MongoDB and 104xxx Redis.
 */
package com.talletro.common.exception;

/**
 * Error codes carried by CcpException, one for each kind of failure the helpers report.
 */
public enum CcpErrorCode {

	ERROR_CCP_INTERNAL(100000, "ccp internal error"),

	ERROR_JSON_PARAMS_ILLEGAL(101001, "json params illegal"),
	ERROR_JSON_CONVERT_FAIL(101002, "json convert fail"),

	ERROR_MINA_PARAMS_ILLEGAL(102001, "mina params illegal"),
	ERROR_WRITE_PARAMS_ILLEGAL(102002, "write params illegal"),
	ERROR_WRITE_CLIENT_FAIL(102003, "write client fail"),

	ERROR_MONGODB_PARAM_ILLEGAL(103001, "mongodb param illegal"),
	ERROR_MONGODB_SET_POOL_FAIL(103002, "mongodb set pool fail"),
	ERROR_MONGODB_OPERATE_FAIL(103003, "mongodb operate fail"),

	ERROR_REDIS_POOL_ILLEGAL(104001, "redis pool illegal"),
	ERROR_REDIS_PARAM_ILLEGAL(104002, "redis param illegal"),
	ERROR_REDIS_OPERATE_FAIL(104003, "redis operate fail");

	/**
	 * 错误码
	 */
	private final int code;
	/**
	 * 错误描述
	 */
	private final String description;

	/**
	 * Enum constructors are private, and both fields are final, so a constant's code and
	 * description are fixed once the enum loads.
	 */
	private CcpErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
}
