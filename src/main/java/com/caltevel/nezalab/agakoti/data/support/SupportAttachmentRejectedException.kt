package com.caltevel.nezalab.agakoti.data.support

import java.io.IOException

/** A picked file that can't be sent as it is (too large or empty). */
class SupportAttachmentRejectedException(message: String) : IOException(message)
