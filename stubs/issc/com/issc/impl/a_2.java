/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): a queued
 * characteristic or descriptor write.
 */
package com.issc.impl;

/**
 * Writes value c to characteristic a, or to descriptor b when it is set. d asks for a write
 * without response.
 */
public final class a_2 implements com.issc.c.b.c {
    public final com.issc.a.c a;
    public final com.issc.a.d b;
    public final byte[] c;
    public final boolean d;

    public a_2(com.issc.a.c characteristic, byte[] value) {
        this.a = characteristic;
        this.b = null;
        this.c = value;
        this.d = false;
    }

    public a_2(com.issc.a.d descriptor, byte[] value) {
        this.a = descriptor.b();
        this.b = descriptor;
        this.c = value;
        this.d = false;
    }
}
