/*
 * Wraps an OpenSearch high-level client. Document calls pass a request and options straight
 * through, while index, alias, mapping and attachments-pipeline calls take names. It also hands
 * out one BpcIndexState per alias and a handler that creates managed indices.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.util.Map;
import java.util.Set;

import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.cluster.metadata.MappingMetadata;

/**
 * Access to OpenSearch. A missing index ends in OpenSearchIndexNotFoundException, any other
 * failure in OpenSearchRelatedException.
 */
public interface OpenSearchService {

    /**
     * The raw client; calls made directly on it bypass the exception mapping that the other
     * methods apply.
     */
    RestHighLevelClient getClient();

    String getHost();

    IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException;

    GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException;

    SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException;

    DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException;

    MappingMetadata getMappingMetaData(String indexName) throws OpenSearchRelatedException;

    Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException;

    /**
     * The name may be an index or an alias, and the result joins the aliases of every index it
     * matches. A missing index throws OpenSearchIndexNotFoundException, which BpcIndexState uses
     * as its existence probe.
     */
    Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException;

    void deleteIndex(String indexName) throws OpenSearchRelatedException;

    boolean existsAttachmentsPipeline(String alias) throws OpenSearchRelatedException;

    void deleteAttachmentsPipeline(String alias) throws OpenSearchRelatedException;

    /**
     * Unlike getIndexState, this checks for a state without creating one.
     */
    boolean hasIndexState(String alias);

    BpcIndexState getIndexState(String alias);

    ManagedIndicesHandler getManagedIndicesHandler();
}
