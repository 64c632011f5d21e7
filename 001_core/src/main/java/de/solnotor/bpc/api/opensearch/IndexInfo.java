/*
 * Holds an index name together with the set of aliases that point to it.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Set;

public record IndexInfo(String index, Set<String> aliases) {

    public String getIndex() {
        return index;
    }

    public Set<String> getAliases() {
        return aliases;
    }
}
