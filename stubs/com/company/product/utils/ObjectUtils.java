/*
 * Stand-in for the object helpers of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils;

public class ObjectUtils
{
    /**
     * The first of the values that is not null, or null.
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values)
    {
        return org.apache.commons.lang3.ObjectUtils.firstNonNull(values);
    }
}
