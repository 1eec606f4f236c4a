// Stand-in for the MSA OAID SDK (com.bun.*, not served here; the real one asks the phone maker's
// identifier service).
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
