/*
 * Counts pending tasks and runs queued callbacks once all have left. Call enter before a task,
 * leave when it ends, and notify to queue a callback, which runs at once if nothing is pending.
 * Callbacks run outside the lock on the thread that makes the last leave.
 */
package com.weltera.player;

import java.util.ArrayList;

public class DispatchGroup {
    private int count = 0;
    private final ArrayList<Runnable> waiting = new ArrayList<>();

    public synchronized void enter() {
        count++;
    }

    public void leave() {
        ArrayList<Runnable> ready = new ArrayList<>();
        synchronized (this) {
            count--;
            if (count <= 0) {
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    public void notify(Runnable r) {
        synchronized (this) {
            if (count > 0) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }
}
