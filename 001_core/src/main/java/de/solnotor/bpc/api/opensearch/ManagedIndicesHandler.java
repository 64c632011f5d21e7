/*
 * Creates an index for an alias and returns the new index's name.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

public interface ManagedIndicesHandler {

    String createManagedIndex(String alias) throws OpenSearchRelatedException;
}
