package resto.devices.agent;

import java.util.ArrayDeque;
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
    }

    private record PendingTask(Object task, Callback<?> callback) {
    }
}
