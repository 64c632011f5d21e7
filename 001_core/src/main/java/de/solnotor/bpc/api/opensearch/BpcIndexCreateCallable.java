/*
 * Creates an index on demand through the given OpenSearchService and returns a text. BpcIndexState
 * logs that text as the result of creating a missing index.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

public interface BpcIndexCreateCallable {

    String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;
}
