/*
 * Stand-in for the Gson adapter of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;

/**
 * Reads a Joda {@link LocalDateTime} from its ISO-8601 string.
 */
public class JodaLocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime>
{
    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        return LocalDateTime.parse(json.getAsString());
    }
}
