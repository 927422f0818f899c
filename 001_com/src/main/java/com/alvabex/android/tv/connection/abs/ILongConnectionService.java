package com.alvabex.android.tv.connection.abs;

/**
 * The long connection, provided by the business plugin through ServiceManager.
 */
public interface ILongConnectionService {

    boolean isSupportLongConnection();

    /**
     * Connects if the connection is not up.
     */
    void makeSureConnected();
}
