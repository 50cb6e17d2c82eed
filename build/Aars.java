/*
 * Unpacks AAR dependencies for a Maven build that cannot use them directly, then runs aapt once
 * over the app's and the libraries' resources. It reads two lists of AAR paths written under the
 * build dir and unpacks each AAR into its own numbered folder. It merges the jars of each AAR into
 * a class output folder and gathers the res folders of the main AARs and the packages of those
 * with a non-empty R.txt. collectAttrs runs over the app's res first and then over each AAR's res
 * in list order, so the first definition of an attr wins. Later duplicates are rewritten on disk
 * before aapt reads those folders.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): Maven puts no AAR on a class path,
 * so this unpacks each AAR that the dependency plugin listed. Its classes.jar and libs/*.jar go
 * into target/classes (test-only AARs into target/test-classes), its res/ joins one aapt run that
 * makes R for the app and for each library package whose code reads its own R, and the resource
 * package and manifest that Robolectric reads are written under target/.
 * Args: project dir, build dir, framework-res.apk.
 */
public class Aars {
    private static final Pattern ATTR = Pattern.compile(
            "<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        List<String> main = readList(target.resolve("aars-main.txt"));
        List<String> test = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists counts as main only, so its classes go to target/classes once and
        // the test loop never unpacks it.
        test.removeAll(main);

        Set<String> definedAttrs = new HashSet<>();
        // With strip off, the app's own attrs are recorded but its files are never rewritten, so
        // any AAR defining the same attr loses its copy instead.
        collectAttrs(project.resolve("src/main/res"), definedAttrs, false);

        List<String> resDirs = new ArrayList<>();
        // Insertion order keeps --extra-packages in main-list order, and two AARs declaring the
        // same package add it once.
        Set<String> packages = new LinkedHashSet<>();
        for (int i = 0; i < main.size(); i++) {
            Path dir = aarDir(target, i, main.get(i));
            unzip(Path.of(main.get(i)), dir);
            copyClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                collectAttrs(res, definedAttrs, true);
                resDirs.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their package; a manifest without a package
            // attribute adds nothing, and an absent manifest makes readString throw.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (int i = 0; i < test.size(); i++) {
            // Indexes continue after the main list, so with three main AARs the first test AAR
            // unpacks into aars/3-<name>. Test AARs' res is neither scanned nor passed to aapt.
            Path dir = aarDir(target, main.size() + i, test.get(i));
            unzip(Path.of(test.get(i)), dir);
            copyClasses(dir, target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "-M", manifest.toString(), "-I", frameworkRes, "--auto-add-overlay",
                "-S", project.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // The app's package is kept out of the extras even if an AAR declares it, so aapt is not
        // asked for it twice.
        packages.remove("com.britetro.alwan");
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO puts aapt's output in the build log, and a non-zero exit fails the build
        // before the manifest is copied.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.copy(manifest, target.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Two AARs may share a file name (android.arch's core and lifecycle runtime-1.1.1). */
    private static Path aarDir(Path target, int index, String aar) {
        // For example, index 4 and a path ending in runtime-1.1.1.aar give
        // aars/4-runtime-1.1.1.aar.
        return target.resolve("aars").resolve(index + "-" + new File(aar).getName());
    }

    private static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // The whole file is one path-separator-joined line; blank pieces are skipped, so
        // "a.aar::b.aar\n" on Unix gives [a.aar, b.aar].
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) list.add(s.trim());
        }
        return list;
    }

    /**
     * Notes each attr that a values file defines (with a format or values). With strip set, an
     * attr that an earlier res folder already defined is dropped at the top level and left as a
     * plain reference inside a declare-styleable, since aapt rejects a second definition.
     */
    private static void collectAttrs(Path res, Set<String> defined, boolean strip) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            // Only .xml files whose parent folder name starts with "values" count, such as
            // values/attrs.xml or values-v21/styles.xml.
            files = walk.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList();
        }
        for (Path file : files) {
            String xml = Files.readString(file, StandardCharsets.UTF_8);
            Set<String> here = new HashSet<>();
            StringBuilder out = new StringBuilder();
            // Group 1 holds the tag's attributes, and group 3 holds the body, which is null for a
            // self-closing tag. The body ends at the first </attr>.
            Matcher m = ATTR.matcher(xml);
            int last = 0;
            while (m.find()) {
                Matcher n = NAME.matcher(m.group(1));
                // A nameless match is skipped without moving last, so its text is still copied
                // with the next chunk.
                if (!n.find()) continue;
                String name = n.group(1);
                // "format" anywhere in the attributes or a non-blank body, such as enum children,
                // makes a definition; <attr name="x"/> is only a reference.
                boolean definition = m.group(1).contains("format") || m.group(3) != null
                        && !m.group(3).isBlank();
                String replacement = m.group();
                if (definition && !name.startsWith("android:")) {
                    if (strip && defined.contains(name)) {
                        // The match lies inside a styleable when the last opening
                        // <declare-styleable before it comes after the last closing tag.
                        boolean inStyleable = xml.lastIndexOf("<declare-styleable", m.start())
                                > xml.lastIndexOf("</declare-styleable>", m.start());
                        // For example, a repeated <attr name="x" format="color"/> inside a
                        // styleable becomes <attr name="x"/>, and at top level it disappears.
                        replacement = inStyleable ? "<attr name=\"" + name + "\"/>" : "";
                    } else {
                        // Names join defined only after the whole file is read, so two definitions
                        // in one file never strip each other, but a later file sees them.
                        here.add(name);
                    }
                }
                out.append(xml, last, m.start()).append(replacement);
                last = m.end();
            }
            out.append(xml.substring(last));
            defined.addAll(here);
            // Files are rewritten only for AAR folders and only when a match was changed.
            if (strip && !out.toString().equals(xml)) {
                Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
            }
        }
    }

    private static void copyClasses(Path aarDir, Path into) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> list = Files.list(libs)) {
                list.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // Files.write truncates, so an entry repeated in a later jar overwrites the one from
            // an earlier jar.
            if (Files.exists(jar)) unzip(jar, into);
        }
    }

    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // An entry whose normalized path falls outside into, such as "../x", is skipped.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.write(out, readAll(in));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // On a ZipInputStream the stream ends at the end of the current entry, so this returns one
        // entry's bytes and leaves the stream ready for getNextEntry.
        in.transferTo(buf);
        return buf.toByteArray();
    }
}
