/*
 * Holds the sports service base address as a compile-time constant.
 */
package org.minerix.launcher

object SportsEndpoint {
    const val URL = "https://service.example"
}
