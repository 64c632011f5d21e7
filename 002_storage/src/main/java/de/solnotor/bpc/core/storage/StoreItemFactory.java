/*
 * Rebuilds a StoreItem from an id and a parsed document map. The value is taken as is, and each
 * restriction map becomes an ItemRestriction holding sets of user and role names.
 */
package de.solnotor.bpc.core.storage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.storage.StoreItem;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Reads a store item from its document source, the inverse of StoreItem.asJsonString. */
public final class StoreItemFactory {

    private StoreItemFactory() {
    }

    public static StoreItem create(String id, Map<String, Object> source) {
        return new StoreItem(id, source.get("value"), restriction(source.get("readRestriction")),
                restriction(source.get("writeRestriction")));
    }

    private static ItemRestriction restriction(Object restriction) {
        // A restriction that is missing or is not a map gives null rather than an empty
        // restriction.
        return restriction instanceof Map<?, ?> map ? new ItemRestriction(names(map.get("users")), names(map.get("roles"))) : null;
    }

    private static Set<String> names(Object names) {
        // Each entry is turned into its String.valueOf form, so the number 5 becomes "5", and
        // duplicates collapse. A missing or non-collection value gives an empty immutable set.
        return names instanceof Collection<?> collection
                ? collection.stream().map(String::valueOf).collect(Collectors.toSet())
                : Set.of();
    }
}
