/*
 * Implements OpenSearchService over one RestHighLevelClient using plain HTTP. Every client call
 * runs through call, which turns IO and runtime failures into the service's exceptions and singles
 * out missing indices. Index states are created lazily, one per alias, and shared. shutdownService
 * closes the client.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.action.admin.indices.alias.Alias;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.ingest.DeletePipelineRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexResponse;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.core.rest.RestStatus;
import org.osgi.framework.BundleContext;

public class OpenSearchServiceImpl implements OpenSearchService, BpcService {

    private final BundleContext bundleContext;
    private final String host;
    private final RestHighLevelClient client;
    /**
     * Concurrent so that getIndexState can be called from several threads and still yield exactly
     * one state per alias.
     */
    private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();

    public OpenSearchServiceImpl(BundleContext bundleContext, String host, int port) {
        this.bundleContext = bundleContext;
        this.host = host;
        // The scheme is fixed to http; host and port come from the activator.
        this.client = new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, "http")));
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        try {
            // A failure while closing is ignored, and shutdown carries on.
            client.close();
        } catch (IOException ex) {
            // closing anyway
        }
    }

    @Override
    public RestHighLevelClient getClient() {
        return client;
    }

    @Override
    public String getHost() {
        return host;
    }

    /**
     * Like a Supplier but allowed to throw IOException, which the client methods declare.
     */
    private interface Call<T> {
        T run() throws IOException;
    }

    /**
     * Runtime exceptions are wrapped too, because the client reports an HTTP error status as
     * OpenSearchStatusException, which is a runtime exception.
     */
    private static <T> T call(Call<T> call) throws OpenSearchRelatedException {
        try {
            return call.run();
        } catch (IOException | RuntimeException ex) {
            // Only a 404 whose message contains index_not_found_exception counts as a missing
            // index. A 404 with any other message, or any other status, becomes the general
            // exception. String.valueOf turns a null message into "null" instead of throwing.
            if (ex instanceof OpenSearchStatusException statusEx && statusEx.status() == RestStatus.NOT_FOUND
                    && String.valueOf(ex.getMessage()).contains("index_not_found_exception")) {
                throw new OpenSearchIndexNotFoundException(ex.getMessage(), ex);
            }
            throw new OpenSearchRelatedException(ex.getMessage(), ex);
        }
    }

    @Override
    public IndexResponse index(IndexRequest request, RequestOptions options) throws OpenSearchRelatedException {
        return call(() -> client.index(request, options));
    }

    @Override
    public GetResponse get(GetRequest request, RequestOptions options) throws OpenSearchRelatedException {
        return call(() -> client.get(request, options));
    }

    @Override
    public SearchResponse search(SearchRequest request, RequestOptions options) throws OpenSearchRelatedException {
        return call(() -> client.search(request, options));
    }

    @Override
    public DeleteResponse delete(DeleteRequest request, RequestOptions options) throws OpenSearchRelatedException {
        return call(() -> client.delete(request, options));
    }

    @Override
    public MappingMetadata getMappingMetaData(String indexName) throws OpenSearchRelatedException {
        // Takes the first mapping of the response, so when a pattern matches several indices only
        // one of them is checked.
        MappingMetadata mapping = call(() -> client.indices().getMapping(new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT))
                .mappings().values().stream().findFirst().orElse(null);
        // A missing mapping and an empty source map are both reported as not found; this happens
        // outside call, so no cause is attached.
        if (mapping == null || mapping.sourceAsMap().isEmpty()) {
            throw new OpenSearchIndexMappingNotFoundException("No mapping for " + indexName, null);
        }
        return mapping;
    }

    private Map<String, IndexInfo> getIndexInfos(String indexPattern) throws OpenSearchRelatedException {
        // BpcIndexState relies on a missing name surfacing here, through call, as
        // OpenSearchIndexNotFoundException.
        GetIndexResponse response = call(() -> client.indices().get(new GetIndexRequest(indexPattern), RequestOptions.DEFAULT));
        Map<String, IndexInfo> result = new HashMap<>();
        for (String index : response.getIndices()) {
            // Indices without aliases get an empty set instead of being left out.
            Set<String> aliases = response.getAliases().getOrDefault(index, List.of()).stream()
                    .map(AliasMetadata::alias).collect(Collectors.toSet());
            result.put(index, new IndexInfo(index, aliases));
        }
        return result;
    }

    @Override
    public Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException {
        // The wildcard lists every index together with its aliases.
        return getIndexInfos("*");
    }

    @Override
    public Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException {
        Set<String> aliases = new HashSet<>();
        // Unions the aliases across all matched indices. For example, an alias docs on docs-1
        // gives {docs}, and an index without aliases gives an empty set.
        getIndexInfos(indexName).values().forEach(indexInfo -> aliases.addAll(indexInfo.getAliases()));
        return aliases;
    }

    @Override
    public void deleteIndex(String indexName) throws OpenSearchRelatedException {
        call(() -> client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT));
    }

    private static String attachmentsPipeline(String alias) {
        // For example, alias docs uses the pipeline docs-attachments.
        return alias + "-attachments";
    }

    @Override
    public boolean existsAttachmentsPipeline(String alias) throws OpenSearchRelatedException {
        // isFound reports whether the named pipeline was returned.
        return call(() -> client.ingest().getPipeline(new GetPipelineRequest(attachmentsPipeline(alias)), RequestOptions.DEFAULT)).isFound();
    }

    @Override
    public void deleteAttachmentsPipeline(String alias) throws OpenSearchRelatedException {
        call(() -> client.ingest().deletePipeline(new DeletePipelineRequest(attachmentsPipeline(alias)), RequestOptions.DEFAULT));
    }

    @Override
    public boolean hasIndexState(String alias) {
        return indexStates.containsKey(alias);
    }

    @Override
    public BpcIndexState getIndexState(String alias) {
        // computeIfAbsent creates one state per alias, so all callers share its prepared flag; the
        // state probes through this service.
        return indexStates.computeIfAbsent(alias, key -> new BpcIndexState(this, key));
    }

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        // Each call returns a new handler. It creates the index alias plus "-1" with the alias
        // attached and returns that name, e.g. docs gives docs-1 with alias docs.
        return alias -> {
            String indexName = alias + "-1";
            // A failed create, for example when docs-1 already exists, surfaces as
            // OpenSearchRelatedException through call.
            call(() -> client.indices().create(new CreateIndexRequest(indexName).alias(new Alias(alias)), RequestOptions.DEFAULT));
            return indexName;
        };
    }
}
