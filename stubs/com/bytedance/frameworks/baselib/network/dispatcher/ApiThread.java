/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.dispatcher.ApiThread (a task run on the API thread pool); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public abstract class ApiThread implements Runnable {
    private final String name;

    /** The pool has one priority, so the given one is not kept. */
    public ApiThread(String name, IRequest.Priority priority) {
        this.name = name;
    }

    /** Queues run() on RequestQueue's API pool. */
    public void start() {
        RequestQueue.execute(name, this);
    }
}
