/*
 * Orders LEDevice objects by RSSI from highest to lowest, so sorting a scan list puts the
 * strongest signal first.
 */
package com.dh.bluelock.impl;

import com.dh.bluelock.object.LEDevice;

import java.util.Comparator;

final class DeviceRssiComparator
					implements Comparator
{             

    @Override
    public final int compare(Object obj1, Object obj2)
    {
        int rssi1 = ((LEDevice)obj1).getRssi();
        int rssi2 = ((LEDevice)obj2).getRssi();
        // The order is inverted: comparing -50 with -70 returns -1, so -50 sorts ahead.
        if(rssi1 < rssi2)
        {
            return 1;
        }
        return rssi1 != rssi2 ? -1 : 0;
    }
    final LockScanner scanner;
    
    DeviceRssiComparator(LockScanner lockScanner)
    {
        scanner = lockScanner;
    }
}
