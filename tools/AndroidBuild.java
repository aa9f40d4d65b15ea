// Build step (run by maven-antrun-plugin in generate-sources): puts the AARs' classes on the class
// paths, links the app's resources with the AARs' ones into target/app.apk with Debian's aapt, and
// compiles the AARs' R classes (the app's own R.java files are committed and keep their ids).
// Arguments: basedir, target dir, aapt binary, framework-res.apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidBuild {
  /**
   * Matches a trailing API-level qualifier on a resource folder name, so "values-v31" yields 31
   * and "values-night" yields no match.
   */
  static final Pattern VERSIONED = Pattern.compile("-v(\\d+)$");

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]), target = Paths.get(args[1]);
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path resRoot = target.resolve("aar-res"), rDir = target.resolve("generated-r");
    List<String> packages = new ArrayList<>();
    List<Path> resDirs = new ArrayList<>();
    // Main AARs contribute classes, resources and package names; test AARs contribute only
    // classes, and the nulls make unpack skip resource handling for them.
    for (Path aar : list(target.resolve("aars/main"))) unpack(aar, classes, resRoot, packages, resDirs);
    for (Path aar : list(target.resolve("aars/test"))) unpack(aar, testClasses, null, null, null);
    // Clearing the output dir keeps R.java files from an earlier run out of the compile step
    // below.
    delete(rDir);
    Files.createDirectories(rDir);
    // The foreground service types that API 29 lacks are left out of the manifest that aapt links.
    Path manifest = target.resolve("aapt/AndroidManifest.xml");
    Files.createDirectories(manifest.getParent());
    // For example, foregroundServiceType="location|camera" becomes "location".
    Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml")).replaceAll("\\|(microphone|camera)", ""));
    // -m writes each R.java under a package directory inside the -J dir, which the package filter
    // below relies on; --auto-add-overlay lets the later -S dirs add resources the first one
    // lacks.
    List<String> cmd = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
        "-J", rDir.toString(), "-M", manifest.toString(),
        "-I", args[3], "-F", target.resolve("app.apk").toString(), "-S", base.resolve("src/main/res").toString()));
    for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
    // aapt then also writes an R.java for each AAR package, colon-separated, with the same ids as
    // the linked APK.
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    Process aapt = new ProcessBuilder(cmd).inheritIO().start();
    if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
    // Only the AARs' packages get generated R classes; the app's packages keep their committed R.java.
    List<String> sources;
    try (Stream<Path> walk = Files.walk(rDir)) {
      // With the -m layout, rDir/com/example/R.java has the relative parent "com/example", which
      // becomes "com.example" for the lookup.
      sources = walk.filter(p -> p.toString().endsWith("R.java"))
          .filter(p -> packages.contains(rDir.relativize(p.getParent()).toString().replace(File.separatorChar, '.')))
          .map(Path::toString).collect(Collectors.toList());
    }
    List<String> javac = new ArrayList<>(List.of("--release", "17", "-nowarn", "-d", classes.toString()));
    javac.addAll(sources);
    // Compilation is skipped when no AAR package produced an R.java.
    if (!sources.isEmpty() && ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
      throw new IllegalStateException("R classes did not compile");
  }

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    // Sorting fixes the unpack order, and so which jar's file wins when names collide and the
    // order of the -S arguments.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
  }

  static void unpack(Path aar, Path classes, Path resRoot, List<String> packages, List<Path> resDirs) throws IOException {
    // For example, "foo-1.0.aar" gives "foo-1.0", so its resources go to aar-res/foo-1.0/res.
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path res = resRoot == null ? null : resRoot.resolve(name).resolve("res");
    // Only this AAR's folder is cleared, so files from an earlier run don't linger.
    if (res != null) delete(res.getParent());
    boolean hasRes = false;
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        String path = entry.getName();
        if (entry.isDirectory()) continue;
        if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
          try (InputStream in = zip.getInputStream(entry)) { unjar(in, classes); }
        } else if (res != null && path.equals("AndroidManifest.xml")) {
          String manifest = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
          // Only the first package attribute in the manifest is taken.
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
          if (m.find()) packages.add(m.group(1));
        } else if (res != null && path.startsWith("res/") && accepted(path)) {
          // Drops the "res/" prefix so the folder layout is kept under this AAR's res dir.
          Path out = res.resolve(path.substring(4));
          Files.createDirectories(out.getParent());
          byte[] data = zip.getInputStream(entry).readAllBytes();
          if (path.endsWith(".xml")) data = fixed(new String(data, "UTF-8")).getBytes("UTF-8");
          Files.write(out, data);
          hasRes = true;
        }
      }
    }
    // Only AARs that wrote at least one resource file are passed to aapt as -S.
    if (hasRes) resDirs.add(res);
  }

  // aapt links against framework-res of API 29: folders for newer versions are left out.
  static boolean accepted(String path) {
    String[] parts = path.split("/");
    if (parts.length < 3) return false;
    Matcher m = VERSIONED.matcher(parts[1]);
    // "res/values-v31/values.xml" gives 31 and is dropped; "res/drawable/a.xml" has no qualifier
    // and is kept.
    return !m.find() || Integer.parseInt(m.group(1)) <= 29;
  }

  // aapt v1 rejects the <id> tag and attributes newer than its framework.
  static String fixed(String xml) {
    // For example, <id name="x"/> becomes <item type="id" name="x"/>; lStar attributes and
    // declarations are removed.
    return xml.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>")
        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "").replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
  }

  static void unjar(InputStream in, Path classes) throws IOException {
    ZipInputStream jar = new ZipInputStream(in);
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      // Jar manifests, signature files and module descriptors are skipped; every other file is
      // copied, and later jars overwrite same-named files.
      if (e.isDirectory() || e.getName().matches("META-INF/[^/]+\\.(MF|SF|RSA|DSA)") || e.getName().endsWith("module-info.class")) continue;
      Path out = classes.resolve(e.getName());
      Files.createDirectories(out.getParent());
      // Copying from the ZipInputStream reads only the current entry.
      Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void delete(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order puts children before their parent, so each directory is empty when it is
      // deleted.
      for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
