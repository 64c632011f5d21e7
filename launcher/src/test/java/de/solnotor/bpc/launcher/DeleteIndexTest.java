/*
 * Integration tests of ExtOpenSearchService.deleteIndex: what it stops, restarts and removes, what
 * it writes to the system audit logger, and how maintenance mode or a missing index changes that.
 * Audit output is caught by attaching a temporary java.util.logging handler to the audit logger
 * for the length of the call.
 */
package de.solnotor.bpc.launcher;

import static de.solnotor.bpc.launcher.Program.service;
import static org.junit.jupiter.api.Assertions.*;

import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.opensearch.client.Request;

class DeleteIndexTest {

    /**
     * The static field keeps the logger strongly referenced. java.util.logging may otherwise drop
     * an unreferenced logger, and the handler added to it would be lost with it.
     */
    private static final Logger SYSTEM_AUDIT = Logger.getLogger("de.solnotor.bpc.audit.system");

    /** Deletes the index and returns the system audit entries written meanwhile. */
    private static List<String> deleteIndex(String index) throws Exception {
        OpenSearchService oss = service(OpenSearchService.class);
        // Uses a thread-safe list because publish may run on a thread other than the test's.
        List<String> audit = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { audit.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        SYSTEM_AUDIT.addHandler(handler);
        try {
            service(ExtOpenSearchService.class).deleteIndex(index, "alice");
        } finally {
            // The handler is removed in finally, so a failing delete does not leave it collecting
            // entries from later tests.
            SYSTEM_AUDIT.removeHandler(handler);
        }
        assertFalse(oss.getIndexInfos().containsKey(index));
        return audit;
    }

    @Test
    void deletingAnIndexPausesItsReplicationJobsAndCleansUp() throws Exception {
        OpenSearchService oss = service(OpenSearchService.class);
        // createManagedIndex takes the alias delete-test and returns the concrete index name,
        // which is the one deleted below.
        String index = oss.getManagedIndicesHandler().createManagedIndex("delete-test");
        ReplicationManager replicationManager = service(ReplicationManager.class);
        replicationManager.startReplicationJob(new ReplicationJob("job-1", "delete-test"));
        Request pipeline = new Request("PUT", "/_ingest/pipeline/delete-test-attachments");
        pipeline.setJsonEntity("{\"processors\": []}");
        // Creates an empty ingest pipeline named after the alias plus -attachments; the deletion
        // must remove it, as existsAttachmentsPipeline checks below.
        oss.getClient().getLowLevelClient().performRequest(pipeline);
        AtomicInteger creations = new AtomicInteger();
        // Counts how often the index state runs its create callable; each run returns a fresh
        // name.
        BpcIndexCreateCallable create = service -> "created-" + creations.incrementAndGet();
        // This call comes before the deletion. The count is checked only afterwards, when the two
        // further calls must leave it at exactly 1 in total.
        oss.getIndexState("delete-test").prepareUsing(create);

        List<String> audit = deleteIndex(index);

        assertFalse(oss.existsAttachmentsPipeline("delete-test"));
        // The first two audit entries during the delete must be the stop and then the restart of
        // job-1, which replicates delete-test.
        assertTrue(audit.get(0).startsWith("ReplicationJobStopped: Replication job 'job-1'"), audit.toString());
        assertTrue(audit.get(1).startsWith("ReplicationJobRestarted: Replication job 'job-1'"), audit.toString());
        // The job runs again after the delete, so the deletion pauses replication rather than
        // ending it.
        assertTrue(replicationManager.isRunning("job-1"));
        // The index state learnt of the deletion: it creates the index again, once.
        oss.getIndexState("delete-test").prepareUsing(create);
        oss.getIndexState("delete-test").prepareUsing(create);
        assertEquals(1, creations.get());
    }

    @Test
    void inMaintenanceModeNoReplicationJobIsStopped() throws Exception {
        service(ReplicationManager.class).startReplicationJob(new ReplicationJob("job-2", "maintenance-test"));
        String index = service(OpenSearchService.class).getManagedIndicesHandler().createManagedIndex("maintenance-test");
        // Maintenance mode is read from this system property. It is cleared in finally so that
        // other tests in the shared JVM run without it.
        System.setProperty("de.solnotor.bpc.core.maintenanceMode", "true");
        try {
            // An empty audit list means job-2 on maintenance-test was neither stopped nor
            // restarted.
            assertEquals(List.of(), deleteIndex(index));
        } finally {
            System.clearProperty("de.solnotor.bpc.core.maintenanceMode");
        }
    }

    @Test
    void deletingAMissingIndexFails() throws Exception {
        // The user argument here is null; the call must still fail with the not-found exception
        // for the unknown index.
        assertThrows(OpenSearchIndexNotFoundException.class, () -> service(ExtOpenSearchService.class).deleteIndex("no-such-index", null));
    }
}
