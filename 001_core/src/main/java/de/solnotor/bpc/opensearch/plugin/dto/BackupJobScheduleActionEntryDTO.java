/*
 * Immutable record pairing an action name with its settings map, adding get-style accessors beside
 * the record's own.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

public record BackupJobScheduleActionEntryDTO(String name, Map<String, Object> settings) {

    public String getName() {
        return name;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
