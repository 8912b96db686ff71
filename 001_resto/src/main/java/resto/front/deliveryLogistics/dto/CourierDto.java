package resto.front.deliveryLogistics.dto;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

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

    public CourierDto(Guid id, @Nullable Date startWorkingHours, @Nullable Date endWorkingHours, int rating) {
        this.id = id;
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
        this.rating = rating;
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
