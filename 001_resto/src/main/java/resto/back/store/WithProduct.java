package resto.back.store;

/** Something of one product. */
public interface WithProduct {
    Product getProduct();
}
