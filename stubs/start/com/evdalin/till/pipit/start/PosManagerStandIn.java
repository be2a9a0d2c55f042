// Attaches the stand-in for the Ciontek device service ("posmanager") to the start: what it prints is
// saved under target/pipit-out/ and the file's path given.
package com.evdalin.till.pipit.start;

import com.ciontek.ciontekposservice.ICiontekPosService;
import com.ciontek.ciontekposservice.StandInPosService;

import java.io.File;
import java.io.IOException;

import org.robolectric.shadows.ShadowServiceManager;

public class PosManagerStandIn extends StandInPosService {
  private static PosManagerStandIn service;

  private PosManagerStandIn() {
    super("CT-STANDIN");
  }

  /** Registers the service on first use and sets its status code (default 0, ready). */
  public static void attach(String statusCode) {
    if (service == null)
      ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, service = new PosManagerStandIn());
    service.setStatus(statusCode.isEmpty() ? 0 : Integer.parseInt(statusCode));
  }

  @Override
  public synchronized int Lib_PrnStart() {
    int before = printed.size(), status = super.Lib_PrnStart();
    for (int i = before; i < printed.size(); i++) {
      File file = new File("target/pipit-out/ciontek-" + (i + 1) + ".png");
      file.getParentFile().mkdirs();
      try {
        savePng(printed.get(i), file);
        System.out.println("printed " + file.getPath());
      } catch (IOException e) {
        System.out.println("error " + e);
      }
    }
    return status;
  }
}
