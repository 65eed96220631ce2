/*
 * Empty final class with no declared fields or methods.
 */
package com.android.tcplugins.FileSystem;

public final class UnusedHolderF1 {
}
