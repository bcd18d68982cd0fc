// Stand-in for Realm Java's io.realm.Realm, whose native library runs only on Android devices.
// One store per process holds the objects of the configured modules; each commit writes it as
// JSON (class name -> list of objects) to default.realm.json in the files dir given to init, so it
// survives a restart. Queries return the stored instances themselves, so changes made to them
// inside a transaction are kept; copyFromRealm returns detached copies. Only the members the app
// calls.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final String FILE_NAME = "default.realm.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
    // One write transaction at a time in the process; the data below is guarded by Realm.class.
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<Object>> objects = new HashMap<>();
    private static final Map<Class<?>, String> committed = new HashMap<>();
    private static final Map<Class<?>, List<Runnable>> listeners = new HashMap<>();
    private static File filesDir;
    private static File file;
    private static RealmConfiguration defaultConfiguration;

    private volatile boolean closed;
    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        // This stub throws when no default configuration was set, whereas Realm.init installs a
        // default configuration of its own.
        if (filesDir == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init() and Realm.setDefaultConfiguration() first");
        }
        File wanted = new File(filesDir, FILE_NAME);
        if (!wanted.equals(file)) {
            load(wanted);
        }
        // A new instance is made on every call with no reference count, whereas Realm reuses one
        // instance per thread and closes it only after each getDefaultInstance has been matched by
        // a close.
        return new Realm();
    }

    private static void load(File from) {
        file = from;
        committed.clear();
        try {
            if (from.exists()) {
                String text = new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8);
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    committed.put(schemaClass(entry.getKey()), entry.getValue().toString());
                }
            }
            restore();
        } catch (Exception e) {
            // unreadable, or written with classes this configuration lacks: a migration is needed
            if (!defaultConfiguration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Migration is required for " + from, e);
            }
            from.delete();
            committed.clear();
            objects.clear();
        }
    }

    private static Class<?> schemaClass(String name) {
        for (Class<?> type : defaultConfiguration.classes) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException(name + " is not part of the schema");
    }

    // Rebuilds the objects from the last committed state.
    private static void restore() {
        objects.clear();
        for (Map.Entry<Class<?>, String> entry : committed.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : JsonParser.parseString(entry.getValue()).getAsJsonArray()) {
                list.add(GSON.fromJson(item, entry.getKey()));
            }
            objects.put(entry.getKey(), list);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        checkSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        List<Runnable> changed = new ArrayList<>();
        try {
            synchronized (Realm.class) {
                JsonObject root = new JsonObject();
                for (Map.Entry<Class<?>, List<Object>> entry : objects.entrySet()) {
                    JsonArray array = GSON.toJsonTree(entry.getValue()).getAsJsonArray();
                    String json = array.toString();
                    if (!json.equals(committed.put(entry.getKey(), json)) && listeners.containsKey(entry.getKey())) {
                        changed.addAll(listeners.get(entry.getKey()));
                    }
                    root.add(entry.getKey().getName(), array);
                }
                File temporary = new File(file.getPath() + ".tmp");
                Files.write(temporary.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
        // Listeners run at once on the committing thread, unlike Realm, which delivers change
        // notifications later on the looper of each thread that registered them.
        for (Runnable listener : changed) {
            listener.run();
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        try {
            synchronized (Realm.class) {
                restore();
            }
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    // Stores a copy of object, replacing the stored object with the same primary key.
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkSchema(object.getClass());
        E copy = copy(object);
        Field key = primaryKey(object.getClass());
        synchronized (Realm.class) {
            List<Object> list = objects.computeIfAbsent(object.getClass(), type -> new ArrayList<>());
            // With no @PrimaryKey field the loop is skipped and the copy is simply appended, where
            // Realm throws IllegalArgumentException for a class without a primary key.
            for (int i = 0; key != null && i < list.size(); i++) {
                if (Objects.equals(get(key, list.get(i)), get(key, copy))) {
                    list.set(i, copy);
                    return copy;
                }
            }
            list.add(copy);
        }
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copy(object));
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkOpen() {
        // Only the closed flag is checked here, while Realm also throws when an instance is used
        // from a thread other than the one that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static synchronized void checkSchema(Class<?> type) {
        if (!defaultConfiguration.classes.contains(type)) {
            throw new IllegalArgumentException(type.getName() + " is not part of the schema");
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    @SuppressWarnings("unchecked")
    static synchronized <E> List<E> snapshot(Class<E> type) {
        return new ArrayList<>((List<E>) objects.getOrDefault(type, Collections.emptyList()));
    }

    static synchronized void remove(Class<?> type, Collection<?> items) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(items);
        List<Object> list = objects.get(type);
        if (list != null) {
            list.removeIf(gone::contains);
        }
    }

    // listener runs after each commit that changes the stored objects of type
    static synchronized void addListener(Class<?> type, Runnable listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    static synchronized void removeListener(Class<?> type, Runnable listener) {
        listeners.getOrDefault(type, Collections.emptyList()).remove(listener);
    }

    // The field named name, or renamed to name by @RealmField.
    static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                RealmField realmField = f.getAnnotation(RealmField.class);
                String fieldName = realmField != null && !realmField.name().isEmpty() ? realmField.name() : f.getName();
                if (fieldName.equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
