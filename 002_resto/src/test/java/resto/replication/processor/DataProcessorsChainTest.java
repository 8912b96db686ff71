/*
 * Checks how DataProcessorsChain runs its processors on one entity, using processors built in the
 * test that log their calls to a shared list and a ReplicationContext proxy that holds the peer's
 * known change ids. For each entity class, the first processor that declines decides the result,
 * unless the peer already has that processor's change id. The test also checks the chain's action
 * counts, its two loggers, the combined criterion, failures collected from
 * beforeEntitySavingOrUpdating and the veto of beforeEntityDeletion.
 */
package resto.replication.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Function;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import resto.db.CachedEntity;
import resto.db.CachedRow;
import resto.event.RestoEvent;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Each processor built by processor(...) appends its id to calls, so one test instance sees every
 * processReplicatable call in order.
 */
class DataProcessorsChainTest {
    private final List<String> calls = new ArrayList<>();

    @NotNull
    private static ReplicationContext context(@NotNull Set<String> peerChanges) {
        // Holds the context-local values per key, so the factory passed to getContextLocal runs
        // once per key for a given context.
        Map<Object, Object> locals = new HashMap<>();
        // A dynamic proxy answers only the two methods the chain is expected to use; any other
        // call throws UnsupportedOperationException and fails the test.
        return (ReplicationContext) Proxy.newProxyInstance(ReplicationContext.class.getClassLoader(), new Class<?>[]{ReplicationContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getModelChangeSet" -> peerChanges;
                    case "getContextLocal" -> locals.computeIfAbsent(args[0], key -> ((Function<ReplicationContext, ?>) args[1]).apply((ReplicationContext) proxy));
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Builds a processor with a fixed answer: it returns the same action for every entity and
     * yields the criterion "id = 1", so the combined criterion shows which processors took part.
     */
    @NotNull
    private <T> AbstractDataProcessor<T> processor(@NotNull Class<T> cls, @NotNull String id, @NotNull EntityReplicationAction action) {
        return new AbstractDataProcessor<T>(cls) {
            @Override
            protected EntityReplicationAction processReplicatable(@NotNull T entity, ReplicationContext context) {
                calls.add(id);
                return action;
            }

            @Override
            public Criterion getCriterion(Class<?> replicatedClass, ReplicationContext context) {
                return Restrictions.eq(id, 1);
            }

            @Override
            public void beforeEntitySavingOrUpdating(@NotNull T entity, ReplicationContext context) {
                // Always fails, so the test can see how the chain reports a failing processor.
                throw new IllegalStateException(id);
            }

            @Override
            public boolean beforeEntityDeletion(@NotNull T entity, ReplicationContext context) {
                // Allows deletion only for processors that replicate, so B and D veto it.
                return action == EntityReplicationAction.REPLICATE;
            }

            @Override
            public String getChangeId() {
                // The change id is matched against the context's model change set; with
                // Set.of("B"), B is skipped.
                return id;
            }
        };
    }

    /**
     * Attaches an appender to the named log4j logger and returns a live list of rendered messages.
     * No layout is needed because only getRenderedMessage is used.
     */
    @NotNull
    private static List<String> capture(@NotNull String logger) {
        List<String> lines = new ArrayList<>();
        Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return lines;
    }

    @Test
    void firstDecliningProcessorDecidesUnlessThePeerHasItsChange() {
        List<String> first = capture("chain.first");
        List<String> rest = capture("chain.rest");
        // A is declared for CachedEntity and is called for a CachedRow too. B and C are declared
        // for CachedRow, and D for RestoEvent is never called for it.
        List<DataProcessor<?>> processors = List.of(processor(CachedEntity.class, "A", EntityReplicationAction.REPLICATE),
                processor(CachedRow.class, "B", EntityReplicationAction.NOT_REPLICATE),
                processor(CachedRow.class, "C", EntityReplicationAction.REPLICATE),
                processor(RestoEvent.class, "D", EntityReplicationAction.NOT_REPLICATE));
        DataProcessorsChain chain = new DataProcessorsChain(processors, context(Set.of()));
        // The chain fills this map with one counter for each combination of processor, class and
        // action.
        Map<DataProcessorActionKey, Integer> counts = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            assertEquals(EntityReplicationAction.NOT_REPLICATE, chain.process(new CachedRow("r"), null,
                    RestoLogger.getLogger("chain.first").info, RestoLogger.getLogger("chain.rest").info, counts));
        }
        // Over six calls, five messages go to the first logger and one to the second.
        assertEquals(5, first.size());
        assertEquals(1, rest.size());
        // Only B's decision is counted: one key with a count of 6.
        assertEquals(Map.of(DataProcessorActionKey.of(processors.get(1), CachedRow.class, EntityReplicationAction.NOT_REPLICATE), 6), counts);
        assertEquals(List.of("A", "B"), calls.subList(0, 2));
        // The chain stops at B each time, so each call adds A and B: 6 × 2 = 12. C and D never
        // run.
        assertEquals(12, calls.size());

        calls.clear();
        // The peer already has B's change, so B is skipped and C's REPLICATE decides.
        DataProcessorsChain peerKnowsB = new DataProcessorsChain(processors, context(Set.of("B")));
        // A null counts map is accepted.
        assertEquals(EntityReplicationAction.REPLICATE, peerKnowsB.process(new CachedRow("r"), null,
                RestoLogger.getLogger("chain.first").info, RestoLogger.getLogger("chain.rest").info, null));
        assertEquals(List.of("A", "C"), calls);

        // Criteria come from every related processor, the peer's changes notwithstanding.
        assertEquals("A=1 and B=1 and C=1", String.valueOf(peerKnowsB.getCriterion(CachedRow.class)).replaceAll("[()]", ""));
        // With no processors there is no criterion at all.
        assertNull(new DataProcessorsChain(List.of(), context(Set.of())).getCriterion(CachedRow.class));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> peerKnowsB.beforeEntitySavingOrUpdating(new CachedRow("r")));
        // The failure is reported under the processor's change id in brackets, as a suppressed
        // exception of the thrown one.
        assertTrue(e.getSuppressed()[0].getMessage().contains("[A].beforeEntitySavingOrUpdating failed on entity CachedRow"));
        // A processor that stops the deletion stops it for the caller too.
        assertFalse(chain.beforeEntityDeletion(new CachedRow("r")));
    }
}
