/*
 * Stand-in for the collection helpers of the product's shared utils module, which is not part of this library.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionUtils
{
    /**
     * A new mutable list of the items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items)
    {
        return new ArrayList<>(Arrays.asList(items));
    }
}
