package de.solnotor.bpc.core.replicator;

/** A replication job that writes into the index behind its target alias. */
public class ReplicationJob {

    private final String id;
    private final String targetIndexAlias;

    public ReplicationJob(String id, String targetIndexAlias) {
        this.id = id;
        this.targetIndexAlias = targetIndexAlias;
    }

    public String getId() {
        return id;
    }

    public String getTargetIndexAlias() {
        return targetIndexAlias;
    }
}
