/*
 * Static helpers that read loosely typed JSON values into Java primitives and strings. Values
 * taken from org.json objects and arrays go through toLong, toInt, toShort and toBoolean, which
 * accept numbers and numeric strings. The overloads that take a default return it on missing, null
 * or unparsable input, and the others throw JSONException. A second group reads the value at an
 * android.util.JsonReader's current position. getStringArray and setStringArray keep a string
 * array in SharedPreferences as the text of a JSON array, so getStringArray reads back what
 * setStringArray wrote.
 */
package de.evlator.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

  /**
   * Private so that this holder of static helpers is not instantiated.
   */
  private JSONUtils() {
  }

  /**
   * Liefert den Wert einer Eigenschaft (vom Urprungstyp long) eines {@link JSONObject}s oder einen Defaultwert
   * 
   * @param json {@link JSONObject}
   * @param name Name der Eigenschaft
   * @param def Defaultwert, wenn die Eigenschaft nicht exisistiert oder eine JSONException geworfen wird
   * @return Wert der Eigenschaft oder Defaultwert
   */
  public static long getLong(JSONObject json, String name, long def) {
    // has() guards the lookup so a missing key yields def. A present key goes through
    // toLong(Object,long), which itself returns def for null or unconvertible values, so the catch
    // only covers the get call.
    if (json.has(name)) {
      try {
        def = toLong(json.get(name), def);
      }
      catch (JSONException e) {
      }
    }
    return def;
  }

  /**
   * Lenient conversion: null and JSONObject.NULL give the default, strings are parsed as base-10
   * longs, and any Number is truncated by longValue. For example, Double 12.9 gives 12, while the
   * string "12.9" fails parsing and gives the default. Any other type, such as Boolean, also gives
   * the default.
   */
  public static long toLong(Object value, long defaultValue) {
    if (value == null || value == JSONObject.NULL)
      return defaultValue;

    if (value instanceof String) {
      try {
        return Long.parseLong((String) value);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    if (long.class.isAssignableFrom(value.getClass())) {
      return (long.class.cast(value)).longValue();
    }
    if (Long.class.isAssignableFrom(value.getClass())) {
      return (Long.class.cast(value)).longValue();
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return defaultValue;
  }

  /**
   * json.get throws JSONException for a missing name, so this fails rather than defaulting.
   */
  public static long toLong(JSONObject json, String name) throws JSONException {
    return toLong(json.get(name));
  }

  /**
   * Strict counterpart of toLong(Object,long): the conversions are the same, but failures surface
   * as JSONException. JSONObject.NULL is neither a String nor a Number, so it reaches the final
   * throw rather than the null check.
   */
  public static long toLong(Object value) throws JSONException {
    if (value == null)
      throw new JSONException("value is null");

    if (value instanceof String) {
      try {
        return Long.parseLong((String) value);
      }
      catch (NumberFormatException e) {
        throw new JSONException(e.getMessage());
      }
    }
    if (long.class.isAssignableFrom(value.getClass())) {
      return (long.class.cast(value)).longValue();
    }
    if (Long.class.isAssignableFrom(value.getClass())) {
      return (Long.class.cast(value)).longValue();
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    throw new JSONException("value is not convertable");
  }

  public static int toInt(JSONObject json, String name) throws JSONException {
    return toInt(json.get(name));
  }

  /**
   * Liefert den Wert einer Eigenschaft (vom Urprungstyp int) eines {@link JSONObject}s oder einen Defaultwert
   * 
   * @param json {@link JSONObject}
   * @param name Name der Eigenschaft
   * @param def Defaultwert, wenn die Eigenschaft nicht exisistiert oder eine JSONException geworfen wird
   * @return Wert der Eigenschaft oder Defaultwert
   */
  public static int getInt(JSONObject json, String name, int def) {
    if (json.has(name)) {
      try {
        def = toInt(json.get(name), def);
      }
      catch (JSONException e) {
      }
    }
    return def;
  }

  /**
   * Liefert den Wert einer Eigenschaft (vom Urprungstyp int) eines {@link JSONArray}s oder einen Defaultwert
   * 
   * @param json {@link JSONArray}
   * @param index Index der Eigenschaft
   * @param def Defaultwert, wenn die Eigenschaft nicht exisistiert oder eine JSONException geworfen wird
   * @return Wert der Eigenschaft oder Defaultwert
   */
  public static int getInt(JSONArray json, int index, int def) {
    // The bounds check keeps opt within the array. A JSON null element, held as JSONObject.NULL,
    // is rejected by the strict toInt, so it also yields def.
    if (index >= 0 && json.length() > index) {
      try {
        def = toInt(json.opt(index));
      }
      catch (JSONException e) {
      }
    }
    return def;
  }

  /**
   * Numbers are narrowed by intValue, which keeps the low 32 bits: Long 4294967297 (2^32 + 1)
   * gives 1. The same digits as a String overflow Integer.parseInt and give the default.
   */
  public static int toInt(Object value, int defaultValue) {
    if (value == null || value == JSONObject.NULL)
      return defaultValue;

    if (value instanceof String) {
      try {
        return Integer.parseInt((String) value);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    if (int.class.isAssignableFrom(value.getClass())) {
      return (int.class.cast(value)).intValue();
    }
    if (Integer.class.isAssignableFrom(value.getClass())) {
      return (Integer.class.cast(value)).intValue();
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return defaultValue;
  }

  /**
   * Throwing variant used by toInt(JSONObject,String) and getInt(JSONArray,int,int). Parse errors
   * keep the NumberFormatException message inside the JSONException.
   */
  public static int toInt(Object value) throws JSONException {
    if (value == null)
      throw new JSONException("value is null");

    if (value instanceof String) {
      try {
        return Integer.parseInt((String) value);
      }
      catch (NumberFormatException e) {
        throw new JSONException(e.getMessage());
      }
    }
    if (int.class.isAssignableFrom(value.getClass())) {
      return (int.class.cast(value)).intValue();
    }
    if (Integer.class.isAssignableFrom(value.getClass())) {
      return (Integer.class.cast(value)).intValue();
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    throw new JSONException("value is not convertable");
  }

  /**
   * Numbers are narrowed by shortValue to their low 16 bits, so Integer 70000 becomes 4464 (70000
   * - 65536). The string "70000" is out of range for parseShort and throws instead.
   */
  public static short toShort(Object value) throws JSONException {
    if (value == null)
      throw new JSONException("value is null");

    if (value instanceof String) {
      try {
        return Short.parseShort((String) value);
      }
      catch (NumberFormatException e) {
        throw new JSONException(e.getMessage());
      }
    }
    if (short.class.isAssignableFrom(value.getClass())) {
      return (short.class.cast(value)).shortValue();
    }
    if (Short.class.isAssignableFrom(value.getClass())) {
      return (Short.class.cast(value)).shortValue();
    }
    if (value instanceof Number) {
      return ((Number) value).shortValue();
    }
    throw new JSONException("value is not convertable");
  }

  /**
   * Same narrowing as toShort(Object), but null, JSONObject.NULL, unparsable strings and other
   * types give defaultValue instead of an exception.
   */
  public static short toShort(Object value, short defaultValue) {
    if (value == null || value == JSONObject.NULL)
      return defaultValue;

    if (value instanceof String) {
      try {
        return Short.parseShort((String) value);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    if (short.class.isAssignableFrom(value.getClass())) {
      return (short.class.cast(value)).shortValue();
    }
    if (Short.class.isAssignableFrom(value.getClass())) {
      return (Short.class.cast(value)).shortValue();
    }
    if (value instanceof Number) {
      return ((Number) value).shortValue();
    }
    return defaultValue;
  }

  /**
   * Only Java null is rejected. JSONObject.NULL is converted with toString, giving the text
   * "null", and numbers or booleans give their usual text.
   */
  public static String toNotNullString(Object value) throws JSONException {
    if (value == null)
      throw new JSONException("value is null");
    return value instanceof String ? (String) value : value.toString();
  }

  /**
   * A missing key gives null. Otherwise the value from opt is passed to Helper.selectNot together
   * with JSONObject.NULL, and that result is returned as is.
   */
  public static Object getValueOrNull(JSONObject json, String name) {
    return json.has(name) ? Helper.selectNot(JSONObject.NULL, json.opt(name)) : null;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static String getStringOrNull(JsonReader jsonReader) throws IOException {
    // Must be called with the reader on a value. STRING and NUMBER are both read as text, so 42
    // comes back as "42", and BOOLEAN comes back as "true" or "false". Any other token, such as
    // BEGIN_OBJECT, reaches the IllegalStateException without the reader being advanced.
    final JsonToken jsonToken = jsonReader.peek();
    switch (jsonToken) {
      case STRING:
      case NUMBER:
        // empty strings are treated as null
        final String value = jsonReader.nextString();
        return value != null && value.length() != 0 ? value : null;
      case NULL:
        jsonReader.skipValue();
        return null;
      case BOOLEAN:
        return String.valueOf(jsonReader.nextBoolean());
    }

    throw new IllegalStateException();
  }

  public static String optString(JSONObject json, String name) {
    // Unlike the JsonReader version, only values that are already Strings are returned; a number
    // or boolean stored under name gives null.
    return _getStringOrNull(getValueOrNull(json, name));
  }

  public static String getStringOrNull(JSONObject json, String name) {
    // Same result as optString for every input.
    return _getStringOrNull(getValueOrNull(json, name));
  }

  private static String _getStringOrNull(final Object value) {
    return value instanceof String ? (String) value : null;
  }

  public static boolean optBoolean(JSONObject json, String name) {
    // Missing keys, JSON null and values that toBoolean cannot convert all give false, so a stored
    // false cannot be told apart from an absent key.
    final Object value = getValueOrNull(json, name);
    if (value != null) {
      try {
        return toBoolean(value);
      }
      catch (JSONException e) {
      }
    }
    return false;
  }

  /**
   * Accepts Boolean, the strings "true" and "false" in any case, and integer strings, where 0 is
   * false and any other value is true. Numbers are judged by their intValue, so Double 0.5
   * truncates to 0 and gives false. A string such as "yes" fails both comparisons and parseInt, is
   * not a Number, and ends in JSONException.
   */
  public static boolean toBoolean(Object value) throws JSONException {
    if (value instanceof Boolean)
      return (Boolean) value;
    if (boolean.class.isInstance(value))
      return boolean.class.cast(value);

    if (value instanceof String) {
      if (((String)value).equalsIgnoreCase(Boolean.FALSE.toString())) {
        return Boolean.FALSE;
      }
      if (((String)value).equalsIgnoreCase(Boolean.TRUE.toString())) {
        return Boolean.TRUE;
      }
      try {
        return Integer.parseInt((String) value) != 0;
      }
      catch (NumberFormatException e) {
      }
    }
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    throw new JSONException("value is not convertable");
  }

  /**
   * Get a String-Array from an {@link SharedPreferences}
   */
  public static String[] getStringArray(SharedPreferences sharedPreferences, String key) {
    // A missing key gives null, which is distinct from a stored empty array, which gives a
    // zero-length result.
    if (sharedPreferences.contains(key)) {
      try {
        // getString throws ClassCastException when the preference holds a non-string value, and
        // stored text that is not a JSON array throws JSONException. Each failure is logged, and
        // the method falls through to return null.
        final JSONArray jsonArray = new JSONArray(sharedPreferences.getString(key, null));
        final String[] result = new String[jsonArray.length()];
        for (int i = 0, j = jsonArray.length(); i < j; i++) {
          // getString turns non-string elements into their text instead of failing; a stored null
          // element is read back as null.
          result[i] = jsonArray.isNull(i) ? null : jsonArray.getString(i);
        }
        return result;
      }
      catch (JSONException e) {
        Log.e(JSONUtils.class, "error parsing preference", e);
      }
      catch (ClassCastException e) {
        Log.e(JSONUtils.class, "error parsing preference", e);
      }
      catch (NullPointerException e) {
        Log.e(JSONUtils.class, "error parsing preference", e);
      }
    }
    return null;
  }

  /**
   * Put a String-Array into a {@link SharedPreferences}
   */
  public static SharedPreferences.Editor setStringArray(SharedPreferences.Editor sharedPreferencesEditor, String key, String... values) {
    // Serializes values as JSON array text under key, the format getStringArray parses. The editor
    // is returned for chaining, and nothing is saved until the caller commits or applies it.
    return sharedPreferencesEditor.putString(key, new JSONArray(Arrays.asList(values)).toString());
  }

  /**
   * Liest ein long-Wert aus einem {@link JsonReader}
   * 
   * @param jsonReader
   * @return wert
   * @throws JSONException
   * @throws IOException
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static long nextLong(JsonReader jsonReader) throws JSONException, IOException {
    // Reader failures are rethrown as JSONException. IllegalStateException occurs when the next
    // token is not a number or string, and NumberFormatException when it cannot be read as a long,
    // e.g. 1.5.
    try {
      return jsonReader.nextLong();
    }
    catch (IllegalStateException e) {
      throw new JSONException(e.getMessage());
    }
    catch (NumberFormatException e) {
      throw new JSONException(e.getMessage());
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static short getShort(JsonReader jsonReader, short defValue) throws IOException {
    // The value is read as a long and cast, which keeps its low 16 bits, so 70000 becomes 4464.
    // Reader exceptions propagate to the caller.
    return (short) jsonReader.nextLong();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static int getInt(JsonReader jsonReader, int defValue) throws IOException {
    return jsonReader.nextInt();
  }

  /**
   * Wenn ein Error auftritt, wird der Default-Value zurückgeliefert
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static boolean getBoolean(JsonReader jsonReader, boolean defValue) throws IOException {
    // Numbers are read with nextInt, so any non-zero integer is true. Strings must hold an
    // integer: "1" is true, but "true" fails parsing, is logged and gives defValue. The string is
    // consumed before parsing, so the reader has moved past it even when parsing fails.
    switch (jsonReader.peek()) {
      case BOOLEAN:
        return jsonReader.nextBoolean();
      case NUMBER:
        return jsonReader.nextInt() != 0;
      case STRING:
        try {
          return Integer.valueOf(jsonReader.nextString()) != 0;
        }
        catch (NumberFormatException e) {
          Log.e(JSONUtils.class, e);
        }
        break;
      case NULL:
      case BEGIN_ARRAY:
      case BEGIN_OBJECT:
        // The value is skipped, so the reader moves on to the next token.
        jsonReader.skipValue();
    }
    // Tokens not listed, such as END_ARRAY or NAME, are left unread and give defValue.
    return defValue;
  }

}
