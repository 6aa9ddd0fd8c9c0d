// Stand-in for the MSA device-id SDK (com.bun.miitmdid): told whether the device offers ids, and their supplier if so.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
