/*
 * Builds OpenSearch queries that narrow stored items down to those a user session may read.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.auth.UserSession;

import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;

public final class StoragePersistenceQueryUtil {

    private StoragePersistenceQueryUtil() {
    }

    /** Matches the items the session may read: its user or one of its roles is in the read restriction. */
    public static QueryBuilder getQueryBuilderForSession(UserSession userSession) {
        // These are two terms clauses on the keyword subfields, with minimumShouldMatch(1). A
        // match on the user name or on any one role is enough, and a document that has neither
        // field matches nothing.
        return QueryBuilders.boolQuery().minimumShouldMatch(1)
                .should(QueryBuilders.termsQuery("readRestriction.users.keyword", userSession.getUserName()))
                .should(QueryBuilders.termsQuery("readRestriction.roles.keyword", userSession.getRoles()));
    }
}
