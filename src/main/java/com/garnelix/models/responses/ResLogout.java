/*
 * Has no fields, so a logout leaves callers just the status code.
 */
package com.garnelix.models.responses;

public class ResLogout {
}
