/*
 * Field writers that emit a JSON field only when its value is non-null, so absent values are left
 * out rather than written as JSON null.
 */
package com.jalranix.android.client.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class JacksonUtil {

	public static void writeStringField(JsonGenerator jg, String fieldName,
			String value) throws JsonGenerationException, IOException {
		if (value != null) {
			jg.writeStringField(fieldName, value);
		}
	}

	/**
	 * Because both Integer and Long overloads exist, a bare null literal as the third argument
	 * does not compile. Callers must pass a typed variable.
	 */
	public static void writeNumberField(JsonGenerator jg, String fieldName,
			Integer number) throws JsonGenerationException, IOException {
		if (number != null) {
			jg.writeNumberField(fieldName, number);
		}
	}

	public static void writeNumberField(JsonGenerator jg, String fieldName,
			Long number) throws JsonGenerationException, IOException {
		if (number != null) {
			jg.writeNumberField(fieldName, number);
		}
	}

	public static void writeBooleanField(JsonGenerator jg, String fieldName,
			Boolean value) throws JsonGenerationException, IOException {
		if (value != null) {
			jg.writeBooleanField(fieldName, value);
		}
	}
}
