/*
 * Starts the scan for LockScanner's current step, choosing the duration passed to
 * blckPub.scanDevice from scanner.scanStep.
 */
package com.dh.bluelock.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

final class ScanHandler extends Handler
{
    @Override
	public final void handleMessage(Message message)
    {
        switch(scanner.scanStep)
        {
        case 1:
            // From Android 7.0 on, a single 4000 ms scan runs as step 3, so its end finishes the
            // whole search.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                scanner.scanStep = 3;
                scanner.blckPub.scanDevice(4000);
                return;
            } else
            {
            	scanner.blckPub.scanDevice(1000);
            }
            break;
        case 2:
        	scanner.blckPub.scanDevice(1000);
            break;
        case 3:
        	scanner.blckPub.scanDevice(2000);
        // Steps 0 and 4 start no scan.
        default:
            break;
        }
    }
    final LockScanner scanner;
    
    ScanHandler(LockScanner lockScanner)
    {
        scanner = lockScanner;
    }
}
