package resto.front;

import resto.db.ConstructorWithoutArgs;
import resto.front.order.discount.DiscountType;

/** The increase a {@link ServiceFee} is charged as. */
public class ServiceFeeDiscountType extends DiscountType {
    @ConstructorWithoutArgs
    protected ServiceFeeDiscountType() {
    }
}
