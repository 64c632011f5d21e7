/*
 * Caches, for one alias, whether the index has already been checked. prepareUsing probes once and
 * creates the index when the probe reports it missing. handleDeletedIndex clears the flag, so the
 * next prepareUsing probes again.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.logging.Logger;

/** Whether the index behind an alias is known to exist; creates it once when it does not. */
public class BpcIndexState {

    private static final Logger LOG = Logger.getLogger(BpcIndexState.class.getName());

    private final OpenSearchService oss;
    private final String alias;
    private boolean prepared;

    public BpcIndexState(OpenSearchService oss, String alias) {
        this.oss = oss;
        this.alias = alias;
    }

    public synchronized void prepareUsing(BpcIndexCreateCallable indexCreateCallable) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        if (prepared) {
            return;
        }
        try {
            // Only the not-found exception leads to creation. Any other OpenSearch failure
            // propagates and leaves prepared false, so a later call retries the probe.
            oss.getAliasesForIndexName(alias);
        } catch (OpenSearchIndexNotFoundException ex) {
            LOG.info("Creating the missing index of " + alias + ": " + indexCreateCallable.createIndex(oss));
        }
        // Also reached after a creation; if createIndex throws instead, the flag stays false.
        prepared = true;
    }

    public synchronized void handleDeletedIndex(String indexName) {
        LOG.info("Index " + indexName + " of " + alias + " was deleted");
        prepared = false;
    }
}
