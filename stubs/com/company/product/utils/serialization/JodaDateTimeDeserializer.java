/*
 * Stand-in for the Gson adapter of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Reads a Joda {@link DateTime} from its ISO-8601 string.
 */
public class JodaDateTimeDeserializer implements JsonDeserializer<DateTime>
{
    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        return DateTime.parse(json.getAsString());
    }
}
