package com.syvadex.payment.sdk.type;

/**
 * Connection lifecycle states of a bluetooth device, each carrying a lowercase label.
 */
public enum DeviceStateType {

  /** while init */
  UNKNOW("unknow"),
  /** while connecting to device */
  CONNECTING("connecting"),
  /** while connected to device */
  CONNECTED("connected"),
  /** while discovery service and characteristics of device */
  DISCOVERY("discovery"),
  /** while disconnecting from device */
  DISCONNECTING("disconnecting"),
  /** while disconnected */
  DISCONNECTED("disconnected");

  /**
   * Lowercase label such as "connected", distinct from the constant name given by name().
   */
  private String name;

  /**
   * 
   * Constructor Of DeviceStateType
   *
   * @param name name of the state
   */
  private DeviceStateType(String name) {
    this.name = name;
  }

  /**
   * 
   * get the name of the state
   *
   * @return name of the state
   */
  public String getName() {
    return name;
  }

  /**
   * 
   * check the state is DeviceState.CONNECTED
   *
   * @return true if connected
   */
  public boolean isConnected() {
    return (this.equals(CONNECTED));
  }

  /**
   * 
   * check the state is DeviceState.DISCOVERY
   *
   * @return true if discovering
   */
  public boolean isDiscovery() {
    return (this.equals(DISCOVERY));
  }

  /**
   * 
   * check disconnected ( DeviceState.UNKNOW is included )
   *
   * @return true if disconnected
   */
  public boolean isDisconnected() {
    // UNKNOW is the initial state, so a device never connected reports disconnected.
    return this.equals(DISCONNECTED) || this.equals(UNKNOW);
  }

  /**
   * 
   * check the state is DeviceState.DISCONNECTING
   *
   * @return true if disconnecting
   */
  public boolean isDisconnecting() {
    // isDisconnected() returns false here, so check both states when waiting for teardown.
    return this.equals(DISCONNECTING);
  }
}
