/*
 * Turns store operations into OpenSearch requests sent through an OpenSearchService: creating an
 * index when needed, saving, loading and deleting single items, and paged, filtered, sorted
 * searches. The caller names the index for each store, and the store id is used only in logs,
 * exceptions and the returned StoreItems. Index-not-found errors from the service become
 * StoreNotFoundException, and a missing document becomes StoreItemNotFoundException. The handler
 * keeps no state besides the service reference, and createIndexIfMissing is the only method here
 * that creates an index.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexCreateCallable;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcIndexMapping;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcQueryBuilder;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcSortBuilder;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;
import de.solnotor.bpc.core.utils.StoragePersistenceQueryUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;

class StoragePersistenceHandler {

	private static final Logger LOGGER = LogManager.getLogger(StoragePersistenceHandler.class);

	/**
	 * The single gateway for every request. Every method uses it and none of them replaces it.
	 */
	private final OpenSearchService oss;

	StoragePersistenceHandler(OpenSearchService oss) {
		this.oss = oss;
	}


	/**
	 * Hands BpcIndexState a callable that creates the managed index and then reports the requested
	 * name to ifIndexWasMissingCallable. Whether that callable runs is decided by the index state,
	 * not here.
	 */
	void createIndexIfMissing(final String indexName, final IfIndexWasMissingCallable ifIndexWasMissingCallable) throws StoreIndexPreparationException {
		LOGGER.info("createIndexIfMissing indexName={}", indexName);

		try {
			BpcIndexState indexState = oss.getIndexState(indexName);

			indexState.prepareUsing(new BpcIndexCreateCallable() {
				@Override
				public String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
					// The managed index name can differ from indexName. It is returned to the
					// index state, while the callback still receives the name the caller asked
					// for.
					String managedIndexName = oss.getManagedIndicesHandler().createManagedIndex(indexName);
					ifIndexWasMissingCallable.doSomethingWithTheMissingIndex(indexName);

					return managedIndexName;
				}
			});

		} catch (Exception ex) {
			// Any exception, including runtime ones and failures thrown by the callback, is
			// wrapped together with the index name.
			throw new StoreIndexPreparationException(indexName, ex);
		}
	}

	void saveStoreItem(String indexName, String storeId, StoreItem storeItem) throws StoreNotFoundException, StoreItemJsonException, OpenSearchRelatedException {
		LOGGER.info("saveStoreItem indexName={}, storeId={}, storeItem=...", indexName, storeId);

		String content = null;

		try {
			// The item id becomes the document id, so saving an item whose id already exists
			// replaces the stored document.
			String itemId = storeItem.getId();
			content = storeItem.asJsonString();
			// The IMMEDIATE refresh makes the written document visible to the very next search.
			// Without it, loadStoreItems could miss an item that was just saved.
			IndexRequest indexRequest = new IndexRequest()
					.index(indexName)
					.id(itemId)
					.source(content, XContentType.JSON)
					.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
			oss.index(indexRequest, RequestOptions.DEFAULT);
		} catch (OpenSearchIndexNotFoundException ex) {
			throw new StoreNotFoundException(storeId, indexName);
		}
	}

	StoreItem loadStoreItem(String indexName, String storeId, String itemId) throws StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
		LOGGER.info("loadStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);

		try {
			GetRequest getRequest = new GetRequest().index(indexName).id(itemId);
			GetResponse response = oss.get(getRequest, RequestOptions.DEFAULT);
			// A get on a missing document does not throw. It reports isExists false, which is
			// turned into the item-level exception here.
			if (!response.isExists()) {
				throw new StoreItemNotFoundException(storeId, itemId, indexName);
			}

			return StoreItemFactory.create(response.getId(), response.getSourceAsMap());

		} catch (OpenSearchIndexNotFoundException ex) {
			throw new StoreNotFoundException(storeId, indexName);
		}
	}

	StoreItems loadStoreItems(String indexName, String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters, List<BpcDataSort> sorts, UserSession userSession) throws OpenSearchRelatedException, StoreNotFoundException {
		LOGGER.info("loadStoreItems indexName={}, storeId={}, start={}, limit={}, query={}, filters={}, sorts={}, userSession=...", indexName, storeId, start, limit, query, filters, sorts);
		try {
			// The mapping is fetched first so that filters and sorts can be built against the
			// field types. A missing mapping also counts as a missing store.
			BpcIndexMapping indexMapping = new BpcIndexMapping(oss.getMappingMetaData(indexName));

			// from/size paging: start=20 with limit=10 returns hits 21 to 30. Raising the
			// total-hit tracking to Integer.MAX_VALUE lifts OpenSearch's default cap of 10,000 on
			// the hit count it reports.
			SearchSourceBuilder ssb = new SearchSourceBuilder()
					.from(start).size(limit)
					.version(true)
					.trackTotalHitsUpTo(Integer.MAX_VALUE);

			// All parts go into one bool filter query. Percolator documents are excluded, the text
			// query and typed filters are added, and the session-based restriction is applied.
			QueryBuilder osQuery = new BpcQueryBuilder()
					.addSkipPercolatorDocumentsQuery()
					.addStringBasedQuery(query)
					.addQueriesForFilters(filters, indexMapping, null)
					.addQueryBuilder(StoragePersistenceQueryUtil.getQueryBuilderForSession(userSession))
					.buildAsBoolFilterQuery();

			ssb.query(osQuery);

			List<SortBuilder> sortBuilders = BpcSortBuilder.init(indexMapping)
					.addSort(sorts)
					.build();
			// Sorts are added in list order, so earlier entries take priority.
			for (SortBuilder sortBuilder : sortBuilders) {
				ssb.sort(sortBuilder);
			}

			SearchRequest searchRequest = new SearchRequest().indices(indexName).source(ssb);
			SearchResponse searchResponse = oss.search(searchRequest, RequestOptions.DEFAULT);

			// The result records the requested start and limit, not the number of hits. Items are
			// added in the order the search returned them.
			StoreItems storeItems = new StoreItems(storeId, start, limit);
			for (SearchHit hit : searchResponse.getHits().getHits()) {
				StoreItem storeItem = StoreItemFactory.create(hit.getId(), hit.getSourceAsMap());
				storeItems.add(storeItem);
			}
			return storeItems;

		} catch (OpenSearchIndexMappingNotFoundException | OpenSearchIndexNotFoundException ex) {
			throw new StoreNotFoundException(storeId, indexName);
		}
	}

	void deleteStoreItem(String indexName, String storeId, String itemId) throws StoreNotFoundException, StoreItemNotFoundException, OpenSearchRelatedException {
		LOGGER.info("deleteStoreItem indexName={}, storeId={}, itemId={}", indexName, storeId, itemId);
		try {
			DeleteRequest deleteRequest = new DeleteRequest().index(indexName).id(itemId);
			DeleteResponse deleteResponse = oss.delete(deleteRequest, RequestOptions.DEFAULT);
			// Deleting a missing document does not throw. The response carries NOT_FOUND instead,
			// which is mapped to the item-level exception.
			if (deleteResponse.status() == RestStatus.NOT_FOUND) {
				throw new StoreItemNotFoundException(storeId, itemId, indexName);
			}

		} catch (OpenSearchIndexNotFoundException ex) {
			throw new StoreNotFoundException(storeId, indexName);
		}
	}
}
