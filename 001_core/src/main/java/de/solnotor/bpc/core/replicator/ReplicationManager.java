/*
 * Keeps jobs by id in first-start order, plus a separate set of running ids. All methods
 * synchronize on the instance.
 */
package de.solnotor.bpc.core.replicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** Knows every replication job it started and which of them run now. */
public class ReplicationManager {

    private static final Logger LOG = Logger.getLogger(ReplicationManager.class.getName());

    private final Map<String, ReplicationJob> jobs = new LinkedHashMap<>();
    private final Set<String> runningJobIds = new HashSet<>();

    public synchronized void startReplicationJob(ReplicationJob job) {
        LOG.info("startReplicationJob id=" + job.getId() + ", targetIndexAlias=" + job.getTargetIndexAlias());
        // Starting a known id replaces the stored job, and the id counts as running again.
        jobs.put(job.getId(), job);
        runningJobIds.add(job.getId());
    }

    public synchronized void stopReplicationJob(String id) {
        LOG.info("stopReplicationJob id=" + id);
        // The job stays in jobs, so alias lookups still return it after it stops. Stopping an
        // unknown id does nothing.
        runningJobIds.remove(id);
    }

    public synchronized boolean isRunning(String id) {
        return runningJobIds.contains(id);
    }

    /**
     * Returns the jobs whose target alias is in the set, running or stopped, in first-start order.
     * For example, aliases {docs} returns both a running and a stopped job that target docs.
     */
    public synchronized List<ReplicationJob> getJobsUsingTargetIndexAliases(Set<String> aliases) {
        List<ReplicationJob> result = new ArrayList<>();
        for (ReplicationJob job : jobs.values()) {
            if (aliases.contains(job.getTargetIndexAlias())) {
                result.add(job);
            }
        }
        return result;
    }
}
