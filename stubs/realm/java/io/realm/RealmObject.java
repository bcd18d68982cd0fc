// Stand-in for Realm Java's io.realm.RealmObject (see Realm in stubs/realm): the base class of
// stored entities.
package io.realm;

public abstract class RealmObject {
}
