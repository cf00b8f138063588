/* Part of the Firebase Realtime Database stand-in: an immutable tree node (a leaf value, or children in key order) with an optional
   priority, plus Firebase's orderings (by key, priority, value or child). Writes copy the nodes along the changed path. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

final class Node {
    static final String BY_KEY = "$key";
    static final String BY_PRIORITY = "$priority";
    static final String BY_VALUE = "$value";

    /** Keys that are 32-bit integers come first, in numeric order; then the others as strings. */
    static final java.util.Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    static final Node EMPTY = new Node(null, new TreeMap<>(KEY_ORDER), null);

    /** String, Long, Double or Boolean for a leaf; null for a branch. */
    final Object value;
    /** Never changed after construction. */
    final TreeMap<String, Node> children;
    /** null, Double or String. */
    final Object priority;

    private Node(Object value, TreeMap<String, Node> children, Object priority) {
        this.value = value;
        this.children = children;
        this.priority = priority;
    }

    static Node leaf(Object value, Object priority) {
        return new Node(value, EMPTY.children, priority);
    }

    static Node branch(TreeMap<String, Node> children, Object priority) {
        return new Node(null, children, priority);
    }

    boolean exists() {
        return value != null || !children.isEmpty();
    }

    Node child(String key) {
        Node n = children.get(key);
        return n == null ? EMPTY : n;
    }

    Node get(List<String> path) {
        Node n = this;
        for (String key : path) n = n.child(key);
        return n;
    }

    Node withPriority(Object p) {
        return new Node(value, children, p);
    }

    /** A leaf that gets a child becomes a branch; a branch left without children no longer exists. */
    Node with(List<String> path, int from, Node replacement) {
        if (from == path.size()) return replacement;
        String key = path.get(from);
        Node updated = child(key).with(path, from + 1, replacement);
        TreeMap<String, Node> copy = new TreeMap<>(value != null ? EMPTY.children : children);
        if (updated.exists()) copy.put(key, updated);
        else copy.remove(key);
        return new Node(null, copy, priority);
    }

    static Integer intKey(String key) {
        int n = key.length();
        int start = n > 0 && key.charAt(0) == '-' ? 1 : 0;
        if (n == start || n - start > 10 || (key.charAt(start) == '0' && (n > 1))) return null;
        for (int i = start; i < n; i++) if (key.charAt(i) < '0' || key.charAt(i) > '9') return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** The child keys in the order of the index (BY_KEY, BY_PRIORITY, BY_VALUE or a child path); ties go by key. */
    static List<String> order(Node n, final String index) {
        List<String> keys = new ArrayList<>(n.children.keySet());
        if (!BY_KEY.equals(index)) {
            Collections.sort(keys, (a, b) -> {
                int c = compareValues(sortValue(index, n.child(a)), sortValue(index, n.child(b)));
                return c != 0 ? c : KEY_ORDER.compare(a, b);
            });
        }
        return keys;
    }

    /** The value a child is ordered by: a leaf value, a Node for an object, or null. */
    static Object sortValue(String index, Node n) {
        if (BY_PRIORITY.equals(index)) return n.priority;
        Node v = BY_VALUE.equals(index) ? n : n.get(FirebaseDatabase.split(index));
        if (!v.exists()) return null;
        return v.value != null ? v.value : v;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        Node n = (Node) o;
        return Objects.equals(value, n.value) && Objects.equals(priority, n.priority) && children.equals(n.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, priority, children);
    }

    @Override
    public String toString() {
        return String.valueOf(Mapper.toExport(this));
    }
}
