/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the write
 * queue.
 */
package com.issc.c;

import java.util.LinkedList;

/**
 * Runs queued GATT transactions one at a time: c() hands the head to the consumer when none is
 * running, d() ends the running one, if any, and starts the next.
 */
public final class b {

    /** Carries out one transaction. */
    public interface a {
        void a(c transaction);
    }

    /** One queued transaction. */
    public interface c {
    }

    private final a consumer;
    private final LinkedList<c> queue = new LinkedList<>();
    private boolean working;

    public b(a consumer) {
        this.consumer = consumer;
    }

    public synchronized void a(c transaction) {
        queue.add(transaction);
    }

    public synchronized int a() {
        return queue.size();
    }

    public synchronized void b() {
        queue.clear();
        working = false;
    }

    public void c() {
        c head;
        synchronized (this) {
            if (working || queue.isEmpty()) {
                return;
            }
            working = true;
            head = queue.peek();
        }
        consumer.a(head);
    }

    public void d() {
        synchronized (this) {
            if (working) {
                queue.poll();
                working = false;
            }
        }
        c();
    }
}
