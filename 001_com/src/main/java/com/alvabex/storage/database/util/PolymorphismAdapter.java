package com.alvabex.storage.database.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for an abstract class or interface P: a value is written with the name of its
 * concrete class, {"class_name": "...", "data": {...}}, so it can be read back as that class.
 */
public class PolymorphismAdapter<P> implements JsonSerializer<P>, JsonDeserializer<P> {
  private static final String KEY_CLASS = "class_name";
  private static final String KEY_DATA = "data";

  @Override
  public JsonElement serialize(P src, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject json = new JsonObject();
    json.addProperty(KEY_CLASS, src.getClass().getName());
    json.add(KEY_DATA, context.serialize(src, src.getClass()));
    return json;
  }

  @Override
  public P deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    String className = object.get(KEY_CLASS).getAsString();
    Class<?> clazz;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new JsonParseException("XiGuaDB: unknown class " + className, e);
    }
    return context.deserialize(object.get(KEY_DATA), clazz);
  }
}
