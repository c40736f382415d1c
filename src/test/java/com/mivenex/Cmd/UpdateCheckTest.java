/*
 * Checks that the versions the server returns for the update query end up in appcfg.widget_get,
 * both from the silent check when the main screen loads and from the About screen's button. The
 * expected value comes from sending the same query straight to the server and parsing its answer.
 */
package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsVar;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check (100010): the versions the server names are kept for pickup (CmdTransfer). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void checkForUpdatesKeepsTheServersVersions() throws Exception {
    TreeNode app = new TreeNode();
    // Builds the TCP request for 100010 with an empty body and hands it to the server's handler
    // directly, so the expected versions come from the server, not from the app.
    TreeJson.parse(app, server.srv.handle(CmdBuilder.getTcp("100010", new TreeNode())));
    String widget = app.get("app.widget");

    View root = TestApp.start().getWindow().getDecorView();
    // the main screen checks silently when it loads
    assertTrue(ServerJobs.until(() -> widget.equals(UtilsVar.getString("appcfg.widget_get")), 8000));

    // Emptied so that the second wait can only succeed through the button's check.
    UtilsVar.setString("appcfg.widget_get", "");
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "About");
    ServerJobs.tap(root, "Check for updates");
    // Its result is not asserted; if the wait runs out, the assertEquals below reports the value
    // that was found.
    ServerJobs.until(() -> widget.equals(UtilsVar.getString("appcfg.widget_get")), 8000);
    assertEquals(widget, UtilsVar.getString("appcfg.widget_get"));
  }
}
