/*
 * Turns the AARs in target/aar into what a plain Java build can compile and test. Their jars are
 * unpacked into class folders, and their res trees are extracted with XML rewritten and with API
 * 30+ folders skipped. Each res tree is added as another -S to a single aapt package run. While
 * walking the AARs, main collects each library's R.txt symbols by package name. After aapt writes
 * the app's R.txt, writeR looks each library symbol up there by type and name and emits one R
 * class per package with aapt's values. aapt must finish first, since the final ids exist only in
 * its output.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by Maven (exec-maven-plugin) in place of the Android Gradle plugin:
 * unpacks the AARs that target/aar holds (classes into target/classes, androidx.test ones into
 * target/test-classes), rewrites the library resources that Debian's aapt 1 (API 29) refuses,
 * runs aapt to make the app's R.java and the resource APK target/app.ap_, and writes one R class
 * per library package with the final ids.
 *
 * Arguments: target dir, AndroidManifest.xml, the app's res dir, framework-res.apk.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path manifest = Path.of(args[1]);
        Path appRes = Path.of(args[2]);
        String framework = args[3];
        Path generated = target.resolve("generated-sources/r");
        Path libRes = target.resolve("aar-res");
        Path symbols = target.resolve("r-txt");
        Files.createDirectories(generated);
        Files.createDirectories(symbols);

        // TreeMap keeps packages in name order, so R classes are written in that order; two AARs
        // naming the same manifest package append to one list.
        Map<String, List<String[]>> librarySymbols = new TreeMap<>();
        // -f lets aapt overwrite earlier output and -m places R.java in its package's folder under
        // -J; the app's res comes first, and each AAR's res is appended after it below.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", appRes.toString()));
        File[] aars = target.resolve("aar").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives no fixed order, so sorting makes the -S order and the unpack order the
        // same on every run; a class path present in two jars ends up with the copy from the later
        // AAR.
        java.util.Arrays.sort(aars);
        for (File aar : aars) {
            // AARs whose file name starts with androidx.test put their classes on the test
            // classpath only; their resources and R.txt symbols are skipped below.
            boolean forTests = aar.getName().startsWith("androidx.test");
            Path classes = target.resolve(forTests ? "test-classes" : "classes");
            // For foo-1.0.aar this is target/aar-res/foo-1.0/res; entries are written under its
            // parent using the full entry name, so res/values/values.xml lands inside it.
            Path res = libRes.resolve(aar.getName().replace(".aar", "")).resolve("res");
            String rTxt = null;
            String packageName = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // The main classes.jar and every jar under libs/ are unpacked into the same
                    // folder.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(entry), classes);
                    } else if (name.equals("R.txt")) {
                        rTxt = read(zip.getInputStream(entry));
                    } else if (name.equals("AndroidManifest.xml")) {
                        // Only the package attribute is pulled out, by regex rather than an XML
                        // parse; with no match, packageName stays null and this AAR's symbols are
                        // not collected.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(entry)));
                        if (m.find()) packageName = m.group(1);
                    } else if (name.startsWith("res/") && !forTests && !isNewerThanApi29(name)) {
                        Path out = res.getParent().resolve(name);
                        Files.createDirectories(out.getParent());
                        // Only XML is read as UTF-8 text and passed through patch; other files,
                        // such as PNGs, are copied byte for byte.
                        if (name.endsWith(".xml")) {
                            Files.writeString(out, patch(name, read(zip.getInputStream(entry))));
                        } else {
                            try (InputStream in = zip.getInputStream(entry)) {
                                Files.copy(in, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
            // An AAR with no extracted resources adds no -S, so aapt is never handed a missing
            // folder.
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
            }
            if (!forTests && packageName != null && rTxt != null && !rTxt.isBlank()) {
                List<String[]> list = librarySymbols.computeIfAbsent(packageName, k -> new ArrayList<>());
                for (String line : rTxt.split("\n")) {
                    // A line such as 'int id foo 0x7f0b0001' splits into four fields; the limit of
                    // 4 keeps a styleable's '{ 0x1, 0x2 }' whole in parts[3]. Lines with fewer
                    // than three fields, such as blank ones, are dropped.
                    String[] parts = line.trim().split(" ", 4);
                    if (parts.length >= 3) list.add(parts);
                }
            }
        }
        // --output-text-symbols makes aapt write R.txt with the final ids into the symbols folder,
        // which is read back below.
        command.addAll(List.of("-I", framework, "-J", generated.toString(),
                "-F", target.resolve("app.ap_").toString(), "--output-text-symbols", symbols.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // any library R class is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String[]> finalSymbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.trim().split(" ", 4);
            // The key is type and name, e.g. 'id foo'; only four-field lines are kept, and a later
            // line with the same key replaces an earlier one.
            if (parts.length == 4) finalSymbols.put(parts[1] + " " + parts[2], parts);
        }
        for (Map.Entry<String, List<String[]>> library : librarySymbols.entrySet()) {
            writeR(generated, library.getKey(), library.getValue(), finalSymbols);
        }
    }

    /** Resource folders for API 30 and up reference framework resources that API 29 lacks. */
    static boolean isNewerThanApi29(String name) {
        // Only the folder right after res/ is checked. res/values-night-v31/x.xml matches 31 and
        // is skipped, res/values-v29/x.xml gives 29 and is kept, and res/drawable/x.png has no
        // match and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(/|$)").matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** The rewrites that let aapt 1 read the libraries' resources. */
    static String patch(String name, String xml) {
        if (name.startsWith("res/values")) {
            // <id name="a"/> becomes <item type="id" name="a"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // A dimen whose text ends in % becomes a fraction item: <dimen name="w">50%</dimen>
            // turns into <item type="dimen" format="fraction" name="w">50%</item>.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // The non-greedy match takes one declare-styleable block at a time. Inside it, an
            // android: attr loses its format whether that comes before or after the name: <attr
            // format="color" name="android:textColor"/> becomes <attr name="android:textColor"/>.
            // attrs outside these blocks are left unchanged.
            Matcher styleable = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(xml);
            StringBuilder out = new StringBuilder();
            while (styleable.find()) {
                String block = styleable.group().replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                // quoteReplacement keeps any $ or \ in the XML from being read as group references
                // by appendReplacement.
                styleable.appendReplacement(out, Matcher.quoteReplacement(block));
            }
            styleable.appendTail(out);
            xml = out.toString();
        } else if (name.startsWith("res/layout")) {
            // Turns every id reference in a layout into a declaration, @id/x into @+id/x, so aapt
            // creates the id rather than needing it declared elsewhere.
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * Each library symbol takes its Java type, name and value from the app's final entry with the
     * same type and name; symbols absent from aapt's output are left out. Fields are grouped by
     * type into nested classes in type-name order, and int[] values get "new int[]" before R.txt's
     * braces. Example: 'int id foo 0x7f0b0001' yields "public static int foo = 0x7f0b0001;" in
     * class id.
     */
    static void writeR(Path generated, String packageName, List<String[]> symbols, Map<String, String[]> finalSymbols)
            throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String[] symbol : symbols) {
            String[] fin = finalSymbols.get(symbol[1] + " " + symbol[2]);
            if (fin == null) continue;
            types.computeIfAbsent(symbol[1], k -> new StringBuilder())
                    .append("        public static ").append(fin[0]).append(' ').append(fin[2]).append(" = ")
                    .append(fin[0].equals("int[]") ? "new int[] " + fin[3] : fin[3]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + packageName + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        }
        java.append("}\n");
        // Package a.b.c is written to generated/a/b/c/R.java.
        Path file = generated.resolve(packageName.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java);
    }

    /**
     * Reads the jar as a stream straight from the AAR entry. META-INF entries are skipped, and a
     * file already present from an earlier jar is replaced. Files.copy stops at the end of the
     * current entry, so one stream serves every entry.
     */
    static void unzipJar(InputStream jar, Path into) throws IOException {
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources on the parameter closes the caller's stream.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
