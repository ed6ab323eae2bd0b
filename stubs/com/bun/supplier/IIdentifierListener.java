/*
 * Stand-in for the MSA device-identifier SDK, which no package registry serves: the callback that
 * MsaPlugin implements.
 */
package com.bun.supplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
