/*
 * Named categories of channel value, from plain kinds to domain ones.
 */
package com.daltedex.maid.config;

public enum ChannelValueHint {
    ANY,
    REAL,
    BOOLEAN,
    TEXT,
    LOCATION,
    STOCK,
    LOGISTICS
}
