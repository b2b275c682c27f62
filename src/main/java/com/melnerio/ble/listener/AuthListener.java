/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.melnerio.ble.listener;

public interface AuthListener {
}
