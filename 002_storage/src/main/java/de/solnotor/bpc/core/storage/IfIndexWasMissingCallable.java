/*
 * Package-private callback that receives the name of an index found missing.
 */
package de.solnotor.bpc.core.storage;

interface IfIndexWasMissingCallable {

    void doSomethingWithTheMissingIndex(String indexName);
}
