/*
 * Describes a server command parsed by Gson as a type plus a list of key/value arguments. getArgs
 * groups the arguments by key. shouldBeIgnored filters out commands with no arguments and
 * "control" commands whose value is DON or DOF. getChangedDeviceAddress picks out the "node"
 * argument.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

public final class Command implements Serializable {
  private static final long serialVersionUID = 3819275561149523067L;

  @SerializedName("type")
  private String _type;

  @SerializedName("args")
  private Collection<MessageArg> _args;

  public String getType() {
    return _type;
  }

  public Multimap<String, String> getArgs() {
    // An ArrayListMultimap keeps repeated keys and their order. For example, two "node" arguments
    // both appear under "node".
    final Multimap<String, String> map = ArrayListMultimap.create();
    for (MessageArg arg : _args)
      map.put(arg._key, arg._value);
    return map;
  }

  public boolean shouldBeIgnored() {
    // Commands without arguments are ignored
    if (_args == null) return true;

    // Example: arguments [node=X, control=DON] are ignored, while [node=X, control=ST] are not. A
    // "control" argument with any other value leaves the command in use.
    for (MessageArg arg : _args) {
      if ((arg._key.equals("control") && arg._value.equals("DON")) ||
          (arg._key.equals("control") && arg._value.equals("DOF")))
        return true;
    }
    return false;
  }
  
  public String getChangedDeviceAddress() {
    // Returns the value of the first "node" argument only, or null when there is none.
    for (MessageArg arg : _args) {
      if (arg.getKey().equals("node"))
        return arg.getValue();
    }
    return null;
  }

  public static final class MessageArg implements Serializable {
    private static final long serialVersionUID = 5328697500687300473L;

    @SerializedName("Key")
    private String _key;

    @SerializedName("Value")
    private String _value;

    private MessageArg() {}

    public String getValue() {
      return _value;
    }

    public String getKey() {
      return _key;
    }
  }

  private Command() {}
}
