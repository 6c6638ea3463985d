// Stand-in for the parkingwang vehicle keyboard's keyboard type.
package com.parkingwang.vehiclekeyboard.a;

public enum e {
    FULL
}
