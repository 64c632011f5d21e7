/*
 * One page of store query results: the store ID, the requested start and limit, and the items
 * added one by one through add. getItems returns the internal list, so changes to it show here.
 */
package de.solnotor.bpc.api.storage;

import java.util.ArrayList;
import java.util.List;

public class StoreItems {

    private final String storeId;
    private final int start;
    private final int limit;
    private final List<StoreItem> items = new ArrayList<>();

    public StoreItems(String storeId, int start, int limit) {
        this.storeId = storeId;
        this.start = start;
        this.limit = limit;
    }

    public void add(StoreItem storeItem) {
        items.add(storeItem);
    }

    public List<StoreItem> getItems() {
        return items;
    }

    public String getStoreId() {
        return storeId;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
