/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): the write
 * queue.
 */
package com.issc.util;

import java.util.LinkedList;

/**
 * Runs queued GATT transactions one at a time: process() hands the head to the consumer when
 * none is running, onConsumed() ends the running one, if any, and starts the next.
 */
public final class TransactionQueue {

    /** Carries out one transaction. */
    public interface Consumer {
        void onTransact(Transaction transaction);
    }

    /** One queued transaction. */
    public interface Transaction {
    }

    private final Consumer consumer;
    private final LinkedList<Transaction> queue = new LinkedList<>();
    private boolean working;

    public TransactionQueue(Consumer consumer) {
        this.consumer = consumer;
    }

    public synchronized void add(Transaction transaction) {
        queue.add(transaction);
    }

    public synchronized int size() {
        return queue.size();
    }

    public synchronized void clear() {
        queue.clear();
        working = false;
    }

    public void process() {
        Transaction head;
        synchronized (this) {
            if (working || queue.isEmpty()) {
                return;
            }
            working = true;
            head = queue.peek();
        }
        consumer.onTransact(head);
    }

    public void onConsumed() {
        synchronized (this) {
            if (working) {
                queue.poll();
                working = false;
            }
        }
        process();
    }
}
