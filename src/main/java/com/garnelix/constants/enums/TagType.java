/*
 * Two row kinds; HomeFragment stores the name() string as a row's tag type.
 */
package com.garnelix.constants.enums;

public enum TagType {
    category,
    tag
}
