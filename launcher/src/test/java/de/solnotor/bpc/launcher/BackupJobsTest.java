/*
 * Integration tests for the backup job the program keeps for each store index, run against the
 * shared program from Program. Jobs are read straight from BackupManagerImpl and keyed by
 * JOB_PREFIX plus the lower-cased store name. The expected schedule comes from the
 * defaultStorageServiceIndicesBackup system property set in Program.context(), and it can be
 * changed at runtime through a setting event.
 */
package de.solnotor.bpc.launcher;

import static de.solnotor.bpc.launcher.Program.ALICE;
import static de.solnotor.bpc.launcher.Program.await;
import static de.solnotor.bpc.launcher.Program.context;
import static de.solnotor.bpc.launcher.Program.item;
import static de.solnotor.bpc.launcher.Program.service;
import static org.junit.jupiter.api.Assertions.*;

import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler.ServerModeOfThisServerChangedEvent;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.WebsocketState;
import de.solnotor.bpc.core.service.BackupManagerImpl;
import de.solnotor.bpc.core.storage.StorageServiceImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackupJobsTest {

    private static final String JOB_PREFIX = "core:storageservice:bpc-store-";

    private static StorageService storage;

    @BeforeAll
    static void findStorage() throws Exception {
        storage = service(StorageService.class);
    }

    private static Map<String, BackupJobScheduleActionEntryDTO> jobs() throws Exception {
        return ((BackupManagerImpl) service(BackupManager.class)).getBackupJobs();
    }

    private static void updateBackupSetting(String value) throws Exception {
        // Sends the setting as an event on the _core module topic, which is the path a setting
        // change takes. The fixed 500 ms pause gives the handler time to apply it before the
        // caller goes on.
        service(EventManager.class).fireEvent("de/solnotor/module/_core", "defaultStorageServiceIndicesBackup",
                new Setting("defaultStorageServiceIndicesBackup", value));
        Thread.sleep(500);
    }

    @Test
    void newStoreGetsABackupJobUntilItsIndexIsDeleted() throws Exception {
        // The job removal checked below follows an index deletion, which the plugin announces over
        // its websocket, so the test first waits until that websocket is connected.
        await(() -> service(OpenSearchBpcPluginManager.class).getWebsocketState() == WebsocketState.CONNECTED);
        storage.createItem("BackupTest", item("i", 1), ALICE);
        // The store name BackupTest gives the alias bpc-store-backuptest, which is what the job
        // backs up; the concrete index behind it is bpc-store-backuptest-1.
        assertEquals(Map.of("schedule", "0 0 2 * * ?", "indicesToBackup", List.of("bpc-store-backuptest")),
                jobs().get(JOB_PREFIX + "backuptest").getSettings());

        // Deletes the concrete -1 index, not the alias. The job disappears later, so the check
        // polls, and writing to the store again brings the job back.
        service(ExtOpenSearchService.class).deleteIndex("bpc-store-backuptest-1", ALICE);
        await(() -> !jobs().containsKey(JOB_PREFIX + "backuptest"));
        storage.createItem("BackupTest", item("i", 1), ALICE);
        assertTrue(jobs().containsKey(JOB_PREFIX + "backuptest"));
    }

    @Test
    void updatedSettingIsUsedByLaterJobs() throws Exception {
        // Changes only the schedule. The finally block puts back the value Program set, so later
        // tests still expect 0 0 2 * * ?.
        updateBackupSetting("{\"schedule\": \"0 0 4 * * ?\"}");
        try {
            storage.createItem("SettingTest", item("s", 1), ALICE);
            assertEquals("0 0 4 * * ?", jobs().get(JOB_PREFIX + "settingtest").getSettings().get("schedule"));
        } finally {
            updateBackupSetting("{\"schedule\": \"0 0 2 * * ?\"}");
        }
    }

    @Test
    void becomingMasterSchedulesAJobForEveryStoreIndex() throws Exception {
        storage.updateOrCreateItem("MasterTest", item("m", 1), ALICE);
        // Removes the job by hand, so only the server-mode event below can bring it back.
        service(BackupManager.class).deleteBackupJob(JOB_PREFIX + "mastertest");
        service(EventManager.class).fireEvent("de/solnotor/server-mode", "ServerModeOfThisServerChanged",
                new ServerModeOfThisServerChangedEvent(true));
        await(() -> jobs().containsKey(JOB_PREFIX + "mastertest"));
    }

    @Test
    void withoutTheSettingNothingIsScheduled() throws Exception {
        // A separate StorageServiceImpl, built with null as its second argument, still creates the
        // index but schedules no job.
        new StorageServiceImpl(context(), null).createItem("NoSettingTest", item("n", 1), ALICE);
        assertTrue(service(OpenSearchService.class).getIndexInfos().containsKey("bpc-store-nosettingtest-1"));
        assertFalse(jobs().containsKey(JOB_PREFIX + "nosettingtest"));
    }
}
