/*
 * A persisted synchronisation token for one cash register: a ten-digit random string that expires
 * one day after it is created. updateToken builds a token with status VALID and saves it. isValid
 * requires both a non-deleted status and an expiry later than the current operation date.
 * markAsDeleted sets the status to DELETED, moves the expiry to that date and records the
 * operation info for the change.
 */
package resto.devices;

import java.security.SecureRandom;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Сущность токена на синхронизацию кассового аппарата
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass(convert = false)
public class CashRegisterToken extends CachedEntity {

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CashRegister cashRegister;

    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @Column(nullable = false, length = 32)
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;

    @org.jetbrains.annotations.NotNull
    private String stringToken;

    @org.jetbrains.annotations.NotNull
    private Date expirationDate;

    @Embedded
    @DefaultNull
    private final OperationInfo createdInfo;

    @Embedded
    @DefaultNull
    private OperationInfo modifiedInfo;

    /**
     * createdInfo is final, so Java requires this constructor to assign it; the other fields are
     * set to null alongside it.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected CashRegisterToken() {
        this.cashRegister = null;
        this.status = null;
        this.stringToken = null;
        this.expirationDate = null;
        this.createdInfo = null;
    }

    private CashRegisterToken(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        super(Guid.next());
        this.cashRegister = cashRegister;
        this.status = TerminalTokenStatus.VALID;
        // Ten characters are drawn with SecureRandom from digits only (letters false, numbers
        // true), so the token is a 10-digit string that may start with zero.
        this.stringToken = RandomStringUtils.random(10, 0, 0, false, true, null, new SecureRandom());
        // The expiry is one calendar day after the current time; for example, a token created at
        // 10:00 expires at 10:00 the next day.
        this.expirationDate = new DateTime().plusDays(1).toDate();
        // Creation is recorded with the terminal session's operation date and user.
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
    }

    /**
     * Создание нового токена для переданной кассы.
     *
     * @param cashRegister касса
     * @return новый токен
     */
    @SuppressWarnings("unused")
    public static CashRegisterToken updateToken(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        CashRegisterToken token = new CashRegisterToken(cashRegister);
        // Each call makes a new token with a fresh string and saves it. Any earlier tokens for the
        // register are left unchanged here.
        token.save();
        return token;
    }

    /**
     * Действительна ли на данный момент времени сущность токена.
     * Невалидным является как помеченный на удаление так и просроченный.
     *
     * @return True - если токен действителен
     */

    @SuppressWarnings("UnusedDeclaration")
    public boolean isValid() {
        // The check compares against the session operation date, not the system clock. An expiry
        // equal to that date counts as invalid because after is strict.
        return !isDeleted() && expirationDate.after(TerminalSessionImpl.getOpDate());
    }

    /**
     * Помечена ли сущность токена на удаление
     * В этом случае её применение невозможно.
     *
     * @return True если токен помечен на удаление
     */
    @SuppressWarnings("unused")
    public boolean isDeleted() {
        return status == TerminalTokenStatus.DELETED;
    }

    //Editors ----------------------------------------------------------------------------------------------------------

    @SuppressWarnings("unused")
    public void markAsDeleted() {
        updating();

        status = TerminalTokenStatus.DELETED;
        // Setting the expiry to the operation date also makes isValid false regardless of the
        // status, since after is strict.
        expirationDate = TerminalSessionImpl.getOpDate();
        modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    //Getters ----------------------------------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    @org.jetbrains.annotations.NotNull
    public String getStringToken() {
        return stringToken;
    }

    public void setStringToken(@org.jetbrains.annotations.NotNull String stringToken) {
        this.stringToken = stringToken;
    }

    @org.jetbrains.annotations.NotNull
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(@org.jetbrains.annotations.NotNull Date expirationDate) {
        this.expirationDate = DateUtils.copyDate(expirationDate);
    }

    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }
}
