/*
 * Walks the .aar files of the first argument's folder as zip streams and extracts each embedded
 * jar's entries into the second argument's folder. A file that an earlier jar already wrote at the
 * same path is overwritten by the later one. When the AAR folder does not exist, the run ends with
 * nothing copied.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: Maven puts no AAR on a class path, so this copies the classes of each AAR in a
 * folder (its classes.jar and libs/*.jar, META-INF left out) into a class folder.
 * Usage: java build/UnpackAars.java <folder of .aar files> <class folder>
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]);
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> list = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : list) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        // Only jars directly under libs/ match, since [^/]+ allows no further
                        // slash; a name like libs/x/y.jar is passed over.
                        if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                            unpackJar(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), out);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path target = out.resolve(e.getName()).normalize();
            // Entries whose normalized path leaves the class folder, such as ../a.class, are
            // skipped instead of written.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
