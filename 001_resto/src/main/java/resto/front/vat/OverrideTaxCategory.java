package resto.front.vat;

/** A tax category the restaurant applies instead of a product's own one. */
public class OverrideTaxCategory {
}
