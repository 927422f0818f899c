/* Stand-in for the outside SDK interface com.bytedance.frameworks.baselib.network.dispatcher.IRequest (a queued request and its priority); only the members this project uses. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public interface IRequest {
    enum Priority {
        NORMAL
    }
}
