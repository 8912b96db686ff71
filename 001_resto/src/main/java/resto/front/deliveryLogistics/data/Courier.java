/*
 * Describes a courier for logistics with an identifier, an optional working-hours window and an
 * integer rating. Both dates go through DateUtils.copyDate on the way in, in the constructor and
 * in the setters, while the getters hand back the stored Date objects.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

public class Courier {
    @NotNull
    private Guid id;
    @Nullable
    private Date startWorkingHours;
    @Nullable
    private Date endWorkingHours;
    /**
     * No range is enforced here; any int is accepted.
     */
    private int rating;

    /**
     * Leaves id and both dates null, so a caller must call setId before getId's non-null mark can
     * be relied on.
     */
    @ConstructorWithoutArgs
    protected Courier() {
        this.id = null;
    }

    public Courier(@NotNull Guid id, @Nullable Date startWorkingHours, @Nullable Date endWorkingHours, int rating) {
        this.id = id;
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
        this.rating = rating;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@NotNull Guid id) {
        this.id = id;
    }

    @Nullable
    public Date getStartWorkingHours() {
        return startWorkingHours;
    }

    public void setStartWorkingHours(@Nullable Date startWorkingHours) {
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
    }

    @Nullable
    public Date getEndWorkingHours() {
        return endWorkingHours;
    }

    public void setEndWorkingHours(@Nullable Date endWorkingHours) {
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
