/*
 * Turns BpcDataSort entries into OpenSearch field sorts, in list order, mapping each property to
 * its exact-value field through the index mapping.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

@SuppressWarnings("rawtypes")
public class BpcSortBuilder {

    private final BpcIndexMapping indexMapping;
    private final List<SortBuilder> sortBuilders = new ArrayList<>();

    private BpcSortBuilder(BpcIndexMapping indexMapping) {
        this.indexMapping = indexMapping;
    }

    public static BpcSortBuilder init(BpcIndexMapping indexMapping) {
        return new BpcSortBuilder(indexMapping);
    }

    public BpcSortBuilder addSort(List<BpcDataSort> sorts) {
        // A null list adds no sorts.
        if (sorts != null) {
            for (BpcDataSort sort : sorts) {
                // A text field with a keyword sub-field sorts on it, e.g. name becomes
                // name.keyword.
                sortBuilders.add(SortBuilders.fieldSort(indexMapping.getExactValueField(sort.property()))
                        .order(SortOrder.fromString(sort.direction())));
            }
        }
        return this;
    }

    public List<SortBuilder> build() {
        // Returns the internal list, so later addSort calls still change it.
        return sortBuilders;
    }
}
