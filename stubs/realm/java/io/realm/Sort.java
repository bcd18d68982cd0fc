// Stand-in for Realm Java's io.realm.Sort (see Realm in stubs/realm): sort order of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
