package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;

public interface ManagedIndicesHandler {

    /** Creates the physical index behind the alias and returns its name. */
    String createManagedIndex(String alias) throws OpenSearchRelatedException;
}
