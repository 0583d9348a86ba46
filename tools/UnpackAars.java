// Build step, run by exec-maven-plugin before compile: puts the classes of the AARs that Maven
// resolved (listed in target/aars.txt) into target/classes, and compiles the app's resources
// together with the AARs' resources through Debian's aapt, which writes the R classes of the app
// and of every AAR package to target/generated-sources/r and the resources to target/resources.ap_.
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Runs once from the project root, since every path is relative to it, and either finishes the
 * whole step or throws, which ends the JVM with a nonzero status and fails the build. Nothing is
 * read back from an earlier run except target/classes, where files are overwritten but never
 * removed.
 */
public class UnpackAars {
    /**
     * Only the first package attribute in a manifest is taken, through find(); an AAR whose
     * manifest has none adds no name to --extra-packages.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target");
        Path classes = target.resolve("classes");
        Path resRoot = target.resolve("aar-res");
        Path generated = target.resolve("generated-sources/r");
        // Both folders are emptied before each run so resources or R classes of an AAR that is no
        // longer listed don't linger and reach aapt.
        for (Path dir : new Path[] {resRoot, generated}) {
            if (Files.exists(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse order puts each file before its parent folder, so every folder is
                    // already empty when its own delete runs.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.createDirectories(dir);
        }
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        // The position of an AAR in this list gives its index i, which names its resource folder
        // and prefixes its values files; reordering the list renames them.
        String[] aars = Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator);
        for (int i = 0; i < aars.length; i++) {
            // One folder per AAR keeps same-named files such as drawable/icon.png from different
            // AARs apart. The folder is created only once a resource is written.
            Path res = resRoot.resolve(String.valueOf(i));
            try (ZipFile aar = new ZipFile(aars[i])) {
                for (ZipEntry entry : Collections.list(aar.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Only jars directly under libs/ match; their classes land in target/classes,
                    // and a class file already there, from an earlier AAR or run, is replaced.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unzip(aar.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(aar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (name.startsWith("res/") && !name.matches("res/[^/]*-v3\\d[^/]*/.*")) {
                        // Cutting off "res/" gives, for entry res/values/values.xml of AAR 2, the
                        // path target/aar-res/2/values/values.xml, which the rename below turns
                        // into aar2_values.xml.
                        Path out = res.resolve(name.substring(4));
                        if (name.startsWith("res/values")) {
                            // aapt drops a values file that another resource folder has under the same name.
                            out = out.resolveSibling("aar" + i + "_" + out.getFileName());
                        }
                        Files.createDirectories(out.getParent());
                        byte[] data = aar.getInputStream(entry).readAllBytes();
                        if (name.endsWith(".xml")) {
                            // Debian's aapt knows neither android:lStar nor the <id> element.
                            String xml = new String(data, StandardCharsets.UTF_8)
                                    .replaceAll("(?m)^.*android:lStar.*\\n", "")
                                    .replace("<id name=", "<item type=\"id\" name=");
                            data = xml.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                }
            }
            // An AAR without resources has no folder and so gets no -S argument.
            if (Files.exists(res)) resDirs.add(res.toString());
        }
        // --auto-add-overlay lets the later -S folders add resources that src/main/res lacks, and
        // --extra-packages has aapt write one R class per AAR package besides the app's.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--extra-packages", String.join(":", packages),
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String dir : resDirs) {
            command.add("-S");
            command.add(dir);
        }
        // framework-res.apk supplies the android: resources that the app and AAR files refer to.
        command.addAll(List.of("-A", "src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", generated.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's output in the build log; waitFor blocks until aapt ends.
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) throw new IllegalStateException("aapt failed with exit code " + exit);
    }

    /**
     * Closing the ZipInputStream also closes the entry stream it wraps. Every file entry, META-INF
     * included, is written under the entry's own path.
     */
    private static void unzip(InputStream jar, Path into) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry, so the
                // loop can move on to the next one.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
