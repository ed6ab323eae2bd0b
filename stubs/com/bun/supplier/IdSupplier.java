/*
 * Stand-in for the MSA device-identifier SDK, which no package registry serves: the identifiers
 * that it hands to IIdentifierListener.
 */
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();

    String getVAID();

    String getAAID();
}
