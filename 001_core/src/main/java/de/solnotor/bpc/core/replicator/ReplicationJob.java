/*
 * Holds a job's id and target alias; ReplicationManager keys jobs by the id.
 */
package de.solnotor.bpc.core.replicator;

/** A replication job that writes into the index behind its target alias. */
public record ReplicationJob(String id, String targetIndexAlias) {

    public String getId() {
        return id;
    }

    public String getTargetIndexAlias() {
        return targetIndexAlias;
    }
}
