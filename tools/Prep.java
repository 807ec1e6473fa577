/*
 * Build step run by Maven (antrun, generate-sources): java tools/Prep.java TARGET SRC_MAIN FRAMEWORK_RES
 *
 * Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied into
 * TARGET/aar/main and TARGET/aar/test: classes.jar and libs/*.jar into TARGET/classes (test-only AARs
 * into TARGET/test-classes), res/ into TARGET/aars/NAME/res. Then aapt compiles the app's resources
 * with every AAR's into TARGET/resources.ap_ and writes the library R classes to
 * TARGET/generated-sources/r. The app's own R is src/main/java/rs/rallavio/R.java, so aapt's copy of it
 * is deleted.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Prep {
    /**
     * Captures the first package attribute of an AAR's manifest. That package is then passed to
     * aapt to get an R class for the library.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path main = Path.of(args[1]);
        String framework = args[2];
        Path aars = target.resolve("aars");
        // The app's res comes first, and aapt gives earlier -S directories precedence, so the
        // app's values override those of the AARs added later. --auto-add-overlay lets the AARs
        // add resource names the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", framework,
                "-S", main.resolve("res").toString()));
        // packages deduplicates the library R packages. seen keeps one copy of an AAR that appears
        // in both scopes, and main's copy wins because main is listed first.
        Set<String> packages = new TreeSet<>();
        Set<String> seen = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            // Classes from main AARs go to the compile class path, and those from test AARs go to
            // the test class path.
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            try (var list = Files.list(dir)) {
                // Sorting sets the order in which AARs overwrite each other's classes and rank as
                // resource overlays.
                for (Path aar : list.sorted().toList()) {
                    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                    if (!seen.add(name)) continue;
                    Path out = aars.resolve(name);
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        for (ZipEntry entry : zip.stream().toList()) {
                            String path = entry.getName();
                            if (entry.isDirectory()) continue;
                            if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                                // Every file in each jar lands in the classes directory, and a
                                // class already there from an earlier AAR is overwritten.
                                try (InputStream in = zip.getInputStream(entry)) { unjar(in, classes); }
                            } else if (path.startsWith("res/") || path.equals("AndroidManifest.xml")) {
                                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                                // Only XML under res is patched; the manifest and binary resources
                                // are copied unchanged.
                                if (path.startsWith("res/") && path.endsWith(".xml")) bytes = patch(bytes);
                                write(out.resolve(path), bytes);
                            }
                        }
                    }
                    Path manifest = out.resolve("AndroidManifest.xml");
                    Path res = out.resolve("res");
                    // Test-scope AARs, and main ones missing res or a manifest, are unpacked but
                    // not handed to aapt.
                    if (!scope.equals("main") || !Files.isDirectory(res) || !Files.exists(manifest)) continue;
                    Matcher m = PACKAGE.matcher(Files.readString(manifest));
                    // Without a package attribute the resources still compile, but no R class is
                    // written for them.
                    if (m.find()) packages.add(m.group(1));
                    aapt.addAll(List.of("-S", res.toString()));
                }
            }
        }
        Path r = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(r);
        // --extra-packages makes aapt write an R class for each library package, all holding IDs
        // from the one merged resource table.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process aaptRun = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO puts aapt's output in the build log. A nonzero exit fails the build and shows
        // the full command.
        if (aaptRun.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        Files.deleteIfExists(r.resolve("rs/rallavio/R.java"));
    }

    /** aapt v1 with Debian's framework-res rejects `<id name="x"/>` and the API 31 attribute android:lStar. */
    private static byte[] patch(byte[] bytes) {
        String xml = new String(bytes, StandardCharsets.UTF_8);
        // Turns each <id name> into an equivalent id item. It also strips lStar wherever it
        // appears as a style item, an attr declaration or a view attribute, including the
        // whitespace before the attribute.
        String patched = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>|<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
        // Files that needed no change keep their exact original bytes.
        return patched.equals(xml) ? bytes : patched.getBytes(StandardCharsets.UTF_8);
    }

    private static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Directory entries are skipped because write creates parent directories itself.
            // readAllBytes reads only the current entry.
            if (!entry.isDirectory()) write(into.resolve(entry.getName()), zip.readAllBytes());
        }
    }

    private static void write(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.getParent());
        // Files.write replaces any existing file, so the last writer of a path wins.
        Files.write(path, bytes);
    }
}
