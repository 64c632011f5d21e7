package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

public class BackupJobScheduleActionEntryDTO {

    private final String name;
    private final Map<String, Object> settings;

    public BackupJobScheduleActionEntryDTO(String name, Map<String, Object> settings) {
        this.name = name;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "BackupJob{name=" + name + ", settings=" + settings + "}";
    }
}
