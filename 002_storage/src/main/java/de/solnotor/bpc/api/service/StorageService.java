/*
 * Contract for item stores backed by OpenSearch indices. Callers name a store by ID, and the
 * service maps it to an index and reads, writes or deletes StoreItems for a UserSession, whose
 * restrictions decide access. Paged reads take filters and sorts either as strings or as parsed
 * BpcDataFilter and BpcDataSort lists.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataFilter;
import de.solnotor.bpc.api.opensearch.querybuilder.BpcDataSort;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.StoreItems;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreIndexPreparationException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.util.List;
import java.util.Set;

public interface StorageService {

    /**
     * Maps one store ID to its index name; getIndexNames does the same for a set of IDs.
     */
    String getIndexName(String storeId);

    Set<String> getIndexNames(Set<String> storeIDs);

    /**
     * The string overloads also declare StorageGeneralException, which the overloads taking parsed
     * lists do not. Start and limit are boxed Integers, so the types allow null.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filtersAsJsonArray,
                        String sort, String timeZoneId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException;

    /**
     * Same as the overload above but without a time zone ID.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, String filtersAsJsonArray,
                        String sort, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StorageGeneralException, StoreNotFoundException;

    /**
     * Takes filters and sorts that are already parsed, so no parsing-related exception is
     * declared.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters,
                        List<BpcDataSort> sorts, String timeZoneId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException;

    /**
     * Same as the overload above but without a time zone ID.
     */
    StoreItems getItems(String storeId, Integer start, Integer limit, String query, List<BpcDataFilter> filters,
                        List<BpcDataSort> sorts, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException;

    /**
     * Declares separate exceptions for a missing store, a missing item and denied access, so
     * callers can tell the three apart.
     */
    StoreItem getItem(String storeId, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;

    /**
     * Declares StoreItemExistsAlreadyException, which updateOrCreateItem does not, and no rights
     * exception.
     */
    void createItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemExistsAlreadyException, StoreIndexPreparationException,
            StoreItemJsonException, StoreNotFoundException, StoreItemValidationException;

    /** Returns the previous version, or null when the item is new. */
    StoreItem updateOrCreateItem(String storeId, StoreItem storeItem, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreItemRightsException, StoreIndexPreparationException,
            StoreNotFoundException, StoreItemJsonException, StoreItemValidationException;

    /**
     * Returns a StoreItem; the declared exceptions cover a missing store, a missing item and
     * denied access.
     */
    StoreItem deleteItem(String storeId, String itemId, UserSession userSession)
            throws ServiceNotFoundException, OpenSearchRelatedException, StoreNotFoundException, StoreItemNotFoundException, StoreItemRightsException;
}
