package de.solnotor.bpc.api.opensearch;

import java.util.Set;

public class IndexInfo {

    private final String index;
    private final Set<String> aliases;

    public IndexInfo(String index, Set<String> aliases) {
        this.index = index;
        this.aliases = aliases;
    }

    public String getIndex() {
        return index;
    }

    public Set<String> getAliases() {
        return aliases;
    }
}
