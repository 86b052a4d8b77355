// Stand-in for the host framework's snaplet interface: only the members the stand-in calls.
package com.rentalin.ext;

/**
 * A plug-in the framework runs on a thread of its own and stops when it is unregistered.
 */
public interface Snaplet extends Runnable {
    void stop();
}
