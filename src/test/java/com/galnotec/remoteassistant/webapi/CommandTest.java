/*
 * Parses sample JSON messages into Command with Gson and checks which it marks as ignored and
 * which device address it reports.
 */
package com.galnotec.remoteassistant.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class CommandTest {
  private static Command parse(String json) {
    return new Gson().fromJson(json, Command.class);
  }

  @Test
  public void ignoredCommandsAndTheChangedDevice() {
    assertTrue(parse("{\"type\":\"ControllerConnected\"}").shouldBeIgnored());
    // DOF control is expected to be ignored even with a node; DON without a node likewise.
    assertTrue(parse("{\"type\":\"DeviceEventReceived\",\"args\":[{\"Key\":\"node\",\"Value\":\"a\"},"
      + "{\"Key\":\"control\",\"Value\":\"DOF\"}]}").shouldBeIgnored());
    assertTrue(parse("{\"type\":\"DeviceEventReceived\",\"args\":[{\"Key\":\"control\",\"Value\":\"DON\"}]}")
      .shouldBeIgnored());

    // With two node entries the first, a, is expected as the changed address; args keeps both.
    Command event = parse("{\"type\":\"DeviceEventReceived\",\"args\":[{\"Key\":\"control\",\"Value\":\"ST\"},"
      + "{\"Key\":\"node\",\"Value\":\"a\"},{\"Key\":\"node\",\"Value\":\"b\"}]}");
    assertFalse(event.shouldBeIgnored());
    assertEquals("a", event.getChangedDeviceAddress());
    assertEquals(2, event.getArgs().get("node").size());
    // No node entry gives a null address.
    assertEquals(null, parse("{\"type\":\"X\",\"args\":[{\"Key\":\"mac\",\"Value\":\"m\"}]}").getChangedDeviceAddress());
  }
}
