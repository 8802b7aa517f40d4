/*
 * Checks the team link against the test studio server that Page starts: joining with an invite,
 * the member calls and their replies, the page state kept on the device, and token registration
 * for booking and chat alerts. Each test builds a fresh Page and reads answers as the afResult
 * values the page would get. Other checks cover what is refused before anything is sent: bad
 * origins, bad or foreign invites, calls the member role may not make, and bodies over their size
 * limits.
 */
package com.rennoto.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamLinkTest {
  /**
   * Joins one boolean per member into a string, for example truefalse for two members, so tests
   * can check that some member has the flag set.
   */
  private static String device(JSONObject team, String key) throws Exception {
    JSONArray members = team.getJSONArray("members");
    StringBuilder flags = new StringBuilder();
    for (int i = 0; i < members.length(); i++) flags.append(members.getJSONObject(i).getBoolean(key));
    return flags.toString();
  }

  @Test
  public void joinRedeemsTheInviteAndAWrongInviteIsRefused() throws Exception {
    Page page = new Page();
    // A freshly made invite that the server never took is refused with 403 invalid_invite and
    // leaves the device unlinked.
    page.app.join(Page.ORIGIN, StudioServer.newInvite());
    JSONObject refused = page.json("join");
    assertEquals("invalid_invite", refused.getString("error"));
    assertEquals(403, refused.getInt("status"));
    assertFalse(new CloudSync(page.activity).connected());

    page.join();
    assertTrue(new CloudSync(page.activity).connected());
  }

  @Test
  public void teamAndChatCallsAnswerWhatTheServerStored() throws Exception {
    Page page = new Page();
    page.join();
    // The team call also takes null input, and after joining the only member is this device.
    assertEquals(1, page.request("team", null).getJSONArray("members").length());
    JSONObject sent = page.request("chat/send", "{\"text\":\"शूट कल 9 बजे\",\"image\":\"aW1n\"}")
        .getJSONObject("message");
    long id = sent.getLong("id");
    JSONArray messages = page.request("chat", "{}").getJSONArray("messages");
    assertEquals("शूट कल 9 बजे", messages.getJSONObject(messages.length() - 1).getString("text"));
    // chat/image hands back the image value unchanged when given the sent message's id.
    assertEquals("aW1n", page.request("chat/image", "{\"id\":" + id + "}").getString("image"));
    assertEquals(id, page.request("chat/read", "{\"id\":" + id + "}").getLong("readId"));
    assertTrue(page.request("chat/mute", "{\"muted\":true}").getBoolean("muted"));
  }

  @Test
  public void pageStateIsKeptOnlyAsAJsonObjectWithinTheLimit() {
    Page page = new Page();
    assertEquals("{}", page.app.state());
    assertTrue(page.app.saveState("{\"tab\":\"chat\"}"));
    // A JSON array is refused, as is an object of about 900 000 characters, and neither changes
    // the saved value.
    assertFalse(page.app.saveState("[1]"));
    assertFalse(page.app.saveState("{\"x\":\"" + "a".repeat(900000) + "\"}"));
    assertEquals("{\"tab\":\"chat\"}", page.app.state());
  }

  @Test
  public void bookingAlertsRegisterTheTokenAndAreThrottled() throws Exception {
    Page page = new Page();
    page.app.register(true);
    // Before joining, register answers not_linked as a quoted JS string.
    assertEquals("\"not_linked\"", page.reply("register"));

    page.join();
    // The status reads waiting once joined and enabled once the token is registered.
    assertEquals("waiting", page.app.localStatus());
    page.app.register(true);
    assertEquals("\"enabled\"", page.reply("register"));
    assertEquals("enabled", page.app.localStatus());
    assertTrue(device(page.request("team", "{}"), "push").contains("true"));

    // Within 120 s an unforced register starts nothing, so the page keeps the last reply.
    page.app.register(false);
    assertTrue(page.json("request").has("members"));
  }

  @Test
  public void chatAlertsRegisterTheTokenThroughTheChatCalls() throws Exception {
    Page page = new Page();
    page.join();
    page.app.registerChat(true);
    assertEquals("\"enabled\"", page.reply("registerChat"));
    assertTrue(device(page.request("team", "{}"), "chatPush").contains("true"));
  }

  @Test
  public void originsOutsideWorkersDevAreRefused() throws Exception {
    // Spaces are trimmed, the host is lower-cased and the trailing slash is dropped.
    assertEquals("https://team.example.workers.dev", CloudSync.origin(" https://Team.Example.workers.dev/ "));
    // Refused in turn: plain http, a single label before workers.dev, a port, a path, user info, a
    // query, and a host outside workers.dev.
    for (String origin : new String[] {"http://team.example.workers.dev", "https://one.workers.dev",
        "https://team.example.workers.dev:8443", "https://team.example.workers.dev/v1",
        "https://u@team.example.workers.dev", "https://team.example.workers.dev?a=1",
        "https://team.example.com"}) {
      Page page = new Page();
      page.app.join(origin, Page.invite());
      assertEquals(origin, "invalid_origin", page.json("join").getString("error"));
    }
  }

  @Test
  public void joinRefusesABadInviteAndASecondStudio() throws Exception {
    Page page = new Page();
    // Dropping the first character leaves a malformed invite.
    page.app.join(Page.ORIGIN, Page.invite().substring(1));
    assertEquals("invalid_invite", page.json("join").getString("error"));
    page.join();
    // Once the device is joined to one origin, an invite from another origin is refused as
    // different_studio.
    page.app.join("https://team.other.workers.dev", Page.invite());
    assertEquals("different_studio", page.json("join").getString("error"));
  }

  @Test
  public void onlyTheMemberCallsPassAndOnlyOnceJoined() throws Exception {
    Page page = new Page();
    assertEquals("not_configured", page.request("team", "{}").getString("error"));
    page.app.connect(Page.ORIGIN, "123456");
    // connect with a code is refused for this role, and after joining so are chat/pin and sync.
    assertEquals("role_not_allowed", page.json("connect").getString("error"));
    page.join();
    assertEquals("role_not_allowed", page.request("chat/pin", "{}").getString("error"));
    assertEquals("role_not_allowed", page.request("sync", "{}").getString("error"));
    // Input that isn't JSON comes back as network_unavailable, the code fail gives to errors it
    // does not know.
    assertEquals("network_unavailable", page.request("team", "not json").getString("error"));
  }

  @Test
  public void bodiesOverTheirLimitAreRefusedBeforeSending() throws Exception {
    Page page = new Page();
    page.join();
    // About 100 000 characters is over the chat call's limit but within chat/send's, while 360 000
    // is over chat/send's as well.
    String text = "{\"text\":\"" + "a".repeat(100000) + "\"}";
    assertEquals("request_limit", page.request("chat", text).getString("error"));
    assertTrue(page.request("chat/send", text).getBoolean("ok"));
    assertEquals("request_limit",
        page.request("chat/send", "{\"text\":\"" + "a".repeat(360000) + "\"}").getString("error"));
  }

  @Test
  public void failPassesOnlyTheKnownCodes() throws Exception {
    // A message that is a known code passes through, while any other message, or none, becomes
    // network_unavailable.
    assertEquals("response_limit", CloudSync.fail(new IOException("response_limit")).getString("error"));
    assertEquals("network_unavailable", CloudSync.fail(new IOException("boom")).getString("error"));
    assertEquals("network_unavailable", CloudSync.fail(new IOException()).getString("error"));
  }
}
