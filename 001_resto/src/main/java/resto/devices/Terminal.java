/*
 * Models a launcher-connected terminal device whose settings are persisted through the entity
 * manager, and resolves the group it belongs to from other configured entities. Static finders
 * scan every terminal copy for a matching launcher id or friendly name. A terminal that is found
 * but marked deleted is restored in its own transaction. Unknown launchers can get a new anonymous
 * terminal when the caller allows it. Each change that goes through update() is persisted and then
 * broadcast to the shared settings listeners with the terminal's id.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.customer_display.CustomerDisplayProcessor;
import resto.front.customer_display.CustomerDisplayProcessorFactory;
import resto.front.scale.ScaleDevice;
import resto.pbx.PbxAuthorizationSettings;
import resto.utils.Listeners;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"boundCameras", "group"})
public class Terminal extends AgentDevice<AgentDriver> {
    // Sorts non-anonymous terminals before anonymous ones, because Boolean.compare puts false
    // first. Ties are broken in turn by custom localized name, computer name, launcher id and id,
    // with nulls first at each step. For example, two non-anonymous terminals with equal names and
    // computers "A" and "B" sort with "A" first.
    public static final Comparator<Terminal> ORDERING_BY_TYPE_NAME_ID = new Comparator<Terminal>() {
        @Override
        public int compare(Terminal o1, Terminal o2) {

            int r = Boolean.compare(o1.isAnonymous(), o2.isAnonymous());
            if (r != 0) return r;

            r = Ordering.natural().nullsFirst().compare(o1.getNameLocalized().getCustomValue(), o2
                    .getNameLocalized().getCustomValue());
            if (r != 0) return r;

            r = Ordering.natural().nullsFirst().compare(o1.getComputerName(), o2.getComputerName());
            if (r != 0) return r;

            r = Ordering.natural().nullsFirst().compare(o1.getLauncherId(), o2.getLauncherId());
            if (r != 0) return r;

            r = Ordering.natural().nullsFirst().compare(o1.getId(), o2.getId());
            return r;
        }
    };

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Идентификатор запускателя.
     */
    @OldName("deviceUUID")
    protected String launcherId;

    /**
     * Разрешен ли доступ с терминала.
     */
    private boolean allowAccess;

    /**
     * Является ли анонимным.
     */
    private boolean anonymous;

    /**
     * Компьютер, с которого подключаюсь.
     */
    private String computerName;

    /**
     * Определяет способ запуска терминала.
     */
    @DefaultBool(false)
    private boolean mobile;

    /**
     * Камера, подключенная к данному терминалу
     */
    @Updatable
    private Camera showsCamera = null;

    /**
     * Секции ресторана
     */
    private RestaurantSectionSet restaurantSections = new RestaurantSectionSet(this);

    /**
     * Содержит слушателей изменений конфигурации для всех касс.
     */
    private static Listeners<TerminalSettingsListener> terminalSettingsListeners =
            Listeners.create(TerminalSettingsListener.class);

    private CashRegister cashRegister;

    private PrinterDevice billPrinter;

    /**
     * Имеет ли терминал доступ к pbx
     */
    @DefaultBool(false)
    @Updatable
    private boolean pbxEnabled = false;

    /**
     * Настройки авторизации для PBX-сервера
     */
    @Updatable
    @DefaultNull
    @Nullable
    private PbxAuthorizationSettings pbxAuthorizationSettings;

    /**
     * Список TapiLine
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String tapiLines;

    /**
     * KDS терминал
     */

    @DefaultBool(false)
    @Updatable
    private boolean isKdsTerminal = false;

    /**
     * Пользователь терминала для KDS
     */

    @Updatable
    @DefaultNull
    @Nullable
    private User kdsUser = null;

    // One listener set is shared by every terminal. update() fires it with the changed terminal's
    // id.
    public static Listeners<TerminalSettingsListener> getTerminalSettingsListeners() {
        return terminalSettingsListeners;
    }

    /**
     * Терминал по launcherId.
     *
     * @param launcherId Идентификатор в запускатель.
     */
    @Nullable
    public static Terminal getByLauncherIdAndRestoreIfDeleted(@Nullable String launcherId) {
        // The lookup also sees deleted terminals, so a launcher that reconnects gets its old
        // terminal back with the deleted flag cleared rather than a duplicate.
        Terminal result = getByLauncherIdNullable(launcherId);
        if (result != null && result.isDeleted()) {
            restoreTerminal(result);
        }
        return result;
    }

    @Nullable
    public static Terminal getByLauncherIdNullable(@Nullable String launcherId) {
        // A null id matches nothing. Otherwise the first terminal whose launcher id is equal is
        // returned, scanning all copies including deleted ones.
        if (launcherId == null) return null;
        Collection<Terminal> terminals = RestoServiceLocator.get(EntityManager.class).getAllCopy(Terminal.class);
        for (Terminal t : terminals) {
            if (launcherId.equals(t.getLauncherId())) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    public static Terminal getByFriendlyName(@NotNull String friendlyName) {
        // Linear scan over all terminal copies, deleted ones included. The argument must be
        // non-null because equals is called on it.
        Collection<Terminal> terminals = RestoServiceLocator.get(EntityManager.class).getAllCopy(Terminal.class);
        for (Terminal t : terminals) {
            if (friendlyName.equals(t.getFriendlyName())) {
                return t;
            }
        }
        return null;
    }

    private static void restoreTerminal(Terminal terminal) {
        // The flag is cleared inside its own transaction so the restore is persisted even when the
        // caller holds none.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> terminal.setDeleted(false));
    }

    /**
     * Возвращает анонимный терминал.
     *
     * @param launcherId   Идентификатор терминала (UUID).
     * @param friendlyName Имя терминала.
     * @param computerName Компьютер, с которого приходят запросы.
     */
    @Transactional
    public static Terminal createAnonymous(@Nullable String launcherId, @NotNull String friendlyName, String computerName) {
        // An existing terminal with this launcher id, restored if it was deleted, is returned
        // instead of creating a second one. With a null launcherId the lookup returns null, so a
        // new terminal is always created.
        Terminal terminal = getByLauncherIdAndRestoreIfDeleted(launcherId);
        if (terminal != null) return terminal;

        if (LOG.isInfoEnabled()) LOG.info("Creating anonymous terminal: " + launcherId);
        // The new terminal is created with access allowed and marked anonymous. The constructor
        // saves it, inside this method's transaction.
        terminal = new Terminal(Guid.next(), launcherId, friendlyName, true, true, computerName);
        return terminal;
    }

    public PrinterDevice getBillPrinter() {
        return billPrinter;
    }

    @Nullable
    public CashRegister getCashRegister() {
        // Resolved through the terminal's actual group, so this is null whenever no group can be
        // determined.
        if(getActualGroup() !=null)
            return getActualGroup().getCashRegister();
        return null;
    }

    public ScaleDevice getScaleDevice(){
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only not-deleted scales are checked. Matching is by reference identity, and the first
        // scale bound to this terminal is returned, or null if there is none.
        for( ScaleDevice device: em.getAllNotDeletedCopy(ScaleDevice.class)){
            if (device.getTerminal() == this) return device;
        }
        return null;
    }

    public String getComputerName() {
        return computerName;
    }

    /**
     * Группа, которой принадлежит терминал. Выясняется по определенному алгоритму:<br>
     * <b>1)</b> Если задан Главный терметнал, то терминал принадлежит этой группе.<br>
     * <b>2)</b> если точка продаж принадлежит группе, то терминал принадлежит этой группе.<br>
     * <b>3)</b> если терминал привязан к одной из ресторанных секций, то из группы ресторанных
     * секций берем привязанную к ней группу.<br>
     * <b>4)</b> иначе такая группа неизвестна.<br>
     */
    @Nullable
    public Group getActualGroup() {
        Group group = getGroupByMainTerminal();
        if (group != null) return group;

        group = getGroupByPointOfSale();
        if (group != null) return group;

        return getGroupByRestaurantSection();
    }

    @Nullable
    private Group getGroupByMainTerminal() {
        // Several groups may name this terminal as main terminal. The one with the smallest id is
        // chosen so the answer does not depend on iteration order.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Group.class).stream()
                .filter(g -> equals(g.getMainTerminal()))
                .min(Comparator.comparing(Group::getId)).orElse(null);
    }

    @Nullable
    private Group getGroupByPointOfSale() {
        Guid agentId = getAgentId();
        // Without a real agent id no cash register can be linked, so this rule yields no group.
        if (agentId == null || agentId.equals(Guid.EMPTY)) return null;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Касса, на которой работает данный кассовый сервер.
        Set<CashRegister> cashRegisters = em.getAllNotDeletedCopy(CashRegister.class).stream()
                .filter(cashRegister -> agentId.equals(cashRegister.getAgentId()))
                .collect(Collectors.toSet());
        // No not-deleted cash register runs on this agent, so no point of sale can match.
        if(cashRegisters.isEmpty()) return null;

        // Takes points of sale bound to one of the agent's cash registers, drops those without a
        // group, and picks the group with the smallest id.
        return em.getAllNotDeletedCopy(PointOfSale.class).stream()
                .filter(point -> cashRegisters.contains(point.getCashRegister()))
                .map(PointOfSale::getGroup)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Group::getId))
                .orElse(null);
    }

    @Nullable
    private Group getGroupByRestaurantSection() {
        // Takes every not-deleted section that contains this terminal and returns the smallest-id
        // group among them, or null when none has a group.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(RestaurantSection.class).stream()
                .filter(restaurantSection -> restaurantSection.hasTerminal(this))
                .map(RestaurantSection::getGroup)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Group::getId))
                .orElse(null);
    }

    public String getLauncherId() {
        return launcherId;
    }

    public RestaurantSectionSet getRestaurantSections() {
        return restaurantSections;
    }

    public void addRestaurantSection(RestaurantSection section) {
        restaurantSections.add(section);
    }

    public void removeRestaurantSection(RestaurantSection section) {
        restaurantSections.remove(section);
    }

    public void clearRestaurantSections() {
        // Wrapping the clear in updating()/update() persists it and notifies the settings
        // listeners.
        updating();
        restaurantSections.clear();
        update();
    }

    public boolean containsRestaurantSection(RestaurantSection section) {
        return restaurantSections.contains(section);
    }

    public Camera getShowsCamera() {
        return showsCamera;
    }

    public boolean isAllowedAccess() {
        return allowAccess;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public CustomerDisplayProcessor getDisplayProcessor() {
        // The fast-food flag passed to the factory depends on the group resolved at call time.
        return CustomerDisplayProcessorFactory.getInstance(this, isFastFood());
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setAllowAccess(boolean allowAccess) {
        // Persisting and notifying happen only on a real change. Setting the same value again does
        // nothing.
        if (this.allowAccess != allowAccess) {
            updating();
            this.allowAccess = allowAccess;
            update();
        }
    }

    public void setAnonymous(boolean anonymous) {
        // Same change guard as setAllowAccess, so no listener event fires for an unchanged value.
        if (this.anonymous != anonymous) {
            updating();
            this.anonymous = anonymous;
            update();
        }
    }

    public void setBillPrinter(PrinterDevice billPrinter) {
        // This setter and the others below have no change check, so each call persists and
        // notifies even if the value is the same.
        updating();
        this.billPrinter = billPrinter;
        update();
    }

    public void setCashRegister(CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    public void setMobile(boolean mobile) {
        updating();
        this.mobile = mobile;
        update();
    }

    @Override
    public void update() {
        super.update();
        // Runs after the base update, so listeners reacting to the event see the new settings.
        getTerminalSettingsListeners().getMulticaster().onChangeSettings(getId());
    }

    // Used by the entity loader to build an instance before its fields are filled from storage.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Terminal() {
    }

    /**
     * Конструктор.
     *
     * @param friendlyName Название терминала.
     */
    public Terminal(@NotNull String friendlyName) {
        // Gets a fresh id and a new driver but, unlike the full constructor, is not saved here.
        super(null, Guid.next(), new TerminalDriver(), friendlyName);
    }


    /**
     * Конструктор.
     *
     * @param id           Идентификатор.
     * @param launcherId   Идентификатор в запускатель.
     * @param friendlyName Отображаемое имя.
     * @param allowAccess  Признак, определяющий работоспособность данного терминала.
     * @param anonymous    Признак анонимного входа.
     * @param computerName Имя компьютера.
     **/
    public Terminal(@Arg(value = "id") Guid id, @Arg(value = "device") final @Nullable String launcherId,
                    @Arg(value = "friendlyName", req = false) final @NotNull String friendlyName,
                    @Arg(value = "allowAccess") final boolean allowAccess,
                    @Arg(value = "anonymous") boolean anonymous,
                    @Arg(value = "computer", req = false) String computerName) {
        // Each terminal gets its own new TerminalDriver.
        super(null, id, new TerminalDriver(), friendlyName);
        this.launcherId = launcherId;
        this.allowAccess = allowAccess;
        this.anonymous = anonymous;
        this.computerName = computerName;
        // The entity is persisted as part of construction. The callers in this class create
        // terminals inside a transaction.
        save();
    }

    @NotNull
    public String getDescription() {
        // With a computer name the result is the name followed by the quoted computer, e.g. name
        // Bar and computer PC1 give: Bar "PC1". Without one it is the bare name.
        String s = StringUtils.isEmpty(computerName)
                ? getName()
                : String.format("%s \"%s\"", getName(), computerName);
        // Only a null device name can make this fail, since String.format never returns null. An
        // IllegalStateException is thrown then.
        if (s == null) {
            throw new IllegalStateException(
                    "@NotNull method resto/devices/Terminal.getDescription must not return null");
        }
        return s;
    }

    @Override
    public String getDeviceName() {
        return "TerminalDevice";
    }

    /**
     * Отвязывает терминал от ресторанных секций и настроек терминалов и помечает его удалённым.
     */
    @Override
    public void detachAndMarkDeleted() {
        // All sections are scanned, deleted ones too, so no section keeps a reference to this
        // terminal.
        for (RestaurantSection rs : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            rs.removeTerminal(this);
        }
        CafeSetup cafe = CafeSetup.getCafe();
        // The cafe bindings are removed between updating() and update() so the change is
        // persisted. The terminal is marked deleted only after both cleanups.
        cafe.updating();
        cafe.getTerminalsSettings().removeBindingsForTerminal(this);
        cafe.update();
        markDeleted();
    }

    /**
     * Возвращает терминал по Id или создает анонимный по deviceId
     *
     * @param terminalId     Идентификатор запускатель.
     * @param terminalName   Имя терминала.
     * @param allowAnonymous Разрешить анонимный доступ.
     */
    public static Terminal getTerminal(@Nullable String terminalId, final @NotNull String terminalName, boolean allowAnonymous) {

        // A known launcher id, even one whose terminal was deleted, always wins over anonymous
        // creation.
        Terminal terminal = getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal != null) return terminal;

        // Разрешен ли анонимный доступ
        if (allowAnonymous) {
            LOG.debug("creating anonymous terminal");
            // The terminal name is used both as friendly name and as computer name. Creation runs
            // inside callTransacted so the constructor's save() commits.
            return RestoServiceLocator.get(EntityManager.class).callTransacted(
                    () -> createAnonymous(terminalId, terminalName, terminalName));
        }
        // An unknown launcher with anonymous access disabled is rejected with a RestoException
        // naming the terminal.
        throw RestoException.format("Anonymous access is not allowed from %s", terminalName);
    }

    public boolean isFastFood() {
        // False when no group can be resolved.
        Group group = getActualGroup();
        return group != null && group.isFastFoodMode();
    }
}
