/*
 * Parses JSON text into a JSONObject: null or empty input gives an empty object, a failed parse is
 * retried once after trailing commas before } are removed, and a second failure throws a
 * JSONException holding the input length and both errors.
 */
package app.extender;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
  public static JSONObject parseJson(String jsonString) throws JSONException {
    if (jsonString == null || jsonString.length() == 0) {
      return new JSONObject();
    }

    String error = "JSONUtils exception " + jsonString.length();
    try {
      return new JSONObject(jsonString);
    }
    catch (Exception except) {
      LogHelper.logMessage("JSONUtils", "json format exception 1");
      error = error + "\n" + except.toString();
    }
    try {
      LogHelper.logMessage("JSONUtils", "json " + jsonString);
      // drop trailing commas before a closing brace and retry
      jsonString = jsonString.replace(",}", "}");
      // Only these exact comma-whitespace-brace spellings are rewritten, e.g. {"a":1,\n} becomes
      // {"a":1}; a comma before ] or before a tab and } still fails.
      jsonString = jsonString.replace(",\n}", "}");
      jsonString = jsonString.replace(",\n\n}", "}");
      jsonString = jsonString.replace(", }", "}");
      jsonString = jsonString.replace(",  }", "}");
      jsonString = jsonString.replace(", \n}", "}");
      jsonString = jsonString.replace(",\n }", "}");
      LogHelper.logMessage("JSONUtils", "json " + jsonString);
      return new JSONObject(jsonString);
    }
    catch (Exception except) {
      LogHelper.logMessage("JSONUtils", "json format exception 2");
      error = error + "\n" + except.toString();
    }
    throw new JSONException(error);
  }

  public static JSONObject newJsonObject() {
    return new JSONObject();
  }
}
