/*
 * Declares an empty final class in this package with no members.
 */
package com.prilara.tv;

public final class TvSoftPark$$ExternalSyntheticBackportWithForwarding0 {
}
