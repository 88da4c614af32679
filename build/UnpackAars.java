/*
 * Unpacks each AAR in the target's aar folder into its own subfolder, then unpacks every jar found
 * in that subfolder into a class output folder chosen by the AAR's name. main finds the archives
 * and picks the destinations, and unzip extracts both the AAR and its nested jars, so a jar is
 * read only after its AAR has been written to disk. All jars share one output folder, so a later
 * jar replaces any file of the same path from an earlier one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: unzips each AAR in target/aar into target/aar/NAME/, and its classes.jar (and libs/*.jar)
 * into target/classes, or target/test-classes for the androidx.test AARs that Robolectric brings.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path target = Path.of(args[0]);
        try (var aars = Files.list(target.resolve("aar"))) {
            for (Path aar : aars.filter(p -> p.toString().endsWith(".aar")).toList()) {
                // Only a trailing ".aar" is removed, so "a.b.aar" becomes the folder "a.b".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = target.resolve("aar").resolve(name);
                unzip(Files.newInputStream(aar), dir);
                // A name starting with "androidx.test" sends its jars to test-classes; every other
                // name goes to classes.
                Path classes = target.resolve(name.startsWith("androidx.test") ? "test-classes" : "classes");
                // Files.walk recurses, so jars at any depth of the unpacked folder are extracted,
                // not only top-level ones.
                try (var jars = Files.walk(dir)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) {
                        unzip(Files.newInputStream(jar), classes);
                    }
                }
            }
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are read in order from one stream; Files.copy consumes the current entry up
            // to its end before the next one is fetched.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Directory entries need no output because parent folders are created for each
                // file; entries under META-INF/ are never written, so manifests from the many jars
                // do not pile up in the shared folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
