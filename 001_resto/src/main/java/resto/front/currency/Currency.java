package resto.front.currency;

/** The currency the chain keeps its books in. */
public class Currency {
}
