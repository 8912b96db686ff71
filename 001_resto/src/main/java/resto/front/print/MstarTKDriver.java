package resto.front.print;

/** The driver of the MSTAR-TK cash register models, which have no X report of their own. */
public abstract class MstarTKDriver extends ChequePrinterDriver {
}
