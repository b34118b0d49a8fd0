package com.telvator.bfglib;

import java.util.Date;

/**
 * @brief
 *    Class which provides access to the device clock to retrieve the current time.
 */
public class bfgDeviceTimeProvider
{
    /**
     * @brief
     *    Returns the shared instance of bfgDeviceTimeProvider.
     *    
     * @return
     *    A pointer to the one bfgDeviceTimeProvider instance that will be used by the application.
     */
    public static synchronized bfgDeviceTimeProvider sharedInstance()
    {
        if ( z_sharedInstance == null )
        {
            z_sharedInstance = new bfgDeviceTimeProvider();
        }
        return z_sharedInstance;
    }
    
    /**
     * @brief
     *    Returns the current Date and time.
     *    
     *    This depends on the device clock and the user is free to modify that clock
     *    at any time.  This time is not reliable, but takes a small amount of time
     *    to retrieve.
     * 
     * @return
     *    A Date object containing the current date and time.
     * @see
     *    Date 
     */
    public Date getDeviceDate()
    {
        return new Date(); 
    }
    
    private bfgDeviceTimeProvider()
    {
        // Instances are only created through sharedInstance().
    }
    
    private static bfgDeviceTimeProvider z_sharedInstance = null;
}
