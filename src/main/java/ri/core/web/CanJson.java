package ri.core.web;

/**
 * An object that can give itself as JSON (a json-simple JSONObject/JSONArray or a String).
 */
public interface CanJson
{
  Object toJson();
}
