/*
 * Holds values until a per-value due time, then hands them out earliest first: put stamps each
 * value with a System.nanoTime-based deadline, and get blocks until the earliest deadline has
 * passed, then removes and returns that value. One ReentrantLock guards the heap. Its single
 * Condition wakes waiting getters when a put makes a new earliest entry, so they recompute their
 * timeout.
 */
package fr.alvitec.inet.udp;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TimedstampPriorityQueue<E> {
  private final PriorityQueue<TimestampedValue<E>> queue;
  private final ReentrantLock lock;
  private final Condition update;

  private static class TimestampedValue<E> implements Comparable<TimestampedValue<E>> {
    private final E v;  
    private final long ts;
  
    public TimestampedValue(E v, long ts) {
      this.v = v;
      this.ts = ts;
    }
    
    public boolean due(long now) {
      // Subtracting before comparing keeps the test right when nanoTime values wrap; a value is
      // due only strictly after ts.
      if (now - ts > 0) {
        return true;
      }
      return false;
    }
    
    @Override
    public String toString() {
      return v.toString() + " at " + Long.toString(ts);
    }

    public int compareTo(TimestampedValue<E> v) {
      return Long.compare(ts, v.ts);
    }
  }
  
  TimedstampPriorityQueue() {
    queue = new PriorityQueue<TimestampedValue<E>>();
    lock = new ReentrantLock();
    update = lock.newCondition();
  }
  
  
  private void putTimeStampedValue(TimestampedValue<E> tp) {
    lock.lock(); // WARNING : do not put throw before
    try {
      // Signal only if the queue was empty or the new entry is earlier than the head, e.g. head
      // due in 200ms, new entry in 50ms, so waiters shorten their wait.
      boolean sig = queue.isEmpty() || queue.peek().compareTo(tp)>0;
      queue.add(tp);
      if (sig) {
        update.signalAll();
      }
    } finally {
      lock.unlock();
    }
  }
  
  public void put(E v, long d, TimeUnit t) {
    long ts = System.nanoTime() + TimeUnit.NANOSECONDS.convert(d, t);
    putTimeStampedValue(new TimestampedValue<E>(v, ts));
  }

  public E get() throws InterruptedException {
    lock.lock();
    TimestampedValue<E> p;
    try {
      // Rechecked after every wakeup, since await can return spuriously or after another getter
      // took the head.
      while (queue.isEmpty() || !queue.peek().due(System.nanoTime())) {
        if (queue.isEmpty()) {
          update.await();
        } else {
          long waitTime = queue.peek().ts - System.nanoTime();
          if (waitTime > 0) {
            update.await(waitTime, TimeUnit.NANOSECONDS);
          } else {
            // A waitTime of zero means ts equals now, which due() rejects, so break here rather
            // than spin.
            break;
          }
        }
      }
      p = queue.poll();
    } finally {
      lock.unlock();
    }
    return p.v;
  }
  
  public void print() {
    lock.lock();
    try {
      long now = System.nanoTime();
      System.out.print("[| ");
      Iterator<TimestampedValue<E>> it = queue.iterator();
      while (it.hasNext()) {
        TimestampedValue<E> val = it.next();
        // Integer division gives whole milliseconds, negative for overdue entries; the iterator
        // follows heap order, not due order.
        System.out.print(val.v + " in " + ((val.ts - now) / 1000000) + "ms |");
      }
      System.out.println("]");
    } finally {
      lock.unlock();
    }
  }
}
