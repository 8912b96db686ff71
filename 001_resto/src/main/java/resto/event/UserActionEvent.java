package resto.event;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

/**
 * An action of a user, kept in one table {@code UserActionEvent} for the whole family (column
 * {@code dtype}: "UAE" for this class, one code per subclass).
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("UAE")
public class UserActionEvent extends RestoEvent {
    @Enumerated(EnumType.STRING)
    @Column(length = 50)
    private UserActionEventType type;

    /** The user of the call that did it; null outside a user's call. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User user;

    /** The cash session it belongs to, if any. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sessionId;

    @DefaultNull
    private String comment;

    protected UserActionEvent() {
    }

    public UserActionEvent(@NotNull Date date, @NotNull UserActionEventType type, @Nullable Guid sessionId) {
        super(date);
        this.type = type;
        this.sessionId = sessionId;
        this.user = TerminalSessionImpl.getUserSafe();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }
}
