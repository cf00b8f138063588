/* Stand-in for the Firebase Realtime Database's Query: an ordering (by priority unless told otherwise), optional start/end bounds and
   a limit over the children of one location, with listeners that are called on the main looper. */
package com.google.firebase.database;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    String index = Node.BY_PRIORITY;
    private boolean hasStart;
    private boolean hasEnd;
    private Object startValue;
    private Object endValue;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.index = index;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * Does nothing in this stub, whereas in the Firebase SDK it keeps this location's data synced
     * in the local cache even with no listener attached.
     */
    public void keepSynced(boolean keepSynced) {
    }

    // ---- ordering, bounds and limits ----

    @NonNull
    public Query orderByChild(@NonNull String childPath) {
        if (childPath == null || childPath.startsWith("$") || FirebaseDatabase.split(childPath).isEmpty()) {
            throw new IllegalArgumentException("Invalid key: " + childPath + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return ordered(childPath);
    }

    @NonNull
    public Query orderByKey() {
        return ordered(Node.BY_KEY);
    }

    @NonNull
    public Query orderByPriority() {
        return ordered(Node.BY_PRIORITY);
    }

    @NonNull
    public Query orderByValue() {
        return ordered(Node.BY_VALUE);
    }

    /**
     * A second orderBy call simply replaces the index here, whereas the Firebase SDK throws an
     * IllegalArgumentException when orderBy calls are combined.
     */
    private Query ordered(String by) {
        Query q = copy();
        q.index = by;
        return q;
    }

    @NonNull
    public Query limitToFirst(int limit) {
        return limited(limit, false);
    }

    @NonNull
    public Query limitToLast(int limit) {
        return limited(limit, true);
    }

    private Query limited(int n, boolean last) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        if (limit > 0) throw new IllegalArgumentException("Can't call limitToFirst() or limitToLast() on a query that already has a limit");
        Query q = copy();
        q.limit = n;
        q.limitLast = last;
        return q;
    }

    @NonNull public Query startAt(String value) { return bounded(value, true, false); }
    @NonNull public Query startAt(double value) { return bounded(value, true, false); }
    @NonNull public Query startAt(boolean value) { return bounded(value, true, false); }
    @NonNull public Query endAt(String value) { return bounded(value, false, true); }
    @NonNull public Query endAt(double value) { return bounded(value, false, true); }
    @NonNull public Query endAt(boolean value) { return bounded(value, false, true); }
    @NonNull public Query equalTo(String value) { return bounded(value, true, true); }
    @NonNull public Query equalTo(double value) { return bounded(value, true, true); }
    @NonNull public Query equalTo(boolean value) { return bounded(value, true, true); }

    /**
     * Repeated startAt, endAt or equalTo calls silently overwrite the bound here, whereas the
     * Firebase SDK throws an IllegalArgumentException when a start or end bound is set twice.
     */
    private Query bounded(Object value, boolean start, boolean end) {
        Query q = copy();
        if (start) {
            q.hasStart = true;
            q.startValue = value;
        }
        if (end) {
            q.hasEnd = true;
            q.endValue = value;
        }
        return q;
    }

    // ---- listeners ----

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        db.addRegistration(new FirebaseDatabase.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        db.addRegistration(new FirebaseDatabase.Registration(this, listener, null, true));
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        db.addRegistration(new FirebaseDatabase.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        db.removeRegistrations(this, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        db.removeRegistrations(this, listener);
    }

    // ---- used by FirebaseDatabase ----

    /** The data this query sees of the node at its location: the children inside the bounds and the limit. */
    Node view(Node n) {
        if ((!hasStart && !hasEnd && limit == 0) || n.value != null) return n;
        List<String> keys = new ArrayList<>();
        for (String key : Node.order(n, index)) {
            Object v = Node.BY_KEY.equals(index) ? key : Node.sortValue(index, n.child(key));
            if (hasStart && compare(key, v, startValue) < 0) continue;
            if (hasEnd && compare(key, v, endValue) > 0) continue;
            keys.add(key);
        }
        if (limit > 0 && keys.size() > limit) {
            keys = limitLast ? keys.subList(keys.size() - limit, keys.size()) : keys.subList(0, limit);
        }
        TreeMap<String, Node> kept = new TreeMap<>(Node.KEY_ORDER);
        for (String key : keys) kept.put(key, n.child(key));
        return Node.branch(kept, n.priority);
    }

    private int compare(String key, Object v, Object bound) {
        if (Node.BY_KEY.equals(index)) return Node.KEY_ORDER.compare(key, String.valueOf(bound));
        return Node.compareValues(v, bound);
    }

    DataSnapshot snapshot(Node view) {
        return new DataSnapshot(getRef(), view, index);
    }

    DataSnapshot childSnapshot(String key, Node child) {
        List<String> p = new ArrayList<>(path);
        p.add(key);
        return new DataSnapshot(new DatabaseReference(db, p), child, Node.BY_PRIORITY);
    }

    @Override
    public String toString() {
        return getRef() + " (orderBy " + index + (limit > 0 ? (limitLast ? ", last " : ", first ") + limit : "") + ")";
    }
}
