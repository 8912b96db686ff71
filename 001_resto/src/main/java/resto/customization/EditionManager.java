package resto.customization;

import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Tells which edition the server runs as, from the {@code edition} setting: {@value #RMS} (the
 * default) for a restaurant server, {@value #CHAIN} for a chain server.
 */
public final class EditionManager {
    public static final String RMS = "rms";
    public static final String CHAIN = "chain";

    public static final EditionManager INSTANCE = new EditionManager();

    private final Edition rms = new Edition(RMS, "Restaurant server");
    private final Edition chain = new ChainEdition();
    /** Until the start hands over the replication state, asking for it is an error. */
    private volatile BooleanSupplier replicatingRmsCheck = () -> {
        throw RestoException.format("The replication state of the server is not known yet");
    };

    private EditionManager() {
    }

    @NotNull
    public static EditionManager getInstance() {
        return INSTANCE;
    }

    /** @throws RestoException if the setting names no known edition */
    @NotNull
    public Edition current() {
        String id = RestoServiceLocator.get(RestoProperties.class).getEdition();
        if (id == null || id.isBlank() || RMS.equals(id.trim())) {
            return rms;
        }
        if (CHAIN.equals(id.trim())) {
            return chain;
        }
        throw RestoException.format("Unknown edition '%s' in setting 'edition', expected '%s' or '%s'", id, RMS, CHAIN);
    }

    /**
     * Set by the start to {@code ServerInstance.getCurrent().isReplicatingRMS()}; handed over
     * rather than called here so that the edition does not depend on the replication model.
     */
    public void setReplicatingRmsCheck(@NotNull BooleanSupplier replicatingRmsCheck) {
        this.replicatingRmsCheck = replicatingRmsCheck;
    }

    /** Whether this is a restaurant server bound to a chain (it then takes its data from the chain). */
    public boolean isReplicatingRms() {
        return !current().isChain() && replicatingRmsCheck.getAsBoolean();
    }
}
