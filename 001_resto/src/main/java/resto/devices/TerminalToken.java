/*
 * Stores a terminal's launch credential: a random secret held only as a BCrypt hash, plus a status
 * and who created or last changed it. A package-level caller makes a secret with generateSecret,
 * builds the token with it, and later checks a presented secret with matches. Only a VALID token
 * accepts a secret. revoke, softDelete and setStatus move the token out of that state, and
 * updateSecretHash swaps in a new secret. Each mutator brackets its field changes with updating()
 * and update() and, except setStatus, stamps the operation date and user.
 */
package resto.devices;

import com.google.common.base.MoreObjects;

import java.util.regex.Pattern;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.RandomUtils;

/**
 * Токен для запуска терминального приложения. Служит для авторизации терминального приложения. Имеет
 * связь с терминалом GUID + secret, где secret аналогичен паролю, хранится в БД в виде хэша.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass(convert = false)
public final class TerminalToken extends CachedEntity {

    /**
     * BCrypt cost factor: 9 means 2^9 = 512 key-expansion rounds per hash and per check.
     */
    private static final int NUMBER_OF_ROUNDS = 9;
    /**
     * The same encoder serves hashing and matching, so both must use this configuration for stored
     * hashes to verify.
     */
    private static final PasswordEncoder PASSWORD_ENCODER =
            new BCryptPasswordEncoder(NUMBER_OF_ROUNDS, RandomUtils.NON_BLOCKING_SECURE_RANDOM);
    private static final Pattern DASH_REGEX = Pattern.compile("-");

    /**
     * Терминал, который был привязан непосредственно к токену.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    /**
     * Хэш-сумма секретной части токена.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String secretHash;

    /**
     * Статус токена.
     */
    @NotNull
    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @Column(nullable = false, length = 32)
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;

    /**
     * Информация о моменте последнего изменения токена: дата и пользователь, выполнивший
     * изменение.
     */
    @Embedded
    @AttributeOverrides({
            // Maps the embedded date and user of the last change to the modified and userModified
            // columns.
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;

    /**
     * Информация о моменте создания токена: дата и пользователь, выполнивший его создание.
     */
    @Embedded
    @AttributeOverrides({
            // Maps the embedded creation date and user to the created and userCreated columns.
            @AttributeOverride(name = "date", column = @Column(name = "created")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private final OperationInfo createdInfo;

    /**
     * Leaves every field null for the loader to fill. The checked getters throw until it has done
     * so.
     */
    @ConstructorWithoutArgs
    private TerminalToken() {
        terminal = null;
        secretHash = null;
        status = null;
        modifiedInfo = null;
        createdInfo = null;
    }

    TerminalToken(@org.jetbrains.annotations.NotNull Terminal terminal,
                  @org.jetbrains.annotations.NotNull Guid secret, @Nullable User user) {
        // Each token gets a fresh id of its own, separate from the terminal id and the secret.
        super(Guid.next());

        this.terminal = terminal;
        // Only the hash is kept, so the plain secret must be handed to the terminal by the caller.
        secretHash = TerminalToken.hashSecret(secret);
        status = TerminalTokenStatus.VALID;
        // An explicit user is recorded as creator. With null, the current session user is used
        // instead.
        createdInfo = new OperationInfo(
                TerminalSessionImpl.getOpDate(),
                user == null ? TerminalSessionImpl.getUserSafe() : user);
    }

    public int getItemsCount() {
        return 0;
    }

    void revoke() {
        updating();
        // Besides the status change, the stored hash is replaced by a readable revocation note, so
        // the old secret is no longer kept.
        status = TerminalTokenStatus.REVOKED;
        modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        secretHash = String.format(
                "REVOKED ON %s BY %s", DateUtils.TIMESTAMP_FORMAT.format(modifiedInfo.getDate()), modifiedInfo.getUser());
        update();
    }

    void softDelete() {
        updating();
        // The hash is kept, but matches still rejects the token because its status is no longer
        // VALID.
        status = TerminalTokenStatus.DELETED;
        modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        update();
    }

    void updateSecretHash(@org.jetbrains.annotations.NotNull Guid secret) {
        updating();
        // Status is left unchanged, so a revoked or deleted token stays unusable after a new
        // secret is set.
        secretHash = hashSecret(secret);
        modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    public boolean isRevoked() {
        return this.status == TerminalTokenStatus.REVOKED;
    }

    public boolean isDeleted() {
        return this.status == TerminalTokenStatus.DELETED;
    }

    /**
     * Генерирует новый secret.
     */
    @org.jetbrains.annotations.NotNull
    static Guid generateSecret() {
        // 16 random bytes from the non-blocking secure source form the new secret.
        byte[] bytes = new byte[16];

        RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextBytes(bytes);
        Guid result = Guid.fromByteArray(bytes);

        // Очищаем байтовый массив, который используется для создания нового секрета.
        for (int i = 0; i < bytes.length; ++i) {
            // Every byte is overwritten with Byte.MIN_VALUE once the Guid has been built from
            // them.
            bytes[i] = Byte.MIN_VALUE;
        }

        return result;
    }

    static String hashSecret(@org.jetbrains.annotations.NotNull Guid secret) {
        return PASSWORD_ENCODER.encode(convertToString(secret));
    }

    boolean matches(@org.jetbrains.annotations.NotNull Guid secret) {
        // The status is checked first, so non-valid tokens are rejected without paying the BCrypt
        // cost.
        return this.status == TerminalTokenStatus.VALID && match(secret, this.secretHash);
    }

    static boolean match(@org.jetbrains.annotations.NotNull Guid secret,
                         @org.jetbrains.annotations.NotNull String secretHash) {
        return PASSWORD_ENCODER.matches(convertToString(secret), secretHash);
    }

    @org.jetbrains.annotations.NotNull
    private static String convertToString(@org.jetbrains.annotations.NotNull Guid secret) {
        // Every dash in the Guid's text form is removed before hashing or matching, so both sides
        // hash the same string.
        String s = DASH_REGEX.matcher(secret.toString()).replaceAll("");
        if (s == null) {
            throw new IllegalStateException(
                    "@NotNull method resto/devices/TerminalToken.convertToString must not return null");
        }
        return s;
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        // Throws IllegalStateException when the field is null, which happens on a loader-built
        // instance that has not been filled yet.
        Terminal terminal = this.terminal;
        if (terminal == null) {
            throw new IllegalStateException(
                    "@NotNull method resto/devices/TerminalToken.getTerminal must not return null");
        }
        return terminal;
    }

    @org.jetbrains.annotations.NotNull
    String getSecretHash() {
        String secretHash = this.secretHash;
        if (secretHash == null) {
            throw new IllegalStateException(
                    "@NotNull method resto/devices/TerminalToken.getSecretHash must not return null");
        }
        return secretHash;
    }

    @org.jetbrains.annotations.NotNull
    TerminalTokenStatus getStatus() {
        TerminalTokenStatus status = this.status;
        if (status == null) {
            throw new IllegalStateException(
                    "@NotNull method resto/devices/TerminalToken.getStatus must not return null");
        }
        return status;
    }

    void setStatus(@org.jetbrains.annotations.NotNull TerminalTokenStatus status) {
        updating();

        this.status = status;
        update();
    }

    @Override
    public String toStringOverride() {
        // Adds the terminal and status to the base text. The secret hash is left out of it.
        return String.format("%s {%s}", super.toStringOverride(),
                MoreObjects.toStringHelper(this)
                    .add("terminal", terminal)
                    .add("status", status)
                    .toString());
    }
}
