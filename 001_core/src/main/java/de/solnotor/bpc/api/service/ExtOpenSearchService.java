/*
 * Deletes an index on behalf of an initiator. It fails when a needed service or module is missing
 * or when OpenSearch reports an error.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

public interface ExtOpenSearchService {

    /** The initiator is a user name, a UserSession or null. */
    void deleteIndex(String indexName, Object initiator) throws ServiceNotFoundException, OpenSearchRelatedException, ModuleNotFoundException;
}
