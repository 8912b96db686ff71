package resto.config;

/** When stickers for a delivery's packages are printed. */
public enum DeliveryStickerPrintTimeOption {
    NEVER
}
