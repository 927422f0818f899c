package com.alvabex.android.tv.connection.abs;

/**
 * The long connection, found through ServiceManager (LongConnectionService, registered at launch).
 */
public interface ILongConnectionService {

    boolean isSupportLongConnection();

    /**
     * Connects if the connection is not up.
     */
    void makeSureConnected();
}
