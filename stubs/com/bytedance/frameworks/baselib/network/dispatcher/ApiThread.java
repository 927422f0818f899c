/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.dispatcher.ApiThread (a task run on the API thread pool); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public abstract class ApiThread implements Runnable {
    private final String name;
    private final IRequest.Priority priority;

    public ApiThread(String name, IRequest.Priority priority) {
        this.name = name;
        this.priority = priority;
    }

    /** Queues run() on RequestQueue's API pool. */
    public void start() {
        RequestQueue.execute(name, this);
    }
}
