package resto.customization;

/** The chain server: it manages the restaurant servers of a chain and replicates with them. */
public class ChainEdition extends Edition {
    ChainEdition() {
        super(EditionManager.CHAIN, "Chain server");
    }

    @Override
    public boolean isChain() {
        return true;
    }
}
