/* Stand-in for the outside SDK class com.optimize.statistics.StatisticsRequestListener (image request statistics listener for the image pipeline); only what this project uses. It collects nothing: every callback is the base listener's no-op. */
package com.optimize.statistics;

import com.facebook.imagepipeline.listener.BaseRequestListener;

public class StatisticsRequestListener extends BaseRequestListener {
}
