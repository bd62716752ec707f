/*
 * Checks the manual upgrade path. checkAppUpgradeManual asks StubServer about a named channel and
 * hands the resulting VersionNode to a listener. Until cancelManual is called, automatic checks
 * send no request. The check helper runs one manual check and waits for exactly one more node, so
 * checks must run one at a time.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sysaren.linkme.example.Host;
import com.sysaren.linkme.immutable.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ManualCheckTest {
  private static final String GET_VERSION = "/pawf-core/rest/V2/getVersion";
  private final List<UpdateHostMgr.VersionNode> nodes = new CopyOnWriteArrayList<>();
  /**
   * The listener ignores its second argument, the transfer node, and keeps only the version nodes,
   * in the order they arrive.
   */
  private final UpdateHostMgr.UpgradeListener listener = (node, trans) -> nodes.add(node);
  private Application app;
  private StubServer server;

  @Before
  public void setUp() throws Exception {
    app = Host.start(Collections.<String, Integer>emptyMap());
    server = StubServer.start(new File("src/test/data"));
  }

  private UpdateHostMgr.VersionNode check(String channel) throws Exception {
    int before = nodes.size();
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgradeManual(app, listener, channel);
    // Waiting for exactly before + 1 nodes ties the returned node to this call rather than to an
    // earlier one.
    assertTrue(Host.await(() -> nodes.size() == before + 1));
    return nodes.get(before);
  }

  @Test
  public void listenerGetsTheChannelsVersionAndAutoChecksWaitForCancel() throws Exception {
    UpdateHostMgr.VersionNode beta = check("beta");
    assertEquals("beta", server.last(GET_VERSION).headers.getFirst("channel"));
    assertTrue(beta.success);
    assertEquals(UpdateHostMgr.VersionNode.TYPE_MANUAL, beta.versionType);
    assertEquals("测试版", beta.versionLog);
    // An empty channel is expected to fall back to official, which the header check on the next
    // line confirms.
    assertEquals(UpdateHostMgr.VersionNode.TYPE_OPTION, check("").versionType);
    assertEquals("official", server.last(GET_VERSION).headers.getFirst("channel"));

    // While manual mode lasts, an automatic check must make no request at all. The request count
    // is therefore unchanged after 300 ms, and it grows by one only after cancelManual.
    int requests = server.received.size();
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);
    Thread.sleep(300);
    assertEquals(requests, server.received.size());
    UpdateHostMgr.getInstance(app).cancelManual();
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);
    assertTrue(Host.await(() -> server.received.size() == requests + 1));
  }

  @Test
  public void aRefusedOrFailedCheckGivesTheListenerAnEmptyNode() throws Exception {
    // The CHANNEL metadata is removed and the channel passed is null, so the check is expected to
    // be refused. The listener still receives a node, with success false and no version name.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.remove("CHANNEL");
    UpdateHostMgr.VersionNode refused = check(null);
    assertFalse(refused.success);
    assertNull(refused.versionName);

    // the production server's name does not resolve on this machine
    Environment.init(app, "prd", "linkme");
    // After Environment.init switches to prd, the request fails before any answer arrives, and the
    // listener again gets a node with success false.
    assertFalse(check("beta").success);
  }
}
