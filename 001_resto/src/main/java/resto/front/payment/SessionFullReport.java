/*
 * Stores the HTML text of a cash session's full report as a persisted event. The event is
 * timestamped at creation and indexed by date (clustered) and by session id.
 */
package resto.front.payment;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;

import resto.db.Guid;
import resto.db.OldName;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;

/**
 * HTML-текст полного отчета по кассовой сессии.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = {"sessionId"})})
@OldName("SessionZReport")
public class SessionFullReport extends RestoEvent {

    // Property handle naming the sessionId column, used to build queries by session.
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "text")
    private String htmlText;

    protected SessionFullReport() {
    }

    public SessionFullReport(Guid sessionId, String text) {
        // The event date is the moment of construction, and it feeds the clustered date index.
        super(new Date());
        this.sessionId = sessionId;
        this.htmlText = text;
    }

    public int getItemsCount() {
        // Always reports zero items.
        return 0;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public String getHtmlText() {
        return htmlText;
    }
}
