/*
 * Exercises the three static conversions of CcpJacksonkMapper between JSON text and Java values.
 * It checks both the results and the CcpErrorCode that each failure carries.
 */
package com.talletro.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talletro.common.exception.CcpErrorCode;
import com.talletro.common.exception.CcpException;
import com.talletro.common.mina.client.CcpMinaConfig;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class CcpJacksonkMapperTest {

	@Test
	public void convertsTextToMapAndRefusesEmptyOrBadText() throws CcpException {
		Map<String, String> map = CcpJacksonkMapper.convertStringToMap("{\"personName\":\"李四\",\"personAge\":\"10\"}");
		assertEquals("李四", map.get("personName"));
		assertEquals("10", map.get("personAge"));
		// Empty text is refused as illegal params, while malformed text such as {bad is reported
		// as a convert failure; the message check relies on CcpException naming the code.
		assertEquals(CcpErrorCode.ERROR_JSON_PARAMS_ILLEGAL,
				assertThrows(CcpException.class, () -> CcpJacksonkMapper.convertStringToMap("")).getErrorCode());
		CcpException e = assertThrows(CcpException.class, () -> CcpJacksonkMapper.convertStringToMap("{bad"));
		assertEquals(CcpErrorCode.ERROR_JSON_CONVERT_FAIL, e.getErrorCode());
		assertEquals(true, e.getMessage().contains("ERROR_JSON_CONVERT_FAIL"));
	}

	@Test
	public void convertsTextToObjectOfClass() throws CcpException {
		CcpMinaConfig config = (CcpMinaConfig) CcpJacksonkMapper.convertStringToObject(
				"{\"host\":\"127.0.0.1\",\"port\":11111}", CcpMinaConfig.class);
		assertEquals("127.0.0.1", config.getHost());
		assertEquals(11111, config.getPort());
		// The test expects an unknown property to fail the conversion rather than be ignored.
		assertEquals(CcpErrorCode.ERROR_JSON_CONVERT_FAIL, assertThrows(CcpException.class,
				() -> CcpJacksonkMapper.convertStringToObject("{\"nothere\":1}", CcpMinaConfig.class)).getErrorCode());
	}

	@Test
	public void convertsObjectToText() throws CcpException {
		// A single-entry map has only one possible key order, so the exact JSON string can be
		// compared.
		assertEquals("{\"cmd\":\"doPush\"}", CcpJacksonkMapper.convertObjectToString(Collections.singletonMap("cmd", "doPush")));
		assertEquals(CcpErrorCode.ERROR_JSON_PARAMS_ILLEGAL,
				assertThrows(CcpException.class, () -> CcpJacksonkMapper.convertObjectToString(null)).getErrorCode());
	}
}
