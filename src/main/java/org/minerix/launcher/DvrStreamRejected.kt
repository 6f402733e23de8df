package org.minerix.launcher

import java.io.IOException

/** Raised when the provider rejects the stream. */
class DvrStreamRejected : IOException("This stream was rejected by the provider.")
