/*
 * Stand-in for the Gson adapter of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

/**
 * Reads a Joda {@link LocalDate} from its ISO-8601 string.
 */
public class JodaLocalDateDeserializer implements JsonDeserializer<LocalDate>
{
    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        return LocalDate.parse(json.getAsString());
    }
}
