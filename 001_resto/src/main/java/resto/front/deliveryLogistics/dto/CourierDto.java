package resto.front.deliveryLogistics.dto;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

/** A courier as sent to the logistics service; the courier's id tells couriers apart. */
@DataClass
public class CourierDto {
    private Guid id;
    @Nullable
    private Date startWorkingHours;
    @Nullable
    private Date endWorkingHours;
    private int rating;

    public CourierDto() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CourierDto && Objects.equals(id, ((CourierDto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
