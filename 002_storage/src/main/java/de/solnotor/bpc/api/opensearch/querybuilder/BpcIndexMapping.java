/*
 * Flattens an index mapping into dotted field paths, each pointing to its field definition.
 * Exact-match and sort queries use it to switch a text field to its keyword sub-field.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.HashMap;
import java.util.Map;

import org.opensearch.cluster.metadata.MappingMetadata;

public class BpcIndexMapping {

    private final Map<String, Map<?, ?>> fields = new HashMap<>();

    public BpcIndexMapping(MappingMetadata mapping) {
        collectFields("", mapping.sourceAsMap().get("properties"));
    }

    private void collectFields(String prefix, Object properties) {
        if (properties instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Every property entry must be a map, or the cast throws ClassCastException.
                Map<?, ?> field = (Map<?, ?>) entry.getValue();
                fields.put(prefix + entry.getKey(), field);
                // Recurses into nested properties, e.g. value containing name registers both value
                // and value.name.
                collectFields(prefix + entry.getKey() + ".", field.get("properties"));
            }
        }
    }

    /** The field for exact matches and sorting: a text field's keyword sub-field, else the field itself. */
    public String getExactValueField(String property) {
        Map<?, ?> field = fields.get(property);
        if (field != null && "text".equals(field.get("type"))
                && field.get("fields") instanceof Map<?, ?> subFields && subFields.containsKey("keyword")) {
            return property + ".keyword";
        }
        // Unknown properties and fields without a keyword sub-field fall back to the name as
        // given.
        return property;
    }
}
