/*
 * Records each builder call as text and establishes a read-write temporary file where Android
 * opens a TUN device.
 */
package com.sytavio.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the TUN device: under Robolectric VpnService.Builder.addAddress throws and
 * establish() returns null. This shadow takes what the service sets and establishes a file it
 * opens in place of the device.
 */
@Implements(VpnService.Builder.class)
public class TunBuilderStandIn {
  @RealObject
  private VpnService.Builder builder;
  private final List<String> settings = new ArrayList<>();

  @Implementation
  protected VpnService.Builder setSession(String session) {
    settings.add("session " + session);
    return builder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    settings.add("mtu " + mtu);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    // No address or prefix check here, unlike Android.
    settings.add("address " + address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    settings.add("route " + address + "/" + prefixLength);
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    settings.add("dns " + address);
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws Exception {
    File device = File.createTempFile("tun", ".dev");
    device.deleteOnExit();
    System.out.println("[tun] established " + device + ": " + settings);
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
