/*
 * Holds backup settings plus a sorted copy of the index names. Sorting gives a stable key and list
 * order, whatever order the input set had.
 */
package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BackupSetting {

    private final Map<String, Object> settings;
    private final TreeSet<String> indicesToBackup;

    public BackupSetting(Map<String, Object> settings, Set<String> indicesToBackup) {
        this.settings = settings;
        this.indicesToBackup = new TreeSet<>(indicesToBackup);
    }

    /** The sorted index names joined with ",". */
    public String getIndicesToBackupNamesAsKey() {
        // E.g. the set {"b", "a"} gives the key "a,b".
        return String.join(",", indicesToBackup);
    }

    public static Map<String, Object> asMap(BackupSetting backupSetting) {
        // Copies the settings so the map held here stays unchanged; an existing "indicesToBackup"
        // key in the settings is overwritten.
        Map<String, Object> map = new LinkedHashMap<>(backupSetting.settings);
        map.put("indicesToBackup", new ArrayList<>(backupSetting.indicesToBackup));
        return map;
    }
}
