/* Stand-in for the Firebase Realtime Database's DatabaseReference: a location in the on-device data tree that can be read (as a Query)
   and written; write completions (Task and CompletionListener) arrive on the main looper. */
package com.google.firebase.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.resolve(path, pathString));
    }

    /** A child with a new unique key; keys pushed later sort after earlier ones. */
    @NonNull
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return set(value, null, null);
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value, @Nullable Object priority) {
        return set(value, priority, null);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        set(value, null, listener);
    }

    public void setValue(@Nullable Object value, @Nullable Object priority, @Nullable CompletionListener listener) {
        set(value, priority, listener);
    }

    private Task<Void> set(Object value, Object priority, CompletionListener listener) {
        Node node = Mapper.toNode(value);
        if (priority != null) node = node.withPriority(Mapper.priority(priority));
        return db.write(Collections.singletonMap(path, node), false, this, listener);
    }

    /** Has no effect where there is no data. */
    @NonNull
    public Task<Void> setPriority(@Nullable Object priority) {
        return db.write(Collections.singletonMap(path, Mapper.priority(priority)), true, this, null);
    }

    public void setPriority(@Nullable Object priority, @Nullable CompletionListener listener) {
        db.write(Collections.singletonMap(path, Mapper.priority(priority)), true, this, listener);
    }

    /** Each key is a path relative to this location; all the values are written at once. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        return update(update, null);
    }

    public void updateChildren(@NonNull Map<String, Object> update, @Nullable CompletionListener listener) {
        update(update, listener);
    }

    private Task<Void> update(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        // Overlapping keys such as "a" and "a/b" are accepted here and applied in map order, the
        // later one winning; Firebase rejects an update in which one path is an ancestor of
        // another with a DatabaseException.
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(FirebaseDatabase.resolve(path, e.getKey()), Mapper.toNode(e.getValue()));
        return db.write(writes, false, this, listener);
    }

    @NonNull
    public Task<Void> removeValue() {
        return set(null, null, null);
    }

    public void removeValue(@Nullable CompletionListener listener) {
        set(null, null, listener);
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Nullable
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, Collections.unmodifiableList(new ArrayList<>(path.subList(0, path.size() - 1))));
    }

    @NonNull
    public DatabaseReference getRoot() {
        return new DatabaseReference(db, Collections.<String>emptyList());
    }

    @NonNull
    public FirebaseDatabase getDatabase() {
        return db;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).db == db && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // The host is fixed in this stub, while Firebase prints the URL of the database that the
        // reference belongs to.
        return "https://stand-in.firebaseio.com/" + FirebaseDatabase.join(path);
    }
}
