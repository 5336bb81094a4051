package com.zenrotia.lib.v2ray;

/** The states that V2rayController answers and the VPN service broadcasts as STATE. */
public enum ConnectionStates {
    V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED
}
