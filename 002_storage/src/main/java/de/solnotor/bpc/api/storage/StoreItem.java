/*
 * One stored item: an ID, a free-form value and optional read and write restrictions. The access
 * checks delegate to ItemRestriction, and asJsonString builds the document source with a pooled
 * ObjectMapper.
 */
package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class StoreItem {

    private final String id;
    private final Object value;
    /**
     * A null restriction denies everyone, because the check methods return false for it.
     */
    private final ItemRestriction readRestriction;
    private final ItemRestriction writeRestriction;

    public StoreItem(String id, Object value, ItemRestriction readRestriction, ItemRestriction writeRestriction) {
        this.id = id;
        this.value = value;
        this.readRestriction = readRestriction;
        this.writeRestriction = writeRestriction;
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public ItemRestriction getReadRestriction() {
        return readRestriction;
    }

    public ItemRestriction getWriteRestriction() {
        return writeRestriction;
    }

    public boolean isReadableBy(UserSession userSession) {
        return readRestriction != null && readRestriction.hasAccess(userSession);
    }

    public boolean isWriteableBy(UserSession userSession) {
        return writeRestriction != null && writeRestriction.hasAccess(userSession);
    }

    public boolean isDeletableBy(UserSession userSession) {
        // Deleting needs exactly the same rights as writing.
        return isWriteableBy(userSession);
    }

    /** The document source: {"value": ..., "readRestriction": {...}, "writeRestriction": {...}}. */
    public String asJsonString() throws StoreItemJsonException {
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("value", value);
        // A null restriction is written as JSON null, so all three keys are always present.
        source.put("readRestriction", readRestriction == null ? null : readRestriction.asMap());
        source.put("writeRestriction", writeRestriction == null ? null : writeRestriction.asMap());
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            // Key order follows the LinkedHashMap: value, then readRestriction, then
            // writeRestriction.
            return objectMapper.writeValueAsString(source);
        } catch (JsonProcessingException ex) {
            // The item ID goes into the exception message.
            throw new StoreItemJsonException(id, ex);
        } finally {
            // Returns the mapper even when writing fails.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares all four fields, restrictions included.
        return other instanceof StoreItem item && Objects.equals(id, item.id) && Objects.equals(value, item.value)
                && Objects.equals(readRestriction, item.readRestriction) && Objects.equals(writeRestriction, item.writeRestriction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, readRestriction, writeRestriction);
    }

    @Override
    public String toString() {
        // Restrictions are left out of the text.
        return "StoreItem{id=" + id + ", value=" + value + "}";
    }
}
