/*
 * Record of an index name and a flag; record equality lets FiltersDTO.containsFilter match filters
 * by value.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

public record FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }
}
