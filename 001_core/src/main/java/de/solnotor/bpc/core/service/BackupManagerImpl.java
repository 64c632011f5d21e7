/*
 * Keeps scheduled backup jobs in memory, sorted by name. All methods synchronize on the instance.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class BackupManagerImpl implements BackupManager {

    private static final Logger LOG = Logger.getLogger(BackupManagerImpl.class.getName());

    private final Map<String, BackupJobScheduleActionEntryDTO> backupJobs = new TreeMap<>();

    @Override
    public synchronized void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> backupJobsToSchedule) {
        for (BackupJobScheduleActionEntryDTO backupJob : backupJobsToSchedule) {
            LOG.info("Scheduled backup job " + backupJob);
            // A later entry with the same name, even within the same list, replaces the earlier
            // one.
            backupJobs.put(backupJob.getName(), backupJob);
        }
    }

    @Override
    public synchronized void deleteBackupJob(String name) {
        // Logs the removed job, or null when no job had that name.
        LOG.info("Deleted backup job " + backupJobs.remove(name));
    }

    public synchronized Map<String, BackupJobScheduleActionEntryDTO> getBackupJobs() {
        // Returns a copy, so callers can iterate it while jobs change.
        return new TreeMap<>(backupJobs);
    }
}
