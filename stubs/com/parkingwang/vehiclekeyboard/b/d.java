// Stand-in for the parkingwang vehicle keyboard's input listener: hears each change of the plate number and its completion.
package com.parkingwang.vehiclekeyboard.b;

public interface d {
    /** The number was changed by a key; completed tells whether it now has the plate's full length. */
    void a(String number, boolean completed);

    /** A key filled the number to the plate's full length. */
    void b(String number, boolean automatic);
}
