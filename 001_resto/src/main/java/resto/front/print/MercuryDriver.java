package resto.front.print;

/** The driver of the Mercury cash register models, which have no X report of their own. */
public abstract class MercuryDriver extends ChequePrinterDriver {
}
