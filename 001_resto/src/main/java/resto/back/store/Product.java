package resto.back.store;

import resto.db.ConstructorWithoutArgs;

/** A product: goods, a dish, a modifier, a service, ... */
public class Product extends ProductTreeEntity {
    @ConstructorWithoutArgs
    protected Product() {
    }
}
