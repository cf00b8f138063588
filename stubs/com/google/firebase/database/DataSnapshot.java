/* Stand-in for the Firebase Realtime Database's DataSnapshot: an immutable copy of the data at a location, with its children in the
   order of the query that produced it. */
package com.google.firebase.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Node node;
    private final String index;

    DataSnapshot(DatabaseReference ref, Node node, String index) {
        this.ref = ref;
        this.node = node;
        this.index = index;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node.exists();
    }

    /** String, Long, Double, Boolean, Map<String, Object> or List<Object>; null when there is no data. */
    @Nullable
    public Object getValue() {
        return Mapper.toPlain(node);
    }

    /** With useExportFormat, priorities are included as ".priority" entries. */
    @Nullable
    public Object getValue(boolean useExportFormat) {
        return useExportFormat ? Mapper.toExport(node) : getValue();
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Mapper.convert(Mapper.toPlain(node), valueType);
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, node.get(FirebaseDatabase.split(path)), Node.BY_PRIORITY);
    }

    public boolean hasChild(@NonNull String path) {
        return node.get(FirebaseDatabase.resolve(new ArrayList<String>(), path)).exists();
    }

    public boolean hasChildren() {
        return !node.children.isEmpty();
    }

    public long getChildrenCount() {
        return node.children.size();
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (String key : Node.order(node, index)) {
            List<String> p = new ArrayList<>(ref.path);
            p.add(key);
            out.add(new DataSnapshot(new DatabaseReference(ref.db, p), node.child(key), Node.BY_PRIORITY));
        }
        return out;
    }

    @Nullable
    public Object getPriority() {
        return node.priority;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + Mapper.toExport(node) + " }";
    }
}
