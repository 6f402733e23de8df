/*
 * Exception that carries an integer status together with its message.
 */
package org.minerix.launcher

class CloudFailure(val status: Int, message: String) : Exception(message)
