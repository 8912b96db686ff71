/*
 * Wraps a single checker, keeps its latest result and throttles how often that result is handed to
 * each user. performCheck runs the checker and stores the result. getNextResultForUser then
 * returns it to a given user at most once per notify interval and answers SUCCESS in between. When
 * the stored result changes, all per-user notification times are dropped, so every user sees the
 * new result at once. The result and the per-user state are guarded by the instance lock.
 */
package resto.watchdog;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.front.User;

//класс обертка
public class WatchDogMessageProcessor {

    protected final WatchDogChecker checker;
	private CheckResult lastResult;
    /**
     * The time each user last received the result; cleared whenever the stored result changes.
     */
    private final Map<User, Date> userNotifyDate = Maps.newHashMap();
    //указываем как часто пользователям отправлять сообщения, в секундах
    private int notifyIntervalSeconds;

    public WatchDogMessageProcessor(WatchDogChecker checker) {
        // The interval defaults to the configured watchdog notify interval.
        this(checker, RestoServiceLocator.get(RestoProperties.class).getWatchdogNotifyIntervalSec());
    }

    public WatchDogMessageProcessor(WatchDogChecker checker, int notifyIntervalSeconds) {
        this.checker = checker;
        this.notifyIntervalSeconds = notifyIntervalSeconds;
    }

    public synchronized int getNotifyIntervalSeconds() {
        return notifyIntervalSeconds;
    }

    public synchronized void setNotifyIntervalSeconds(int notifyIntervalSeconds) {
        this.notifyIntervalSeconds = notifyIntervalSeconds;
    }

	@NotNull
	//выполняем проверку и возвращаем результат
    public CheckResult performCheck() {
        // The checker runs without holding the instance lock, so a slow check does not block
        // getNextResultForUser. Only storing the result is synchronized.
        CheckResult checkResult = checker.performCheck();
        // A null result is treated as success, and the checker id is stamped onto the result
        // before it is stored.
        if (checkResult == null) {
            checkResult = CheckResult.SUCCESS;
        }
        checkResult.setCheckerId(checker.getId());
        setLastResult(checkResult);
        return checkResult;
    }

	//при изменении результата сбрасываем даты оповещения пользователей
	public synchronized void setLastResult(CheckResult lastResult) {
        // An equal result keeps the existing object and notification times, so users are not
        // notified again about an unchanged problem.
        if (!Objects.equal(this.lastResult, lastResult)) {
            userNotifyDate.clear();
            this.lastResult = lastResult;
        }
    }

	/**
	 * Возвращает последний результат, если пользователю его еще не выдавали
	 * или если с момента последней выдачи прошло не меньше notifyIntervalSeconds секунд.
	 * В противном случае возвращает CheckResult.SUCCESS.
	 * @param user пользователь, которому выдается результат
	 * @param currentDate текущая дата
	 */
	@NotNull
	public synchronized CheckResult getNextResultForUser(User user, Date currentDate) {
        CheckResult checkResult = getLastResult();
        // Before the first check there is nothing to report, and no notification time is recorded.
        if (checkResult == null) {
            return CheckResult.SUCCESS;
        }

        Date notifyDate = userNotifyDate.get(user);
        // Example with a 60 s interval: a user notified at t=0 who calls at t=30 s gets SUCCESS.
        // At t=60 s the difference is not below 60000 ms, so the result is returned and t=60 s is
        // recorded.
        if (notifyDate != null && currentDate.getTime() - notifyDate.getTime() < TimeUnit.SECONDS.toMillis(notifyIntervalSeconds)) {
            return CheckResult.SUCCESS;
        } else {
            userNotifyDate.put(user, currentDate);
            return checkResult;
        }
    }

    public synchronized CheckResult getLastResult() {
        return lastResult;
    }

    public String getCheckerId() {
        return checker.getId();
    }

    public boolean canRunWhileStarting(){
      return checker.canRunWhileStarting();
    }

    @Override
    public String toString() {
        // Tolerates a null checker when formatting.
        return String.format("Checker: %s (id=%s), last result: %s", checker, checker == null ? "" : checker.getId(), getLastResult());
    }
}
