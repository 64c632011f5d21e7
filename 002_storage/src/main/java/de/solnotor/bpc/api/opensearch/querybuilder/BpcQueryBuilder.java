/*
 * Fluent builder that gathers conditions into one bool query. Filter clauses must match and do not
 * score; must_not clauses exclude. Calls may come in any order and each adds to the same query.
 * buildAsBoolFilterQuery returns that same query object, so later adds still change it.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.StringUtil;

import java.util.List;

import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

public class BpcQueryBuilder {

    // Percolator documents keep their stored query in this top-level field.
    private static final String PERCOLATOR_QUERY_FIELD = "query";

    private final BoolQueryBuilder query = QueryBuilders.boolQuery();

    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        // Leaves out documents that have a top-level query field, which stored percolator queries
        // have.
        query.mustNot(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD));
        return this;
    }

    public BpcQueryBuilder addStringBasedQuery(String queryString) {
        // A null or empty string adds nothing, so the search is not narrowed.
        if (!StringUtil.isNullOrEmpty(queryString)) {
            query.filter(QueryBuilders.queryStringQuery(queryString));
        }
        return this;
    }

    public BpcQueryBuilder addQueriesForFilters(List<BpcDataFilter> filters, BpcIndexMapping indexMapping, String timeZoneId) {
        if (filters != null) {
            for (BpcDataFilter filter : filters) {
                // Range clauses use the raw property, while eq and ne go through the mapping to a
                // keyword sub-field, since text fields hold analysed tokens rather than the whole
                // value.
                String field = filter.property();
                switch (filter.operator()) {
                    case "eq" -> query.filter(QueryBuilders.termQuery(indexMapping.getExactValueField(field), filter.value()));
                    // As a must_not clause, documents lacking the field also pass.
                    case "ne" -> query.mustNot(QueryBuilders.termQuery(indexMapping.getExactValueField(field), filter.value()));
                    case "lt" -> query.filter(QueryBuilders.rangeQuery(field).lt(filter.value()));
                    case "lte" -> query.filter(QueryBuilders.rangeQuery(field).lte(filter.value()));
                    case "gt" -> query.filter(QueryBuilders.rangeQuery(field).gt(filter.value()));
                    case "gte" -> query.filter(QueryBuilders.rangeQuery(field).gte(filter.value()));
                }
            }
        }
        return this;
    }

    public BpcQueryBuilder addQueryBuilder(QueryBuilder queryBuilder) {
        query.filter(queryBuilder);
        return this;
    }

    public QueryBuilder buildAsBoolFilterQuery() {
        return query;
    }
}
