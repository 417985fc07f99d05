/*
 * Stand-in for the exception of the product's shared core module, which is not part of this library.
 */
package com.company.product.services.core.exceptions;

/**
 * Thrown where a requested kind of data or operation is not supported.
 */
public class FeatureNotSupportedException extends RuntimeException
{
    public FeatureNotSupportedException(String message)
    {
        super(message);
    }
}
