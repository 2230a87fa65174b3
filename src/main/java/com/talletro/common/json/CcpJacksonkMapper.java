/*
 * Converts between JSON text and Java objects through one shared Jackson ObjectMapper. Null or
 * empty input is rejected first with ERROR_JSON_PARAMS_ILLEGAL, and any parse or write failure is
 * wrapped as a CcpException with ERROR_JSON_CONVERT_FAIL.
 */
package com.talletro.common.json;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class CcpJacksonkMapper {

	/**
	 * A single mapper instance serves all the static methods and any caller of getObjectMapper, so
	 * configuring it through that getter changes every conversion here.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	public static ObjectMapper getObjectMapper(){
		return objectMapper;
	}

	/**
	 * 字符串
	 * json样式如下：
	 * {
	 * "personName":"李四",
	 * "personAge":"10",
	 * "personTel":"1111111"
	 * }
	 */
	public static Map<String,String> convertStringToMap(String json) throws CcpException{
		// StringUtils.isEmpty treats null and "" alike, while a blank string such as " " passes
		// this check, fails inside readValue and surfaces as ERROR_JSON_CONVERT_FAIL instead.
		if( StringUtils.isEmpty(json) ){
			throw new CcpException(CcpErrorCode.ERROR_JSON_PARAMS_ILLEGAL);
		}
		try {
			return objectMapper.readValue(json, Map.class);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_JSON_CONVERT_FAIL,e);
		}
	}

	/**
	 * 字符串
	 * json样式如下：
	 * {
	 * "personName":"李四",
	 * "personAge":"10",
	 * "personTel":"1111111"
	 * }
	 */
	public static Object convertStringToObject(String json, Class<?> valueType) throws CcpException{
		if( StringUtils.isEmpty(json) || valueType == null ){
			throw new CcpException(CcpErrorCode.ERROR_JSON_PARAMS_ILLEGAL);
		}
		try {
			return objectMapper.readValue(json, valueType);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_JSON_CONVERT_FAIL,e);
		}
	}

	/**
	 * 对象
	 * json样式如下：
	 * {
	 * "personName":"李四",
	 * "personAge":"10",
	 * "personTel":"1111111"
	 * }
	 */
	public static String convertObjectToString(Object value) throws CcpException {
		if( value == null ){
			throw new CcpException(CcpErrorCode.ERROR_JSON_PARAMS_ILLEGAL);
		}
		try {
			return objectMapper.writeValueAsString(value);
		} catch (Exception e) {
			throw new CcpException(CcpErrorCode.ERROR_JSON_CONVERT_FAIL,e);
		}
	}
}
