package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Objects;

public class FilterDTO {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;

    public FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FilterDTO filter && Objects.equals(index, filter.index)
                && sendIndexEventsOnlyForModifiedSources == filter.sendIndexEventsOnlyForModifiedSources;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, sendIndexEventsOnlyForModifiedSources);
    }

    @Override
    public String toString() {
        return "FilterDTO{index=" + index + ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources + "}";
    }
}
