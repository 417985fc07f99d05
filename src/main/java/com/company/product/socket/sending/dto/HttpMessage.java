package com.company.product.socket.sending.dto;

/**
 * Marker interface for messages transported over HTTP.
 */
public interface HttpMessage
{
}
