package resto.watchdog;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

/**
 * Runs the registered checkers and holds their last results: the health of the server. While it
 * holds a FATAL problem, remote calls are refused.
 */
public class SystemWatchDog {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final List<WatchDogMessageProcessor> processors = new CopyOnWriteArrayList<>();

    public void addChecker(@NotNull WatchDogChecker checker) {
        processors.add(new WatchDogMessageProcessor(checker));
    }

    /** Runs the checks every {@code periodSec} seconds on a thread of its own. */
    public void start(int periodSec) {
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.singleDaemon("watchdog"))
                .scheduleWithFixedDelay(this::runChecks, 0, periodSec, TimeUnit.SECONDS);
    }

    /** Runs every checker once; while the server starts, only those that may run then. */
    public void runChecks() {
        boolean started = RestoServiceLocator.get(RestoRuntimeManager.class).isStarted();
        for (WatchDogMessageProcessor processor : processors) {
            if (started || processor.canRunWhileStarting()) {
                try {
                    processor.performCheck();
                } catch (RuntimeException e) {
                    // The last result stands; the next round tries again.
                    LOG.error.format(e, "Watchdog check %s failed", processor.getCheckerId());
                }
            }
        }
    }

    /** The worst severity among the last results, or null when there is no problem. */
    @Nullable
    public ProblemSeverity getMaxSeverity() {
        return problems().stream().map(CheckResult::getSeverity).max(ProblemSeverity::compareTo).orElse(null);
    }

    /** The texts of the problems joined with the separator, or null when there is none. */
    @Nullable
    public String getAllErrorMessages(@NotNull String separator) {
        List<CheckResult> problems = problems();
        return problems.isEmpty() ? null
                : problems.stream().map(CheckResult::getDescription).collect(Collectors.joining(separator));
    }

    /** The problems to show this user now: each again only after the notification interval. */
    @NotNull
    public Collection<CheckResult> getResultsForUser(@Nullable User user, @NotNull Date date) {
        return processors.stream()
                .map(processor -> processor.getNextResultForUser(user, date))
                .filter(result -> result.getSeverity() != null)
                .collect(Collectors.toList());
    }

    @NotNull
    private List<CheckResult> problems() {
        return processors.stream()
                .map(WatchDogMessageProcessor::getLastResult)
                .filter(result -> result != null && result.getSeverity() != null)
                .collect(Collectors.toList());
    }
}
