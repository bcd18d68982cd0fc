// Stand-in for Realm Java's io.realm.RealmConfiguration (see Realm in stubs/realm): the classes
// of the modules given, and whether an unreadable store file is dropped.
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {
    final Set<Class<?>> classes;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Set<Class<?>> classes, boolean deleteRealmIfMigrationNeeded) {
        this.classes = classes;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final Set<Class<?>> classes = new LinkedHashSet<>();
        private boolean deleteRealmIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            // Each call here adds to the modules of earlier calls in this stub, unlike Realm,
            // whose Builder clears the modules already set before adding the ones given.
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule");
            }
            classes.addAll(Arrays.asList(annotation.classes()));
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(classes, deleteRealmIfMigrationNeeded);
        }
    }
}
