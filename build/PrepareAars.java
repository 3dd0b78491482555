/*
 * Build step run by Maven (exec-maven-plugin, generate-sources) as `java build/PrepareAars.java <R dir>`.
 * Maven lists the AARs (target/aars-main.txt, target/aars-test.txt, written by dependency:build-classpath)
 * but puts none on a class path, so this step:
 * 1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes);
 * 2. copies each main AAR's res/ to target/aar-res/N, patched into forms Debian's aapt (v1) reads;
 * 3. runs one aapt over the app's and the AARs' resources: target/resources.ap_ plus an R class for every
 *    AAR package, then deletes the app's generated R (the hand-written R.java stays the app's R);
 * 4. writes com/android/tools/test_config.properties, which tells Robolectric where the resources are.
 * It does the work again only when the AAR lists, the manifest or src/main/res change.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAars {
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path rDir = Path.of(args[0]);
        List<String> main = list("aars-main.txt"), test = list("aars-test.txt");
        test.removeAll(main);
        Path manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
        Path stamp = TARGET.resolve("aars.stamp");
        String key = main + "\n" + test + "\n" + stamp(manifest) + stamp(Path.of("src/main/res"));
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.isDirectory(rDir)) return;

        Path res = TARGET.resolve("aar-res");
        delete(res);
        delete(rDir);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", "src/main/res"));
        Set<String> packages = new TreeSet<>();
        int n = 0;
        for (String aar : main) {
            Path dir = res.resolve(String.valueOf(n++));
            if (unpack(aar, TARGET.resolve("classes"), dir)) command.addAll(List.of("-S", dir.resolve("res").toString()));
            try (ZipFile zip = new ZipFile(aar)) {
                Matcher m = PACKAGE.matcher(text(zip, zip.getEntry("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : test) unpack(aar, TARGET.resolve("test-classes"), null);
        Files.createDirectories(rDir);
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);
        Files.delete(rDir.resolve("website/orderapp/restaurant/R.java"));

        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=website.orderapp.restaurant\n");
        Files.writeString(stamp, key);
    }

    static List<String> list(String name) throws IOException {
        String text = Files.readString(TARGET.resolve(name)).trim();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(text.split(File.pathSeparator)));
    }

    /** Sizes and times of the files under a path, to tell whether it changed. */
    static String stamp(Path path) throws IOException {
        try (Stream<Path> files = Files.walk(path)) {
            return files.sorted().map(p -> p + ":" + p.toFile().length() + ":" + p.toFile().lastModified() + "\n")
                    .collect(Collectors.joining());
        }
    }

    /** Unzips the AAR's jars into classes and, when res is not null, its patched res/ into res. Tells if res/ had files. */
    static boolean unpack(String aar, Path classes, Path res) throws IOException {
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    unjar(zip.getInputStream(e), classes);
                } else if (res != null && name.startsWith("res/")) {
                    Path to = res.resolve(name);
                    Files.createDirectories(to.getParent());
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        Files.writeString(to, patch(text(zip, e)));
                    } else {
                        Files.copy(zip.getInputStream(e), to);
                    }
                    hasRes = true;
                }
            }
        }
        return hasRes;
    }

    /** Rewrites the resource forms aapt v1 rejects: {@code <id name=..>} and the API 31 attribute android:lStar. */
    static String patch(String xml) {
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                .replace("android:lStar", "android_lStar");
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path to = classes.resolve(name);
            Files.createDirectories(to.getParent());
            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
