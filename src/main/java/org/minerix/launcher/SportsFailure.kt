/*
 * Plain Exception subclass built from a message only, with no cause.
 */
package org.minerix.launcher

class SportsFailure(message: String) : Exception(message)
