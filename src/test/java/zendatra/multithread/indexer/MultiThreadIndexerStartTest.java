/*
 * Checks what start-up of the indexer leaves behind once the host is booted. It covers the job-id
 * counter, the pool sizes per state, the poller, sync and cleanup threads, and the callbacks: a
 * docstatechange notification signals the shared condition, and a dynamicqueries refresh clears
 * the cached date fields.
 */
package zendatra.multithread.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zendatra.data.IdcCounterUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.server.HostFixture;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

/** The start-up of the indexer. */
class MultiThreadIndexerStartTest
{
  @Test
  void startsCounterPollerPoolsCleanupAndCallbacks() throws Exception
  {
    HostFixture.url();
    assertNotNull(IdcCounterUtils.getBigIntCounter(WorkspaceUtils.getWorkspace("system"), "MultiThreadIndexerJobID"));
    MultiThreadIndexerMonitor monitor = (MultiThreadIndexerMonitor)SharedObjects.getObject("globalObjects",
      "MultiThreadIndexerMonitorObject");
    // NewExtracting is expected to have two threads and Failed one.
    assertEquals(2, monitor.getThreadCount("NewExtracting"));
    assertEquals(1, monitor.getThreadCount("Failed"));
    Set<Thread> threads = Thread.getAllStackTraces().keySet();
    Set<String> names = threads.stream().map(Thread::getName).collect(Collectors.toSet());
    // The sync thread's name carries the active collection, here ots1.
    assertTrue(names.contains("MTIJobPoller") && names.contains("MultiThreadOTSSyncThread[ots1]"), names.toString());
    assertTrue(threads.stream().anyMatch(t -> t instanceof MultiThreadIndexerCleanupThread && t.isAlive()));

    // The lock is taken before the notification is fired so the signal cannot arrive before the
    // await; await releases the lock while it waits.
    MultiThreadOTSCommonUtils.lock.lock();
    try
    {
      // The notification runs on another thread so that this thread is already waiting when the
      // condition is signalled.
      CompletableFuture.runAsync(() -> SubjectManager.notifyChanged("docstatechange"));
      assertTrue(MultiThreadOTSCommonUtils.condition.await(10, TimeUnit.SECONDS));
    }
    finally
    {
      MultiThreadOTSCommonUtils.lock.unlock();
    }
    // The date fields are cached at this point; forcing a dynamicqueries refresh must reset them
    // to null.
    assertNotNull(MultiThreadOTSCommonUtils.m_dateFields);
    SubjectManager.forceRefresh("dynamicqueries");
    assertNull(MultiThreadOTSCommonUtils.m_dateFields);
  }
}
