/*
 * Stand-in for the WireGuard tunnel library's backend package, which no registry serves.
 */
package com.wireguard.android.backend

/** A tunnel as the backend knows it: a name and an up/down state. */
interface Tunnel {
    val name: String

    enum class State {
        DOWN, TOGGLE, UP;

        companion object {
            fun of(running: Boolean) = if (running) UP else DOWN
        }
    }
}
