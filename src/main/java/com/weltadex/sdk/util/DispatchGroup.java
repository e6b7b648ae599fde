/*
 * Counts outstanding tasks through enter and leave, and runs the registered callback under the
 * object's lock whenever the count is zero after a leave or a notify call.
 */
package com.weltadex.sdk.util;

public class DispatchGroup {

    private int   count = 0;
    private Runnable runnable;

    public synchronized void enter() {
        count++;
    }

    public synchronized void leave() {
        if (count > 0)
            count--;
        notifyGroup();
    }


    public synchronized void notify(Runnable runnable) {
        this.runnable = runnable;
        notifyGroup();
    }

    private void notifyGroup() {
        if(count<=0) {
            if(runnable!=null)
                runnable.run();
        }
    }

}
