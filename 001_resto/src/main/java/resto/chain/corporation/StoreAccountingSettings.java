package resto.chain.corporation;

/** Chain-wide settings of the stores' accounting. */
public class StoreAccountingSettings {
}
