/*
 * Embeddable value that pairs a time with a number of days, both nullable. The time passes through
 * DateUtils.copyDate in the constructor and in setTime, while getTime returns the stored field.
 */
package resto.chain.production;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;
import resto.utils.DateUtils;

@Embeddable
@Access(value=AccessType.FIELD)
@DataClassEntityField
public class OrderTimeLimit {
    
    private Date time;
    
    private Integer days;
    
    /**
     * Leaves both time and days null.
     */
    protected OrderTimeLimit() {
    }
    public OrderTimeLimit(Date time,Integer days) {
        super();
        this.time = DateUtils.copyDate(time);
        this.days = days;
    }
    public Date getTime() {
        return time;
    }
    public void setTime(Date time) {
        this.time = DateUtils.copyDate(time);
    }
    public Integer getDays() {
        return days;
    }
    public void setDays(Integer days) {
        this.days = days;
    }

}
