package resto.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.Guid;

/** Facts about this installation of the server. */
public class SystemEnvironment {
    private static final String INSTANCE_ID_FILE = "instance-id";

    @NotNull
    private final File restoServerHome;
    private Guid instanceId;

    public SystemEnvironment(@NotNull RestoProperties properties) {
        this.restoServerHome = new File(properties.getServerHomePath()).getAbsoluteFile();
    }

    /** The directory the server keeps its files in; relative paths in settings are resolved against it. */
    @NotNull
    public File getRestoServerHome() {
        return restoServerHome;
    }

    /**
     * The id of this installation: made on first use and kept in the server home, so it stays the
     * same across restarts.
     */
    @NotNull
    public synchronized Guid getInstanceId() {
        if (instanceId == null) {
            Path file = restoServerHome.toPath().resolve(INSTANCE_ID_FILE);
            try {
                if (Files.exists(file)) {
                    instanceId = Guid.parseUUID(Files.readString(file, StandardCharsets.UTF_8));
                } else {
                    Guid id = Guid.next();
                    Files.createDirectories(restoServerHome.toPath());
                    Files.writeString(file, id.format(), StandardCharsets.UTF_8);
                    instanceId = id;
                }
            } catch (IOException e) {
                throw RestoException.wrap(e).format("Cannot read or write the instance id in %s", file);
            }
        }
        return instanceId;
    }
}
