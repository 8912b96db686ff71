package resto.back.employees;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DayTime;
import resto.utils.Exceptions;

/**
 * Root cached entity loaded by PersistedEntityLoader. It describes one kind of work session: a
 * start within the working day, a length in minutes, unpaid minutes, and an optional tariff and
 * role.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ScheduleType extends LocalizableNamePersistedEntity {
    public static final int MAX_DIFF_MINUTES = 60;

    public static final Predicate<ScheduleType> PREDICATE_IS_OVERTIME = schedule -> schedule.isOvertime();

    public static final Function<ScheduleType, BigDecimal> FUNCTION_TARIFF = schedule -> schedule.getTariff();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue notation;

    @Updatable
    private DayTime start;

    @Updatable
    private int length;

    /**
     * Only setNonPaidMinutes checks this against length. Direct construction leaves it at zero.
     */
    @Updatable
    @DefaultNumber(0)
    private int nonPaidMinutes = 0;

    /**
     * Null by default, so getTariff and FUNCTION_TARIFF may yield null when no tariff was ever
     * set.
     */
    @Updatable
    @DefaultNull
    private BigDecimal tariff = null;

    /**
     * Тип тарифа
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private ScheduleTariffType tariffType = ScheduleTariffType.PER_HOUR;

    /**
     * Применять штрафы и скидки
     */
    @Updatable
    private boolean penaltyEnabled = true;

    @Updatable
    @Nullable
    private Role role = null;

    @Updatable
    @DefaultString("")
    private String comment = "";

    /**
     * Цвет расписания
     */
    @Updatable
    @DefaultNull
    private Integer color;

    /**
     * Тип отношений по умолчанию для смены
     */
    @Updatable
    @DefaultNull
    @Nullable
    private AttendanceType defaultAttendanceType;

    /**
     * Применять для подсчёта сверхурочных
     */
    @Updatable
    @DefaultBool(false)
    private boolean isOvertime;

    /**
     * Leaves notation null, so getNotationLocal fails until the fields are filled in.
     */
    protected ScheduleType() {
    }

    /**
     * The length is stored as given, in minutes, without any range check.
     */
    public ScheduleType(Guid id, String name, String notation, DayTime start, int lengthInMinutes) {
        super(id, name);
        this.notation = new LocalizableValue(notation);
        this.start = start;
        this.length = lengthInMinutes;
    }

    public ScheduleType(Guid id, LocalizedMessages nameResourceId, String notation, DayTime start, int lengthInMinutes) {
        super(id, nameResourceId);
        this.notation = new LocalizableValue(notation);
        this.start = start;
        this.length = lengthInMinutes;
    }

    public ScheduleType(Guid id, LocalizedMessages resourceId, LocalizedMessages notationResourceId, DayTime start, int lengthInMinutes) {
        super(id, resourceId);
        this.notation = new LocalizableValue(notationResourceId);
        this.start = start;
        this.length = lengthInMinutes;
    }

    /**
     * Creates a fresh Guid and takes the whole number of minutes from the Joda period.
     */
    public ScheduleType(String name, String notation, DayTime start, Minutes length) {
        this(Guid.next(), name, notation, start, length.getMinutes());
    }

    /**
     * Текущее обозначение этого типа рабочего дня.
     */
    public String getNotationLocal() {
        return this.notation.getValue();
    }

    public void setNotationLocal(@Nullable String notation) {
        // Every setter wraps its change between updating() and update(). Keep the assignment
        // between the two calls.
        updating();

        this.notation.setCustomValue(notation);

        update();
    }

    /**
     * Время начала рабочей сессии.
     * <br/>
     * Время начала рабочей сессии рассматривается относительно рабочего дня: рабочая сессия,
     * начавшаяся в 6:00 и продолжавшаяся 20 часов, заканчивается в 2:00 и имеет в поле {@code start} значение 6:00.
     *
     * @return время начала рабочей сессии.
     */
    public DayTime getStart() {
        return this.start;
    }

    /**
     * Время начала рабочей сессии (часть DayTime связанная с реальным временем).
     *
     * @return время начала рабочей сессии (часть DayTime связанная с реальным временем).
     */
    public LocalTime getStartTime() {
        return start.toLocalTime();
    }

    /**
     * Длина рабочей сессии в минутах
     *
     * @return длина рабочей сессии в минутах
     */
    public int getLengthInMinutes() {
        return this.length;
    }

    @Nullable
    public Role getRole() {
        return role;
    }

    public void setRole(@Nullable Role role) {
        updating();

        this.role = role;

        update();
    }


    /**
     * Ставка за каждый из часов, отработанных в этом типе рабочей сессии.
     *
     * @return ставка за каждый из часов, отработанных в этом типе рабочей сессии.
     */
    public BigDecimal getTariff() {
        return tariff;
    }

    /**
     * Must not be null. The field defaults to PER_HOUR.
     */
    public void setTariffType(@org.jetbrains.annotations.NotNull ScheduleTariffType tariffType) {
        updating();

        this.tariffType = tariffType;

        update();
    }

    public void setTariff(BigDecimal tariff) {
        updating();

        this.tariff = tariff;

        update();
    }

    /**
     * Возвращает время окончания смены.
     * <br/>
     * <br/>
     * Внимание: время может быть вычислено относительно предыдущего рабочего так,
     * что будет представлено, как например: 12:00, 13:00 и т.д.
     *
     * @return время окончания смены.
     */
    public DayTime getSessionEnd() {
        // Wraps past midnight. A start of 6:00 with length 1200 gives 26:00, and trimDays turns
        // that into 2:00.
        return this.start.addMinutes(this.length).trimDays();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();

        this.comment = comment;

        update();
    }

    public void setNonPaidMinutes(int nonPaidMinutes) {
        // The check runs before updating(), so a rejected value opens no update and leaves the
        // entity unchanged. With length 480, a value of 480 is accepted and 481 throws.
        if (nonPaidMinutes > this.length) {
            throw Exceptions.illegalArgument("nonPaidMinutes (%s) should not be more than ScheduleType length (%s)", nonPaidMinutes, this.length);
        }

        updating();

        this.nonPaidMinutes = nonPaidMinutes;

        update();
    }

    public int getNonPaidMinutes() {
        return nonPaidMinutes;
    }

    @Nullable
    public AttendanceType getDefaultAttendanceType() {
        return defaultAttendanceType;
    }

    public void setDefaultAttendanceType(@Nullable AttendanceType defaultAttendanceType) {
        updating();

        this.defaultAttendanceType = defaultAttendanceType;

        update();
    }

    @Override
    protected String toStringOverride() {
        // Prints the raw fields, so a tariff that was never set shows as null.
        return String.format("ScheduleType{name='%s', start=%s, length=%s min, tariff=%s, role=%s}", getName(), start, length, tariff, role);
    }

    public void setStart(DayTime start) {
        updating();

        this.start = start;

        update();
    }

    public void setLength(int length) {
        updating();

        this.length = length;

        update();
    }

    public boolean isOvertime() {
        return isOvertime;
    }

    public void setOvertime(boolean overtime) {
        updating();

        isOvertime = overtime;

        update();
    }

    @org.jetbrains.annotations.NotNull
    public ScheduleTariffType getTariffType() {
        return tariffType;
    }

    public boolean isPenaltyEnabled() {
        return penaltyEnabled;
    }

    public void setPenaltyEnabled(boolean penaltyEnabled) {
        updating();

        this.penaltyEnabled = penaltyEnabled;

        update();
    }
}
