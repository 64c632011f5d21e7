/*
 * Keeps backup job schedules by name, and deleteBackupJob removes the job scheduled under a given
 * name.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;

public interface BackupManager {

    /** Schedules each job under its name, replacing a job of the same name. */
    void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> backupJobs);

    void deleteBackupJob(String name);
}
