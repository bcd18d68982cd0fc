// Stand-in for Realm Java's io.realm.annotations.RealmClass (see io.realm.Realm in stubs/realm):
// marks a stored class; the stand-in needs nothing from it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
