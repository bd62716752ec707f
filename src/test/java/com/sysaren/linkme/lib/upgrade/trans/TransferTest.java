/*
 * Tests the transfer manager from IUpLibTransContract directly. UpTransNodes are built for the
 * /files/ URL of StubServer and added with or without a callback. The tests then check each node's
 * status, the local file, and the Range header the server saw. The callback keeps a status only
 * when it differs from the last one kept, so reported is a short sequence such as Running,
 * Succeed.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sysaren.linkme.example.Host;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

/**
 * The manager registers its Wi-Fi receiver once per process, and Robolectric drops receivers
 * after each test: the test that needs it runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {
  /**
   * Port 61443 is StubServer.PORT. gone.apk in the last test is made by replacing the file name in
   * this URL.
   */
  private static final String URL = "https://test-wifi.upgrade.example:61443/files/app.apk";
  private final List<UpTransNode.TransStatus> reported = new CopyOnWriteArrayList<>();
  private final UpTransCallback callback = new UpTransCallback() {
    @Override
    public void onTrans(UpTransNode node) {
      // A call whose status equals the last one kept is dropped, so Running, Running, Succeed is
      // stored as Running, Succeed.
      if (reported.isEmpty() || reported.get(reported.size() - 1) != node.getTransStatus()) {
        reported.add(node.getTransStatus());
      }
    }
  };
  private Application app;
  private StubServer server;
  private IUpTransMrg manager;
  private byte[] apk;

  @Before
  public void setUp() throws Exception {
    app = Host.start(Collections.<String, Integer>emptyMap());
    server = StubServer.start(new File("src/test/data"));
    manager = IUpLibTransContract.Factory.getSingleInstance().getITransMrg(app);
    apk = Files.readAllBytes(new File(System.getProperty("stub.files"), "app.apk").toPath());
  }

  /**
   * Every node downloads to a file under getFilesDir with breakpoint support. The onlyWifi flag
   * makes it wait for Wi-Fi.
   */
  private UpTransNode node(String name, boolean onlyWifi) {
    UpTransNode.Builder builder = new UpTransNode.Builder().url(URL)
        .local(new File(app.getFilesDir(), name).getPath()).download().supportBreakpoint();
    return onlyWifi ? builder.onlyWifi().build() : builder.build();
  }

  @Test
  public void a_waitingTasksRunWhenWifiComesButStoppedOnesDoNot() throws Exception {
    Host.network(app, "mobile");
    UpTransNode waiting = node("waiting.apk", true);
    UpTransNode stopped = node("stopped.apk", true);
    manager.add(waiting, callback, false);
    manager.add(stopped, null, false);
    // This task is stopped before any network allows it to run, so it must stay Pending even after
    // Wi-Fi comes.
    manager.stop(stopped.getId());
    Thread.sleep(200);
    assertEquals(UpTransNode.TransStatus.Pending, waiting.getTransStatus());
    // There are no requests at all on the mobile network, because both tasks are Wi-Fi only.
    assertTrue(server.received.isEmpty());

    // Wi-Fi comes on a device with no mobile radio
    Host.network(app, "wifi", false);
    assertTrue(Host.await(() -> waiting.getTransStatus() == UpTransNode.TransStatus.Succeed));
    assertArrayEquals(apk, Files.readAllBytes(new File(waiting.localPath).toPath()));
    assertEquals(UpTransNode.TransStatus.Pending, stopped.getTransStatus());
    // There is one request, because only the waiting task ran.
    assertEquals(1, server.received.size());
  }

  @Test
  public void b_downloadResumesFromItsPartialFileAndOutlivesItsTask() throws Exception {
    UpTransNode node = node("partial.apk", false);
    // Half the APK is written first. For a 1000-byte APK the request carries Range bytes=500-, and
    // StubServer answers 206 with bytes 500 to 999.
    Files.write(new File(node.localPath).toPath(), Arrays.copyOf(apk, apk.length / 2));
    manager.add(node, callback, true);

    assertTrue(Host.await(() -> node.getTransStatus() == UpTransNode.TransStatus.Succeed));
    // The callback is expected to see only Running and then Succeed.
    assertEquals(Arrays.asList(UpTransNode.TransStatus.Running, UpTransNode.TransStatus.Succeed),
        reported);
    assertEquals("bytes=" + apk.length / 2 + "-",
        server.last("/files/app.apk").headers.getFirst("Range"));
    // Both sizes equal the full length, so the half already on disk counts toward completeSize.
    assertEquals(apk.length, node.getCompleteSize());
    assertEquals(apk.length, node.getTotalSize());
    // Removing a finished task leaves the node's status and the completed file as they are.
    manager.remove(node.getId());
    assertEquals(UpTransNode.TransStatus.Succeed, node.getTransStatus());
    assertArrayEquals(apk, Files.readAllBytes(new File(node.localPath).toPath()));
  }

  @Test
  public void c_aDownloadTheServerCannotGiveFails() throws Exception {
    // gone.apk is in neither the data folder nor the stub.files folder, so StubServer answers 404
    // and the task must end as Failed.
    UpTransNode node = new UpTransNode.Builder().url(URL.replace("app.apk", "gone.apk"))
        .local(new File(app.getFilesDir(), "gone.apk").getPath()).download().build();
    manager.add(node, callback, true);

    assertTrue(Host.await(() -> node.getTransStatus() == UpTransNode.TransStatus.Failed));
    assertEquals(Arrays.asList(UpTransNode.TransStatus.Running, UpTransNode.TransStatus.Failed),
        reported);
  }
}
