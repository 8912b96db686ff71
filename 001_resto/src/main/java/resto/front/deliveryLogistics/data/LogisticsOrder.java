package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/** A delivery order to be given to a courier: where it goes and when it is expected. */
public class LogisticsOrder {
    @NotNull
    private Guid orderId;
    @NotNull
    private String address;
    @Nullable
    private Date deliveryIntervalStart;
    @Nullable
    private Date deliveryIntervalEnd;
}
