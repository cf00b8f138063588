/*
 * Turns a folder of resolved AARs, split into compile, runtime and test subfolders, into class
 * files and generated R sources. main walks each scope in sorted file order and calls explode for
 * each AAR, which hands embedded jars to unjar, copies res and R.txt aside and reads the manifest
 * package. Non-test AARs with resources add their res folder as an aapt overlay and their package
 * to the extra packages. The test config is written only after aapt succeeds, since it points at
 * the manifest and at the resource package that aapt produced.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The build's AAR step, run by exec-maven-plugin at generate-sources as `java tools/Aars.java`.
 * Maven resolves AARs but puts none on a class path, so this:
 *  - extracts classes.jar and libs/*.jar of each non-test AAR into target/classes, and of each
 *    test-scope AAR into the folder surefire adds to the test class path;
 *  - runs aapt once over src/main/res with the AARs' res as overlays, writing R classes for the app,
 *    each library package with resources and the bundled SDK packages, and target/resources.ap_;
 *  - writes com/android/tools/test_config.properties for Robolectric.
 * Arguments: aar-folder target-folder test-classes-folder sdk-packages(colon-separated)
 */
public class Aars {
    /**
     * Framework resources that aapt links against through -I, so this fixed path must exist on the
     * build machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path testClasses = Paths.get(args[2]);
        Path classes = target.resolve("classes");
        Path exploded = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // A TreeSet keeps the extra packages sorted and free of duplicates, so a package given
        // both here and by an AAR is listed once; an empty args[3] yields a single empty entry.
        Set<String> packages = new TreeSet<>(Arrays.asList(args[3].split(":")));
        List<Path> resDirs = new ArrayList<>();

        for (String scope : new String[] {"compile", "runtime", "test"}) {
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path p : ds) files.add(p);
            }
            // Sorting makes extraction order stable; because later copies replace earlier files, a
            // class path shared by two AARs ends up with the copy from whichever AAR is processed
            // last.
            Collections.sort(files);
            for (Path aar : files) {
                Path into = scope.equals("test") ? testClasses : classes;
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path resOut = exploded.resolve(name);
                String pkg = explode(aar, into, resOut);
                // Test AARs only supply classes: their res is unpacked but never handed to aapt,
                // and their package gets no R class.
                if (scope.equals("test")) continue;
                Path res = resOut.resolve("res");
                boolean hasRes = false;
                if (Files.isDirectory(res)) {
                    try (DirectoryStream<Path> rs = Files.newDirectoryStream(res)) {
                        // An empty res folder counts as no resources, so it is not added as an
                        // overlay.
                        hasRes = rs.iterator().hasNext();
                    }
                }
                Path rtxt = resOut.resolve("R.txt");
                boolean hasRtxt = Files.exists(rtxt) && Files.size(rtxt) > 0;
                if (hasRes) resDirs.add(res);
                // A package is kept when the AAR has resources or a non-empty R.txt, but only if
                // its manifest declared one, since aapt needs a package name to write an R class.
                if ((hasRes || hasRtxt) && pkg != null) packages.add(pkg);
            }
        }

        Files.createDirectories(gen);
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        Path apk = target.resolve("resources.ap_").toAbsolutePath();
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(Paths.get("src/main/res"))) {
            cmd.add("-S");
            cmd.add("src/main/res");
        }
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.add("-A");
            cmd.add("src/main/assets");
        }
        // The app package is dropped from the extras because the -M manifest already makes aapt
        // write its R class.
        packages.remove("in.sydavel.android");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build and reports the full command, before the Manifest
        // deletion or the test config are reached.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // the app's own Manifest class is in src/main/java
        Files.deleteIfExists(gen.resolve("in/sydavel/android/Manifest.java"));

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        // The merged manifest, the resource apk and this package must all match the aapt run
        // above.
        props.setProperty("android_custom_package", "in.sydavel.android");
        try (Writer w = Files.newBufferedWriter(config)) {
            props.store(w, null);
        }
    }

    /** Unpacks one AAR: its jars' classes into {@code into}, its res, R.txt and manifest into {@code resOut}. */
    static String explode(Path aar, Path into, Path resOut) throws IOException {
        // Stays null when the AAR has no manifest entry or the regex finds no package attribute.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Only the top-level classes.jar and jars under libs/ are unpacked; entries other
                // than these, res/, R.txt and the manifest are ignored.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unjar(zip.getInputStream(e), into);
                } else if (n.startsWith("res/") || n.equals("R.txt")) {
                    Path out = resOut.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                    // The package is taken with a regex over the raw text, so it relies on a
                    // plain-text manifest with a double-quoted package attribute.
                    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(xml);
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        return pkg;
    }

    static void unjar(InputStream jar, Path into) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                // META-INF entries are skipped, so only classes and other resources reach the
                // output folder.
                if (e.isDirectory() || n.startsWith("META-INF/")) continue;
                Path out = into.resolve(n);
                Files.createDirectories(out.getParent());
                // Copying from zin reads just the current entry; REPLACE_EXISTING lets a later jar
                // overwrite a file already extracted.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
