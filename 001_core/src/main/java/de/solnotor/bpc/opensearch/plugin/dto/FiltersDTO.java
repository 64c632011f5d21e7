/*
 * Turns the raw filters map into FilterDTO records once, at construction, and answers membership
 * by record equality. A missing or non-list "filters" value leaves the list empty.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Filters as the plugin writes them: {"filters": [{"index": ..., "sendIndexEventsOnlyForModifiedSources": ...}]}. */
public class FiltersDTO {

    private final List<FilterDTO> filters = new ArrayList<>();

    public FiltersDTO(Map<String, Object> filtersMap) {
        if (filtersMap.get("filters") instanceof List<?> list) {
            for (Object entry : list) {
                // Each list entry must be a map, and its index a string, or the cast throws
                // ClassCastException.
                Map<?, ?> filter = (Map<?, ?>) entry;
                filters.add(new FilterDTO((String) filter.get("index"),
                        Boolean.TRUE.equals(filter.get("sendIndexEventsOnlyForModifiedSources"))));
            }
        }
    }

    public List<FilterDTO> getFilters() {
        return filters;
    }

    public boolean containsFilter(FilterDTO filter) {
        return filters.contains(filter);
    }

    @Override
    public String toString() {
        return "FiltersDTO" + filters;
    }
}
