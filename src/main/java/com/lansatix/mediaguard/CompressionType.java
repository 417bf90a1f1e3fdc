/*
 * Lists the compression codecs a Connection can apply to lookup calls.
 */
package com.lansatix.mediaguard;

public enum CompressionType { NONE, GZIP; }
