/*
 * Deletes an OpenSearch index and keeps the replication jobs, audit logs, attachment pipelines and
 * index states tied to it consistent. The needed services are looked up through trackers on each
 * call. The index's aliases are read first and used to find replication jobs that write to those
 * aliases. On a master server outside maintenance mode those jobs are stopped, the index is
 * deleted and cleaned up, and the jobs are then restarted in a finally block.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ExtOpenSearchServiceImpl implements ExtOpenSearchService, BpcService {

    private static final Logger LOG = Logger.getLogger(ExtOpenSearchServiceImpl.class.getName());

    private final BundleContext bundleContext;
    /**
     * Each tracker resolves its service from the bundle context when getService is called, not at
     * construction.
     */
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;

    public ExtOpenSearchServiceImpl(BundleContext bundleContext) {
        LOG.info("ExtOpenSearchServiceImpl bundleContext=...");

        this.bundleContext = bundleContext;

        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOG.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void deleteIndex(String indexName, Object initiator) throws ServiceNotFoundException, OpenSearchRelatedException, ModuleNotFoundException {
        LOG.info("deleteIndex indexName=" + indexName + ", initiator=...");

        // All three services and the core module are looked up before any job is stopped or the
        // index is deleted.
        final OpenSearchService oss = openSearchServiceTracker.getService();
        final ModuleManager moduleManager = moduleManagerTracker.getService();
        final ReplicationManager replicationManager = replicationManagerTracker.getService();

        final CoreModule coreModule = moduleManager.getModuleByClass(CoreModule.class);

        // Aliases must be read before the deletion, because deleting the index also removes the
        // aliases pointing to it.
        final Set<String> aliasesOfIndexName = oss.getAliasesForIndexName(indexName);
        final List<ReplicationJob> relatedReplicationJobs = replicationManager.getJobsUsingTargetIndexAliases(aliasesOfIndexName);

        // On a non-master server or in maintenance mode the related jobs are neither stopped nor
        // restarted.
        final boolean mustStopRelatedReplicationJobs = !coreModule.isMaintenanceModeEnabled()
                && coreModule.isMasterServer();
        if (mustStopRelatedReplicationJobs) {
            for (final ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                // Stop the related replication job
                replicationManager.stopReplicationJob(relatedReplicationJob.getId());

                // Audit log
                SystemAuditLog.info(
                        "ReplicationJobStopped", "Replication job '" + relatedReplicationJob.getId()
                                + "' stopped. Caused by deletion of index '" + indexName + "'."
                );
            }
        }

        // The finally block restarts the stopped jobs even if the deletion or cleanup throws, so a
        // failed delete does not leave them stopped.
        try {
            // Delete the index
            oss.deleteIndex(indexName);

            if (initiator instanceof String) {
                UserAuditLog.info((String) initiator, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.");
            } else if (initiator instanceof UserSession) {
                UserAuditLog.info((UserSession) initiator, "OpenSearchIndexDeleted", "OpenSearch index '" + indexName + "' deleted.");
            }

            // Additional cleanup
            if (aliasesOfIndexName.size() == 1) {
                final String alias = aliasesOfIndexName.iterator().next();

                if (oss.existsAttachmentsPipeline(alias)) {
                    oss.deleteAttachmentsPipeline(alias);
                }
            }

            if (aliasesOfIndexName.size() >= 1) {
                // Every alias that has an index state is told which index was removed.
                for (final String aliasOfIndexName : aliasesOfIndexName) {
                    if (oss.hasIndexState(aliasOfIndexName)) {
                        final BpcIndexState indexState = oss.getIndexState(aliasOfIndexName);
                        indexState.handleDeletedIndex(indexName);
                    }
                }
            }
        } finally {
            // Restarts reuse the job list captured before the deletion, so each job stopped above
            // is started again.
            if (mustStopRelatedReplicationJobs) {
                // Start the related replication jobs
                for (final ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                    // Start the related replication job
                    replicationManager.startReplicationJob(relatedReplicationJob);

                    // Audit log
                    SystemAuditLog.info(
                            "ReplicationJobRestarted", "Replication job '" + relatedReplicationJob.getId()
                                    + "' restarted. Caused by deletion of index '" + indexName + "'."
                    );
                }
            }
        }

    }

}
