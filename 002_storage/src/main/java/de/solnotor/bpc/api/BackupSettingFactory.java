/*
 * Parses a Setting's value as a JSON object with a pooled ObjectMapper and wraps it, with the
 * given indices, in a BackupSetting.
 */
package de.solnotor.bpc.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.Map;
import java.util.Set;

public final class BackupSettingFactory {

    private BackupSettingFactory() {
    }

    @SuppressWarnings("unchecked")
    public static BackupSetting createFrom(Setting setting, Set<String> indicesToBackup) throws JsonGenerationException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        // Built up front so both failure paths share the same message.
        String message = "The setting " + setting.getName() + " is not a JSON object: " + setting.getValue();
        try {
            // A null setting value becomes the text "null", and JSON that is not an object fails
            // with a JsonProcessingException.
            Map<String, Object> settings = objectMapper.readValue(String.valueOf(setting.getValue()), Map.class);
            // readValue returns null for the JSON literal null; that case falls through to the
            // throw after the finally block.
            if (settings != null) {
                return new BackupSetting(settings, indicesToBackup);
            }
        } catch (JsonProcessingException ex) {
            throw new JsonGenerationException(message, ex);
        } finally {
            // Runs on every path, so the mapper goes back to the pool even when parsing fails.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
        throw new JsonGenerationException(message, null);
    }
}
