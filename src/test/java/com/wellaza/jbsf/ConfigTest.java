/*
 * Tests Config.bind directly, without HTTP. bind takes a map shaped like parsed JSON, where
 * numbers arrive as Double and arrays as lists of maps, and fills annotated public fields, either
 * as a request body (true) or as the config file (false). Failures come out as a JbsfException
 * with number 480, whose JbsfError names where the bad value was, which parameter it was and, for
 * invalid values, the expected type.
 */
package com.wellaza.jbsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellaza.jbsf.errors.JbsfError;
import com.wellaza.jbsf.errors.JbsfException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigTest {

	public enum Color { RED, GREEN }

	/**
	 * Bound from each map of an items array, which shows that the rename and default rules apply
	 * to nested objects too.
	 */
	public static class Item extends Config {
		@ConfigProperty(name = "label")
		public String text;
		@ConfigProperty(defaultValue = "7")
		public int size;
	}

	public static class Request extends Config {
		@ConfigProperty(name = "src")
		public String source;
		@ConfigProperty(requiredInBody = false)
		public int count;
		@ConfigProperty(requiredInBody = false)
		public Color color;
		@ConfigProperty(requiredInBody = false)
		public Item[] items;
	}

	/**
	 * The arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Returns the JbsfError of the expected failure and fails the test when bind returns normally;
	 * fail throws, so the null return is never reached.
	 */
	private static JbsfError bindError(Config config, Map<String, Object> values, boolean toBody) {
		try {
			config.bind(values, toBody);
		} catch (JbsfException e) {
			assertEquals(480, e.getErrorNumber());
			return e.getJbsfError();
		}
		fail("no error");
		return null;
	}

	@Test
	public void bindsBodyValuesByAnnotationOrFieldName() {
		Request request = new Request();
		// Numbers are given as Double, as a JSON parser yields them, and bind turns 3.0 into the
		// int 3.
		request.bind(map("src", "a.pdf", "count", 3.0, "color", "GREEN", "port", 99.0,
				"items", new ArrayList<Object>(Arrays.asList(map("label", "x"), map("label", "y", "size", 2.0)))), true);
		assertEquals("a.pdf", request.source);
		assertEquals(3, request.count);
		assertEquals(Color.GREEN, request.color);
		// port is accepted only from the config file
		assertEquals(0, request.port);
		assertEquals(2, request.items.length);
		// The first item omits size and gets the default 7; the second item's 2.0 becomes 2.
		assertArrayEquals(new Object[] {"x", 7, "y", 2}, new Object[] {request.items[0].text, request.items[0].size,
				request.items[1].text, request.items[1].size});
	}

	@Test
	public void reportsTheParameterThatIsMissingOrInvalid() {
		JbsfError missing = bindError(new Request(), map(), true);
		assertEquals("MissingInput", missing.getErrorCode());
		assertEquals("body", missing.getErrorDetails().getIn());
		assertEquals("src", missing.getErrorDetails().getAt());

		// Binding as the config file reports the problem in "config" and names address as missing,
		// even though port was given.
		JbsfError config = bindError(new Config(), map("port", 1.0), false);
		assertEquals("MissingInput", config.getErrorCode());
		assertEquals("config", config.getErrorDetails().getIn());
		assertEquals("address", config.getErrorDetails().getAt());

		// The string "3.5" is rejected for an int field, and the expected type is given as
		// integer.
		JbsfError integer = bindError(new Request(), map("src", "a", "count", "3.5"), true);
		assertEquals("InvalidInput", integer.getErrorCode());
		assertEquals("count", integer.getErrorDetails().getAt());
		assertEquals("integer", integer.getErrorDetails().getExpected().get("type"));

		// Constant names are matched case by case: "red" does not match RED, and the expected type
		// lists every constant.
		JbsfError constant = bindError(new Request(), map("src", "a", "color", "red"), true);
		assertEquals("one of \"RED\", \"GREEN\"", constant.getErrorDetails().getExpected().get("type"));

		JbsfError array = bindError(new Request(), map("src", "a", "items", "x"), true);
		assertEquals("array", array.getErrorDetails().getExpected().get("type"));
	}

	@Test
	public void configFileValuesTakeDefaults() {
		Config config = new Config();
		config.bind(map("address", "127.0.0.1", "logLevel", 30.0, "logFileLocation", "x.log"), false);
		// port and requestTimeoutSeconds were left out and take their defaults 12345 and 300,
		// while the given 30.0 becomes 30.
		assertEquals(12345, config.port);
		assertEquals(300, config.requestTimeoutSeconds);
		assertEquals(30, config.logLevel);
	}
}
