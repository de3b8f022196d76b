/*
 * Comparator that LockDeviceScanner uses to sort scanned devices; only the rssi of each LEDevice
 * decides the order.
 */
package com.dh.bluelock.impl;

import com.dh.bluelock.object.LEDevice;

import java.util.Comparator;

// Orders devices by descending signal strength
final class RssiComparator
  implements Comparator
{
  final LockDeviceScanner scanner;

  RssiComparator(LockDeviceScanner scanner)
  {
    this.scanner = scanner;
  }

  @Override
  public final int compare(Object first, Object second)
  {
    LEDevice device1 = (LEDevice)first;
    LEDevice device2 = (LEDevice)second;

    int i = device1.getRssi();
    int j = device2.getRssi();

    // Example: -60 against -80 returns -1, so -60 sorts first; equal values return 0 and the
    // stable Collections.sort keeps their order.
    if (i < j) {
      return 1;
    }
    if (i == j) {
      return 0;
    }
    return -1;
  }
}
