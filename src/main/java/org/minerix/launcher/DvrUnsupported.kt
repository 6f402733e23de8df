package org.minerix.launcher

import java.io.IOException

/** The stream cannot use the local pause/record buffer; direct playback remains available. */
class DvrUnsupported(message: String =
    "This stream cannot use the local pause/record buffer. Direct playback is still available.") : IOException(message)
