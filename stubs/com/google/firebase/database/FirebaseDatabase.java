/* Stand-in for the Firebase Realtime Database: one data tree held on the device, seeded from a JSON file (system property
   firebase.database.seed, else classpath resource /firebase-database.json, else stubs/firebase-database.json; none means an empty tree).
   With persistence enabled the tree is also saved to, and restored from, a JSON file in the app's files dir. Listeners are called on the
   main looper after each change. Write completions wait while the database is offline (goOffline) and arrive on goOnline. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static final String CACHE_FILE = "firebase-database-standin.json";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    /** One attached listener. For a value listener "last" is the data it saw last; for a child listener, the children it knows. */
    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        Node last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    private final FirebaseApp app;
    private Node root;
    private Node info;
    private boolean used;
    private boolean persistence;
    private boolean online = true;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Runnable> unacknowledged = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        this.root = load(seedText(), "seed");
        this.info = infoNode(true);
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    @NonNull
    public FirebaseApp getApp() {
        return app;
    }

    @NonNull
    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return getReference().child(path);
    }

    /** Must come before any other use of this instance; restores the tree saved by an earlier run. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
        persistence = enabled;
        if (enabled) {
            File cache = cacheFile();
            if (cache.isFile()) {
                try {
                    root = load(read(new FileInputStream(cache)), cache.getPath());
                } catch (IOException e) {
                    Log.w(TAG, "Could not read " + cache, e);
                }
            }
        }
    }

    public void goOnline() {
        List<Runnable> acks;
        synchronized (this) {
            if (online) return;
            online = true;
            info = infoNode(true);
            dispatch(Arrays.asList(".info", "connected"));
            acks = new ArrayList<>(unacknowledged);
            unacknowledged.clear();
        }
        for (Runnable r : acks) post(r);
    }

    public synchronized void goOffline() {
        if (!online) return;
        online = false;
        info = infoNode(false);
        dispatch(Arrays.asList(".info", "connected"));
    }

    // ---- engine used by Query, DatabaseReference and DataSnapshot ----

    synchronized Node read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) return info.get(path.subList(1, path.size()));
        return root.get(path);
    }

    /** Applies all writes at once (absolute path to new node, or to the new priority when priorityOnly), then notifies listeners. */
    Task<Void> write(Map<List<String>, Object> writes, boolean priorityOnly, final DatabaseReference ref,
                     final DatabaseReference.CompletionListener listener) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Runnable ack = () -> {
            source.setResult(null);
            if (listener != null) listener.onComplete(null, ref);
        };
        synchronized (this) {
            for (List<String> path : writes.keySet()) {
                if (!path.isEmpty() && path.get(0).equals(".info")) throw new DatabaseException("Invalid write location: /" + join(path));
            }
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                List<String> path = w.getKey();
                Node current = root.get(path);
                Node next;
                if (priorityOnly) {
                    next = current.exists() ? current.withPriority(w.getValue()) : current;
                } else {
                    next = (Node) w.getValue();
                }
                root = root.with(path, 0, next);
            }
            for (List<String> path : writes.keySet()) dispatch(path);
            if (persistence) save();
            if (!online) {
                unacknowledged.add(ack);
                return source.getTask();
            }
        }
        post(ack);
        return source.getTask();
    }

    synchronized void addRegistration(final Registration reg) {
        used = true;
        final Node view = reg.query.view(read(reg.query.path));
        reg.last = view;
        if (reg.once) {
            registrations.add(reg);
            post(() -> {
                synchronized (FirebaseDatabase.this) {
                    if (!reg.active) return;
                    reg.active = false;
                    registrations.remove(reg);
                }
                reg.valueListener.onDataChange(reg.query.snapshot(view));
            });
            return;
        }
        registrations.add(reg);
        if (reg.valueListener != null) {
            post(() -> {
                if (reg.active) reg.valueListener.onDataChange(reg.query.snapshot(view));
            });
        } else {
            List<Runnable> events = new ArrayList<>();
            childEvents(reg, Node.EMPTY, view, events);
            for (Runnable r : events) post(r);
        }
    }

    synchronized void removeRegistrations(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if ((reg.valueListener == listener || reg.childListener == listener) && reg.query.path.equals(query.path)) {
                reg.active = false;
                it.remove();
            }
        }
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    /** Queues the events of every listener whose data may have changed by a write at the given path. */
    private void dispatch(List<String> changed) {
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (final Registration reg : registrations) {
            List<String> p = reg.query.path;
            int n = Math.min(p.size(), changed.size());
            if (reg.once || !p.subList(0, n).equals(changed.subList(0, n))) continue;
            final Node view = reg.query.view(read(p));
            if (view.equals(reg.last)) continue;
            Node before = reg.last;
            reg.last = view;
            if (reg.valueListener != null) {
                valueEvents.add(() -> {
                    if (reg.active) reg.valueListener.onDataChange(reg.query.snapshot(view));
                });
            } else {
                childEvents(reg, before, view, childEvents);
            }
        }
        for (Runnable r : childEvents) post(r);
        for (Runnable r : valueEvents) post(r);
    }

    /** Removed, then added / changed / moved children, each reported with the key of the child before it in the new order. */
    private static void childEvents(final Registration reg, Node before, Node after, List<Runnable> out) {
        final Query q = reg.query;
        final ChildEventListener l = reg.childListener;
        List<String> working = new ArrayList<>(Node.order(before, q.index));
        List<String> next = Node.order(after, q.index);
        for (final String key : new ArrayList<>(working)) {
            if (after.children.containsKey(key)) continue;
            working.remove(key);
            final DataSnapshot s = q.childSnapshot(key, before.child(key));
            out.add(() -> {
                if (reg.active) l.onChildRemoved(s);
            });
        }
        for (int i = 0; i < next.size(); i++) {
            final String key = next.get(i);
            final String prev = i == 0 ? null : next.get(i - 1);
            final DataSnapshot s = q.childSnapshot(key, after.child(key));
            int pos = working.indexOf(key);
            if (pos < 0) {
                working.add(i, key);
                out.add(() -> {
                    if (reg.active) l.onChildAdded(s, prev);
                });
                continue;
            }
            // Changed and moved events are queued child by child here, whereas Firebase raises
            // them in groups by type: all removals, then additions, then moves, then changes.
            if (!after.child(key).equals(before.child(key))) {
                out.add(() -> {
                    if (reg.active) l.onChildChanged(s, prev);
                });
            }
            if (pos != i) {
                working.remove(pos);
                working.add(i, key);
                out.add(() -> {
                    if (reg.active) l.onChildMoved(s, prev);
                });
            }
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- paths ----

    /** Splits a '/' separated path, skipping empty parts. */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    /** base + path; each key must be free of . # $ [ ] and control characters (".info" is allowed at the top). */
    static List<String> resolve(List<String> base, String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> out = new ArrayList<>(base);
        for (String key : split(path)) {
            boolean ok = key.length() <= 768 && !key.matches(".*[.#$\\[\\]\\x00-\\x1F\\x7F].*");
            if (!ok && !(out.isEmpty() && key.equals(".info"))) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(key);
        }
        return Collections.unmodifiableList(out);
    }

    static String join(List<String> path) {
        return String.join("/", path);
    }

    // ---- JSON files ----

    private static Node infoNode(boolean connected) {
        TreeMap<String, Node> children = new TreeMap<>(Node.KEY_ORDER);
        children.put("connected", Node.leaf(connected, null));
        // The offset is always 0 in this stub, whereas Firebase reports its estimate of the
        // difference between the device clock and the server clock.
        children.put("serverTimeOffset", Node.leaf(0L, null));
        return Node.branch(children, null);
    }

    private File cacheFile() {
        return new File(app.getApplicationContext().getFilesDir(), CACHE_FILE);
    }

    private void save() {
        Object export = Mapper.toExport(root);
        String text = export instanceof Map ? new JSONObject((Map<?, ?>) export).toString() : "{}";
        try (FileOutputStream out = new FileOutputStream(cacheFile())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Could not save " + cacheFile(), e);
        }
    }

    private static String seedText() {
        try {
            String path = System.getProperty("firebase.database.seed");
            if (path != null) return read(new FileInputStream(path));
            InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json");
            if (in != null) return read(in);
            File local = new File("stubs/firebase-database.json");
            if (local.isFile()) return read(new FileInputStream(local));
        } catch (IOException e) {
            Log.w(TAG, "Could not read the database seed", e);
        }
        return null;
    }

    private static Node load(String text, String source) {
        if (text == null || text.trim().isEmpty()) return Node.EMPTY;
        try {
            return Mapper.toNode(fromJson(new JSONTokener(text).nextValue()));
        } catch (Exception e) {
            Log.w(TAG, "Ignoring malformed JSON in " + source, e);
            return Node.EMPTY;
        }
    }

    private static Object fromJson(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(o.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
