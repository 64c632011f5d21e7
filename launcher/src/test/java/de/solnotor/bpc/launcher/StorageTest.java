/*
 * Integration tests of StorageService on the shared program: creating and validating items, access
 * checks by user and role, listing with paging, search, sort and filters, updates, deletes and
 * index names. A store name is lower-cased and prefixed with bpc-store- to form the index alias,
 * and the first concrete index adds -1. The four ListTest items are set up once, so listing
 * results are fixed for both users.
 */
package de.solnotor.bpc.launcher;

import static de.solnotor.bpc.launcher.Program.ALICE;
import static de.solnotor.bpc.launcher.Program.BOB;
import static de.solnotor.bpc.launcher.Program.item;
import static de.solnotor.bpc.launcher.Program.service;
import static org.junit.jupiter.api.Assertions.*;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.api.service.StorageService;
import de.solnotor.bpc.api.storage.StoreItem;
import de.solnotor.bpc.api.storage.exception.StorageGeneralException;
import de.solnotor.bpc.api.storage.exception.StoreItemExistsAlreadyException;
import de.solnotor.bpc.api.storage.exception.StoreItemNotFoundException;
import de.solnotor.bpc.api.storage.exception.StoreItemRightsException;
import de.solnotor.bpc.api.storage.exception.StoreItemValidationException;
import de.solnotor.bpc.api.storage.exception.StoreNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StorageTest {

    private static StorageService storage;

    private static StoreItem privateItem(String id, Object value) {
        // Readable only by the user alice and writable only by the role staff. ALICE has staff and
        // BOB only guest, so BOB can neither read nor write it.
        return new StoreItem(id, value, new ItemRestriction(Set.of("alice"), null), new ItemRestriction(null, Set.of("staff")));
    }

    private static Map<String, Object> value(String name, String status, int count) {
        return Map.of("name", name, "status", status, "count", count);
    }

    @BeforeAll
    static void createListStore() throws Exception {
        storage = service(StorageService.class);
        // updateOrCreateItem instead of createItem, so running this setup again does not fail on
        // ids that already exist.
        storage.updateOrCreateItem("ListTest", item("a", value("Anna", "open", 1)), ALICE);
        storage.updateOrCreateItem("ListTest", item("b", value("Bert", "closed", 5)), ALICE);
        storage.updateOrCreateItem("ListTest", item("c", value("Carl", "open", 3)), ALICE);
        storage.updateOrCreateItem("ListTest", privateItem("d", value("Dora", "open", 9)), ALICE);
    }

    private static List<String> ids(Integer start, Integer limit, String query, String filters, String sort, UserSession session) throws Exception {
        return storage.getItems("ListTest", start, limit, query, filters, sort, session).getItems().stream().map(StoreItem::getId).toList();
    }

    private static List<String> filtered(String property, String operator, Object value) throws Exception {
        // The value is inserted raw into the JSON, so a string must arrive already quoted and a
        // number bare. Results are sorted by value.count.
        String filter = "[{\"property\": \"" + property + "\", \"operator\": \"" + operator + "\", \"value\": " + value + "}]";
        return ids(null, null, null, filter, "value.count", ALICE);
    }

    @Test
    void creatingItems() throws Exception {
        storage.createItem("CreateTest", item("first", "one"), ALICE);
        assertTrue(service(OpenSearchService.class).getIndexInfos().get("bpc-store-createtest-1").getAliases().contains("bpc-store-createtest"));
        assertThrows(StoreItemExistsAlreadyException.class, () -> storage.createItem("CreateTest", item("first", "two"), ALICE));
        // An empty id and a null value are each rejected by validation.
        assertThrows(StoreItemValidationException.class, () -> storage.createItem("CreateTest", item("", "x"), ALICE));
        assertThrows(StoreItemValidationException.class, () -> storage.createItem("CreateTest", item("second", null), ALICE));
        // BOB isn't in item()'s write restriction. Creating an item that its creator could not
        // write is a validation error, and the message ends with the field name writeRestriction.
        StoreItemValidationException ex = assertThrows(StoreItemValidationException.class,
                () -> storage.createItem("CreateTest", item("second", "x"), BOB));
        assertTrue(ex.getMessage().endsWith("writeRestriction"));
    }

    @Test
    void readingAnItemNeedsReadAccess() throws Exception {
        // d can be read only by the user alice. BOB is not alice, and d names no roles, so he gets
        // a rights error.
        assertEquals(privateItem("d", value("Dora", "open", 9)), storage.getItem("ListTest", "d", ALICE));
        assertThrows(StoreItemRightsException.class, () -> storage.getItem("ListTest", "d", BOB));
    }

    @Test
    void listingItems() throws Exception {
        // Through the role guest, BOB sees a, b and c, while d is left out without an error.
        // Ascending counts 1, 3, 5 give a, c, b.
        assertEquals(List.of("a", "c", "b"), ids(null, null, null, null, "value.count", BOB));
        // ALICE also sees d. Descending counts 9, 5, 3, 1 give d, b, c, a, and start 1 with limit
        // 2 leaves b, c.
        assertEquals(List.of("b", "c"), ids(1, 2, null, null, "value.count:desc,value.name", ALICE));
        // The JSON sort form: names descending are Dora, Carl, Bert, Anna.
        assertEquals(List.of("d", "c", "b", "a"), ids(null, null, null, null, "[{\"property\": \"value.name\", \"direction\": \"desc\"}]", ALICE));
        assertEquals(List.of("b"), ids(0, 10, "Bert", null, null, ALICE));
        assertThrows(StoreNotFoundException.class, () -> storage.getItems("NoSuchStore", 0, 10, null, (String) null, null, ALICE));
        // A filter string that isn't JSON gives the general storage exception.
        assertThrows(StorageGeneralException.class, () -> ids(0, 10, null, "not json", null, ALICE));
    }

    @Test
    void filtersOfEachOperator() throws Exception {
        assertEquals(List.of("a"), filtered("value.name", "eq", "\"Anna\""));
        // ne open leaves only b, the closed item.
        assertEquals(List.of("b"), filtered("value.status", "ne", "\"open\""));
        // Counts are a 1, c 3, b 5 and d 9. lt 3 keeps 1, lte 3 keeps 1 and 3, gt 5 keeps only 9
        // and gte 5 keeps 5 and 9.
        assertEquals(List.of("a"), filtered("value.count", "lt", 3));
        assertEquals(List.of("a", "c"), filtered("value.count", "lte", 3));
        assertEquals(List.of("d"), filtered("value.count", "gt", 5));
        assertEquals(List.of("b", "d"), filtered("value.count", "gte", 5));
    }

    @Test
    void updatingReturnsThePreviousVersion() throws Exception {
        // null when no item existed. Otherwise the call returns the item as it was before the
        // update, while the new value 2 is what is read back.
        assertNull(storage.updateOrCreateItem("UpdateTest", item("u", 1), ALICE));
        assertEquals(item("u", 1), storage.updateOrCreateItem("UpdateTest", item("u", 2), ALICE));
        assertEquals(2, storage.getItem("UpdateTest", "u", ALICE).getValue());
        ItemRestriction both = new ItemRestriction(Set.of("alice", "bob"), null);
        // BOB is named in both new restrictions, yet the update fails, because the stored u's
        // write restriction still names only alice.
        assertThrows(StoreItemRightsException.class, () -> storage.updateOrCreateItem("UpdateTest", new StoreItem("u", 3, both, both), BOB));
    }

    @Test
    void deletingAnItem() throws Exception {
        storage.createItem("DeleteTest", item("d", 1), ALICE);
        assertThrows(StoreItemRightsException.class, () -> storage.deleteItem("DeleteTest", "d", BOB));
        // deleteItem returns the removed item, so a second delete finds nothing.
        assertEquals(item("d", 1), storage.deleteItem("DeleteTest", "d", ALICE));
        assertThrows(StoreItemNotFoundException.class, () -> storage.deleteItem("DeleteTest", "d", ALICE));
    }

    @Test
    void indexNames() {
        assertEquals("bpc-store-orders", storage.getIndexName("Orders"));
        // The set form maps each store name the same way, lower-cased and prefixed.
        assertEquals(Set.of("bpc-store-a", "bpc-store-b"), storage.getIndexNames(Set.of("A", "b")));
    }
}
