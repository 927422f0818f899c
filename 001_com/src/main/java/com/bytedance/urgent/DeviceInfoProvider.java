/*
 * Declares the two identifier getters, for device id and install id, that a provider exposes.
 */
package com.bytedance.urgent;

interface DeviceInfoProvider {

    String getDeviceId();

    String getInstallId();
}
