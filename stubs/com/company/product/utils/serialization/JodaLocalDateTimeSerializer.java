/*
 * Stand-in for the Gson adapter of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;

/**
 * Writes a Joda {@link LocalDateTime} as its ISO-8601 string.
 */
public class JodaLocalDateTimeSerializer implements JsonSerializer<LocalDateTime>
{
    @Override
    public JsonElement serialize(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.toString());
    }
}
