/*
 * Two stateless static checks, one on the external storage state and one on the device's network
 * interfaces; neither caches, so each call reads the current state.
 */
package com.callera.kendangkoplo;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks the cache sync makes once per pass: can cached files be read, and can queued downloads
 * start.
 */
public final class NetworkChecks {

   private NetworkChecks() {
   }

   // True while external storage is mounted, read-only or not.
   public static boolean isStorageAvailable() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
   }

   // True while some network interface other than loopback is up.
   public static boolean isNetworkAvailable() {
      try {
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
         // getNetworkInterfaces may return null when no interfaces are found, which counts as no
         // network.
         while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
               return true;
            }
         }
      } catch (SocketException e) {
      }
      // Reached when no interface qualifies or listing them threw.
      return false;
   }
}
