/*
 * Static JSON helpers built on one shared HibernateObjectMapper. A SerializableObject gets
 * preMarshal before it is written and postMarshal after. It gets postUnmarshal after it is read.
 * Jackson failures are rethrown as IllegalArgumentException with the cause attached.
 */
package bralabex.data.jackson;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import bralabex.core.io.SerializableObject;
import bralabex.core.util.ZFileUtils;

public abstract class JacksonUtils {
	
	/**
	 * Single mapper shared by every call; it is configured once in its constructor and not changed
	 * here.
	 */
	private static HibernateObjectMapper objectMapper = new HibernateObjectMapper();
	
	private JacksonUtils() {}
	
	public static String toJson(Object value) {
		String json = null;
		
		// Runs before writing, so whatever the hook changes is what gets serialized.
		if (value instanceof SerializableObject)
			((SerializableObject)value).preMarshal();
		
		try {
			json = objectMapper.writeValueAsString(value);
		} catch (Exception e) {
            throw new IllegalArgumentException("failed to write value[" + value + "] as json", e);
		}
		
		if (value instanceof SerializableObject)
			((SerializableObject)value).postMarshal();
		
		return json;
	}

	public static <T> T toObject(Path jsonFilePath, Class<T> clazz) {
		String json = null;
		try {
			// A failed file read becomes IllegalStateException naming the path; malformed JSON
			// fails later, in toObject(String, Class).
			json = ZFileUtils.readString(jsonFilePath);
		} catch (IOException e) {
			throw new IllegalStateException("failed to read file: " + jsonFilePath, e);
		}
		return toObject(json, clazz);
	}
	
	public static Map toMap(String json) {
		// Returns Jackson's default Map for a JSON object, holding nested maps, lists and scalar
		// values.
		return toObject(json, Map.class);
	}

	public static <T> T toObject(String json, Class<T> clazz) {
		T obj = null;
		try {
			obj = objectMapper.readValue(json, clazz);
		} catch (Exception e) {
			throw new IllegalArgumentException("failed to read " + clazz.getName() + " from json string", e);
		}
		
		if (obj instanceof SerializableObject)
			((SerializableObject)obj).postUnmarshal();
		
		return obj;
	}
	
}
