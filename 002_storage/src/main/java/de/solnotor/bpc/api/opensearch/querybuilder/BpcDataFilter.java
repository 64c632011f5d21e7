/*
 * Validated filter on one property, read from a JSON array with a pooled ObjectMapper.
 * BpcQueryBuilder turns each filter into a term or range clause.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A filter on one property: operator eq, ne, lt, lte, gt or gte. */
public record BpcDataFilter(String property, String operator, Object value) {

    private static final Set<String> OPERATORS = Set.of("eq", "ne", "lt", "lte", "gt", "gte");

    public BpcDataFilter {
        // Checked in the compact constructor, so no filter with a null property or an unlisted
        // operator can be built. The value is not checked and may be null.
        if (property == null || !OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("Invalid filter: property=" + property + ", operator=" + operator);
        }
    }

    /** Reads [{"property": ..., "operator": ..., "value": ...}, ...]. */
    public static List<BpcDataFilter> fromJsonArray(String json) throws JsonProcessingException {
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            List<BpcDataFilter> filters = new ArrayList<>();
            for (Map<String, Object> filter : objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() { })) {
                // Each entry must carry string property and operator values, or the cast throws
                // ClassCastException. The value keeps its JSON type, e.g. a number or a string.
                filters.add(new BpcDataFilter((String) filter.get("property"), (String) filter.get("operator"), filter.get("value")));
            }
            return filters;
        } finally {
            // Returns the mapper even when parsing or validation throws.
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
}
