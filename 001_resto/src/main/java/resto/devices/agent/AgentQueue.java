package resto.devices.agent;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/** The tasks waiting for each agent, in the order they were put. */
public final class AgentQueue {
    private static final AgentQueue INSTANCE = new AgentQueue();

    private final Map<Guid, Queue<PendingTask>> tasks = new HashMap<>();

    private AgentQueue() {
    }

    @NotNull
    public static AgentQueue getInstance() {
        return INSTANCE;
    }

    /** Queues a task for the agent; the callback gets the agent's answer. */
    public synchronized void putTask(@NotNull Guid agentId, @NotNull Object task, @NotNull Callback<?> callback) {
        tasks.computeIfAbsent(agentId, id -> new ArrayDeque<>()).add(new PendingTask(task, callback));
        notifyAll();
    }

    /** Takes the oldest task of the first of the agents that has one, waiting until one is put. */
    @NotNull
    public synchronized PendingTask takeTask(@NotNull Collection<Guid> agentIds) throws InterruptedException {
        while (true) {
            for (Guid agentId : agentIds) {
                Queue<PendingTask> queue = tasks.get(agentId);
                if (queue != null && !queue.isEmpty()) {
                    return queue.remove();
                }
            }
            wait();
        }
    }

    /** A task and the callback its answer goes to. */
    public record PendingTask(Object task, Callback<?> callback) {
    }
}
