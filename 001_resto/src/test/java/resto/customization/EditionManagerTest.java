/*
 * Checks that the edition system property picks the current edition: unset gives a non-chain
 * edition, "chain" a ChainEdition, "rms" a non-chain one again, and any other value throws. The
 * property is cleared after each test so later tests see it unset.
 */
package resto.customization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

class EditionManagerTest {
    @AfterEach
    void clear() {
        System.clearProperty("edition");
    }

    @Test
    void editionSettingSwitchesChainAndReplicatingRms() {
        // Default properties, so with the property unset the edition is not chain.
        RestoServiceLocator.register(RestoProperties.class, new RestoProperties());
        // The replicating check is forced true, so only the edition decides isReplicatingRms.
        EditionManager.getInstance().setReplicatingRmsCheck(() -> true);
        assertFalse(EditionManager.INSTANCE.current().isChain());
        assertTrue(EditionManager.INSTANCE.isReplicatingRms());

        System.setProperty("edition", "chain");
        assertTrue(EditionManager.getInstance().current().isChain());
        assertInstanceOf(ChainEdition.class, EditionManager.INSTANCE.current());
        // A chain server is never a replicating restaurant server, whatever its node says.
        assertFalse(EditionManager.INSTANCE.isReplicatingRms());

        System.setProperty("edition", "rms");
        assertFalse(EditionManager.INSTANCE.current().isChain());
        System.setProperty("edition", "franchise");
        // An unknown value fails on current(), which shows current reads the property on each
        // call.
        assertThrows(RestoException.class, () -> EditionManager.INSTANCE.current());
    }
}
