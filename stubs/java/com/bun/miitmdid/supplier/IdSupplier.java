// Stand-in for the MSA device-id SDK (com.bun.miitmdid): gives the device's anonymous id (OAID).
package com.bun.miitmdid.supplier;

public interface IdSupplier {

    String getOAID();

    void shutDown();
}
