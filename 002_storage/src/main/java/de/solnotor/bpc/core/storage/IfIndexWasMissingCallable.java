package de.solnotor.bpc.core.storage;

/** Called once a store's missing index has been created. */
interface IfIndexWasMissingCallable {

    void doSomethingWithTheMissingIndex(String indexName);
}
