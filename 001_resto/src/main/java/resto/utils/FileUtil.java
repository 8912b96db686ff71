package resto.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * File helpers. I/O errors come out unchecked.
 */
public final class FileUtil {

    private static final long MEGABYTE = 1024 * 1024;

    private FileUtil() {
    }

    /** For messages: whole megabytes, rounded down, e.g. "10240 MB". */
    @NotNull
    public static String formatSizeAsMegabytes(long bytes) {
        return bytes / MEGABYTE + " MB";
    }

    /** Creates the directory with its parents unless it exists; fails if that is impossible. */
    public static void checkedMakeDir(@NotNull File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw RestoException.format("Cannot create directory %s", dir);
        }
    }

    /**
     * Moves file aside to the first free name "target.1", "target.2", ... and returns the new
     * name.
     */
    @NotNull
    public static File renameFileToSomeNew(@NotNull File file, @NotNull File target) {
        File renamed;
        int i = 1;
        do {
            renamed = new File(target.getPath() + '.' + i++);
        } while (renamed.exists());
        if (!file.renameTo(renamed)) {
            throw RestoException.format("Cannot rename %s to %s", file, renamed);
        }
        return renamed;
    }

    /** The whole file as UTF-8 text. */
    @NotNull
    public static String getFileContents(@NotNull File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the text as UTF-8, replacing the file. */
    public static void putFileContents(@NotNull File file, @NotNull String contents) {
        try {
            Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The path itself if it is absolute, otherwise the path under base. */
    @NotNull
    public static File resolvePath(@NotNull File base, @NotNull String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(base, path);
    }

    /**
     * Unpacks a zip archive (its first file) or a gzip file into target, replacing it. The format
     * is told by the file's signature, not its name.
     */
    public static void unpackZipOrGZip(@NotNull File archive, @NotNull File target) {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()))) {
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            if (gzip) {
                try (InputStream data = new GZIPInputStream(in)) {
                    Files.copy(data, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            }
            try (ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                do {
                    entry = zip.getNextEntry();
                } while (entry != null && entry.isDirectory());
                if (entry == null) {
                    throw RestoException.format("No file in archive %s", archive);
                }
                Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
