/*
 * Sort specification read either from a JSON array or from a compact string. A missing direction
 * defaults to asc.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A sort on one property, direction asc (the default) or desc. */
public record BpcDataSort(String property, String direction) {

    public BpcDataSort {
        // Only null is replaced; any other text is kept as given.
        direction = direction == null ? "asc" : direction;
    }

    /** Reads [{"property": ..., "direction": ...}, ...]. */
    public static List<BpcDataSort> fromJsonArray(String json) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            List<BpcDataSort> sorts = new ArrayList<>();
            for (Map<String, String> sort : objectMapper.readValue(json, new TypeReference<List<Map<String, String>>>() { })) {
                sorts.add(new BpcDataSort(sort.get("property"), sort.get("direction")));
            }
            return sorts;
        } finally {
            // Returns the mapper even when parsing throws.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    /** Reads "property[:direction],...", e.g. "value.name:desc,value.count". */
    public static List<BpcDataSort> fromCompactFormat(String compactSorts) {
        List<BpcDataSort> sorts = new ArrayList<>();
        // An empty input still yields one entry with an empty property, because "".split(",")
        // returns [""].
        for (String sort : compactSorts.split(",")) {
            // A limit of 2 splits only at the first colon: "value.name:desc" gives property
            // value.name and direction desc, while "value.count" gives a null direction, hence
            // asc.
            String[] parts = sort.trim().split(":", 2);
            sorts.add(new BpcDataSort(parts[0], parts.length > 1 ? parts[1] : null));
        }
        return sorts;
    }
}
