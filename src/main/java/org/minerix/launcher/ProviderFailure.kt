/*
 * An Exception subclass that carries only a message, with no cause.
 */
package org.minerix.launcher

class ProviderFailure(message: String) : Exception(message)
