package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

/** A delivery order as sent to the logistics service. */
@DataClass
public class OrderDto {
    private Guid orderId;
    private LogisticAddressDto address;
    @Nullable
    private Date deliveryIntervalStart;
    @Nullable
    private Date deliveryIntervalEnd;

    public OrderDto() {
    }
}
