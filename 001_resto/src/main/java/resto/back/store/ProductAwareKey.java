package resto.back.store;

/** A key whose values concern one product. */
public interface ProductAwareKey {
    Product getProduct();
}
