package resto.front;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.employees.payroll.RoleScheduleType;
import resto.back.store.SubjectOfResponsibility;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.permissions.Permission;
import resto.permissions.SimplePermissionOwner;
import resto.utils.DayTime;

/**
 * Роль в рамках заведения, с которой связаны права доступа и
 * наборы сотрудников, исполняющие эту роль.
 * 
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = {"hoursPaid"} )
public class Role extends SimplePermissionOwner implements SubjectOfResponsibility {
    
    // Maps a role to its code, for use with Guava collection transforms; a null element throws
    // NullPointerException.
    public static final Function<Role, String> FUNCTION_CODE = new Function<Role, String>() {

	@Override
	public String apply(Role role) {
	    return role.getCode();
	}
    };
    
    // Required by both validation annotations, yet the no-argument constructor leaves it unset
    // until the field is loaded or assigned.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String code;
    
    // The zero initializer repeats the @DefaultNumber(0) value, so a role built without arguments
    // already has a non-null rate.
    @DefaultNumber(0)
    @Updatable
    private BigDecimal paymentPerHour = new BigDecimal(0);
    
    @DefaultNumber(0)
    @Updatable
    private BigDecimal steadySalary = new BigDecimal(0);
    
    @DefaultNumber(0)
    @Updatable
    @org.jetbrains.annotations.NotNull
    private BigDecimal advance = new BigDecimal(0);
    
    @DefaultString("")
    @Updatable
    private String comment;
    
    @Updatable
    @DefaultNull
    private RoleScheduleType scheduleType;
    
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<User> responsibleUsers = Sets.newHashSet();

    /**
     * Настройка, определяющая как вычислять опоздание. 
     * Само значение определяет сколько минут нужно исключить при вычислении опоздания.
     */
    @Updatable
    @DefaultNull
    private DayTime attendanceOvertime = DayTime.ZERO;

    /**
     * Пометка для случая, если сотрудник с такой ролью может работать с подменой. 
     */
    @DefaultBool(true)
    @Updatable
    private boolean canWorkBySubstitutedCard = true;
    
    /**
     * Флаг для роли, указывающий что работа во время, не указанное в расписании требует подтверждения.
     */
    @DefaultBool(true)
    @Updatable
    private boolean requiresConfirmationForWorkOutOfSchedule = true;

    // Protected no-argument constructor for the ConstructorWithoutArgs mechanism; fields keep only
    // their initializer values here.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Role() {
    }

    public Role(Guid id, String code, String name, RoleScheduleType scheduleType) {
        super(id, name);
        init(code, scheduleType);
    }

    public Role(Guid id, LocalizedMessages resourceId, String code, RoleScheduleType scheduleType) {
        super(id, resourceId);
        init(code, scheduleType);
    }
    
    // Shared by both public constructors. It resets the hourly rate to zero and the comment to "",
    // matching @DefaultString(""). steadySalary and advance keep their zero initializers.
    private void init(String code, RoleScheduleType scheduleType) {
        this.paymentPerHour = BigDecimal.ZERO;
        this.comment = "";
        this.scheduleType = scheduleType;
        this.code = code; 
    }

    public String getCode() {
        return code;
    }

    /**
     * Задаёт новое значение оплаты часа
     * @param paymentPerHour оплата часа
     */
    public void setPaymentPerHour(BigDecimal paymentPerHour) {
	// Each change of an @Updatable field is wrapped as updating(), then the assignment, then
	// update(); keep that order in new setters.
	updating();
        this.paymentPerHour = paymentPerHour;
	update();
    }

    /**
     * @return дополнительная информация по роли
     */
    public String getComment() {
        return comment;
    }

    /**
     * Задаёт комментарий по роли.
     */
    public void setComment(String comment) {
	updating();
        this.comment = comment;
	update();
    }

    /**
     * @return тип графика роли; для окладной зарплаты или отсутствующего графика — посменный
     */
    @Deprecated
    public RoleScheduleType getScheduleTypeButNotSteadySalary() {
        // null and STEADY_SALARY both map to BYSESSION; any other value is returned unchanged. For
        // example, STEADY_SALARY becomes BYSESSION.
        return scheduleType == null || scheduleType == RoleScheduleType.STEADY_SALARY ? RoleScheduleType.BYSESSION : scheduleType;
    }

    /**
     * @return тип графика роли
     */
    public RoleScheduleType getScheduleType() {
        return scheduleType;
    }

    /**
     * @return Используется ли для данной роли "окладная" модель
     */
    public boolean isPaidBySteadySalary() {
        // A null schedule type gives false.
        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

    /**
     * Устанавливает график для роли.
     * @param scheduleType тип графика
     */
    public void setScheduleType(RoleScheduleType scheduleType) {
	updating();
        this.scheduleType = scheduleType;
	update();
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return allowed(permission);
    }

    @Override
    public boolean hasPermissionWhereResponsible(Permission permission) {
        // The responsibility check runs before the lookup, so it applies on every call, including
        // calls that would return false.
        checkResponsiblePermission(permission);
        return allowedWhereResponsible(permission);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<User> getResponsibleUsers() {
        // Returns the role's own set rather than a copy, so changes made by callers modify the
        // role directly.
        return responsibleUsers;
    }

    @Override
    public void addResponsibleUser(User responsibleUser) {
        // The HashSet ignores a user that is already present. This method does not call updating()
        // or update().
        responsibleUsers.add(responsibleUser);
    }

    public BigDecimal getPaymentPerHour() {
        return paymentPerHour;
    }

    public void setCode(String code) {
	updating();
        this.code = code;
	update();
    }

    /**
     * @return Зарплата (тариф сотрудника для окладной модели оплаты труда)
     */
    public BigDecimal getSteadySalary() {
        return steadySalary;
    }

    /**
     * Устанавливает размер тарифной ставки сотрудника для окладной модели оплаты труда.
     * @param steadySalary размер тарифной ставки
     */
    public void setSteadySalary(@org.jetbrains.annotations.NotNull BigDecimal steadySalary) {
        updating();
        this.steadySalary = steadySalary;
        update();
    }
    
    /**
     * @return Размер ежемесячного аванса сотруднику при фиксированной оплате по роли
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAdvance() {
        return advance;
    }

    /**
     * Устанавливает размер ежемесячного аванса сотруднику при фиксированной оплате по роли.
     * @param advance значение аванса
     */
    public void setAdvance(@org.jetbrains.annotations.NotNull BigDecimal advance) {
        updating();
        this.advance = advance;
        update();
    }
    
    /**
     * Настройка является ли пользователь с такой ролью сотрудником которые могут работать с подменой.
     * 
     * @return True если может работать по подменной карте.
     */
    public boolean getCanWorkSubstitutedCard() {
        return this.canWorkBySubstitutedCard;
    }
    
    /**
     * Задаёт, может ли пользователь с такой ролью работать с подменой.
     * 
     * @param substitutedCard true, если может работать по подменной карте
     */
    public void setCanWorkSubstitutedCard(boolean substitutedCard) {
        updating();
        this.canWorkBySubstitutedCard = substitutedCard;
        update();
    }
    
    // Initialized to DayTime.ZERO, which means no minutes are excluded when lateness is computed.
    public DayTime getAttendanceOvertime() {
        return attendanceOvertime;
    }
}
